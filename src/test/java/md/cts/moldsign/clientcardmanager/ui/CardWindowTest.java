/*
 * Drives the card window and its Swing dialogs for changing the PIN, setting a new PIN through the
 * PUK and deleting a certificate. Each test checks the message shown and the card's properties
 * file. Before each test a card file is made, its driver loaded and listeners started, and the
 * window opens once the insertion event hands over the reader. After each test every window is
 * disposed. Buttons are found by translated text and clicked on the event thread, dialogs and
 * message panes are polled for, and password fields are filled by reflection.
 */
package md.cts.moldsign.clientcardmanager.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import md.cts.moldsign.clientcardmanager.TestCards;
import md.cts.moldsign.clientcardmanager.ui.main.MainScreen;
import md.cts.moldsign.clientcardmanager.ui.popups.ChangePinDialog;
import md.cts.moldsign.clientcardmanager.ui.popups.ChangePinViaPukDialog;
import md.cts.moldsign.clientcardmanager.ui.popups.DeleteCertificateEnterPinDialog;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives a card's window and its dialogs as a user would, on a stand-in card. */
public class CardWindowTest {

    /**
     * Used both to find buttons by label and to compare the messages shown.
     */
    private final ResourceBundle rb = ResourceBundle.getBundle("translations");
    /**
     * The card's state as a properties file. Tests read it back, and lockedPinAndPukAreReported
     * rewrites it.
     */
    private File cardFile;
    private MainScreen screen;

    @Before
    public void openWindow() throws Exception {
        cardFile = TestCards.make(Files.createTempDirectory("card").toFile(), "Test Reader");
        BlockingQueue<CardReader> inserted = new LinkedBlockingQueue<>();
        // The observer is registered before the driver loads so the insertion event reaches the
        // queue the setup then polls for up to 10 seconds.
        CardReaderManager.getInstance().registerCardActionObserver(e -> inserted.add(e.getReader()));
        CardReaderManager.getInstance().loadDriver(cardFile.getPath());
        CardReaderManager.getInstance().startListeners();
        CardReader reader = inserted.poll(10, TimeUnit.SECONDS);
        // The reader's certificates are refreshed before MainScreen is built on the event thread.
        CardObjectManipulation.getInstance(reader).refreshCertificates();
        SwingUtilities.invokeAndWait(() -> {
            screen = new MainScreen(reader.getCard());
            screen.setVisible(true);
        });
    }

