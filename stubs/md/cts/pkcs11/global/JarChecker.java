/*
 * Stand-in for the card middleware's self check: the jar this class runs from must have every
 * entry signed (and unchanged, which reading the entry checks).
 */
package md.cts.pkcs11.global;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarChecker {

    public static boolean verifySelf() {
        try (JarFile jar = new JarFile(new File(
                JarChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI()), true)) {
            byte[] buffer = new byte[8192];
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                    }
                }
                if (entry.getCodeSigners() == null) {
                    return false;
                }
            }
            return true;
        } catch (IOException | URISyntaxException | SecurityException ex) {
            return false;
        }
    }
}
