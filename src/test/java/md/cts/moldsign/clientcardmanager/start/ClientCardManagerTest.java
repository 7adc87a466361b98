package md.cts.moldsign.clientcardmanager.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import md.cts.moldsign.clientcardmanager.TestCards;

import org.junit.Test;

public class ClientCardManagerTest {

    @Test
    public void startedProgramAnswersOnBothPorts() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        TestCards.make(new File(home, "ssl"), "server");
        new File(home, "config").mkdirs();
        try (Writer out = new FileWriter(new File(home, "config/SSL.properties"))) {
            out.write("keystore=ssl/server.p12\nkeystore_password=changeit\n");
        }
        System.setProperty("md.cts.moldsign.home_dir", home.getPath());
        System.setProperty("javax.net.ssl.trustStore", new File(home, "ssl/server.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try (ServerSocket busy = new ServerSocket(18443, 1, InetAddress.getLoopbackAddress())) {
            assertFalse(ClientCardManager.checkPortsAvailable());
        }
        assertTrue(ClientCardManager.checkPortsAvailable());

        ClientCardManager.main(new String[0]);

        assertFalse(ClientCardManager.checkPortsAvailable());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
        for (String url : new String[] {"http://127.0.0.1:18480/sign/data", "https://127.0.0.1:18443/sign/data"}) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("OPTIONS");
            assertEquals(200, connection.getResponseCode());
            assertEquals("*", connection.getHeaderField("Access-Control-Allow-Origin"));
            assertEquals("GET, POST, OPTIONS", connection.getHeaderField("Access-Control-Allow-Methods"));
        }
    }
}
