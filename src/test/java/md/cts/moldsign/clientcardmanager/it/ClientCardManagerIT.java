/*
 * Integration tests for the packaged program, run from the jar itself. The first test builds a
 * home directory with the shell script and sets the home and trust-store system properties. It
 * then calls main in this JVM and checks that the plain HTTP and the TLS listener both answer a
 * CORS preflight. The second test copies the jar without its signature files and checks that a
 * separate JVM refuses to run the copy.
 */
package md.cts.moldsign.clientcardmanager.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import md.cts.moldsign.clientcardmanager.start.ClientCardManager;

import org.junit.Test;

/**
 * Runs on the packaged jar, which is signed, so this class stays out of the jar's packages and
 * makes its home with stubs/make-home.sh.
 */
public class ClientCardManagerIT {

    @Test
    public void startedProgramAnswersOnBothPorts() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // The script must exit with status 0. The home it builds is expected to hold
        // config/ssl.p12, which becomes this JVM's trust store so that the HTTPS request to 18443
        // can succeed.
        assertEquals(0, new ProcessBuilder("sh", "stubs/make-home.sh", home.getPath()).start().waitFor());
        System.setProperty("md.cts.moldsign.home_dir", home.getPath());
        System.setProperty("javax.net.ssl.trustStore", new File(home, "config/ssl.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Binding 18443 on loopback with a backlog of 1 makes one of the ports busy. The
        // try-with-resources releases it before the next assertion, which expects the ports to
        // read as free again.
        try (ServerSocket busy = new ServerSocket(18443, 1, InetAddress.getLoopbackAddress())) {
            assertFalse(ClientCardManager.checkPortsAvailable());
        }
        assertTrue(ClientCardManager.checkPortsAvailable());

        // The test goes on after main, so main must return while its servers keep running; from
        // then on the ports must read as taken.
        ClientCardManager.main(new String[0]);

        assertFalse(ClientCardManager.checkPortsAvailable());
        // The same path gets an OPTIONS preflight on the plain port 18480 and on the TLS port
        // 18443. Both must answer 200 with identical CORS headers.
        for (String url : new String[] {"http://127.0.0.1:18480/sign/data", "https://127.0.0.1:18443/sign/data"}) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("OPTIONS");
            assertEquals(200, connection.getResponseCode());
            assertEquals("*", connection.getHeaderField("Access-Control-Allow-Origin"));
            assertEquals("GET, POST, OPTIONS", connection.getHeaderField("Access-Control-Allow-Methods"));
        }
    }

    @Test
    public void unsignedJarDoesNotStart() throws Exception {
        // The jar is found through ClientCardManager's code source, so this only works when the
        // class is loaded from the packaged jar and not from a classes directory.
        File jar = new File(ClientCardManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File unsigned = new File(jar.getParentFile(), "unsigned-" + jar.getName());
        try (JarFile signed = new JarFile(jar);
                JarOutputStream out = new JarOutputStream(new FileOutputStream(unsigned))) {
            for (JarEntry entry : Collections.list(signed.entries())) {
                // Every entry is copied except top-level META-INF files ending in .SF or .RSA. For
                // example, META-INF/X.SF is dropped while META-INF/MANIFEST.MF is kept. Only the
                // name goes into a fresh JarEntry, so sizes and compression are recomputed.
                if (!entry.getName().matches("META-INF/[^/]+\\.(SF|RSA)")) {
                    out.putNextEntry(new JarEntry(entry.getName()));
                    signed.getInputStream(entry).transferTo(out);
                }
            }
        }
        File output = File.createTempFile("unsigned", ".out");
        // The copy runs headless in a new JVM from the same Java home. Its stderr is merged into
        // stdout and both go to the temp file, which is searched for the message.
        Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-jar", unsigned.getPath()).redirectErrorStream(true)
            .redirectOutput(output).start();
        try {
            // The program must exit on its own within 30 seconds, with status 255 and the
            // signature message in its output.
            assertTrue(program.waitFor(30, TimeUnit.SECONDS));
            assertEquals(255, program.exitValue());
            assertTrue(Files.readString(output.toPath()).contains("The application's signature could not be verified"));
        } finally {
            // destroy covers the timeout case, where the process may still be running; the
            // unsigned copy is deleted either way.
            program.destroy();
            unsigned.delete();
        }
    }
}
