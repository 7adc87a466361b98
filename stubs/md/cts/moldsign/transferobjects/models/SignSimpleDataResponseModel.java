/*
 * Stand-in for the maker's transfer objects library: the base64 CMS signature of the data.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignSimpleDataResponseModel extends WorkerResult {

    private String signature;

    public SignSimpleDataResponseModel() {
    }

    public SignSimpleDataResponseModel(String signature) {
        this.signature = signature;
    }
}
