/*
 * Stand-in for the maker's transfer objects library: a file to encrypt under a password with the given algorithm.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EncryptDecryptFileSymmetricInputModel {

    private String filePath;
    private String saveFileTo;
    private String algorithm;
    private String password;

    public EncryptDecryptFileSymmetricInputModel() {
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSaveFileTo() {
        return saveFileTo;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getPassword() {
        return password;
    }
}
