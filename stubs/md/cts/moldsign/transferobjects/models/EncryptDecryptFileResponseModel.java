/*
 * Stand-in for the maker's transfer objects library: where the encrypted file was written.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EncryptDecryptFileResponseModel extends WorkerResult {

    private String filePath;

    public EncryptDecryptFileResponseModel() {
    }

    public EncryptDecryptFileResponseModel(String filePath) {
        this.filePath = filePath;
    }
}
