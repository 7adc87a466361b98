package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.GraphicsEnvironment;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Tells that port 18480 or 18443 is taken. When the user closes the message, the thread waiting on
 * this object is woken; headless, the message is printed and the program ends. It is no window
 * itself, since a window cannot be built headless.
 */
public class PortsUnavailableDialog {

    public void init() {
        final ResourceBundle bundle = ResourceBundle.getBundle("translations");
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println(bundle.getString("portsunavailable.message"));
            // Headless there is no dialog to close, so the program ends here.
            System.exit(-1);
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(null, bundle.getString("portsunavailable.message"),
                    bundle.getString("portsunavailable.title"), JOptionPane.ERROR_MESSAGE);
                // showMessageDialog returns only once the user closes it; notify needs this
                // object's monitor held.
                synchronized (PortsUnavailableDialog.this) {
                    PortsUnavailableDialog.this.notify();
                }
            }
        });
    }
}
