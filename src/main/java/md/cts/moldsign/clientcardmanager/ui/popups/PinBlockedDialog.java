package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.GraphicsEnvironment;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Tells the user that the card's PIN is blocked. It is called from request threads, so it shows
 * the message on the event thread and returns at once; headless, it prints the message. It is no
 * window itself, since a window cannot be built headless.
 */
public class PinBlockedDialog {

    private ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    private final String messageKey;

    public PinBlockedDialog() {
        this("pinblocked.message");
    }

    /**
     * Subclasses pass their own bundle key, as PukBlockedDialog does.
     */
    protected PinBlockedDialog(String messageKey) {
        this.messageKey = messageKey;
    }

    /**
     * Returns without waiting for the user, whichever thread calls it.
     */
    public void init() {
        final String message = rbundle.getString(messageKey);
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println(message);
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The same text serves as title and message.
                JOptionPane.showMessageDialog(null, message, message, JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
