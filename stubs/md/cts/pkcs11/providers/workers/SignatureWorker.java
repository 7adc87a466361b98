/* SKELETON */
package md.cts.pkcs11.providers.workers;

import java.util.concurrent.Callable;
import java.io.InputStream;
import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public class SignatureWorker implements Callable<WorkerResult> {
    public SignatureWorker(SecurityOperationsProvider provider, InputStream data, CertificateModel certificate, char[] pin) { throw new UnsupportedOperationException("not written yet"); }

    @Override
    public WorkerResult call() throws Exception { throw new UnsupportedOperationException("not written yet"); }
}
