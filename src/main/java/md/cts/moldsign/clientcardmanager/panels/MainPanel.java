/* SKELETON */
package md.cts.moldsign.clientcardmanager.panels;

import javax.swing.JPanel;
import md.cts.moldsign.clientcardmanager.ui.main.MainScreen;

public class MainPanel extends JPanel {
    public MainScreen getMainScreen() { throw new UnsupportedOperationException("not written yet"); }
}
