/* SKELETON */
package md.cts.cryptography.providers;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import md.cts.moldsign.transferobjects.models.CertificateModel;

public class MSCSPSecurityProvider implements SecurityOperationsProvider, CertificateProvider {
    public MSCSPSecurityProvider() { throw new UnsupportedOperationException("not written yet"); }
    public String getId() { throw new UnsupportedOperationException("not written yet"); }
    public Collection<CertificateModel> getCertificates(boolean withPrivateKeyOnly) { throw new UnsupportedOperationException("not written yet"); }
    public PrivateKey getPrivateKey(X509Certificate certificate, char[] pin) { throw new UnsupportedOperationException("not written yet"); }
}
