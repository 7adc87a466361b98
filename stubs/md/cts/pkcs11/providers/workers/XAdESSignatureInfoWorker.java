/*
 * Stand-in for the maker's PKCS#11 library: lists the XML signatures in a signature file - id, signer
 * and signing time of each.
 */
package md.cts.pkcs11.providers.workers;

import java.util.concurrent.Callable;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public class XAdESSignatureInfoWorker implements Callable<WorkerResult> {

    private final String signatureFile;

    public XAdESSignatureInfoWorker(SecurityOperationsProvider provider, String signatureFile) {
        this.signatureFile = signatureFile;
    }

    @Override
    public WorkerResult call() throws Exception {
        return WorkerSupport.container(WorkerSupport.load(signatureFile), signatureFile);
    }
}
