package md.cts.moldsign.clientcardmanager.ui.popups;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import md.cts.moldsign.clientcardmanager.models.ProgressBarModel;

/**
 * Modal dialog that runs a card operation: it starts the worker once it is shown, shows the
 * worker's "currentOperation" texts, and when the worker is done closes and shows the outcome,
 * as information for status 1 and as an error for status 0.
 */
public class ProgressBarDialog extends javax.swing.JDialog {

    private final SwingWorker<ProgressBarModel, String> worker;
    private ResourceBundle rbundle = ResourceBundle.getBundle("translations");

    public ProgressBarDialog(SwingWorker<ProgressBarModel, String> worker) {
        // Modal with no owner: setVisible(true) blocks until the dialog is hidden.
        super((java.awt.Frame) null, true);
        this.worker = worker;
        initComponents();
        // SwingWorker delivers its property changes on the event thread.
        worker.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The worker must fire its texts under the property name "currentOperation".
                if ("currentOperation".equals(evt.getPropertyName())) {
                    lblCurrentOperation.setText((String) evt.getNewValue());
                } else if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE) {
                    workerDone();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        lblCurrentOperation = new javax.swing.JLabel();
        pbProgress = new javax.swing.JProgressBar();

        // The user cannot close the dialog while the worker runs; only workerDone closes it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("progressbar.window_title"));
        setIconImage(java.awt.Toolkit.getDefaultToolkit().getImage(getClass().getResource("/md/cts/moldsign/clientcardmanager/ui/resources/pki icon.png")));
        setResizable(false);
        // The worker is started only once the dialog is open, so its end cannot come before the
        // dialog is shown.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent evt) {
                worker.execute();
            }
        });

        // The worker reports texts, not amounts, so the bar only shows activity.
        pbProgress.setIndeterminate(true);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblCurrentOperation, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pbProgress, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblCurrentOperation, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pbProgress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    /**
     * A worker that fails outside its own catches counts as an unsuccessful operation.
     */
    private void workerDone() {
        ProgressBarModel result;
        try {
            result = worker.get();
        } catch (InterruptedException ex) {
            Logger.getLogger(ProgressBarDialog.class.getName()).log(Level.SEVERE, null, ex);
            result = new ProgressBarModel(rbundle.getString("general.error_msg.operation_not_successfull"), 0);
        } catch (ExecutionException ex) {
            Logger.getLogger(ProgressBarDialog.class.getName()).log(Level.SEVERE, null, ex);
            result = new ProgressBarModel(rbundle.getString("general.error_msg.operation_not_successfull"), 0);
        }
        // Disposed first, so the progress dialog is gone before the outcome appears.
        dispose();
        // Status 1 is shown as information and any other value as an error.
        JOptionPane.showMessageDialog(null, result.getMessage(), result.getMessage(),
                result.getStatus() == 1 ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
    }

    // Variables declaration - do not modify
    private javax.swing.JLabel lblCurrentOperation;
    private javax.swing.JProgressBar pbProgress;
    // End of variables declaration
}
