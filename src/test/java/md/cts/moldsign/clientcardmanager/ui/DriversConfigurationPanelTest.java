/*
 * Checks that DriversConfigurationPanel shows the two flags from PKCS11.properties under
 * md.cts.moldsign.home_dir/config and writes them back when clicked. The test writes the file,
 * points the property at its folder's parent and checks the flags. It then clicks each component
 * and reloads the file to confirm both flags flipped and driver_lib kept. Last, it clears
 * PropertiesLoader's map and expects a second panel to show the flipped values.
 */
package md.cts.moldsign.clientcardmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JCheckBox;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.ui.configuration.popups.DriversConfigurationPanel;

import org.junit.Test;

public class DriversConfigurationPanelTest {

    @Test
    public void checkBoxesAreSavedAndReadBack() throws Exception {
        File config = new File(Files.createTempDirectory("home").toFile(), "config");
        config.mkdirs();
        File file = new File(config, "PKCS11.properties");
        try (Writer out = new FileWriter(file)) {
            out.write("driver_lib=/a/card.properties\nuse_pdf_preview=false\nsignature_pdf=true\n");
        }
        System.setProperty("md.cts.moldsign.home_dir", config.getParent());
        DriversConfigurationPanel panel = new DriversConfigurationPanel();
        assertFalse(panel.getPdfState());
        assertTrue(panel.getSignature());

        // Each component is cast to JCheckBox, so any other kind of component fails the test; one
        // click per box turns false to true and true to false.
        for (java.awt.Component c : panel.getComponents()) {
            ((JCheckBox) c).doClick();
        }
        Properties written = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            written.load(in);
        }
        assertEquals("true", written.getProperty("use_pdf_preview"));
        assertEquals("false", written.getProperty("signature_pdf"));
        assertEquals("/a/card.properties", written.getProperty("driver_lib"));

        PropertiesLoader.getPropertiesMap().clear();
        panel = new DriversConfigurationPanel();
        assertTrue(panel.getPdfState());
        assertFalse(panel.getSignature());
    }
}
