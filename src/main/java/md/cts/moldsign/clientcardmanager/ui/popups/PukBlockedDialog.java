package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.GraphicsEnvironment;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Tells the user that the card's PUK is blocked. It is called from request threads, so it shows
 * the message on the event thread and returns at once; headless, it prints the message. It is no
 * window itself, since a window cannot be built headless.
 */
public class PukBlockedDialog {

    private ResourceBundle rbundle = ResourceBundle.getBundle("translations");

    public void init() {
        final String message = rbundle.getString("pukblocked.message");
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println(message);
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(null, message, message, JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
