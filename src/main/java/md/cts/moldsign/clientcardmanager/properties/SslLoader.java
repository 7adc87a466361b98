package md.cts.moldsign.clientcardmanager.properties;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Points the JVM's default SSL context at the key store named in the SSL properties: keystore, a
 * path relative to the home dir, and keystore_password.
 */
public class SslLoader {

    /**
     * Must run before SSLContext.getDefault is first called, because the JVM builds the default
     * context only once; ApiServer.start makes that call.
     */
    public void initSslConf() {
        Properties ssl = PropertiesLoader.getProperties("SSL");
        String keystore = ssl.getProperty("keystore");
        if (keystore == null) {
            Logger.getLogger(SslLoader.class.getName()).log(Level.WARNING, "No SSL key store configured");
            return;
        }
        // If the home dir property is unset, the path is taken relative to the working directory.
        File keystoreFile = new File(System.getProperty("md.cts.moldsign.home_dir"), keystore);
        System.setProperty("javax.net.ssl.keyStore", keystoreFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.keyStorePassword", ssl.getProperty("keystore_password", ""));
        System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
    }
}
