/* SKELETON */
package md.cts.moldsign.clientcardmanager.ui.main;

public class DefaultTray {
    public static void startDefaultTray() { throw new UnsupportedOperationException("not written yet"); }
}
