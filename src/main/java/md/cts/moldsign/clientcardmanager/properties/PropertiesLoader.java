/*
 * Loads named .properties files, preferring
 * "<md.cts.moldsign.home_dir>/config/<category>.properties" and falling back to a classpath system
 * resource, and caches each loaded Properties object by category in a static map. Callers share
 * and change these cached objects directly, so the toggle methods alter settings in memory only.
 * The write paths do save to disk: setProperty re-reads and then overwrites an existing config
 * file, while initProperties and the set...True/False methods store the whole PKCS11 category to
 * fileDir. A lazily made singleton supplies the stream lookups. Each new instance also resets the
 * static fileDir, which is why the writers construct one before writing. The helpers on top read
 * and write the PDF-preview, signature, MSCSP, driver-list and HTTP-proxy settings.
 */
package md.cts.moldsign.clientcardmanager.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class reads properties files from filesystem, and makes it available to
 * applications. If properties file could not be read, it tries to read properties 
 * from system resources.
 *
 */
public class PropertiesLoader {

    /**
     * Set by every constructor call to "<home_dir>/config", whether or not that folder exists; the
     * writers use it as their output folder.
     */
    private static String fileDir;

    /**
     * Uses the singleton, so it needs getProperties to have created the instance first. No stream
     * gives empty Properties; an IOException is logged and the Properties are returned as they
     * stand.
     */
    private static Properties reloadProps(String propsCategory) {
        Properties props = new Properties();
        InputStream propsStream = PropertiesLoader.instance.getPropertiesStream(propsCategory);
        if (propsStream == null) {
            return props;
        }
        try (InputStream stream = propsStream) {
            props.load(stream);
        } catch (IOException ex) {
            Logger.getLogger(PropertiesLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return props;
    }
    /**
     * Stays null when the config folder is missing, unreadable or not a directory; lookups then go
     * straight to the classpath resource and output streams cannot be opened.
     */
    private File propertiesFolder = null;
    private static PropertiesLoader instance;
    /**
     * Cache keyed by category; once a category is loaded, later getProperties calls return the
     * same object without touching disk.
     */
    private static Map<String, Properties> propertiesMap = new HashMap<String, Properties>();

    public PropertiesLoader() {
        String homeDir = System.getProperty("md.cts.moldsign.home_dir");
        // Throws NullPointerException if the home_dir system property is not set, since concat is
        // called on it.
        String folderPath = homeDir.concat("/config");
        fileDir = folderPath;
        File folder = new File(folderPath);
        if (folder.exists() && folder.canRead() && folder.isDirectory()) {
            this.propertiesFolder = folder;
        }
    }

    /**
     * Returns <code>Properties</code> object for given properties file category.
     * If properties file does not exists, is not readable, or
     * <code>PropertiesLoader</code> can not access file system to read
     * properties, it tries to read properties from system's resources.
     *
     * @param propsCategory category of the properties file (without extension).
     * @return a <code>Properties</code> object containing defined properties,
     * returns empty properties if no resource is found.
     *
     * @see java.util.Properties
     */
    public static Properties getProperties(String propsCategory) {
        if (PropertiesLoader.instance == null) {
            PropertiesLoader.instance = new PropertiesLoader();
        }
        // A cached entry is returned even when it was loaded empty, so a file added later is not
        // read until a writer re-reads it.
        if (getPropertiesMap().containsKey(propsCategory)) {
            return getPropertiesMap().get(propsCategory);
        }
        Properties props = reloadProps(propsCategory);
        getPropertiesMap().put(propsCategory, props);

        return props;
    }

    public static void setProperty(String propsCategory, String propsName, String propsValue) {
        if (PropertiesLoader.instance == null) {
            PropertiesLoader.instance = new PropertiesLoader();
        }
        // Works on the cached object, so the category should have been loaded through
        // getProperties first.
        Properties props = getPropertiesMap().get(propsCategory);
        OutputStream propsStream = null;
        try {
            try (InputStream propsInStream = PropertiesLoader.instance.getPropertiesStream(propsCategory)) {
                // The file is read into the cached properties before the output stream is opened,
                // because opening a FileOutputStream truncates that same file.
                props.load(propsInStream);
            }

            propsStream = PropertiesLoader.instance.getPropertiesOutputStream(propsCategory);
            // The new value is set only after the output stream opened, so when no writable config
            // file exists the IOException skips this and the cached value stays as it was.
            props.setProperty(propsName, propsValue);
            props.store(propsStream, null);
        } catch (IOException ex) {
            Logger.getLogger(PropertiesLoader.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (propsStream != null) {
                    propsStream.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(PropertiesLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Opens the config file only if it exists, is readable and is a regular file; otherwise it
     * falls back to the system resource, and returns null if neither is found.
     */
    public InputStream getPropertiesStream(String propsCategory) {
        InputStream stream = null;
        if (this.propertiesFolder != null) {
            File propsFile = new File(this.propertiesFolder, propsCategory + ".properties");
            if (propsFile.exists() && propsFile.canRead() && propsFile.isFile()) {
                try {
                    stream = new FileInputStream(propsFile);
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(PropertiesLoader.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        if (stream == null) {
            stream = ClassLoader.getSystemResourceAsStream("md.cts.moldsign.default_properties" + propsCategory + ".properties");
        }
        return stream;
    }

    /**
     * Only overwrites an existing config file and never creates one; with no such file it throws a
     * plain IOException.
     */
    public OutputStream getPropertiesOutputStream(String propsCategory) throws IOException {
        OutputStream stream = null;
        if (this.propertiesFolder != null) {
            File propsFile = new File(this.propertiesFolder, propsCategory + ".properties");
            if (propsFile.exists() && propsFile.canRead() && propsFile.isFile()) {
                try {
                    stream = new FileOutputStream(propsFile);
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(PropertiesLoader.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        if (stream == null) {
            throw new IOException();
        }
        return stream;
    }

    public static Map<String, Properties> getPropertiesMap() {
        return PropertiesLoader.propertiesMap;
    }

    /**
     * A stored value counts as true only if it is exactly "true"; when the key is absent it writes
     * "false" and returns false.
     */
    public static Boolean getSignature() {
        String name = "signature_pdf";
        String signature = PropertiesLoader.getProperties("PKCS11").getProperty(name);
        if (signature != null) {
            return "true".equals(signature);
        } else {
            return initProperties(name, false);
        }
    }

    public static void setSignature(Boolean isTrue) {
        initProperties("signature_pdf", isTrue);
    }

    public static void setUsePdfPreview(Boolean isTrue) {
        initProperties("use_pdf_preview", isTrue);
    }

    /**
     * Sets the key in the cached PKCS11 properties, then writes the whole set to
     * fileDir/PKCS11.properties. It returns isTrue only when that write finished, and false when
     * it failed or fileDir was null. If the config folder is missing, FileOutputStream throws, the
     * exception is printed and false is returned, but the in-memory value has already changed.
     */
    private static Boolean initProperties(String name, Boolean isTrue) {

        try {
            // Made for its side effect of resetting fileDir from the home_dir property; the
            // singleton is not replaced.
            new PropertiesLoader();
            Properties loader = PropertiesLoader.getProperties("PKCS11");
            loader.setProperty(name, isTrue.toString());
            if (fileDir != null) {
                try (FileOutputStream out = new FileOutputStream(fileDir + "/PKCS11.properties")) {
                    loader.store(out, loader.toString());
                }
                return isTrue;
            }
        } catch (Exception e) {
            System.out.println("setUseMscspTrue exception = " + e);
        } catch (Throwable ex) {
            Logger.getLogger(PropertiesLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Splits driver_lib on a literal "|" (escaped because split takes a regex);
     * "a.dll|b.dll|a.dll" gives {"a.dll","b.dll"}, and a missing or empty value gives an empty
     * set.
     */
    public static Set<String> readDrivers() {
        String drivers = getProperties("PKCS11").getProperty("driver_lib");
        Set<String> driversArr = new HashSet<String>();
        if (drivers != null && !"".equals(drivers)) {
            Collections.addAll(driversArr, drivers.split("\\|"));
        }
        return driversArr;
    }

    public static Boolean usePdfPreview() {
        String shouldUsePdfPreview = getProperties("PKCS11").getProperty("use_pdf_preview");
        // Only the exact lowercase string "true" enables it; "TRUE" or a missing key give false.
        if ("true".equals(shouldUsePdfPreview)) {
            return true;
        }
        return false;
    }

    public static void toggleUsePdfPreview(boolean isPdfPreviewEnabled) {

        // Changes only the cached Properties; nothing is written to disk.
        getProperties("PKCS11").setProperty("use_pdf_preview", String.valueOf(isPdfPreviewEnabled));
    }

    /**
     * Same write path as initProperties with a fixed value, but it reports nothing back to the
     * caller.
     */
    public static void setUsePdfPreviewTrue() {

        try {
            new PropertiesLoader();
            Properties loader = PropertiesLoader.getProperties("PKCS11");
            loader.setProperty("use_pdf_preview", "true");
            if (fileDir != null) {
                try (FileOutputStream out = new FileOutputStream(fileDir + "/PKCS11.properties")) {
                    loader.store(out, loader.toString());
                }
            }
        } catch (Exception e) {
            System.out.println("setUsePdfPreviewTrue exception = " + e);
        } catch (Throwable ex) {
            Logger.getLogger(PropertiesLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void setUsePdfPreviewFalse() {

        try {
            new PropertiesLoader();
            Properties loader = PropertiesLoader.getProperties("PKCS11");
            loader.setProperty("use_pdf_preview", "false");
            if (fileDir != null) {
                try (FileOutputStream out = new FileOutputStream(fileDir + "/PKCS11.properties")) {
                    loader.store(out, loader.toString());
                }
            }
        } catch (Exception e) {
            System.out.println("setUsePdfPreviewTrue exception = " + e);
        } catch (Throwable ex) {
            Logger.getLogger(PropertiesLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static Boolean useMscsp() {
        String shouldUseMscsp = getProperties("PKCS11").getProperty("use_mscsp");
        if ("true".equals(shouldUseMscsp)) {
            return true;
        }
        return false;
    }

    /**
     * Any value other than exactly "true", including a missing key, becomes "true"; the change
     * stays in memory only.
     */
    public static void toggleUseMscsp() {
        String shouldUseMscsp = getProperties("PKCS11").getProperty("use_mscsp");
        if (!"true".equals(shouldUseMscsp)) {
            getProperties("PKCS11").setProperty("use_mscsp", "true");
        } else {
            getProperties("PKCS11").setProperty("use_mscsp", "false");
        }
    }

    public static void setUseMscspTrue() {

        try {
            new PropertiesLoader();
            Properties loader = PropertiesLoader.getProperties("PKCS11");
            loader.setProperty("use_mscsp", "true");
            if (fileDir != null) {
                try (FileOutputStream out = new FileOutputStream(fileDir + "/PKCS11.properties")) {
                    loader.store(out, loader.toString());
                }
            }
        } catch (Exception e) {
            System.out.println("setUseMscspTrue exception = " + e);
        } catch (Throwable ex) {
            Logger.getLogger(PropertiesLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void setUseMscspFalse() {

        try {
            new PropertiesLoader();
            Properties loader = PropertiesLoader.getProperties("PKCS11");
            loader.setProperty("use_mscsp", "false");
            if (fileDir != null) {
                try (FileOutputStream out = new FileOutputStream(fileDir + "/PKCS11.properties")) {
                    loader.store(out, loader.toString());
                }
            }
        } catch (Exception e) {
            System.out.println("setUseMscspTrue exception = " + e);
        } catch (Throwable ex) {
            Logger.getLogger(PropertiesLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The proxy JVM properties are set only when http_proxy_use is exactly "true"; otherwise any
     * values already there are left as they are. Missing host or port values default to "" and are
     * set as empty strings.
     */
    public static void setHttpProxy() {
        String useProxy = getProperties("PKCS11").getProperty("http_proxy_use", "");
        String proxyHost = getProperties("PKCS11").getProperty("http_proxy_url", "");
        String proxyPort = getProperties("PKCS11").getProperty("http_proxy_port", "");
        if (!"true".equals(useProxy)) {
            return;
        }
        System.setProperty("http.proxyHost", proxyHost);
        System.setProperty("http.proxyPort", proxyPort);
    }
}
