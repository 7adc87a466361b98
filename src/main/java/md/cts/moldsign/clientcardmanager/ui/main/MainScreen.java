/* SKELETON */
package md.cts.moldsign.clientcardmanager.ui.main;

import javax.swing.JFrame;

public class MainScreen extends JFrame {
    public void refresh() { throw new UnsupportedOperationException("not written yet"); }
}
