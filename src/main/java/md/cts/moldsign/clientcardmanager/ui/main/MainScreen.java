/* SKELETON */
package md.cts.moldsign.clientcardmanager.ui.main;

import javax.swing.JFrame;
import md.cts.pkcs11.cards.Card;

public class MainScreen extends JFrame {
    public MainScreen(Card card) { throw new UnsupportedOperationException("not written yet"); }
    public void refresh() { throw new UnsupportedOperationException("not written yet"); }
}
