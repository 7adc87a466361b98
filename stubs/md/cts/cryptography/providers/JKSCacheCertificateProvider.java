/*
 * Stand-in for the maker's crypto library: a JKS file caching certificates met along the way,
 * opened or created at the given path.
 */
package md.cts.cryptography.providers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;

public class JKSCacheCertificateProvider implements CertificateProvider {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final KeyStore keyStore;

    public JKSCacheCertificateProvider(String path) {
        File file = new File(path);
        try {
            if (file.isFile()) {
                keyStore = KeyStore.getInstance(file, PASSWORD);
            } else {
                file.getAbsoluteFile().getParentFile().mkdirs();
                keyStore = KeyStore.getInstance("JKS");
                keyStore.load(null, null);
                try (OutputStream out = new FileOutputStream(file)) {
                    keyStore.store(out, PASSWORD);
                }
            }
        } catch (IOException | GeneralSecurityException ex) {
            throw new IllegalStateException("Cannot open the certificate cache " + path, ex);
        }
    }

    @Override
    public String getId() {
        return "cache";
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean withPrivateKeyOnly) {
        return list(getId(), keyStore, withPrivateKeyOnly);
    }

    static List<CertificateModel> list(String id, KeyStore keyStore, boolean withPrivateKeyOnly) {
        List<CertificateModel> models = new ArrayList<CertificateModel>();
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.getCertificate(alias) instanceof X509Certificate
                    && (!withPrivateKeyOnly || keyStore.isKeyEntry(alias))) {
                    models.add(new CertificateModel(id, (X509Certificate) keyStore.getCertificate(alias)));
                }
            }
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
        return models;
    }
}
