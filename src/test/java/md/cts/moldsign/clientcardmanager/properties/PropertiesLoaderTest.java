/*
 * Checks how PropertiesLoader reads configuration under the home directory. The tests cover a
 * PKCS11 file written under config before any test runs, a bundled resource used when no file
 * exists, the bar-separated driver list and the proxy switch.
 */
package md.cts.moldsign.clientcardmanager.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class PropertiesLoaderTest {

    @BeforeClass
    public static void makeHome() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        File config = new File(home, "config");
        config.mkdirs();
        try (Writer out = new FileWriter(new File(config, "PKCS11.properties"))) {
            // The driver list repeats /a/card1.properties, so readDrivers must return a set of
            // two. http_proxy_use is "yes" rather than "true", which the proxy test relies on.
            out.write("driver_lib=/a/card1.properties|/b/card2.properties|/a/card1.properties\n"
                + "http_proxy_use=yes\nhttp_proxy_url=proxy.invalid\nhttp_proxy_port=3128\n");
        }
        // The home property is set only after config/PKCS11.properties exists under it.
        System.setProperty("md.cts.moldsign.home_dir", home.getPath());
    }

    @Test
    public void missingConfigFileFallsBackOnResource() {
        // No Version file is written under config, so "1.0" must come from a bundled resource.
        assertEquals("1.0", PropertiesLoader.getProperties("Version").getProperty("Version"));
    }

    @Test
    public void driversAreSplitOnBar() {
        assertEquals(new HashSet<>(Arrays.asList("/a/card1.properties", "/b/card2.properties")),
            PropertiesLoader.readDrivers());
    }

    @Test
    public void proxyIsSetOnlyForTrue() {
        System.clearProperty("http.proxyHost");
        PropertiesLoader.setHttpProxy();
        assertNull(System.getProperty("http.proxyHost"));
        // This changes the object returned by getProperties in memory while the file still says
        // yes, so setHttpProxy must read that same object for the host to appear.
        PropertiesLoader.getProperties("PKCS11").setProperty("http_proxy_use", "true");
        PropertiesLoader.setHttpProxy();
        assertEquals("proxy.invalid", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        // Both proxy properties are cleared so that later tests in the same JVM do not route
        // through the .invalid host.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
