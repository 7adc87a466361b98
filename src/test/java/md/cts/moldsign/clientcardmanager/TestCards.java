/*
 * Builds card files on disk for tests. make writes a PKCS#12 key store holding two freshly
 * generated self-signed certificates. It then writes a properties file naming the reader, the PIN
 * and PUK, their try counts and that key store. insert hands such a file to CardReaderManager as a
 * driver, registers ClientCardManager as an observer and blocks until a reader appears. make
 * doesn't touch the manager, so a test can write the files first and load them later.
 */
package md.cts.moldsign.clientcardmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes stand-in card files for the tests: a card file with PIN 1234, PUK 12345678, three tries
 * each, and a PKCS#12 key store beside it holding two RSA key pairs, "sign" (certificate policy
 * 1.3.6.1.4.1.99999.1.1) and "auth" (no policy).
 */
public final class TestCards {

    /**
     * Public so tests can supply the codes written into the card file.
     */
    public static final String PIN = "1234";
    public static final String PUK = "12345678";
    public static final String POLICY_OID = "1.3.6.1.4.1.99999.1.1";

    private TestCards() {
    }

    public static File make(File dir, String readerName) throws Exception {
        dir.mkdirs();
        // Every character other than an ASCII letter or digit becomes an underscore: "Reader One"
        // gives Reader_One.p12 and Reader_One.properties. Two reader names that differ only in
        // such characters map to the same files, and the second call overwrites the first.
        String base = readerName.replaceAll("[^A-Za-z0-9]", "_");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty key store, which is required before entries
        // can be set.
        keyStore.load(null, null);
        for (String alias : new String[] {"sign", "auth"}) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 2048-bit RSA, generated anew for each alias, so every call yields new keys and
            // certificates.
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            // The same name serves as subject and issuer, so the certificate is self-signed, e.g.
            // "CN=Test sign, O=Reader One".
            X500Name name = new X500Name("CN=Test " + alias + ", O=" + readerName);
            // The serial comes from nanoTime. Validity starts one day back, so the certificate is
            // already valid, and ends 365 days ahead. 365 * 86400000L is 31,536,000,000 ms,
            // computed as a long because of the L; as int arithmetic it would overflow past
            // 2,147,483,647.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 86400000L),
                new Date(System.currentTimeMillis() + 365 * 86400000L), name, pair.getPublic());
            // Both aliases get the same non-critical key usage, so the policy below is the only
            // difference between the two certificates.
            builder.addExtension(Extension.keyUsage, false,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
            if ("sign".equals(alias)) {
                builder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(
                    new PolicyInformation(new ASN1ObjectIdentifier(POLICY_OID))));
            }
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            // The entry holds the key with a one-certificate chain, under the same password as the
            // store itself.
            keyStore.setKeyEntry(alias, pair.getPrivate(), "changeit".toCharArray(),
                new X509Certificate[] {certificate});
        }
        // try-with-resources closes the file even when store throws.
        try (OutputStream out = new FileOutputStream(new File(dir, base + ".p12"))) {
            keyStore.store(out, "changeit".toCharArray());
        }
        Properties card = new Properties();
        card.setProperty("reader", readerName);
        card.setProperty("pin", PIN);
        card.setProperty("puk", PUK);
        // Try counts are written as text, since Properties holds strings only.
        card.setProperty("pin_tries", "3");
        card.setProperty("puk_tries", "3");
        // Named by file name only; the key store was written into the same directory as this file.
        card.setProperty("keystore", base + ".p12");
        card.setProperty("keystore_password", "changeit");
        File cardFile = new File(dir, base + ".properties");
        try (OutputStream out = new FileOutputStream(cardFile)) {
            // The second argument is only the header comment written at the top of the file.
            card.store(out, "stand-in card");
        }
        return cardFile;
    }

    /** Inserts the card as the program does, and waits until its reader is in ClientCardManager's list. */
    public static CardReader insert(File cardFile) throws InterruptedException {
        // Unlike CardInsertionTest, the driver is loaded before the observer is registered; both
        // steps still come before startListeners.
        CardReaderManager.getInstance().loadDriver(cardFile.getPath());
        CardReaderManager.getInstance().registerCardActionObserver(new ClientCardManager());
        CardReaderManager.getInstance().startListeners();
        // Waits with no time limit: if no reader ever arrives, the test hangs instead of failing.
        while (ClientCardManager.cardReaderList.isEmpty()) {
            Thread.sleep(100);
        }
        // Returns the first reader in the list, which is this card's reader only when the list was
        // empty beforehand.
        return ClientCardManager.cardReaderList.get(0);
    }
}
