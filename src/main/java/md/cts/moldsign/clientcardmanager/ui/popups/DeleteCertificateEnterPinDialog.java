/*
 * Asks for the card PIN and, on OK, deletes the chosen certificate from the card on a background
 * SwingWorker shown through a ProgressBarDialog. Before OK is pressed, callers must supply the
 * card (setCard or refreshCardInfo) and the certificate (setCertificateFull). The dialog also
 * keeps a list of certificate-table observers, which are told about the change only after a
 * deletion succeeds. The worker's ProgressBarModel carries a translated message with 1 for success
 * or 0 for failure.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import md.cts.moldsign.clientcardmanager.interfaces.CardDependable;
import md.cts.moldsign.clientcardmanager.models.ProgressBarModel;
import md.cts.moldsign.clientcardmanager.observers.ChangeCertificateTableObserver;
import md.cts.moldsign.clientcardmanager.subjects.ChangeCertificateTableSubject;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * Dialog care dupa introducerea pinului de pe card, sterge certificatul
 */
public class DeleteCertificateEnterPinDialog extends javax.swing.JDialog implements CardDependable, ChangeCertificateTableSubject {

    /**
     * Card whose objects are manipulated; set by setCard or by refreshCardInfo, which assign it
     * the same way.
     */
    private Card card;
    private java.util.ResourceBundle rbundle = java.util.ResourceBundle.getBundle("translations");
    public int selectedRow;
    /**
     * Certificate passed to deleteCertificate; set through setCertificateFull.
     */
    private CertificateFull cf;
    /**
     * Observers are notified in registration order; duplicates are allowed, and each registration
     * gets its own call.
     */
    private ArrayList<ChangeCertificateTableObserver> changeTableObs = new ArrayList<>();

    /**
     * The modal argument is passed on, but initComponents later forces the dialog to be modal
     * anyway.
     */
    public DeleteCertificateEnterPinDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {

        lblDeleteCertificateTitle = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        jpfEnterPin = new javax.swing.JPasswordField();
        lblEnterPin = new javax.swing.JLabel();
        btnDeleteCertificateOk = new javax.swing.JButton();
        btnCancelPin = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("deletecertificate.label.subtitle"));
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/md/cts/moldsign/clientcardmanager/ui/resources/pki icon.png")));
        // Makes the dialog modal whatever modal argument the constructor received.
        setModal(true);
        setResizable(false);
        lblDeleteCertificateTitle.setFont(new java.awt.Font("Ubuntu", 1, 15));
        lblDeleteCertificateTitle.setText(bundle.getString("deletecertificate.label.subtitle"));

        jpfEnterPin.setToolTipText(bundle.getString("changepin.text_field.tooltop.enter_old_pin_tooltip"));

        lblEnterPin.setText(bundle.getString("deletecertificate.label.enter_pin"));

