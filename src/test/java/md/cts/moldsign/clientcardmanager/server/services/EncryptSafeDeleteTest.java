/*
 * Exercises the encryption and safe-delete jobs over the API server's plain port 18480. Each job
 * is posted as JSON and must answer 201 with a Location header; its outcome is then fetched with
 * GET from that URL. The files the jobs write are then checked with Bouncy Castle or the file
 * system. One server runs for the whole class, and all tests share a temp directory that holds the
 * plain file a.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.ResourceBundle;

import md.cts.moldsign.clientcardmanager.TestCards;
import md.cts.moldsign.clientcardmanager.server.ApiServer;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcePasswordEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EncryptSafeDeleteTest {

    /**
     * Started in start and stopped in stop, so every test talks to the same instance.
     */
    private static ApiServer server = new ApiServer();
    private static Path dir;
    /**
     * The plaintext written to file a; each decryption must give it back, and safe delete checks
     * against its length.
     */
    private static byte[] data = "content to keep secret".getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void start() throws Exception {
        server.start();
        dir = Files.createTempDirectory("enc");
        Files.write(dir.resolve("a"), data);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * A connection without a body opens only when the caller reads a status or header. With a
     * body, output is enabled, and writing the UTF-8 JSON sends the request.
     */
    private static HttpURLConnection send(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    /**
     * The POST must answer 201, and the returned connection is the GET of its Location; the caller
     * reads that status.
     */
    private static HttpURLConnection job(String path, String body) throws Exception {
        HttpURLConnection post = send("POST", "http://127.0.0.1:18480" + path, body);
        assertEquals(201, post.getResponseCode());
        return send("GET", post.getHeaderField("Location"), null);
    }

    /**
     * Parses the file as CMS enveloped data and decrypts the first recipient with the given
     * recipient; the result must equal data byte for byte.
     */
    private static void assertDecrypts(Path file, Recipient recipient) throws Exception {
        assertArrayEquals(data, new CMSEnvelopedData(Files.readAllBytes(file)).getRecipientInfos()
            .getRecipients().iterator().next().getContent(recipient));
    }

    @Test
    public void symmetricEncryptionDecryptsWithThePassword() throws Exception {
        // The job encrypts a into a.p7m with AES192_CBC under a password, and the same password
        // must open it as a password recipient.
        assertEquals(200, job("/encrypt/symmetric", "{\"filePath\":\"" + dir.resolve("a")
            + "\",\"saveFileTo\":\"" + dir.resolve("a.p7m")
            + "\",\"algorithm\":\"AES192_CBC\",\"password\":\"secret\"}").getResponseCode());
        assertDecrypts(dir.resolve("a.p7m"), new JcePasswordEnvelopedRecipient("secret".toCharArray())
            .setProvider(new BouncyCastleProvider()));
    }

    @Test
    public void asymmetricEncryptionDecryptsWithTheCardKey() throws Exception {
        // A card is made and inserted under the name reader in the temp dir, and its first
        // certificate is taken. Its providerId and Base64 DER bytes form the certificate object of
        // the request.
        CertificateModel model = CardObjectManipulation.getInstance(TestCards.insert(TestCards.make(dir.toFile(),
            "reader"))).getCertificates(true).get(0);
        assertEquals(200, job("/encrypt/asymmetric", "{\"filePath\":\"" + dir.resolve("a")
            + "\",\"saveFileTo\":\"" + dir.resolve("b.p7m") + "\",\"certificate\":{\"providerId\":\""
            + model.getProviderId() + "\",\"certificate\":\""
            + Base64.getEncoder().encodeToString(model.getCertificate().getEncoded()) + "\"}}").getResponseCode());
        // Card listening is stopped, and the private key is then read from reader.p12 in the temp
        // dir rather than through the card.
        CardReaderManager.getInstance().stopListening();
        KeyStore card = KeyStore.getInstance(new File(dir.toFile(), "reader.p12"), "changeit".toCharArray());
        assertDecrypts(dir.resolve("b.p7m"), new JceKeyTransEnvelopedRecipient((PrivateKey) card.getKey(
            card.getCertificateAlias(model.getCertificate()), "changeit".toCharArray())));
    }

    @Test
    public void safeDeleteOverwritesThenDeletes() throws Exception {
        Path file = Files.write(dir.resolve("d"), data);
        // A hard link shares the file's data, so after d is deleted the link still shows what the
        // job wrote last. That must be all zero bytes, as many as data holds.
        Path link = Files.createLink(dir.resolve("d-link"), file);
        // nrRetries is sent as the string "2".
        assertEquals(200, job("/delete", "{\"file\":\"" + file + "\",\"algorithm\":\"zeros\",\"nrRetries\":\"2\"}")
            .getResponseCode());
        assertFalse(Files.exists(file));
        assertArrayEquals(new byte[data.length], Files.readAllBytes(link));
    }

    @Test
    public void errorAnswers400WithItsText() throws Exception {
        // No file named none is ever created. The POST still gets 201, and the GET of the job
        // answers 400 with the bundle's text in the error header.
        HttpURLConnection missingFile = job("/delete", "{\"file\":\"" + dir.resolve("none")
            + "\",\"algorithm\":\"dod\",\"nrRetries\":\"3\"}");
        assertEquals(400, missingFile.getResponseCode());
        assertEquals(ResourceBundle.getBundle("error_messages").getString("delete_file_not_found"),
            missingFile.getHeaderField("error"));
    }
}
