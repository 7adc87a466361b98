/*
 * Stand-in for the maker's transfer objects library: a PDF to sign, written to saveToPath.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignPdfInputModel {

    private String filePath;
    private String saveToPath;
    private CertificateModel certificate;
    private String pin;

    public SignPdfInputModel() {
    }

    public SignPdfInputModel(SignDataInputModel input, String filePath, String saveToPath) {
        this.filePath = filePath;
        this.saveToPath = saveToPath;
        this.certificate = input.getCertificate();
        this.pin = input.getPin();
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSaveToPath() {
        return saveToPath;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
