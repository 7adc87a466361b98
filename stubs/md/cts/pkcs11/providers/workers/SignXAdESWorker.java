/*
 * Stand-in for the maker's PKCS#11 library: an XML signature (JDK javax.xml.crypto.dsig) of a file,
 * detached (referenced by its name), with the signer's certificate and the signing time (a signed
 * XAdES SigningTime property), written to saveTo; with a signature file set the new signature is
 * added to the signatures in that file.
 */
package md.cts.pkcs11.providers.workers;

import java.io.File;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignXAdESWorker implements Callable<WorkerResult> {

    private final SignFileInputModel input;

    public SignXAdESWorker(SignFileInputModel input) {
        this.input = input;
    }

    @Override
    public WorkerResult call() throws Exception {
        X509Certificate certificate = input.getCertificate().getCertificate();
        PrivateKey key = WorkerSupport.key(input.getCertificate(), input.getPin());
        Document document;
        if (input.getSignatureFile() != null) {
            document = WorkerSupport.load(input.getSignatureFile());
        } else {
            DocumentBuilderFactory builder = DocumentBuilderFactory.newInstance();
            builder.setNamespaceAware(true);
            document = builder.newDocumentBuilder().newDocument();
            document.appendChild(document.createElementNS(WorkerSupport.ASIC_NS, "asic:XAdESSignatures"));
        }
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
        String id = "S-" + UUID.randomUUID();
        File file = new File(input.getFilePath());
        Element time = document.createElementNS(WorkerSupport.XADES_NS, "xades:SigningTime");
        time.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", WorkerSupport.XADES_NS);
        time.setTextContent(Instant.now().toString());
        SignatureProperties properties = factory.newSignatureProperties(List.of(factory.newSignatureProperty(
            List.of(new DOMStructure(time)), "#" + id, null)), id + "-props");
        SignedInfo signedInfo = factory.newSignedInfo(
            factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
            factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
            List.of(factory.newReference(new URI(null, null, file.getName(), null).toASCIIString(), sha256),
                factory.newReference("#" + id + "-props", sha256, null,
                    SignatureProperties.TYPE, null)));
        KeyInfoFactory keyInfo = factory.getKeyInfoFactory();
        DOMSignContext context = new DOMSignContext(key, document.getDocumentElement());
        context.setDefaultNamespacePrefix("ds");
        context.setURIDereferencer(WorkerSupport.dereferencer(factory, Map.of(file.getName(), file)));
        factory.newXMLSignature(signedInfo,
            keyInfo.newKeyInfo(List.of(keyInfo.newX509Data(List.of(certificate)))),
            List.of(factory.newXMLObject(List.of(properties), null, null, null)), id, null).sign(context);
        WorkerSupport.save(document, input.getSaveTo());
        return WorkerSupport.container(document, input.getSaveTo());
    }
}
