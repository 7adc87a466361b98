/*
 * Stand-in for the maker's transfer objects library: a file to overwrite nrRetries times with the given algorithm, then delete.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SafeDeleteInputModel {

    private String file;
    private String algorithm;
    private int nrRetries;

    public SafeDeleteInputModel() {
    }

    public String getFile() {
        return file;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public int getNrRetries() {
        return nrRetries;
    }
}
