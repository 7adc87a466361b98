/* SKELETON */
package md.cts.moldsign.clientcardmanager.ui.popups;

public class PinBlockedDialog extends javax.swing.JDialog {
    public PinBlockedDialog() { throw new UnsupportedOperationException("not written yet"); }
    public void init() { throw new UnsupportedOperationException("not written yet"); }
}
