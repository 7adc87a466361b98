/*
 * Stand-in for the maker's transfer objects library: each signature of the file, checked against the signed files.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModel;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifySignedFileResponseModel extends WorkerResult {

    private List<XadesSignatureModel> signatures;

    public VerifySignedFileResponseModel() {
    }

    public VerifySignedFileResponseModel(List<XadesSignatureModel> signatures) {
        this.signatures = signatures;
    }
}
