/* SKELETON */
package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import javax.swing.JPanel;

public class DriversConfigurationPanel extends JPanel {
    public DriversConfigurationPanel() { throw new UnsupportedOperationException("not written yet"); }
    public boolean getPdfState() { throw new UnsupportedOperationException("not written yet"); }
    public boolean getSignature() { throw new UnsupportedOperationException("not written yet"); }
}
