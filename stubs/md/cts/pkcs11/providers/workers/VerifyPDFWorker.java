/*
 * Stand-in for the maker's PKCS#11 library: checks each signature of a PDF - its CMS (BouncyCastle)
 * over the signature's byte range, against the signer certificate carried in it.
 */
package md.cts.pkcs11.providers.workers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class VerifyPDFWorker implements Callable<WorkerResult> {

    private final VerifyPdfInputModel input;

    public VerifyPDFWorker(VerifyPdfInputModel input) {
        this.input = input;
    }

    @Override
    public WorkerResult call() throws Exception {
        byte[] pdf = Files.readAllBytes(new File(input.getFilePath()).toPath());
        List<XadesSignatureModel> results = new ArrayList<>();
        try (PDDocument document = Loader.loadPDF(pdf)) {
            for (PDSignatureField field : document.getSignatureFields()) {
                PDSignature signature = field.getSignature();
                if (signature == null) {
                    continue;
                }
                CMSSignedData cms = new CMSSignedData(
                    new CMSProcessableByteArray(signature.getSignedContent(pdf)),
                    new ByteArrayInputStream(signature.getContents(pdf)));
                String signer = null;
                boolean valid = !cms.getSignerInfos().getSigners().isEmpty();
                for (SignerInformation info : cms.getSignerInfos()) {
                    X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates()
                        .getMatches(info.getSID()).stream().findFirst().orElse(null);
                    signer = holder == null ? signer : holder.getSubject().toString();
                    valid &= holder != null && verify(info, holder);
                }
                results.add(new XadesSignatureModel(field.getFullyQualifiedName(), signer,
                    signature.getSignDate() == null ? null : signature.getSignDate().toInstant().toString(), valid));
            }
        }
        return new VerifyPdfResponseModel(results);
    }

    private static boolean verify(SignerInformation info, X509CertificateHolder holder) {
        try {
            return info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder));
        } catch (Exception ex) {
            return false;
        }
    }
}
