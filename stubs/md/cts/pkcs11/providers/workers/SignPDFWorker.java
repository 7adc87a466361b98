/*
 * Stand-in for the maker's PKCS#11 library: signs a PDF (PDFBox, adbe.pkcs7.detached) with a CMS
 * signature made with the card's key, name, location, reason and signing time set. The preview and
 * visible-signature switches are kept but not acted upon: the signature has no visible appearance.
 */
package md.cts.pkcs11.providers.workers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.concurrent.Callable;

import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

public class SignPDFWorker implements Callable<WorkerResult> {

    private final SignPdfInputModel input;
    private final boolean usePdfPreview;
    private final boolean visibleSignature;
    private String location;
    private String reason;

    public SignPDFWorker(SignPdfInputModel input, boolean usePdfPreview, boolean visibleSignature) {
        this.input = input;
        this.usePdfPreview = usePdfPreview;
        this.visibleSignature = visibleSignature;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public WorkerResult call() throws Exception {
        X509Certificate certificate = input.getCertificate().getCertificate();
        PrivateKey key = WorkerSupport.key(input.getCertificate(), input.getPin());
        PDSignature signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
        signature.setName(certificate.getSubjectX500Principal().getName());
        signature.setLocation(location);
        signature.setReason(reason);
        signature.setSignDate(Calendar.getInstance());
        try (PDDocument document = Loader.loadPDF(new File(input.getFilePath()));
            OutputStream out = new FileOutputStream(input.getSaveToPath())) {
            document.addSignature(signature, content -> {
                try {
                    return WorkerSupport.cms(content.readAllBytes(), certificate, key);
                } catch (Exception ex) {
                    throw new IOException(ex);
                }
            });
            document.saveIncremental(out);
        }
        return new SignPdfResponseModel(input.getSaveToPath());
    }
}
