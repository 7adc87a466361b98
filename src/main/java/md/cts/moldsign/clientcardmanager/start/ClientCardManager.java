/*
 * Starts the desktop card manager and keeps its per-card state. main runs a fixed sequence:
 * logging configuration, self-verification of the jar, proxy and SSL setup, locale, optional Swing
 * look and feel, then registration of the IAIK JCE provider. After that it calls
 * applicationStarted on the single instance, which waits until both local ports are free, starts
 * the API server and tray, registers this object as card observer plus the certificate and
 * security providers, loads drivers and starts card listeners. From then on, onCardAction adds or
 * removes each reader's tray, certificate provider and security provider as cards are inserted or
 * removed.
 */
package md.cts.moldsign.clientcardmanager.start;

import iaik.security.provider.IAIK;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.JKSCacheCertificateProvider;
import md.cts.cryptography.providers.JKSTrustedCertificateProvider;
import md.cts.cryptography.providers.MSCSPSecurityProvider;
import md.cts.cryptography.providers.PKCS11SecurityProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.clientcardmanager.models.CardManipulation;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.properties.SslLoader;
import md.cts.moldsign.clientcardmanager.server.ApiServer;
import md.cts.moldsign.clientcardmanager.ui.main.DefaultTray;
import md.cts.moldsign.clientcardmanager.ui.popups.PortsUnavailableDialog;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.observers.CardActionObserver;
import md.cts.pkcs11.cards.observers.CardReaderEvent;
import md.cts.pkcs11.global.JarChecker;

public class ClientCardManager implements CardActionObserver {

    /**
     * The REST services use this bundle to turn exception messages, used as keys, into the text of
     * the "error" response header.
     */
    public static final ResourceBundle exceptionBundle = ResourceBundle
        .getBundle("error_messages");
    /**
     * Tracks readers whose insertion was handled; a REMOVED event does anything only for a reader
     * found here.
     */
    private HashMap<CardReader, CardManipulation> initializedCards =
        new HashMap<CardReader, CardManipulation>();
    private ApiServer server;
    /**
     * Lazily created by getInstance, which in the shown code is only called from main.
     */
    private static ClientCardManager ccm = null;
    private final static Logger logger = Logger.getLogger(ClientCardManager.class.getName());

    /**
     * Read from a system property in main; applicationStarted calls concat on it, so the property
     * must be set before startup.
     */
    private static String homeDir;

    private final static ResourceBundle rbundle =
            ResourceBundle.getBundle("translations");

    private boolean removingCard = false;

    /**
     * Lists the same readers as initializedCards; entries are added and removed in onCardAction.
     */
    public static List<CardReader> cardReaderList = new ArrayList<CardReader>();
    
    public static void main(String[] args) {
        java.util.logging.Logger.getLogger(ClientCardManager.class.getName()).log(java.util.logging.Level.INFO,
            "ClientCardManager start");
        // Logging is configured first, so messages from the later steps follow log.properties.
        initLogger();
        checkJarSignature();
        homeDir = System.getProperty("md.cts.moldsign.home_dir");
        checkProxy();
        // Runs after checkProxy; it sets nonProxyHosts whether or not a proxy was found.
        addNonProxy();
        // The default of "" gives new Locale(""), an empty locale. The bundles held in static
        // fields were loaded when the class was initialized, before this setDefault runs.
        String locale =
            PropertiesLoader.getProperties("Locale").getProperty("Locale", "");
        // init ssl settings
        new SslLoader().initSslConf();
        Locale.setDefault(new Locale(locale));

        PropertiesLoader.setHttpProxy();

        // Without a display, the look-and-feel step is skipped and startup continues the same way.
        if (!GraphicsEnvironment.isHeadless()) {
            // if not in headless mode init ui
            initUI();
        }

        java.util.logging.Logger.getLogger(ClientCardManager.class.getName()).log(java.util.logging.Level.INFO,
            "IAIK.addAsProvider()");
        IAIK.addAsProvider();
        ccm = getInstance();

        ccm.applicationStarted();

    }

    private static ClientCardManager getInstance() {

        if (ccm == null) {
            ccm = new ClientCardManager();
        }
        java.util.logging.Logger.getLogger(ClientCardManager.class.getName()).log(java.util.logging.Level.INFO,
            "   getInstance(); " + ccm.toString());
        return ccm;
    }

