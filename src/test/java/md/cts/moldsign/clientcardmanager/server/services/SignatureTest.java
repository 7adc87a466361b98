/*
 * Drives the signing endpoints as a web page would. Each job is posted as JSON to port 18480 and
 * must answer 201, and its result is read with GET from the Location header. Setup makes and
 * inserts one card under a temp home. Its first certificate is kept both for verifying results and
 * as the JSON every request carries. A PIN session is the last Location segment of a /sign job,
 * passed as use_pin_session so later jobs need no pin. Reader list, card file and properties are
 * shared, so tests restore what they change.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import md.cts.moldsign.clientcardmanager.TestCards;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.server.ApiServer;
import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The signing jobs as a web page calls them, against the API server with a stand-in card inserted. */
public class SignatureTest {

    /**
     * Sent as the Origin header on /sign/data; errorPaths expects a different origin to be
     * refused.
     */
    private static final String ORIGIN = "http://localhost:8080";
    private static ApiServer server;
    private static File home;
    private static File cardFile;
    private static CardReader reader;
    private static X509Certificate cert;
    /**
     * The certificate object as requests carry it: providerId plus the Base64 DER of the card
     * certificate.
     */
    private static String certJson;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("sign").toFile();
        // Set before the card is made and before the server starts.
        System.setProperty("md.cts.moldsign.home_dir", home.getPath());
        cardFile = TestCards.make(new File(home, "card"), "Sign reader");
        reader = TestCards.insert(cardFile);
        // getCertificates(true) on the inserted reader must return at least one certificate; the
        // first one is used throughout.
        CertificateModel model = CardObjectManipulation.getInstance(reader).getCertificates(true).get(0);
        cert = model.getCertificate();
        certJson = "{\"providerId\":\"" + model.getProviderId() + "\",\"certificate\":\""
            + Base64.getEncoder().encodeToString(cert.getEncoded()) + "\"}";
        server = new ApiServer();
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
        CardReaderManager.getInstance().stopListening();
    }

    @Test
    public void cmsSignatureOfDataVerifies() throws Exception {
        // Signs the string hello. The decoded signature is detached CMS, so it is verified by
        // supplying the same bytes as content.
        HttpResponse<String> posted = send("/sign", "{\"data\":\"hello\",\"certificate\":" + certJson
            + ",\"pin\":\"1234\"}", null);
        assertEquals(201, posted.statusCode());
        byte[] cms = Base64.getDecoder().decode(field(follow(posted).body(), "signature"));
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray("hello".getBytes()), cms);
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        // getMatches(null) returns every stored certificate, so exactly one, the signer's, must be
        // embedded.
        assertEquals(1, signed.getCertificates().getMatches(null).size());
    }

    @Test
    public void signFileWithPinOfEarlierSession() throws Exception {
        File data = data("contract");
        String saveTo = data.getPath() + ".xml";
        // The pin is left out of the body and the session supplies it. The XML written to saveTo
        // must then name the data file by its bare name in a URI attribute.
        HttpResponse<String> result = follow(send("/sign/file?use_pin_session=" + pinSession(), "{\"filePath\":\""
            + data + "\",\"saveTo\":\"" + saveTo + "\",\"certificate\":" + certJson + "}", null));
        assertEquals(saveTo, field(result.body(), "fileLocation"));
        assertTrue(Files.readString(new File(saveTo).toPath()).contains("URI=\"" + data.getName() + "\""));
    }

    @Test
    public void fileInfoListsEachSignature() throws Exception {
        File data = data("info");
        // The inner call signs data into a new file. The outer call signs again into that file and
        // returns the location of the result, so two signatures are listed.
        String file = signFile(data, signFile(data, null));
        String body = follow(send("/sign/file/info", "{\"signatureFile\":\"" + file + "\"}", null)).body();
        // Splitting a text with n inner matches gives n + 1 parts, so length - 1 counts the
        // subject name and signingTime, which must each appear twice.
        assertEquals(2, body.split(cert.getSubjectX500Principal().getName()).length - 1);
        assertEquals(2, body.split("\"signingTime\"").length - 1);
    }

    @Test
    public void verifyFailsOnceSignedFileChanges() throws Exception {
        File data = data("verify");
        String input = "{\"signature\":\"" + signFile(data, null) + "\",\"signedFiles\":[\"" + data + "\"]}";
        // The same request is sent twice, and only the data file's content changes in between. The
        // first answer must be true and the second false.
        assertEquals("true", field(follow(send("/sign/file/verify", input, null)).body(), "valid"));
        Files.writeString(data.toPath(), "changed");
        assertEquals("false", field(follow(send("/sign/file/verify", input, null)).body(), "valid"));
    }

    @Test
    public void deleteRemovesOneSignature() throws Exception {
        File data = data("delete");
        String file = signFile(data, signFile(data, null));
        // field takes the first id in the info body, that is, the first signature listed.
        String first = field(follow(send("/sign/file/info", "{\"signatureFile\":\"" + file + "\"}", null)).body(), "id");
        String body = follow(send("/sign/file/delete", "{\"signatureFile\":\"" + file + "\",\"signatureId\":\""
            + first + "\"}", null)).body();
        // Exactly one id must remain in the answer, and the removed id must be gone from the file.
        assertEquals(1, body.split("\"id\"").length - 1);
        assertTrue(!Files.readString(new File(file).toPath()).contains(first));
    }

    @Test
    public void signPdfThenVerifyIt() throws Exception {
        File pdf = pdf();
        // Signs through a PIN session, then verifies the file named by saveToPath in the result;
        // the signer must contain the CN=Test prefix.
        String body = follow(send("/sign/pdf?use_pin_session=" + pinSession(), "{\"filePath\":\"" + pdf
            + "\",\"saveToPath\":\"" + pdf + ".signed.pdf\",\"certificate\":" + certJson + "}", null)).body();
        String verified = follow(send("/sign/pdf/verify", "{\"filePath\":\"" + field(body, "saveToPath") + "\"}",
            null)).body();
        assertEquals("true", field(verified, "valid"));
        assertTrue(field(verified, "signer").contains("CN=Test "));
    }

    @Test
    public void pdfSignatureIsVisibleOnlyWhenSet() throws Exception {
        try {
            for (boolean visible : new boolean[] {false, true}) {
                // Runs once without and once with the visible setting. The first annotation's
                // rectangle has a positive width and height only when the setting is on, and
                // finally resets it to false.
                PropertiesLoader.setSignature(visible);
                File pdf = pdf();
                follow(send("/sign/pdf", "{\"filePath\":\"" + pdf + "\",\"saveToPath\":\"" + pdf
                    + ".signed.pdf\",\"certificate\":" + certJson + ",\"pin\":\"1234\"}", null));
                try (PDDocument signed = Loader.loadPDF(new File(pdf + ".signed.pdf"))) {
                    PDRectangle box = signed.getPage(0).getAnnotations().get(0).getRectangle();
                    assertEquals(visible, box.getWidth() > 0 && box.getHeight() > 0);
                }
            }
        } finally {
            PropertiesLoader.setSignature(false);
        }
    }

    @Test
    public void signDataAsXmlWithCallbackAndAsPdf() throws Exception {
        CompletableFuture<String> callback = new CompletableFuture<>();
        // A local server on a free port receives the callback and records the HTTPCallBack header
        // and the body, joined by one space.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/cb", exchange -> {
            callback.complete(exchange.getRequestHeaders().getFirst("HTTPCallBack") + " "
                + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        try {
            // The replace turns the closing }} of certificate and body into }, plus httpCallBackID
            // 42 and the callback URL. The callback must carry 42 and the same Base64 data the
            // result holds.
            String xml = field(follow(send("/sign/data", signData("hello".getBytes(), "XAdES")
                .replace("}}", "},\"httpCallBackID\":\"42\",\"httpCallBackURL\":\"http://127.0.0.1:"
                + receiver.getAddress().getPort() + "/cb\"}"), ORIGIN)).body(), "data");
            assertTrue(new String(Base64.getDecoder().decode(xml)).contains("<ds:Signature"));
            assertEquals("42 " + xml, callback.get(10, TimeUnit.SECONDS));
        } finally {
            receiver.stop(0);
        }
        // a second card, PIN-locked, comes after the one holding the certificate
        File second = TestCards.make(new File(home, "second"), "Second reader");
        // pin_tries set to 0 locks the second card's PIN before its driver is loaded.
        Files.writeString(second.toPath(), Files.readString(second.toPath()).replace("pin_tries=3", "pin_tries=0"));
        CardReaderManager.getInstance().loadDriver(second.getPath());
        try {
            // Polls every 100 ms until the reader list holds both cards.
            while (ClientCardManager.cardReaderList.size() < 2) {
                Thread.sleep(100);
            }
            HttpResponse<String> pdf = send("/sign/data?use_pin_session=" + pinSession(),
                signData(Files.readAllBytes(pdf().toPath()), "PAdES").replace(",\"pin\":\"1234\"", ""), ORIGIN);
            assertTrue(location(pdf).endsWith("/pdf"));
            byte[] signed = Base64.getDecoder().decode(field(follow(pdf).body(), "data"));
            assertTrue(new String(signed).contains("/adbe.pkcs7.detached"));
        } finally {
            second.delete();
            // Deleting the card file is expected to drop the second reader; the loop waits until
            // only one remains for the tests that follow.
            while (ClientCardManager.cardReaderList.size() > 1) {
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void errorPaths() throws Exception {
        // A request from a foreign Origin is refused with 401.
        assertEquals(401, send("/sign/data", signData("x".getBytes(), "XAdES"), "http://attacker.invalid")
            .statusCode());
        // A GET for an unknown session id answers 400 with the message in the error header.
        HttpResponse<String> unknown = get("http://127.0.0.1:18480/sign/PKCS11/nosuch");
        assertEquals(400, unknown.statusCode());
        assertEquals("No operation is known under this session", unknown.headers().firstValue("error").get());
        // Unknown PIN sessions answer 410 on /sign/file and /sign/pdf even though the body lacks
        // the file fields.
        assertEquals(410, send("/sign/file?use_pin_session=nosuch", "{\"certificate\":" + certJson + "}", null)
            .statusCode());
        assertEquals(410, send("/sign/pdf?use_pin_session=nosuch", "{\"certificate\":" + certJson + "}", null)
            .statusCode());
        // The card file's bytes are saved so that finally can restore the card after it is locked.
        byte[] fresh = Files.readAllBytes(cardFile.toPath());
        File data = data("wrong");
        try {
            // Three wrong PINs, each answered 401, use up the card's tries, so the next signing
            // must report Pin Locked.
            for (int i = 0; i < 3; i++) {
                assertEquals(401, follow(send("/sign/file", "{\"filePath\":\"" + data + "\",\"saveTo\":\"" + data
                    + ".xml\",\"certificate\":" + certJson + ",\"pin\":\"0000\"}", null)).statusCode());
            }
            byte[] pdf = Files.readAllBytes(pdf().toPath());
            HttpResponse<String> locked = send("/sign/data", signData(pdf, "PAdES"), ORIGIN);
            assertEquals("Pin Locked", locked.headers().firstValue("error").get());
            // Three resets with a wrong PUK lock the PUK. Each is expected to fail, so any
            // exception is ignored.
            for (int i = 0; i < 3; i++) {
                try {
                    reader.getCard().resetPin("0".toCharArray(), "1111".toCharArray());
                } catch (Exception expected) {
                }
            }
            locked = send("/sign/data", signData(pdf, "PAdES"), ORIGIN);
            assertEquals(400, locked.statusCode());
            // Once the PUK is locked too, signing answers 400 and the error header says Puk
            // Locked.
            assertEquals("Puk Locked", locked.headers().firstValue("error").get());
        } finally {
            // Writes back the saved card file and has the card reread it, so later tests see an
            // unlocked card with the original PIN.
            Files.write(cardFile.toPath(), fresh);
            reader.getCard().refreshCard();
        }
    }

    /**
     * Posts a /sign job with the pin and strips everything up to the last slash of its Location,
     * leaving the session id.
     */
    private static String pinSession() throws Exception {
        return location(send("/sign", "{\"data\":\"x\",\"certificate\":" + certJson + ",\"pin\":\"1234\"}", null))
            .replaceAll(".*/", "");
    }

    /**
     * Callers edit this body with string replace, so the field order and the exact ,"pin":"1234"
     * text must stay as they are.
     */
    private static String signData(byte[] data, String format) {
        return "{\"data\":\"" + Base64.getEncoder().encodeToString(data) + "\",\"signFormat\":\"" + format
            + "\",\"pin\":\"1234\",\"certificate\":" + certJson + "}";
    }

    /**
     * Signs data into a new XML file under home, optionally into an existing signatureFile, and
     * returns the fileLocation the job reports.
     */
    private static String signFile(File data, String signatureFile) throws Exception {
        String saveTo = Files.createTempFile(home.toPath(), "sig", ".xml").toString();
        String body = follow(send("/sign/file", "{\"filePath\":\"" + data + "\",\"saveTo\":\"" + saveTo + "\""
            + (signatureFile == null ? "" : ",\"signatureFile\":\"" + signatureFile + "\"")
            + ",\"certificate\":" + certJson + ",\"pin\":\"1234\"}", null)).body();
        return field(body, "fileLocation");
    }

    private static File data(String name) throws Exception {
        File file = new File(Files.createTempDirectory(home.toPath(), "data").toFile(), name + ".txt");
        Files.writeString(file.toPath(), "the text of " + name);
        return file;
    }

    private static File pdf() throws Exception {
        File file = Files.createTempFile(home.toPath(), "doc", ".pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(file);
        }
        return file;
    }

    private static String field(String json, String name) {
        // Captures a value up to the next quote, comma or brace. The opening quote is optional, so
        // "valid":true yields true, and escaped slashes are turned back into /.
        Matcher matcher = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
        assertTrue(name + " in " + json, matcher.find());
        return matcher.group(1).replace("\\/", "/");
    }

    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").get();
    }

    /**
     * Requires the posted job's 201, then GETs its Location.
     */
    private static HttpResponse<String> follow(HttpResponse<String> posted) throws Exception {
        assertEquals(201, posted.statusCode());
        return get(location(posted));
    }

    private static HttpResponse<String> get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
            .header("Accept", "application/json").build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Every POST goes to the plain port 18480, and the Origin header is added only when one is
     * given.
     */
    private static HttpResponse<String> send(String path, String json, String origin) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18480" + path))
            .header("Content-Type", "application/json").header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json));
        if (origin != null) {
            request.header("Origin", origin);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
