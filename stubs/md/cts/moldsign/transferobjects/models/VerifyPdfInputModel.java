/*
 * Stand-in for the maker's transfer objects library: the PDF whose signatures are checked.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyPdfInputModel {

    private String filePath;

    public VerifyPdfInputModel() {
    }

    public String getFilePath() {
        return filePath;
    }
}
