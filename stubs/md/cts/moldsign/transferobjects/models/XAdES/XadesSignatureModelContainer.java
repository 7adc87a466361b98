/*
 * Stand-in for the maker's transfer objects library: an XML signature file and the signatures in it.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import md.cts.moldsign.transferobjects.models.WorkerResult;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class XadesSignatureModelContainer extends WorkerResult {

    private String fileLocation;
    private List<XadesSignatureModel> signatures;

    public XadesSignatureModelContainer() {
    }

    public XadesSignatureModelContainer(String fileLocation, List<XadesSignatureModel> signatures) {
        this.fileLocation = fileLocation;
        this.signatures = signatures;
    }

    public String getFileLocation() {
        return fileLocation;
    }
}
