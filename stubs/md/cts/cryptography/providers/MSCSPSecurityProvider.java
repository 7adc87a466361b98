/*
 * Stand-in for the maker's crypto library: the keys of the Windows certificate
 * store (Windows-MY, through the JDK's SunMSCAPI). Only made on Windows.
 */
package md.cts.cryptography.providers;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public class MSCSPSecurityProvider implements SecurityOperationsProvider, CertificateProvider {

    private final KeyStore keyStore;

    public MSCSPSecurityProvider() {
        try {
            keyStore = KeyStore.getInstance("Windows-MY");
            keyStore.load(null, null);
        } catch (IOException | GeneralSecurityException ex) {
            throw new IllegalStateException("Cannot open the Windows certificate store", ex);
        }
    }

    @Override
    public String getId() {
        return "MSCSP";
    }

    @Override
    public PrivateKey getPrivateKey(X509Certificate certificate, char[] pin) throws OperationFailedException {
        try {
            String alias = keyStore.getCertificateAlias(certificate);
            if (alias == null) {
                throw new OperationFailedException("card_object_not_found");
            }
            return (PrivateKey) keyStore.getKey(alias, pin);
        } catch (GeneralSecurityException ex) {
            throw new OperationFailedException("card_io_failed", ex);
        }
    }
}
