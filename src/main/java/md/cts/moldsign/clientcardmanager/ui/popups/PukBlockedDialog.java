package md.cts.moldsign.clientcardmanager.ui.popups;

/**
 * Tells the user that the card's PUK is blocked, as PinBlockedDialog tells of the PIN.
 */
public class PukBlockedDialog extends PinBlockedDialog {

    public PukBlockedDialog() {
        // Behaves like PinBlockedDialog, but with the PUK message key.
        super("pukblocked.message");
    }
}
