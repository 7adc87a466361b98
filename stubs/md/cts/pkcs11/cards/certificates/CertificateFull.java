/*
 * Stand-in for the card middleware's certificate object on a card: the certificate and whether the
 * card holds its private key. OIDs are read from the certificate with BouncyCastle.
 */
package md.cts.pkcs11.cards.certificates;

import iaik.asn1.ObjectID;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class CertificateFull {

    private final X509Certificate cert;
    private final boolean privateKeyPresent;

    CertificateFull(X509Certificate cert, boolean privateKeyPresent) {
        this.cert = cert;
        this.privateKeyPresent = privateKeyPresent;
    }

    public boolean isPriveteKeyPresent() {
        return privateKeyPresent;
    }

    public X509Certificate getCert() {
        return cert;
    }

    public void save(String path) {
        try {
            Files.write(Paths.get(path), cert.getEncoded());
        } catch (IOException | CertificateEncodingException ex) {
            Logger.getLogger(CertificateFull.class.getName()).log(Level.SEVERE, "Cannot save the certificate", ex);
        }
    }

    /**
     * True when the OID is one of the certificate's policies or extended key usages.
     */
    public boolean checkCertOidMatch(ObjectID oid) {
        Extensions extensions;
        try {
            extensions = new JcaX509CertificateHolder(cert).getExtensions();
        } catch (CertificateEncodingException ex) {
            throw new IllegalStateException(ex);
        }
        ASN1ObjectIdentifier id = new ASN1ObjectIdentifier(oid.getID());
        CertificatePolicies policies = CertificatePolicies.fromExtensions(extensions);
        if (policies != null && policies.getPolicyInformation(id) != null) {
            return true;
        }
        ExtendedKeyUsage usage = ExtendedKeyUsage.fromExtensions(extensions);
        return usage != null && usage.hasKeyPurposeId(KeyPurposeId.getInstance(id));
    }
}
