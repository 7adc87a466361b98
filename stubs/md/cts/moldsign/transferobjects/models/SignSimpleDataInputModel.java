/*
 * Stand-in for the maker's transfer objects library: data to sign with a detached CMS signature.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignSimpleDataInputModel {

    private String data;
    private String pin;
    private CertificateModel certificate;

    public SignSimpleDataInputModel() {
    }

    public String getData() {
        return data;
    }

    public String getPin() {
        return pin;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }
}
