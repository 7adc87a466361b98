/* SKELETON */
package md.cts.pkcs11.providers.workers;

import java.util.concurrent.Callable;
import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public class EncryptCMSSymmetricWorker implements Callable<WorkerResult> {
    public EncryptCMSSymmetricWorker(SecurityOperationsProvider provider, String filePath, String saveFileTo, String algorithm, char[] password) { throw new UnsupportedOperationException("not written yet"); }

    @Override
    public WorkerResult call() throws Exception { throw new UnsupportedOperationException("not written yet"); }
}
