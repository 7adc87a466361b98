/* SKELETON */
package md.cts.pkcs11.providers.workers;

import java.util.concurrent.Callable;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public class SignXAdESWorker implements Callable<WorkerResult> {
    public SignXAdESWorker(SignFileInputModel input) { throw new UnsupportedOperationException("not written yet"); }

    @Override
    public WorkerResult call() throws Exception { throw new UnsupportedOperationException("not written yet"); }
}
