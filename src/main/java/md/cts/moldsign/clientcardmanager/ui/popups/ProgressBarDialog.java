/* SKELETON */
package md.cts.moldsign.clientcardmanager.ui.popups;

import javax.swing.SwingWorker;
import md.cts.moldsign.clientcardmanager.models.ProgressBarModel;

public class ProgressBarDialog extends javax.swing.JDialog {
    public ProgressBarDialog(SwingWorker<ProgressBarModel, String> worker) { throw new UnsupportedOperationException("not written yet"); }
}
