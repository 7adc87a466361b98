/*
 * Stand-in for the maker's PKCS#11 library: signs a PDF (PDFBox, adbe.pkcs7.detached) with a CMS
 * signature made with the card's key, name, location, reason and signing time set. With the PDF
 * preview on and a display there, the first page is shown first and Cancel ends the operation; with
 * the visible signature on, a box on the first page shows the name, date, reason and location.
 */
package md.cts.pkcs11.providers.workers;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.rendering.PDFRenderer;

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
            SignatureOptions options = new SignatureOptions()) {
            if (usePdfPreview && !GraphicsEnvironment.isHeadless() && JOptionPane.showConfirmDialog(null,
                new JScrollPane(new JLabel(new ImageIcon(new PDFRenderer(document).renderImage(0)))),
                input.getFilePath(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                throw new OperationFailedException("pdf_preview_cancelled");
            }
            if (visibleSignature) {
                options.setVisualSignature(appearance(document.getPage(0).getMediaBox(), signature));
            }
            document.addSignature(signature, content -> {
                try {
                    return WorkerSupport.cms(content.readAllBytes(), certificate, key);
                } catch (Exception ex) {
                    throw new IOException(ex);
                }
            }, options);
            try (OutputStream out = new FileOutputStream(input.getSaveToPath())) {
                document.saveIncremental(out);
            }
        }
        return new SignPdfResponseModel(input.getSaveToPath());
    }

    /**
     * A one-page document whose signature field has the box at the bottom left of the page, in the
     * form PDFBox takes a visible signature's appearance.
     */
    private static InputStream appearance(PDRectangle mediaBox, PDSignature signature) throws IOException {
        try (PDDocument template = new PDDocument()) {
            PDPage page = new PDPage(mediaBox);
            template.addPage(page);
            PDAcroForm form = new PDAcroForm(template);
            template.getDocumentCatalog().setAcroForm(form);
            PDSignatureField field = new PDSignatureField(form);
            form.getFields().add(field);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(new PDRectangle(mediaBox.getLowerLeftX() + 36, mediaBox.getLowerLeftY() + 36, 300, 64));
            widget.setPage(page);
            page.getAnnotations().add(widget);
            PDAppearanceStream stream = new PDAppearanceStream(template);
            stream.setBBox(new PDRectangle(300, 64));
            stream.setResources(new PDResources());
            try (PDPageContentStream content = new PDPageContentStream(template, stream)) {
                content.addRect(0.5f, 0.5f, 299, 63);
                content.stroke();
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 9);
                content.setLeading(13);
                content.newLineAtOffset(6, 50);
                for (String line : new String[] {signature.getName(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")
                    .format(signature.getSignDate().getTime()), signature.getReason(), signature.getLocation()}) {
                    // The standard font has no glyphs beyond Latin: accents are dropped, other letters shown as '?'.
                    content.showText(line == null ? "" : Normalizer.normalize(line, Normalizer.Form.NFD)
                        .replaceAll("\\p{M}", "").replaceAll("[^\\x20-\\x7E]", "?"));
                    content.newLine();
                }
                content.endText();
            }
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.setNormalAppearance(stream);
            widget.setAppearance(appearance);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            template.save(bytes);
            return new ByteArrayInputStream(bytes.toByteArray());
        }
    }
}
