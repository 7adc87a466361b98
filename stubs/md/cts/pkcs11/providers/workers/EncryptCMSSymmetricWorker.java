/*
 * Stand-in for the maker's card middleware worker: encrypts a file as CMS enveloped data under a
 * password (PWRI, key derived with PBKDF2) with the content-encryption algorithm asked for.
 */
package md.cts.pkcs11.providers.workers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.Callable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.PasswordRecipient;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public class EncryptCMSSymmetricWorker implements Callable<WorkerResult> {

    private static final Map<String, ASN1ObjectIdentifier> ALGORITHMS = Map.of(
        "AES128_CBC", CMSAlgorithm.AES128_CBC,
        "AES192_CBC", CMSAlgorithm.AES192_CBC,
        "AES256_CBC", CMSAlgorithm.AES256_CBC,
        "DES_EDE3_CBC", CMSAlgorithm.DES_EDE3_CBC);

    private final String filePath;
    private final String saveFileTo;
    private final String algorithm;
    private final char[] password;

    /** The provider is not used: a password needs no card key. */
    public EncryptCMSSymmetricWorker(SecurityOperationsProvider provider, String filePath,
        String saveFileTo, String algorithm, char[] password) {
        this.filePath = filePath;
        this.saveFileTo = saveFileTo;
        this.algorithm = algorithm;
        this.password = password;
    }

    @Override
    public WorkerResult call() throws Exception {
        ASN1ObjectIdentifier oid = ALGORITHMS.get(String.valueOf(algorithm));
        if (oid == null) {
            throw new OperationFailedException("encrypt_unknown_algorithm");
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JcePasswordRecipientInfoGenerator(oid, password)
            .setProvider(new BouncyCastleProvider()).setPRF(PasswordRecipient.PRF.HMacSHA256)
            .setSaltAndIterationCount(salt, 100000));
        byte[] encrypted = generator.generate(new CMSProcessableFile(new File(filePath)),
            new JceCMSContentEncryptorBuilder(oid).build()).getEncoded();
        Files.write(Paths.get(saveFileTo), encrypted);
        return new EncryptDecryptFileResponseModel(saveFileTo);
    }
}
