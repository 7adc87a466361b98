/* SKELETON */
package md.cts.moldsign.clientcardmanager.ui.popups;

public class PortsUnavailableDialog extends javax.swing.JDialog {
    public PortsUnavailableDialog() { throw new UnsupportedOperationException("not written yet"); }
    public void init() { throw new UnsupportedOperationException("not written yet"); }
}
