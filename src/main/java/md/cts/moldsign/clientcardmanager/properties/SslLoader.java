/* SKELETON */
package md.cts.moldsign.clientcardmanager.properties;

public class SslLoader {
    public void initSslConf() { throw new UnsupportedOperationException("not written yet"); }
}
