/*
 * Serves the four listed Jersey classes through one handler mounted at "/" on both an HTTP and an
 * HTTPS server. Both servers are bound to the loopback address, so only local clients reach them.
 * start must run before stop, which shuts both down at once with no grace period.
 * getAllowedUrlList is static and reads the properties on every call, independent of the servers.
 */
package md.cts.moldsign.clientcardmanager.server;

import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.server.services.Encrypt;
import md.cts.moldsign.clientcardmanager.server.services.JAXBContextResolver;
import md.cts.moldsign.clientcardmanager.server.services.SafeDelete;
import md.cts.moldsign.clientcardmanager.server.services.Signature;

/**
 * The local REST server that web pages call: the services on HTTP 127.0.0.1:18480 and on HTTPS
 * 127.0.0.1:18443, the latter with the JVM's default SSL context (see SslLoader).
 */
public class ApiServer {

    private HttpServer httpServer;
    private HttpsServer httpsServer;

    public void start() throws IOException {
        // ClassNamesResourceConfig registers exactly these classes, with no package scanning, so a
        // new service or provider has to be added here.
        ResourceConfig config = new ClassNamesResourceConfig(Signature.class, Encrypt.class,
            SafeDelete.class, JAXBContextResolver.class);
        HttpHandler handler = ContainerFactory.createContainer(HttpHandler.class, config);
        // Backlog 0 lets the system choose its default queue length; create throws an IOException
        // when the port is already taken.
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 18480), 0);
        httpServer.createContext("/", handler);
        httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 18443), 0);
        httpsServer.createContext("/", handler);
        try {
            // The key store system properties must be set, as SslLoader.initSslConf does, before
            // the JVM's default SSL context is first created, or this context will lack the key
            // store.
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException ex) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException(ex);
        }
        httpServer.start();
        httpsServer.start();
        Logger.getLogger(ApiServer.class.getName()).log(Level.INFO, "API server started on ports 18480 and 18443");
    }

    public void stop() {
        // Delay 0 stops without waiting for exchanges in progress; calling this before start
        // throws NullPointerException, since both fields are still null.
        httpServer.stop(0);
        httpsServer.stop(0);
    }

    /**
     * The regular expressions of the origins allowed to sign, separated by '|' in the ApiServer
     * properties, key allowed_urls.
     */
    public static List<String> getAllowedUrlList() {
        // The bar is escaped because split takes a regular expression, where a bare | would split
        // between every character; "x|y" gives the two patterns "x" and "y".
        String urls = PropertiesLoader.getProperties("ApiServer").getProperty("allowed_urls", "");
        return Arrays.asList(urls.split("\\|"));
    }
}
