/*
 * Stand-in for the maker's transfer objects library: an XML signature file, the files it signs and the signature to check (all when empty).
 */
package md.cts.moldsign.transferobjects.models;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifySignedFileInputModel {

    private String signature;
    private List<String> signedFiles;
    private String signatureId;

    public VerifySignedFileInputModel() {
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getSignedFiles() {
        return signedFiles;
    }

    public String getSignatureId() {
        return signatureId;
    }
}
