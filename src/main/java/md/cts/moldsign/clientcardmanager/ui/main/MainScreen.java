package md.cts.moldsign.clientcardmanager.ui.main;

import javax.swing.JFrame;

import md.cts.moldsign.clientcardmanager.panels.MainPanel;
import md.cts.pkcs11.cards.Card;

/**
 * The window of one card, titled after its reader, listing the card's certificates.
 */
public class MainScreen extends JFrame {

    private final Card card;
    private MainPanel mainPanel;

    public MainScreen(Card card) {
        this.card = card;
        initComponents();
        // Comes after pack, so the window is centred at its final size.
        setLocationRelativeTo(null);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        mainPanel = new MainPanel(card, this);

        // Closing only disposes this window; CardManipulation builds a new one when the icon is
        // used again.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(card.getReader().getName());
        setIconImage(java.awt.Toolkit.getDefaultToolkit().getImage(getClass().getResource("/md/cts/moldsign/clientcardmanager/ui/resources/pki icon.png")));

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>

    /**
     * Reloads the certificate table from the card.
     */
    public void refresh() {
        mainPanel.refresh();
    }
}
