/* SKELETON */
package md.cts.moldsign.clientcardmanager.ui.popups;

public class PukBlockedDialog extends javax.swing.JDialog {
    public PukBlockedDialog() { throw new UnsupportedOperationException("not written yet"); }
    public void init() { throw new UnsupportedOperationException("not written yet"); }
}
