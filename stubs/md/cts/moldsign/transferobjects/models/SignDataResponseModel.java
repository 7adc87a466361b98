/*
 * Stand-in for the maker's transfer objects library: the signed file's bytes in base64.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignDataResponseModel {

    private String data;

    public SignDataResponseModel() {
    }

    public SignDataResponseModel(String data) {
        this.data = data;
    }
}
