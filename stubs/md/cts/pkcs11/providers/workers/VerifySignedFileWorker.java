/* SKELETON */
package md.cts.pkcs11.providers.workers;

import java.util.concurrent.Callable;
import java.util.List;
import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public class VerifySignedFileWorker implements Callable<WorkerResult> {
    public VerifySignedFileWorker(SecurityOperationsProvider provider, String signature, List<String> signedFiles, String signatureId) { throw new UnsupportedOperationException("not written yet"); }

    @Override
    public WorkerResult call() throws Exception { throw new UnsupportedOperationException("not written yet"); }
}
