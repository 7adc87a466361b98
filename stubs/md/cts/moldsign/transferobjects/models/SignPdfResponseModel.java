/*
 * Stand-in for the maker's transfer objects library: where the signed PDF was written.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignPdfResponseModel extends WorkerResult {

    private String saveToPath;

    public SignPdfResponseModel() {
    }

    public SignPdfResponseModel(String saveToPath) {
        this.saveToPath = saveToPath;
    }

    public String getSaveToPath() {
        return saveToPath;
    }
}
