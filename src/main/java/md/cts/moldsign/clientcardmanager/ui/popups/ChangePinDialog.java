/*
 * Lets the user change a smart card's PIN. The dialog takes the current PIN and a new PIN typed
 * twice, checks them on the event thread, then calls Card.changePin inside a SwingWorker that is
 * passed to a ProgressBarDialog. The card comes from refreshCardInfo and the card name from
 * setCrdName. The card must be set before OK is pressed, and the name before
 * initiateCustomStringForFS changes the new-PIN hint. Each outcome comes back as a
 * ProgressBarModel holding a translated message with 1 for success or 0 for failure, and only the
 * success path closes this dialog.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import md.cts.moldsign.clientcardmanager.interfaces.CardDependable;
import md.cts.moldsign.clientcardmanager.models.ProgressBarModel;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;

/**
 * ChangePinForm <br>
 *
 */
public class ChangePinDialog extends javax.swing.JDialog implements CardDependable
{

    /**
     * Card the PIN change runs against. It is null until refreshCardInfo supplies one, and each
     * later call replaces it.
     */
    private Card card;
    /**
     * Translations bundle kept for messages shown after construction; initComponents loads its own
     * local copy for the component texts.
     */
    private ResourceBundle rbundle;
    /**
     * Card name set through setCrdName and read only by initiateCustomStringForFS. It stays null
     * until set.
     */
    public String crdName;


    private javax.swing.JButton btnCancelPin;
    private javax.swing.JButton btnChangePinOk;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JPasswordField jpfConfirmNewPin;
    private javax.swing.JPasswordField jpfEnterNewPin;
    private javax.swing.JPasswordField jpfEnterOldPin;
    private javax.swing.JLabel lblChangePinSubtitle;
    private javax.swing.JLabel lblConfirmNewPin;
    private javax.swing.JLabel lblEnterNewPin;
    private javax.swing.JLabel lblEnterOldPin;
    private javax.swing.JLabel lblNewPinDescription;

    /**
     * Loads the bundle before initComponents so rbundle is ready for the button handler. It then
     * makes OK the root pane's default button, so Enter in a PIN field submits the form.
     */
    public ChangePinDialog(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        this.rbundle = ResourceBundle.getBundle("translations");
        initComponents();
        getRootPane().setDefaultButton(btnChangePinOk);

    }

    /**
     * Builds and lays out the components once, taking every visible text from the translations
     * bundle. DISPOSE_ON_CLOSE releases the dialog when its window is closed, and pack sizes it to
     * the layout's preferred size.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        lblChangePinSubtitle = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        lblEnterOldPin = new javax.swing.JLabel();
        lblNewPinDescription = new javax.swing.JLabel();
        lblEnterNewPin = new javax.swing.JLabel();
        jpfEnterOldPin = new javax.swing.JPasswordField();
        jpfEnterNewPin = new javax.swing.JPasswordField();
        lblConfirmNewPin = new javax.swing.JLabel();
        jpfConfirmNewPin = new javax.swing.JPasswordField();
        btnChangePinOk = new javax.swing.JButton();
        btnCancelPin = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("changepin.window_title.change_pin"));
        setIconImage(java.awt.Toolkit.getDefaultToolkit().getImage(getClass().getResource("/md/cts/moldsign/clientcardmanager/ui/resources/pki icon.png")));
        setResizable(false);

        lblChangePinSubtitle.setFont(new java.awt.Font("Ubuntu", 1, 15)); // NOI18N
        lblChangePinSubtitle.setText(bundle.getString("changepin.label.subtitle"));

        lblEnterOldPin.setText(bundle.getString("changepin.label.enter_old_pin"));

        lblNewPinDescription.setText(bundle.getString("changepin.label.new_pin_description"));

        lblEnterNewPin.setText(bundle.getString("changepin.label.enter_new_pin"));

        jpfEnterOldPin.setToolTipText(bundle.getString("changepin.text_field.tooltop.enter_old_pin_tooltip"));

        jpfEnterNewPin.setToolTipText(bundle.getString("changepin.text_field.tooltop.enter_old_pin_tooltip"));

        lblConfirmNewPin.setText(bundle.getString("changepin.label.confirm_new_pin"));

        jpfConfirmNewPin.setToolTipText(bundle.getString("changepin.text_field.tooltop.enter_old_pin_tooltip"));

        btnChangePinOk.setText(bundle.getString("button.ok"));
        // OK and Cancel forward to the two handler methods below, which hold all the dialog's
        // behaviour.
        btnChangePinOk.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnChangePinOkActionPerformed(evt);
            }
        });

        btnCancelPin.setText(bundle.getString("button.cancel"));
        btnCancelPin.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnCancelPinActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally the labels sit on the left and each 68-pixel password field is pushed right
        // by a stretchable gap. OK (57 pixels) and Cancel are right-aligned on the bottom row.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(lblEnterNewPin)
                                                        .addComponent(lblConfirmNewPin))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 108, Short.MAX_VALUE)
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGap(61, 61, 61)
                                                                .addComponent(jpfConfirmNewPin, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                        .addComponent(jpfEnterNewPin, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                        .addComponent(jSeparator1)
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(btnChangePinOk, javax.swing.GroupLayout.PREFERRED_SIZE, 57, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(btnCancelPin))
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(lblEnterOldPin)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jpfEnterOldPin, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addComponent(lblNewPinDescription, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(lblChangePinSubtitle, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // Vertically the order is subtitle, separator, old PIN row, hint label, new PIN row,
        // confirm row, then buttons. Each label and field pair shares a baseline.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(lblChangePinSubtitle)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblEnterOldPin)
                                        .addComponent(jpfEnterOldPin, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addComponent(lblNewPinDescription)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jpfEnterNewPin, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(lblEnterNewPin))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jpfConfirmNewPin, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(lblConfirmNewPin))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnCancelPin)
                                        .addComponent(btnChangePinOk))
                                .addContainerGap(12, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Closes the dialog without touching the card.
     */
    private void btnCancelPinActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnCancelPinActionPerformed
    {//GEN-HEADEREND:event_btnCancelPinActionPerformed
        dispose();
    }//GEN-LAST:event_btnCancelPinActionPerformed