        btnDeleteCertificateOk.setText(bundle.getString("button.ok"));
        btnDeleteCertificateOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteCertificateOkActionPerformed(evt);
            }
        });

        btnCancelPin.setText(bundle.getString("button.cancel"));
        btnCancelPin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelPinActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The separator is fixed at 281 px, the title at 196 px and the PIN field at 68 px. The
        // buttons and the PIN row are right-aligned, leaving a 25 px gap at the trailing edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 281, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(lblDeleteCertificateTitle, javax.swing.GroupLayout.PREFERRED_SIZE, 196, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addContainerGap())
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addComponent(btnDeleteCertificateOk, javax.swing.GroupLayout.PREFERRED_SIZE, 57, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(btnCancelPin))
                            .addGroup(layout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addComponent(lblEnterPin)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                                .addComponent(jpfEnterPin, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE)))
                        .addGap(25, 25, 25))))
        );
        // Rows run title, separator, PIN row, then buttons; the gap above the buttons is at least
        // 15 px and can grow.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblDeleteCertificateTitle)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblEnterPin)
                    .addComponent(jpfEnterPin, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 15, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancelPin)
                    .addComponent(btnDeleteCertificateOk))
                .addContainerGap())
        );
        pack();
    }

    /**
     * The only local check is that the PIN is non-empty; its length and format are left to the
     * card.
     */
    private void btnDeleteCertificateOkActionPerformed(java.awt.event.ActionEvent evt) {
        if (this.jpfEnterPin.getPassword().length == 0) {
            JOptionPane.showMessageDialog(this, rbundle.getString("deletecertificate.error_msg.pin_empty"),
                    rbundle.getString("deletecertificate.error_msg.pin_empty"), JOptionPane.ERROR_MESSAGE);
            jpfEnterPin.requestFocus();
            return;
        }
        // Only OperationFailedException and InvalidPinException are handled here; any other
        // exception is not caught inside doInBackground.
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {
            @Override
            protected ProgressBarModel doInBackground() {
                try {
                    firePropertyChange("currentOperation", null, rbundle.getString("deletecertificate.deleting_certificate"));
                    CardObjectManipulation cm;
                    // The inner try maps OperationFailedException from either getInstance or
                    // deleteCertificate to a generic failure message. InvalidPinException passes
                    // through to the outer catch.
                    try {
                        cm = CardObjectManipulation.getInstance(card);
                        cm.deleteCertificate(jpfEnterPin.getPassword(), cf, false);
                    } catch (OperationFailedException ex) {
                        Logger.getLogger(DeleteCertificateEnterPinDialog.class.getName()).log(Level.SEVERE, null, ex);
                        return new ProgressBarModel(rbundle.getString("general.error_msg.operation_not_successfull"), 0);
                    }
                    // Observers are notified on the worker thread, only after deleteCertificate
                    // has returned normally.
                    notifyChangeTableObservers();
                } catch (InvalidPinException ex) {
                    Logger.getLogger(DeleteCertificateEnterPinDialog.class.getName()).log(Level.SEVERE, null, ex);
                    return new ProgressBarModel(rbundle.getString("changepin.error_msg.incorrect_pin"), 0);
                }
                // Success path: progress is set to 100, this dialog is closed, and flag 1 is
                // returned with the deleted message.
                setProgress(100);
                dispose();
                return new ProgressBarModel(rbundle.getString("deletecertificate.certificate_deleted"), 1);
            }
        };
        // The handler returns after showing the progress dialog; the result travels only through
        // the worker's ProgressBarModel.
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    /**
     * Must be called before OK, since the worker passes this certificate to the delete call.
     */
    public void setCertificateFull(CertificateFull cf) {
        this.cf = cf;
    }

    public void setCard(Card c) {
        this.card = c;
    }

    /**
     * Cancel closes the dialog without touching the card or notifying observers.
     */
    private void btnCancelPinActionPerformed(java.awt.event.ActionEvent evt) {
        this.dispose();
    }
    /* --------------- Variabilele --------------- */
    private javax.swing.JButton btnCancelPin;
    private javax.swing.JButton btnDeleteCertificateOk;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JPasswordField jpfEnterPin;
    private javax.swing.JLabel lblEnterPin;
    private javax.swing.JLabel lblDeleteCertificateTitle;

    /**
     * CardDependable callback; it replaces whatever card setCard stored earlier.
     */
    public void refreshCardInfo(Card c) {
        this.card = c;
    }

    @Override
    public void registerChangeTableObserver(ChangeCertificateTableObserver o) {
        changeTableObs.add(o);
    }

    @Override
    public void removeChangeTableObserver(ChangeCertificateTableObserver o) {
        // ArrayList.remove drops only the first matching entry, so an observer registered twice
        // stays registered once.
        changeTableObs.remove(o);
    }

    @Override
    public void notifyChangeTableObservers() {
        // Iterates the list directly; registering or removing an observer from inside
        // onTableDataChange would cause a ConcurrentModificationException.
        for (ChangeCertificateTableObserver changeCertificateTableObserver : changeTableObs) {
            changeCertificateTableObserver.onTableDataChange();
        }
    }
}
