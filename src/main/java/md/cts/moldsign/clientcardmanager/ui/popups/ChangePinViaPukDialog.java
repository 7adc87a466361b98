/*
 * Collects a PUK and a new PIN typed twice, checks them locally, and then resets the card PIN on a
 * background SwingWorker shown through a ProgressBarDialog. The checks run in a fixed order: every
 * field must be filled, both new-PIN entries must match, and the new PIN must be 4 to 8 digits.
 * The worker reports status text as "currentOperation" property changes. It returns a
 * ProgressBarModel pairing a translated message with 1 for success or 0 for failure. The card
 * comes only from refreshCardInfo, and crdName only from setCrdName or direct assignment, so both
 * must be set before the methods that read them.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.Toolkit;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import md.cts.moldsign.clientcardmanager.interfaces.CardDependable;
import md.cts.moldsign.clientcardmanager.models.ProgressBarModel;
import md.cts.moldsign.clientcardmanager.panels.MainPanel;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;

/**
 * Dialog che permette di resettare il pin attraverso il puk
 *
 */
public class ChangePinViaPukDialog extends javax.swing.JDialog implements CardDependable {

    /**
     * Card the PIN reset and refresh act on; assigned only in refreshCardInfo, so it stays null
     * until that callback has run.
     */
    private Card card;
    /**
     * Bundle for the messages shown when OK is pressed; initComponents loads its own local copy
     * for the static texts.
     */
    private java.util.ResourceBundle rbundle = java.util.ResourceBundle.getBundle("translations");
    /**
     * Panel given to the constructor; doTheRefresh reaches the main screen through it.
     */
    private MainPanel mpanel;
    /**
     * Card name checked by initiateCustomStringForFS; it must be non-null before that method is
     * called.
     */
    public String crdName;

    /**
     * Components are built before the default button is set, because btnChangePinOk is null until
     * initComponents has run. Pressing Enter in any field then triggers OK.
     */
    public ChangePinViaPukDialog(java.awt.Frame parent, boolean modal, MainPanel pnl) {
        super(parent, modal);
        mpanel = pnl;
        initComponents();
        getRootPane().setDefaultButton(btnChangePinOk);
    }

