/* SKELETON */
package md.cts.pkcs11.cards.certificates;

import iaik.asn1.ObjectID;
import java.security.cert.X509Certificate;

public class CertificateFull {
    public boolean isPriveteKeyPresent() { throw new UnsupportedOperationException("not written yet"); }
    public X509Certificate getCert() { throw new UnsupportedOperationException("not written yet"); }
    public void save(String path) { throw new UnsupportedOperationException("not written yet"); }
    public boolean checkCertOidMatch(ObjectID oid) { throw new UnsupportedOperationException("not written yet"); }
}
