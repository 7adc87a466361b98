/* SKELETON */
package md.cts.pkcs11.providers.workers;

import java.util.concurrent.Callable;
import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public class EncryptCMSAsymmetricWorker implements Callable<WorkerResult> {
    public EncryptCMSAsymmetricWorker(SecurityOperationsProvider provider, String filePath, String saveFileTo, CertificateModel certificate) { throw new UnsupportedOperationException("not written yet"); }

    @Override
    public WorkerResult call() throws Exception { throw new UnsupportedOperationException("not written yet"); }
}
