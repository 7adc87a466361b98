/*
 * Stand-in for the maker's transfer objects library: the XML signature file and the id of the signature to remove from it.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DeleteSignatureInputModel {

    private String signatureFile;
    private String signatureId;

    public DeleteSignatureInputModel() {
    }

    public String getSignatureFile() {
        return signatureFile;
    }

    public String getSignatureId() {
        return signatureId;
    }
}