    private static void initUI() {
        try {
            java.util.logging.Logger.getLogger(ClientCardManager.class.getName()).log(java.util.logging.Level.INFO,
                " ClientCardManager init UI");
            // Any failure to set the system look and feel is ignored, and Swing keeps its default.
            javax.swing.UIManager
                .setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (javax.swing.UnsupportedLookAndFeelException e) {
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {

        }

    }

    /**
     * Called by CardReaderManager after applicationStarted registers this object. The two separate
     * ifs handle INSERTED and REMOVED, and any other action leaves the state unchanged.
     */
    @Override
    public void onCardAction(CardReaderEvent event) {
        CardReader cardReader = event.getReader();

        if (event.getAction() == CardReaderEvent.Action.INSERTED) {

            try {
                // A failed certificate refresh is only logged, and the card is still registered
                // below.
                CardObjectManipulation.getInstance(cardReader)
                    .refreshCertificates();
            } catch (OperationFailedException ex) {
                logger.log(Level.WARNING, "Cannot read certificates");
            }

            CardManipulation cm = new CardManipulation(cardReader);
            initializedCards.put(cardReader, cm);
            cardReaderList.add(cardReader);
            cm.addTray();
            // The certificate provider goes in with false, while the trusted JKS provider is
            // registered with true.
            GlobalCertificateProvider.get().registerProvider(
                CardObjectManipulation.getInstance(cardReader), false);

            // The security provider is keyed by reader id, the same key removeProvider uses on
            // removal and the key REST callers pass as providerId.
            SecurityOperationsProviderManager.registerProvider(
                cardReader.getId(), new PKCS11SecurityProvider(cardReader));

        }
        if (event.getAction() == CardReaderEvent.Action.REMOVED) {

            CardManipulation cm = initializedCards.get(cardReader);

            // A removal for a reader that was never tracked, for example one whose insertion came
            // before registration, is ignored.
            if (cm != null) {
                cm.closeTray();
                initializedCards.remove(cardReader);
                cardReaderList.remove(cardReader);

                SecurityOperationsProviderManager.removeProvider(cardReader
                    .getId());
                GlobalCertificateProvider.get().removeProvider(
                    cardReader.getId());
                // Drivers are reloaded after a removal, once this reader's providers are gone.
                CardReaderManager.getInstance().reloadMissingDrivers();
            }

        }

    }

    private void applicationStarted() {

        java.util.logging.Logger.getLogger(ClientCardManager.class.getName()).log(java.util.logging.Level.INFO,
            "    applicationStarted(); before server start");

        // If either port is taken, the startup thread blocks in wait on the dialog's monitor. It
        // goes on only when code holding that monitor calls notify, or when wait throws; that
        // exception is logged and startup continues.
        if (!checkPortsAvailable()) {
            // ports are busy: show a dialog and wait until it releases us
            PortsUnavailableDialog dialog = new PortsUnavailableDialog();

            dialog.init();

            synchronized (dialog) {
                try {
                    dialog.wait();
                } catch (Exception e) {
                    java.util.logging.Logger.getLogger(ClientCardManager.class.getName()).log(java.util.logging.Level.SEVERE,
                        "Exception : ", e);
                }
            }

        }

        // The server starts before any provider is registered, so early requests may find no card
        // providers.
        startApiServer();
        DefaultTray.startDefaultTray();
        // A null set means no drivers are loaded below, but listeners are still started.
        Set<String> driverLibs = PropertiesLoader.readDrivers();

        // register observer
        CardReaderManager.getInstance().registerCardActionObserver(this);

        // MSCSP is registered only when os.name, lowercased, contains "win" and the properties
        // enable it; the same object serves as both security and certificate provider.
        if (System.getProperty("os.name").toLowerCase().contains("win")
            && PropertiesLoader.useMscsp()) {
            MSCSPSecurityProvider msCspSecurityProvider =
                new MSCSPSecurityProvider();
            SecurityOperationsProviderManager.registerProvider("MSCSP",
                msCspSecurityProvider);
            GlobalCertificateProvider.get().registerProvider(
                msCspSecurityProvider, false);
        }

        // With homeDir "/opt/app" the keystore path is "/opt/app/cache/cache.jks".
        JKSCacheCertificateProvider cacheProvider =
            new JKSCacheCertificateProvider(
                homeDir.concat("/cache/cache.jks"));
        GlobalCertificateProvider.get()
            .registerProvider(cacheProvider, false);

        GlobalCertificateProvider.get().setCacheProvider(cacheProvider);

        GlobalCertificateProvider.get().registerProvider(
            new JKSTrustedCertificateProvider(), true);

        if (driverLibs != null) {

            java.util.logging.Logger.getLogger(ClientCardManager.class.getName()).log(java.util.logging.Level.INFO,
                "driverLibs size " + driverLibs.size());

            for (String driverLib : driverLibs) {
                CardReaderManager.getInstance().loadDriver(driverLib);
            }

        }

        java.util.logging.Logger.getLogger(ClientCardManager.class.getName()).log(java.util.logging.Level.INFO,
            "CardReaderManager.getInstance().startListeners() ");

        // Listeners start last, after the observer is registered and drivers are loaded, and the
        // shutdown hook is added only after that.
        CardReaderManager.getInstance().startListeners();
        setupOnExitHandler();

    }

    private void startApiServer() {
        try {
            server = new ApiServer();
            server.start();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(ClientCardManager.class.getName()).log(java.util.logging.Level.SEVERE,
                null, ex);
        }

    }

    private void setupOnExitHandler() {
        // The hook runs at JVM shutdown: it stops the HTTP server, then card listening.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
                CardReaderManager.getInstance().stopListening();
            }
        }));
    }

    private static void initLogger() {
        // Try-with-resources closes the classpath stream once the configuration has been read.
        try (InputStream logProperties = ClientCardManager.class.getResourceAsStream("/log.properties")) {
            LogManager.getLogManager().readConfiguration(logProperties);
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(ClientCardManager.class.getName()).log(java.util.logging.Level.SEVERE,
                null, ex);
        } catch (SecurityException ex) {
            java.util.logging.Logger.getLogger(ClientCardManager.class.getName()).log(java.util.logging.Level.SEVERE,
                null, ex);
        }

    }

    private static void checkJarSignature() {

        GlobalCertificateProvider.get().registerProvider(
            new JKSTrustedCertificateProvider(), true);

        // On a failed self-check the message goes to stdout when headless or into a modal dialog
        // otherwise; then the JVM exits with status -1.
        if (!JarChecker.verifySelf()) {
            if (GraphicsEnvironment.isHeadless()) {
                System.out.println(rbundle
                    .getString("startup.error.jar_verification_failed"));
            } else {
                JOptionPane.showMessageDialog(
                    null,
                    rbundle
                        .getString("startup.error.jar_verification_failed"));
            }

            System.exit(-1);
        }

    }

    /**
     * A successful TCP connect to loopback means something is listening, and any exception is
     * taken to mean the port is free. Port 18480 is tried first and then 18443, and true is
     * returned only when both connects fail.
     */
    public static boolean checkPortsAvailable() {

        java.util.logging.Logger.getLogger(ApiServer.class.getName()).log(
            java.util.logging.Level.INFO, "Checking port availability");

        try {
            Socket tempSocket = new Socket("127.0.0.1", 18480);
            java.util.logging.Logger.getLogger(ApiServer.class.getName()).log(java.util.logging.Level.INFO,
                "Port 18480 in use");
            // socket opened port is in use
            tempSocket.close();
            return false;
        } catch (Exception e) {
            // unable to open socket port probably not in use
            java.util.logging.Logger.getLogger(ApiServer.class.getName()).log(java.util.logging.Level.INFO,
                "Port 18480 NOT in use");
            try {
                Socket tempSocket = new Socket("127.0.0.1", 18443);
                java.util.logging.Logger.getLogger(ApiServer.class.getName()).log(java.util.logging.Level.INFO,
                    "Port 18443 in use");
                // socket opened port is in use
                tempSocket.close();
                return false;
            } catch (Exception e1) {
                // unable to open socket port probably not in use
                java.util.logging.Logger.getLogger(ApiServer.class.getName()).log(java.util.logging.Level.INFO,
                    "Port 18443 NOT in use");
                return true;

            }

        }

    }

    private static void addNonProxy() {
        Properties systemSettings = System.getProperties();

        systemSettings.put("http.nonProxyHosts", "127.0.0.1");
        java.util.logging.Logger.getLogger(ApiServer.class.getName()).log(java.util.logging.Level.INFO,
            "Added 127.0.0.1 to http.nonProxyHosts");

        systemSettings.put("http.nonProxyHosts",
            systemSettings.getProperty("http.nonProxyHosts") + "|localhost.signer.example");
        java.util.logging.Logger.getLogger(ApiServer.class.getName()).log(java.util.logging.Level.INFO,
            "Added localhost.signer.example to http.nonProxyHosts");

    }

    private static void checkProxy() {
        try {

            // Must be set before ProxySelector.getDefault is queried, so the selector reports the
            // operating system's proxy settings.
            System.setProperty("java.net.useSystemProxies", "true");

            // Retrieve proxy
            List<Proxy> l = ProxySelector.getDefault().select(
                new URI("http://www.google.com/"));

            for (Iterator<Proxy> iter = l.iterator(); iter.hasNext();) {

                Proxy proxy = iter.next();
                java.util.logging.Logger.getLogger(ApiServer.class.getName()).log(
                    java.util.logging.Level.INFO,
                    "proxy hostname : " + proxy.type());
                // A DIRECT entry has a null address and is only logged, while an entry with an
                // address calls addNonProxy again.
                InetSocketAddress addr = (InetSocketAddress) proxy.address();

                if (addr == null) {
                    java.util.logging.Logger.getLogger(ApiServer.class
                        .getName()).log(java.util.logging.Level.INFO,
                        "No Proxy");
                } else {
                    java.util.logging.Logger.getLogger(ApiServer.class
                        .getName()).log(java.util.logging.Level.INFO,
                        "proxy hostname : " + addr.getHostName());
                    java.util.logging.Logger.getLogger(ApiServer.class
                        .getName()).log(java.util.logging.Level.INFO,
                        "proxy port : " + addr.getPort());

                    addNonProxy();

                }
            }
        } catch (Exception e) {

            java.util.logging.Logger.getLogger(ApiServer.class.getName()).log(java.util.logging.Level.INFO,
                null, e);

        }

    }

}
