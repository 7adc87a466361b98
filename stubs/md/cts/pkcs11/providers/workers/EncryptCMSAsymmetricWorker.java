/*
 * Stand-in for the maker's card middleware worker: encrypts a file as CMS enveloped data
 * (AES-256-CBC) for the recipient certificate.
 */
package md.cts.pkcs11.providers.workers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public class EncryptCMSAsymmetricWorker implements Callable<WorkerResult> {

    private final String filePath;
    private final String saveFileTo;
    private final CertificateModel certificate;

    /** The provider is not used: encrypting needs only the recipient's public key. */
    public EncryptCMSAsymmetricWorker(SecurityOperationsProvider provider, String filePath,
        String saveFileTo, CertificateModel certificate) {
        this.filePath = filePath;
        this.saveFileTo = saveFileTo;
        this.certificate = certificate;
    }

    @Override
    public WorkerResult call() throws Exception {
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(
            new JceKeyTransRecipientInfoGenerator(certificate.getCertificate()));
        byte[] encrypted = generator.generate(new CMSProcessableFile(new File(filePath)),
            new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
        Files.write(Paths.get(saveFileTo), encrypted);
        return new EncryptDecryptFileResponseModel(saveFileTo);
    }
}
