/*
 * Stand-in for the maker's crypto library: the JDK's trusted certificates (cacerts).
 */
package md.cts.cryptography.providers;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collection;

import md.cts.moldsign.transferobjects.models.CertificateModel;

public class JKSTrustedCertificateProvider implements CertificateProvider {

    private final KeyStore keyStore;

    public JKSTrustedCertificateProvider() {
        try {
            keyStore = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
        } catch (IOException | GeneralSecurityException ex) {
            throw new IllegalStateException("Cannot read the JDK's trusted certificates", ex);
        }
    }

    @Override
    public String getId() {
        return "trusted";
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean withPrivateKeyOnly) {
        return JKSCacheCertificateProvider.list(getId(), keyStore, withPrivateKeyOnly);
    }
}
