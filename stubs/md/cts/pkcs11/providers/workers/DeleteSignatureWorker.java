/* SKELETON */
package md.cts.pkcs11.providers.workers;

import java.util.concurrent.Callable;
import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public class DeleteSignatureWorker implements Callable<WorkerResult> {
    public DeleteSignatureWorker(SecurityOperationsProvider provider, DeleteSignatureInputModel input) { throw new UnsupportedOperationException("not written yet"); }

    @Override
    public WorkerResult call() throws Exception { throw new UnsupportedOperationException("not written yet"); }
}
