/*
 * Stand-in for the maker's PKCS#11 library: what its signing workers share - the card key, a CMS
 * signature (BouncyCastle) and the XML signature file (a root holding ds:Signature elements).
 */
package md.cts.pkcs11.providers.workers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class WorkerSupport {

    static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    static final String ASIC_NS = "http://uri.etsi.org/02918/v1.2.1#";

    private WorkerSupport() {
    }

    /** The card's key for the certificate, after the card has checked the PIN. */
    static PrivateKey key(SecurityOperationsProvider provider, CertificateModel certificate, char[] pin)
        throws OperationFailedException, InvalidPinException {
        if (provider == null) {
            throw new OperationFailedException("no_provider");
        }
        return provider.getPrivateKey(certificate.getCertificate(), pin);
    }

    /** The card key of the certificate, from the provider its providerId names. */
    static PrivateKey key(CertificateModel certificate, String pin)
        throws OperationFailedException, InvalidPinException {
        return key(SecurityOperationsProviderManager.getProvider(certificate.getProviderId()), certificate,
            pin == null ? null : pin.toCharArray());
    }

    /** A CMS signature (SHA256withRSA, DER) of the data, detached, with the signer's certificate. */
    static byte[] cms(byte[] data, X509Certificate certificate, PrivateKey key) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
            new JcaDigestCalculatorProviderBuilder().build())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(key), certificate));
        generator.addCertificates(new JcaCertStore(List.of(certificate)));
        return generator.generate(new CMSProcessableByteArray(data), false).getEncoded("DER");
    }

    /** Reads an XML signature file; every Id attribute is registered as an XML id. */
    static Document load(String path) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new File(path));
        NodeList all = document.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            if (element.hasAttribute("Id")) {
                element.setIdAttribute("Id", true);
            }
        }
        return document;
    }

    static void save(Document document, String path) throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.newTransformer().transform(new DOMSource(document), new StreamResult(new File(path)));
    }

    static List<Element> signatures(Document document) {
        NodeList nodes = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        List<Element> signatures = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            signatures.add((Element) nodes.item(i));
        }
        return signatures;
    }

    static X509Certificate certificate(Element signature) throws Exception {
        String base64 = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0)
            .getTextContent();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
    }

    static XadesSignatureModel describe(Element signature, Boolean valid) throws Exception {
        NodeList time = signature.getElementsByTagNameNS(XADES_NS, "SigningTime");
        return new XadesSignatureModel(signature.getAttribute("Id"),
            certificate(signature).getSubjectX500Principal().getName(),
            time.getLength() == 0 ? null : time.item(0).getTextContent(), valid);
    }

    static XadesSignatureModelContainer container(Document document, String path) throws Exception {
        List<XadesSignatureModel> models = new ArrayList<>();
        for (Element signature : signatures(document)) {
            models.add(describe(signature, null));
        }
        return new XadesSignatureModelContainer(path, models);
    }

    /** Same-document references as the JDK resolves them; any other URI names one of the files. */
    static URIDereferencer dereferencer(XMLSignatureFactory factory, Map<String, File> files) {
        return (reference, context) -> {
            String uri = reference.getURI();
            if (uri == null || uri.startsWith("#")) {
                return factory.getURIDereferencer().dereference(reference, context);
            }
            File file = files.get(URI.create(uri).getPath());
            if (file == null) {
                throw new URIReferenceException("No signed file for " + uri);
            }
            try {
                return new OctetStreamData(new FileInputStream(file), uri, null);
            } catch (IOException ex) {
                throw new URIReferenceException(ex);
            }
        };
    }
}
