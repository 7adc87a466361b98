/* SKELETON */
package md.cts.cryptography.providers;

public class GlobalCertificateProvider {
    public static GlobalCertificateProvider get() { throw new UnsupportedOperationException("not written yet"); }
    public void registerProvider(CertificateProvider provider, boolean trusted) { throw new UnsupportedOperationException("not written yet"); }
    public void removeProvider(String id) { throw new UnsupportedOperationException("not written yet"); }
    public void setCacheProvider(JKSCacheCertificateProvider provider) { throw new UnsupportedOperationException("not written yet"); }
}
