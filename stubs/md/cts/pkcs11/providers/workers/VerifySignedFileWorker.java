/*
 * Stand-in for the maker's PKCS#11 library: checks the XML signatures of a signature file (or only
 * the one with signatureId) against the signed files, its references resolved to them by file name.
 */
package md.cts.pkcs11.providers.workers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModel;
import org.w3c.dom.Element;

public class VerifySignedFileWorker implements Callable<WorkerResult> {

    private final String signature;
    private final List<String> signedFiles;
    private final String signatureId;

    public VerifySignedFileWorker(SecurityOperationsProvider provider, String signature, List<String> signedFiles,
        String signatureId) {
        this.signature = signature;
        this.signedFiles = signedFiles;
        this.signatureId = signatureId;
    }

    @Override
    public WorkerResult call() throws Exception {
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        Map<String, File> files = new HashMap<>();
        if (signedFiles != null) {
            for (String path : signedFiles) {
                files.put(new File(path).getName(), new File(path));
            }
        }
        List<XadesSignatureModel> results = new ArrayList<>();
        for (Element element : WorkerSupport.signatures(WorkerSupport.load(signature))) {
            if (signatureId != null && !signatureId.isEmpty() && !signatureId.equals(element.getAttribute("Id"))) {
                continue;
            }
            DOMValidateContext context = new DOMValidateContext(
                KeySelector.singletonKeySelector(WorkerSupport.certificate(element).getPublicKey()), element);
            context.setURIDereferencer(WorkerSupport.dereferencer(factory, files));
            boolean valid;
            try {
                valid = factory.unmarshalXMLSignature(new DOMStructure(element)).validate(context);
            } catch (XMLSignatureException ex) {
                valid = false;
            }
            results.add(WorkerSupport.describe(element, valid));
        }
        return new VerifySignedFileResponseModel(results);
    }
}
