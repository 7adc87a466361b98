/*
 * Panel of one card's window: a TablePanelHolder over the card's certificates, with a delete
 * button below it that forwards to the holder. The panel keeps the card and its owning MainScreen,
 * and it hands both the card and itself to the holder. getMainScreen exposes the owning window.
 * refresh reloads the table through the same holder.
 */
package md.cts.moldsign.clientcardmanager.panels;

import java.util.ResourceBundle;

import javax.swing.JPanel;

import md.cts.moldsign.clientcardmanager.ui.main.MainScreen;
import md.cts.pkcs11.cards.Card;

/**
 * The content of a card's window: the certificate table with its buttons, and the button that
 * deletes the selected certificate.
 */
public class MainPanel extends JPanel {

    private final Card card;
    private final MainScreen mainScreen;

    /**
     * card and mainScreen must be set before initComponents runs, since the holder is built from
     * them there.
     */
    public MainPanel(Card card, MainScreen mainScreen) {
        this.card = card;
        this.mainScreen = mainScreen;
        initComponents();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        tablePanelHolder = new TablePanelHolder(card, null, this);
        btnDeleteCertificate = new javax.swing.JButton();

        ResourceBundle bundle = ResourceBundle.getBundle("translations"); // NOI18N
        btnDeleteCertificate.setText(bundle.getString("mainpanel.delete_certificate")); // NOI18N
        btnDeleteCertificate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteCertificateActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The table spans the full width; the delete button sits at the right, with a flexible gap
        // to its left.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(tablePanelHolder, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnDeleteCertificate)
                .addContainerGap())
        );
        // The table takes all extra height, and the button keeps its preferred height at the
        // bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(tablePanelHolder, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnDeleteCertificate)
                .addContainerGap())
        );
    }// </editor-fold>

    private void btnDeleteCertificateActionPerformed(java.awt.event.ActionEvent evt) {
        // Which certificate gets deleted, and how, is decided in the holder; the button only
        // forwards the click.
        tablePanelHolder.deleteCertificate();
    }

    public MainScreen getMainScreen() {
        return mainScreen;
    }

    /**
     * Reached through MainScreen.refresh to reload the table from the card.
     */
    public void refresh() {
        tablePanelHolder.refreshTableData();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton btnDeleteCertificate;
    private TablePanelHolder tablePanelHolder;
    // End of variables declaration
}
