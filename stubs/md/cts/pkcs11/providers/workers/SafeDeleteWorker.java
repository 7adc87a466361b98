/* SKELETON */
package md.cts.pkcs11.providers.workers;

import java.util.concurrent.Callable;

import md.cts.moldsign.transferobjects.models.WorkerResult;

public class SafeDeleteWorker implements Callable<WorkerResult> {
    public SafeDeleteWorker(String file, String algorithm, int nrRetries) { throw new UnsupportedOperationException("not written yet"); }

    @Override
    public WorkerResult call() throws Exception { throw new UnsupportedOperationException("not written yet"); }
}