    @After
    public void closeWindows() throws Exception {
        // Disposing every window, including dialogs and messages a failed test left open, keeps
        // the next test's window lookups from finding stray ones.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @Test
    public void changePin() throws Exception {
        ChangePinDialog d = open("cardinfopanel.change_pin", ChangePinDialog.class);
        fill(d, "jpfEnterOldPin", "1234", "jpfEnterNewPin", "5678", "jpfConfirmNewPin", "5678");
        assertEquals(rb.getString("changepin.info_msg.pin_changed"), ok(d));
        assertEquals("5678", card("pin"));
    }

    @Test
    public void changePinChecksItsInput() throws Exception {
        ChangePinDialog d = open("cardinfopanel.change_pin", ChangePinDialog.class);
        // Each row is old PIN, new PIN, confirmation and expected message key. A 3-digit PIN and
        // one with a letter get the description text. Only the last row has valid input with a
        // wrong PIN, so one try is used and pin_tries drops from 3 to 2.
        String[][] cases = {
            {"", "", "", "changepin.error_msg.enter_current_pin"},
            {"1234", "", "", "changepin.error_msg.enter_new_pin"},
            {"1234", "5678", "", "changepin.error_msg.confirm_new_pin"},
            {"1234", "5678", "5679", "changepin.error_msg.pin_dont_match"},
            {"1234", "123", "123", "changepin.label.new_pin_description"},
            {"1234", "12a4", "12a4", "changepin.label.new_pin_description"},
            {"1111", "5678", "5678", "changepin.error_msg.incorrect_pin"}};
        for (String[] c : cases) {
            // ok closes only the message, so each case refills the same dialog, which is still
            // open.
            fill(d, "jpfEnterOldPin", c[0], "jpfEnterNewPin", c[1], "jpfConfirmNewPin", c[2]);
            assertEquals(rb.getString(c[3]), ok(d));
        }
        assertEquals("1234", card("pin"));
        assertEquals("2", card("pin_tries"));
    }

    @Test
    public void newPinViaPuk() throws Exception {
        ChangePinViaPukDialog d = open("cardinfopanel.new_pin", ChangePinViaPukDialog.class);
        fill(d, "jpfEnterPuk", "12345678", "jpfEnterNewPin", "4321", "jpfConfirmNewPin", "4321");
        assertEquals(rb.getString("changepin.info_msg.pin_changed"), ok(d));
        assertEquals("4321", card("pin"));
    }

    @Test
    public void newPinViaPukChecksItsInput() throws Exception {
        ChangePinViaPukDialog d = open("cardinfopanel.new_pin", ChangePinViaPukDialog.class);
        // Same scheme through the PUK: a 9-digit PIN and a PIN with a letter get the description
        // text. Only the wrong PUK uses a try, leaving puk_tries at 2.
        String[][] cases = {
            {"", "", "", "changepinviapuk.error_msg.enter_puk"},
            {"12345678", "", "", "changepinviapuk.error_msg.enter_new_pin"},
            {"12345678", "4321", "", "changepinviapuk.error_msg.confirm_new_pin"},
            {"12345678", "4321", "4322", "changepinviapuk.error_msg.pin_dont_match"},
            {"12345678", "123456789", "123456789", "changepin.label.new_pin_description"},
            {"12345678", "43a1", "43a1", "changepin.label.new_pin_description"},
            {"11111111", "4321", "4321", "changepuk.error_msg.incorrect_puk"}};
        for (String[] c : cases) {
            fill(d, "jpfEnterPuk", c[0], "jpfEnterNewPin", c[1], "jpfConfirmNewPin", c[2]);
            assertEquals(rb.getString(c[3]), ok(d));
        }
        assertEquals("1234", card("pin"));
        assertEquals("2", card("puk_tries"));
    }

    @Test
    public void lockedPinAndPukAreReported() throws Exception {
        Properties state = cardState();
        // Both counters are stored as 0 before any dialog opens. Correct PIN and PUK must then
        // both be refused as locked, and the PIN must stay unchanged.
        state.setProperty("pin_tries", "0");
        state.setProperty("puk_tries", "0");
        try (OutputStream out = new FileOutputStream(cardFile)) {
            state.store(out, null);
        }
        ChangePinDialog pin = open("cardinfopanel.change_pin", ChangePinDialog.class);
        fill(pin, "jpfEnterOldPin", "1234", "jpfEnterNewPin", "5678", "jpfConfirmNewPin", "5678");
        assertEquals(rb.getString("changepin.error_msg.pin_locked"), ok(pin));
        ChangePinViaPukDialog puk = open("cardinfopanel.new_pin", ChangePinViaPukDialog.class);
        fill(puk, "jpfEnterPuk", "12345678", "jpfEnterNewPin", "4321", "jpfConfirmNewPin", "4321");
        assertEquals(rb.getString("changepuk.error_msg.puk_locked"), ok(puk));
        assertEquals("1234", card("pin"));
    }

    @Test
    public void deleteCertificateRefreshesTheTable() throws Exception {
        // The first JTable in the window. The card starts with two certificates, so the table
        // shows two rows.
        JTable table = find(screen, JTable.class, t -> true);
        assertEquals(2, table.getRowCount());
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        DeleteCertificateEnterPinDialog d = open("mainpanel.delete_certificate", DeleteCertificateEnterPinDialog.class);
        // OK is pressed with an empty PIN, then a wrong one, then the right one; only the last
        // must delete.
        assertEquals(rb.getString("deletecertificate.error_msg.pin_empty"), ok(d));
        fill(d, "jpfEnterPin", "1111");
        assertEquals(rb.getString("changepin.error_msg.incorrect_pin"), ok(d));
        fill(d, "jpfEnterPin", "1234");
        assertEquals(rb.getString("deletecertificate.certificate_deleted"), ok(d));
        // An empty task on the event thread waits until the updates already queued have run, so
        // the table shows its new row count.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, table.getRowCount());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The keystore file is named by the card's keystore property and lies next to the card
        // file; after the delete it must hold one entry.
        try (InputStream in = new FileInputStream(new File(cardFile.getParent(), card("keystore")))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        assertEquals(1, keyStore.size());
    }

    /** Clicks the window's button with that text, then waits for the dialog it opens. */
    private <T extends Window> T open(String buttonKey, Class<T> type) throws Exception {
        click(screen, rb.getString(buttonKey));
        // Polls up to 100 times at 100 ms, about 10 seconds, since the click only runs later on
        // the event thread.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Presses OK, then waits for the message it ends with, closes it and returns its text. */
    private String ok(Window dialog) throws Exception {
        // Any showing JDialog that contains a JOptionPane counts as the message, within the same
        // 10-second limit as open.
        click(dialog, rb.getString("button.ok"));
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w instanceof JDialog && w.isShowing() ? find((JDialog) w, JOptionPane.class, p -> true) : null;
                if (pane != null) {
                    SwingUtilities.invokeAndWait(w::dispose);
                    return (String) pane.getMessage();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no message");
    }

    private void click(Container root, String text) {
        AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
        // button is evaluated right away, so a missing label throws NullPointerException here.
        // doClick itself runs later on the event thread.
        SwingUtilities.invokeLater(button::doClick);
    }

    private void fill(Object dialog, String... fieldsAndValues) throws Exception {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            // These are the dialog class's own declared field names; getDeclaredField does not
            // search superclasses, and a renamed field fails here.
            java.lang.reflect.Field f = dialog.getClass().getDeclaredField(fieldsAndValues[i]);
            f.setAccessible(true);
            ((JPasswordField) f.get(dialog)).setText(fieldsAndValues[i + 1]);
        }
    }

    private String card(String key) throws Exception {
        return cardState().getProperty(key);
    }

    /**
     * Rereads the card file on every call, so it reflects what the card wrote last.
     */
    private Properties cardState() throws Exception {
        Properties state = new Properties();
        try (InputStream in = new FileInputStream(cardFile)) {
            state.load(in);
        }
        return state;
    }

    /**
     * Depth-first in component order, testing each component before its children. Returns the
     * first match, or null when nothing matches.
     */
    private static <T> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
