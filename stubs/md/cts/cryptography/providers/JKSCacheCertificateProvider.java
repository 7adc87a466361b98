/*
 * Stand-in for the maker's crypto library: the JKS file that caches certificates, opened or
 * created at the given path. The program reads no certificate from it.
 */
package md.cts.cryptography.providers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class JKSCacheCertificateProvider implements CertificateProvider {

    private static final char[] PASSWORD = "changeit".toCharArray();

    public JKSCacheCertificateProvider(String path) {
        File file = new File(path);
        try {
            if (file.isFile()) {
                KeyStore.getInstance(file, PASSWORD);
            } else {
                file.getAbsoluteFile().getParentFile().mkdirs();
                KeyStore keyStore = KeyStore.getInstance("JKS");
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
}
