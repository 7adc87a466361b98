/*
 * Stand-in for the maker's transfer objects library: the XML signature file to read.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetSignatureFileInputModel {

    private String signatureFile;

    public GetSignatureFileInputModel() {
    }

    public String getSignatureFile() {
        return signatureFile;
    }
}