    /**
     * Creates the widgets and fills their texts from the translations bundle. It wires both
     * buttons to the handlers below and arranges everything with a GroupLayout; pack then sizes
     * the dialog to the preferred sizes.
     */
    private void initComponents() {

        lblChangePinSubtitle = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        lblEnterPuk = new javax.swing.JLabel();
        lblNewPinDescription = new javax.swing.JLabel();
        lblEnterNewPin = new javax.swing.JLabel();
        jpfEnterPuk = new javax.swing.JPasswordField();
        jpfEnterNewPin = new javax.swing.JPasswordField();
        lblConfirmNewPin = new javax.swing.JLabel();
        jpfConfirmNewPin = new javax.swing.JPasswordField();
        btnChangePinOk = new javax.swing.JButton();
        btnCancelPin = new javax.swing.JButton();

        // Closing the window disposes the dialog instead of only hiding it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("changepinviapuk.window_title.change_pin"));
        // The icon is loaded from a classpath resource whose file name contains a space.
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/md/cts/moldsign/clientcardmanager/ui/resources/pki icon.png")));
        setLocationByPlatform(true);
        setResizable(false);
        lblChangePinSubtitle.setFont(new java.awt.Font("Ubuntu", 1, 15));
        lblChangePinSubtitle.setText(bundle.getString("changepinviapuk.label.subtitle"));

        lblEnterPuk.setText(bundle.getString("changepinviapuk.label.enter_puk"));

        lblNewPinDescription.setText(bundle.getString("changepin.label.new_pin_description"));

        lblEnterNewPin.setText(bundle.getString("changepin.label.enter_new_pin"));

        // All three password fields reuse the same tooltip key.
        jpfEnterPuk.setToolTipText(bundle.getString("changepin.text_field.tooltop.enter_old_pin_tooltip"));

        jpfEnterNewPin.setToolTipText(bundle.getString("changepin.text_field.tooltop.enter_old_pin_tooltip"));

        lblConfirmNewPin.setText(bundle.getString("changepin.label.confirm_new_pin"));

        jpfConfirmNewPin.setToolTipText(bundle.getString("changepin.text_field.tooltop.enter_old_pin_tooltip"));

        btnChangePinOk.setText(bundle.getString("button.ok"));
        btnChangePinOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChangePinOkActionPerformed(evt);
            }
        });

        btnCancelPin.setText(bundle.getString("button.cancel"));
        btnCancelPin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelPinActionPerformed(evt);
            }
        });

        // Horizontally, labels sit at the left and the three password fields are fixed at 68 px,
        // pushed to the trailing edge by a stretchable gap. The OK button is 57 px wide and sits
        // to the right next to Cancel.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lblEnterNewPin)
                            .addComponent(lblConfirmNewPin))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jpfEnterNewPin, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jpfConfirmNewPin, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jSeparator1)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblChangePinSubtitle, javax.swing.GroupLayout.PREFERRED_SIZE, 196, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnChangePinOk, javax.swing.GroupLayout.PREFERRED_SIZE, 57, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(btnCancelPin))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblEnterPuk)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                        .addComponent(jpfEnterPuk, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(lblNewPinDescription, javax.swing.GroupLayout.DEFAULT_SIZE, 322, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically the rows run subtitle, separator, PUK, description, new PIN, confirmation,
        // then buttons; any extra height goes to the bottom gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblChangePinSubtitle)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblEnterPuk)
                    .addComponent(jpfEnterPuk, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(lblNewPinDescription)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jpfEnterNewPin, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblEnterNewPin))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblConfirmNewPin)
                    .addComponent(jpfConfirmNewPin, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancelPin)
                    .addComponent(btnChangePinOk))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pack();
    }

    /**
     * Cancel disposes the dialog without touching the card.
     */
    private void btnCancelPinActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    /**
     * Checks stop at the first failure; each shows the same translated string as both title and
     * body, then focuses the offending field. Example: PUK "12345678", new "123", confirm "123"
     * passes the empty and match checks, then fails the length check (3 < 4).
     */
    private void btnChangePinOkActionPerformed(java.awt.event.ActionEvent evt) {
        if (jpfEnterPuk.getPassword().length == 0) {
            JOptionPane.showMessageDialog(this, rbundle.getString("changepinviapuk.error_msg.enter_puk"),
                    rbundle.getString("changepinviapuk.error_msg.enter_puk"), JOptionPane.ERROR_MESSAGE);
            jpfEnterPuk.requestFocus();
            return;
        }
        if (jpfEnterNewPin.getPassword().length == 0) {
            JOptionPane.showMessageDialog(this, rbundle.getString("changepinviapuk.error_msg.enter_new_pin"),
                    rbundle.getString("changepinviapuk.error_msg.enter_new_pin"), JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            return;
        }
        if (jpfConfirmNewPin.getPassword().length == 0) {
            JOptionPane.showMessageDialog(this, rbundle.getString("changepinviapuk.error_msg.confirm_new_pin"),
                    rbundle.getString("changepinviapuk.error_msg.confirm_new_pin"), JOptionPane.ERROR_MESSAGE);
            jpfConfirmNewPin.requestFocus();
            return;
        }
        // Arrays.equals compares the two char arrays element by element; on a mismatch the first
        // new-PIN field is focused and its text selected for retyping.
        if (!Arrays.equals(jpfEnterNewPin.getPassword(), jpfConfirmNewPin.getPassword())) {
            JOptionPane.showMessageDialog(this, rbundle.getString("changepinviapuk.error_msg.pin_dont_match"),
                    rbundle.getString("changepinviapuk.error_msg.pin_dont_match"), JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            jpfEnterNewPin.selectAll();
            return;
        }
        // Accepts lengths 4 to 8 inclusive; the description label text doubles as the error
        // message.
        if (jpfEnterNewPin.getPassword().length < 4 || jpfEnterNewPin.getPassword().length > 8) {
            JOptionPane.showMessageDialog(this, rbundle.getString("changepin.label.new_pin_description"),
                    rbundle.getString("changepin.label.new_pin_description"), JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            jpfEnterNewPin.selectAll();
            return;
        }
        String newPinString = new String(jpfEnterNewPin.getPassword());
        // matches requires the whole string to be digits, so "12a4" is rejected. The empty string
        // would match "*", but the empty case was already refused above.
        if (!newPinString.matches("[0-9]*")) {
            JOptionPane.showMessageDialog(this, rbundle.getString("changepin.label.new_pin_description"),
                    rbundle.getString("changepin.label.new_pin_description"), JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            jpfEnterNewPin.selectAll();
            return;
        }
        // doInBackground reads the password fields again and returns a ProgressBarModel with 1 on
        // success, 0 on any caught failure.
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {
            @Override
            protected ProgressBarModel doInBackground() throws Exception {
                try {
                    // The old value is null and the new value is a non-null string, so the
                    // property change is fired each time.
                    firePropertyChange("currentOperation", null, rbundle.getString("changepinviapuk.info_msg.changing_pin"));
                    // The PUK authorises the reset and the second array becomes the new PIN.
                    card.resetPin(jpfEnterPuk.getPassword(), jpfEnterNewPin.getPassword());
                    firePropertyChange("currentOperation", null, rbundle.getString("changepinviapuk.info_msg.pin_changed"));
                }catch (InvalidPinException ex) {
                     Logger.getLogger(ChangePinViaPukDialog.class.getName()).log(Level.SEVERE, null, ex);
                    return new ProgressBarModel(rbundle.getString("changepuk.error_msg.incorrect_puk"), 0);
                }  catch (PinLockedException ex)
                {
                     Logger.getLogger(ChangePinViaPukDialog.class.getName()).log(Level.SEVERE, null, ex);
                    return new ProgressBarModel(rbundle.getString("changepuk.error_msg.puk_locked"), 0);
                }
                catch (Exception ex) {
                    Logger.getLogger(ChangePinViaPukDialog.class.getName()).log(Level.SEVERE, null, ex);
                    return new ProgressBarModel(rbundle.getString("changepuk.error_msg.pin_len"), 0);
                }
                // Reached only when resetPin returned normally: progress is set to 100, this
                // dialog is closed, and the success flag 1 is returned.
                setProgress(100);
                dispose();
                return new ProgressBarModel(rbundle.getString("changepin.info_msg.pin_changed"), 1);
            }
        };
        // The handler returns after showing the progress dialog; the outcome travels only through
        // the worker's ProgressBarModel.
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    /**
     * Reloads the card's state and then redraws the main screen; card and mpanel must both be
     * non-null.
     */
    public void doTheRefresh() {
        this.card.refreshCard();
        mpanel.getMainScreen().refresh();
    }

    /* --------------- Variabilele --------------- */
    private javax.swing.JButton btnCancelPin;
    private javax.swing.JButton btnChangePinOk;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JPasswordField jpfConfirmNewPin;
    private javax.swing.JPasswordField jpfEnterNewPin;
    private javax.swing.JPasswordField jpfEnterPuk;
    private javax.swing.JLabel lblChangePinSubtitle;
    private javax.swing.JLabel lblConfirmNewPin;
    private javax.swing.JLabel lblEnterNewPin;
    private javax.swing.JLabel lblEnterPuk;
    private javax.swing.JLabel lblNewPinDescription;

    public void setCrdName(String name) {
        this.crdName = name;
    }

    /**
     * Only a name containing "FS USB" swaps the PIN description for its FS variant; any other name
     * keeps the default text. A null crdName throws NullPointerException.
     */
    public void initiateCustomStringForFS() {
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("translations");
        if (crdName.contains("FS USB")) {
            this.lblNewPinDescription.setText(bundle.getString("changepin.label.new_pin_description_fs"));
        }
    }

    /**
     * The listener fires only on a window-close request, not on Cancel or on the dispose after
     * success. It wakes at most one thread waiting on the given instance's monitor.
     */
    public void init(final ChangePinViaPukDialog instance) {
        this.addWindowListener(new java.awt.event.WindowAdapter() {

            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                try {
                    // notify must be called while holding the monitor, otherwise it throws
                    // IllegalMonitorStateException.
                    synchronized (instance) {
                        instance.notify();
                    }
                } catch (Exception ex) {
                    System.out.println(ex);
                }
                // Disposes the window after the waiter has been notified.
                e.getWindow().dispose();
            }
        });
    }

    /**
     * CardDependable callback that supplies the card used by the reset and by doTheRefresh.
     */
    @Override
    public void refreshCardInfo(Card c) {
        this.card = c;
    }
}
