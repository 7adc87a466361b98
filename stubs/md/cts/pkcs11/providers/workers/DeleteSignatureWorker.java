/*
 * Stand-in for the maker's PKCS#11 library: removes one XML signature, by its id, from a signature
 * file and rewrites the file.
 */
package md.cts.pkcs11.providers.workers;

import java.util.concurrent.Callable;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeleteSignatureWorker implements Callable<WorkerResult> {

    private final DeleteSignatureInputModel input;

    public DeleteSignatureWorker(SecurityOperationsProvider provider, DeleteSignatureInputModel input) {
        this.input = input;
    }

    @Override
    public WorkerResult call() throws Exception {
        Document document = WorkerSupport.load(input.getSignatureFile());
        Element signature = document.getElementById(input.getSignatureId());
        if (signature == null || !WorkerSupport.signatures(document).contains(signature)) {
            throw new OperationFailedException("signature_not_found");
        }
        signature.getParentNode().removeChild(signature);
        WorkerSupport.save(document, input.getSignatureFile());
        return WorkerSupport.container(document, input.getSignatureFile());
    }
}