    /**
     * Validates in a fixed order and stops at the first failure: old PIN empty, new PIN empty,
     * confirm empty, mismatch, length, digits. Each failure shows its translated text as both
     * message and title and focuses the field to correct. Only input that passes all six checks
     * reaches the card.
     */
    private void btnChangePinOkActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnChangePinOkActionPerformed
    {//GEN-HEADEREND:event_btnChangePinOkActionPerformed
        // Read once for the checks. getPassword returns a new array on each call, and the worker
        // below reads the fields again rather than reusing this array.
        final char[] newPin = jpfEnterNewPin.getPassword();

        if (jpfEnterOldPin.getPassword().length == 0)
        {
            // Only emptiness of the current PIN is checked. Its length and digits are left to the
            // card, which rejects a wrong PIN with InvalidPinException.
            JOptionPane.showMessageDialog(this, rbundle.getString("changepin.error_msg.enter_current_pin"), rbundle.getString("changepin.error_msg.enter_current_pin"), JOptionPane.ERROR_MESSAGE);
            jpfEnterOldPin.requestFocus();
            return;
        } else if (newPin.length == 0)
        {
            JOptionPane.showMessageDialog(this, rbundle.getString("changepin.error_msg.enter_new_pin"), rbundle.getString("changepin.error_msg.enter_new_pin"), JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            return;
        } else if (jpfConfirmNewPin.getPassword().length == 0)
        {
            JOptionPane.showMessageDialog(this, rbundle.getString("changepin.error_msg.confirm_new_pin"), rbundle.getString("changepin.error_msg.confirm_new_pin"), JOptionPane.ERROR_MESSAGE);
            jpfConfirmNewPin.requestFocus();
            return;

        } else if (!Arrays.equals(newPin, jpfConfirmNewPin.getPassword()))
        {
            // Arrays.equals compares contents, since char arrays have identity equals, so 1234
            // against 1243 ends here. The new PIN is then selected so typing replaces it.
            JOptionPane.showMessageDialog(this, rbundle.getString("changepin.error_msg.pin_dont_match"), rbundle.getString("changepin.error_msg.pin_dont_match"), JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            jpfEnterNewPin.selectAll();
            return;

        } else if ((newPin.length < 4) || (newPin.length>8))
        {
            // Length must be 4 to 8 inclusive: 123 (3 chars) and 123456789 (9 chars) both stop
            // here. The hint label's own text serves as the message.
            JOptionPane.showMessageDialog(this, rbundle.getString("changepin.label.new_pin_description"), rbundle.getString("changepin.label.new_pin_description"), JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            jpfEnterNewPin.selectAll();
            return;
        } else if (!(new String(newPin).matches("[0-9]*")))
        {
            // matches needs the whole string to be digits, so 12a4 passes the length check but
            // stops here. An empty string would match, but emptiness was rejected earlier.
            JOptionPane.showMessageDialog(this, rbundle.getString("changepin.label.new_pin_description"), rbundle.getString("changepin.label.new_pin_description"), JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            jpfEnterNewPin.selectAll();
            return;
        } else
        {

            // A new worker is built on each valid press, since a SwingWorker runs only once.
            // doInBackground runs off the event thread, and each caught failure becomes a
            // ProgressBarModel with flag 0 instead of being thrown out of it.
            SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>()
            {
                @Override
                protected ProgressBarModel doInBackground() throws Exception
                {

                    try
                    {
                        // The old value is null, so each currentOperation event is delivered even
                        // when the text repeats. PropertyChangeSupport suppresses only equal,
                        // non-null old and new values.
                        firePropertyChange("currentOperation", null, rbundle.getString("changepinviapuk.info_msg.changing_pin"));
                        // Needs card to have been set through refreshCardInfo. The PINs are read
                        // from the fields again at this point.
                        card.changePin(jpfEnterOldPin.getPassword(), jpfEnterNewPin.getPassword());
                        firePropertyChange("currentOperation", null, rbundle.getString("changepinviapuk.info_msg.pin_changed"));
                    } catch (InvalidPinException ex)
                    {
                        // A wrong current PIN is logged at INFO without the exception and reported
                        // with the incorrect_pin message.
                        Logger.getLogger(ChangePinDialog.class.getName()).log(Level.INFO, "Attempt with invalid PIN");
                        return new ProgressBarModel(rbundle.getString("changepin.error_msg.incorrect_pin"), 0);
                    } catch (PinLockedException ex) // The PIN is locked
                    {
                        // A locked PIN is logged at SEVERE and reported with the pin_locked
                        // message.
                        Logger.getLogger(ChangePinDialog.class.getName()).log(Level.SEVERE, "The PIN is locked");
                        return new ProgressBarModel(rbundle.getString("changepin.error_msg.pin_locked"), 0);
                    } catch (Exception ex)
                    {
                        // Any other failure is logged with its exception and reported with the
                        // pin_len message.
                        Logger.getLogger(ChangePinViaPukDialog.class.getName()).log(Level.SEVERE, null, ex);
                        return new ProgressBarModel(rbundle.getString("changepin.error_msg.pin_len"), 0);
                    }
                    // Reached only when changePin returned normally, because every catch returns.
                    // 100 is the top of SwingWorker's 0 to 100 progress range.
                    setProgress(100);
                    // This is the enclosing dialog's dispose. The form closes only after success,
                    // so on any failure it stays open for another try.
                    dispose();
                    return new ProgressBarModel(rbundle.getString("changepin.info_msg.pin_changed"), 1);


                }
            };
            // The worker is handed to a ProgressBarDialog centred over this form, which then
            // becomes visible.
            ProgressBarDialog pbd = new ProgressBarDialog(worker);
            pbd.setLocationRelativeTo(ChangePinDialog.this);
            pbd.setVisible(true);

        }

    }//GEN-LAST:event_btnChangePinOkActionPerformed

    /**
     * Stores the card supplied through CardDependable without any check. Each call replaces the
     * previous card.
     */
    @Override
    public void refreshCardInfo(Card c)
    {
        card = c;
    }
    
    /**
     * Must be called with a non-null name before initiateCustomStringForFS, which calls contains
     * on it.
     */
    public void setCrdName(String name)
    {
        crdName=name;
    }

    /**
     * Changes the new-PIN hint to the FS text when the card name contains FS USB, matched
     * case-sensitively. Otherwise the text from initComponents stays. Only the label changes; the
     * 4 to 8 digit checks in the OK handler stay the same.
     */
    public  void initiateCustomStringForFS()
    {
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        if(crdName.contains("FS USB"))     
            lblNewPinDescription.setText(bundle.getString("changepin.label.new_pin_description_fs"));
        
    }
 
}
