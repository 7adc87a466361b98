/*
 * Stand-in for the maker's transfer objects library: a certificate and the id of the provider
 * (card reader) that holds its key. On the wire the certificate is base64 DER.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateModel {

    private String providerId;
    private String certificate;

    public CertificateModel() {
    }

    public CertificateModel(String providerId, X509Certificate certificate) {
        this.providerId = providerId;
        try {
            this.certificate = Base64.getEncoder().encodeToString(certificate.getEncoded());
        } catch (CertificateEncodingException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public String getProviderId() {
        return providerId;
    }

    public X509Certificate getCertificate() {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate)));
        } catch (CertificateException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
