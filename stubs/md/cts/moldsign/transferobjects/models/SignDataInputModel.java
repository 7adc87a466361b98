/*
 * Stand-in for the maker's transfer objects library: what a web page sends to sign data (base64) as a PDF or XML signature.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignDataInputModel {

    private String data;
    private String signFormat;
    private String contentType;
    private String requester;
    private String httpCallBackID;
    private String httpCallBackURL;
    private CertificateModel certificate;
    private String pin;

    public SignDataInputModel() {
    }

    public String getData() {
        return data;
    }

    public String getSignFormat() {
        return signFormat;
    }

    public String getContentType() {
        return contentType;
    }

    public String getHttpCallBackID() {
        return httpCallBackID;
    }

    public String getHttpCallBackURL() {
        return httpCallBackURL;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }

    public String getPin() {
        return pin;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }
}
