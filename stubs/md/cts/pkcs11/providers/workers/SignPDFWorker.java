/* SKELETON */
package md.cts.pkcs11.providers.workers;

import java.util.concurrent.Callable;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public class SignPDFWorker implements Callable<WorkerResult> {
    public SignPDFWorker(SignPdfInputModel input, boolean usePdfPreview, boolean visibleSignature) { throw new UnsupportedOperationException("not written yet"); }
    public void setLocation(String location) { throw new UnsupportedOperationException("not written yet"); }
    public void setReason(String reason) { throw new UnsupportedOperationException("not written yet"); }
    @Override
    public WorkerResult call() throws Exception { throw new UnsupportedOperationException("not written yet"); }
}
