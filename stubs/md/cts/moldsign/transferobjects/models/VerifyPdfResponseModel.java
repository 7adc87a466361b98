/*
 * Stand-in for the maker's transfer objects library: the PDF's signatures, each checked over its byte range.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModel;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyPdfResponseModel extends WorkerResult {

    private List<XadesSignatureModel> signatures;

    public VerifyPdfResponseModel() {
    }

    public VerifyPdfResponseModel(List<XadesSignatureModel> signatures) {
        this.signatures = signatures;
    }
}
