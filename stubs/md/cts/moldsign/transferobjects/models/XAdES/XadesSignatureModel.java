/*
 * Stand-in for the maker's transfer objects library: one signature: its id, signer, signing time and, when checked, whether it is valid.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class XadesSignatureModel {

    private String id;
    private String signer;
    private String signingTime;
    private Boolean valid;

    public XadesSignatureModel() {
    }

    public XadesSignatureModel(String id, String signer, String signingTime, Boolean valid) {
        this.id = id;
        this.signer = signer;
        this.signingTime = signingTime;
        this.valid = valid;
    }
}
