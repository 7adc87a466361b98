/*
 * Stand-in for the maker's transfer objects library: a file to sign with an XML signature, written to saveTo; with signatureFile set the signature is added to that file.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignFileInputModel {

    private String filePath;
    private String saveTo;
    private String signatureFile;
    private CertificateModel certificate;
    private String pin;

    public SignFileInputModel() {
    }

    public SignFileInputModel(SignDataInputModel input, String filePath, String saveTo) {
        this.filePath = filePath;
        this.saveTo = saveTo;
        this.certificate = input.getCertificate();
        this.pin = input.getPin();
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSaveTo() {
        return saveTo;
    }

    public String getSignatureFile() {
        return signatureFile;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }

    public String getPin() {
        return pin;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
