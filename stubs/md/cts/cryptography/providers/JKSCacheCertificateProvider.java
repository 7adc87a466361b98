/* SKELETON */
package md.cts.cryptography.providers;

import java.util.Collection;
import md.cts.moldsign.transferobjects.models.CertificateModel;

public class JKSCacheCertificateProvider implements CertificateProvider {
    public JKSCacheCertificateProvider(String path) { throw new UnsupportedOperationException("not written yet"); }
    public String getId() { throw new UnsupportedOperationException("not written yet"); }
    public Collection<CertificateModel> getCertificates(boolean withPrivateKeyOnly) { throw new UnsupportedOperationException("not written yet"); }
}
