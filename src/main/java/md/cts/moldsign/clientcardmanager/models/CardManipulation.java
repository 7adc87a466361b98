/*
 * Shows a tray icon for one card reader and, when the icon is activated, opens a window on that
 * reader's card. addTray must run before the icon can act; closeTray removes the icon and disposes
 * the window. Both work through the shared trayIcon and mainScreen fields. When there is no tray,
 * trayIcon stays null, so closeTray has no icon to remove.
 */
package md.cts.moldsign.clientcardmanager.models;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.moldsign.clientcardmanager.ui.main.MainScreen;
import md.cts.pkcs11.cards.CardReader;

/**
 * The tray icon of one inserted card, named after its reader; its action opens the card's window.
 * Without a system tray (headless, or no tray on the desktop) both methods do nothing.
 */
public class CardManipulation {

    private final CardReader reader;
    /**
     * Stays null when addTray returned early or was never called; closeTray checks for that.
     */
    private TrayIcon trayIcon;
    /**
     * Created by the first icon action, and built again once the previous window has been
     * disposed.
     */
    private MainScreen mainScreen;

    public CardManipulation(CardReader reader) {
        this.reader = reader;
    }

    public void addTray() {
        if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) {
            Logger.getLogger(CardManipulation.class.getName()).log(Level.INFO, "No system tray for {0}", reader.getName());
            return;
        }
        // The tooltip is the reader's name, so the icons of several cards can be told apart.
        trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(
            getClass().getResource("/md/cts/moldsign/clientcardmanager/ui/resources/pki icon.png")), reader.getName());
        trayIcon.setImageAutoSize(true);
        trayIcon.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openMainScreen();
            }
        });
        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (AWTException ex) {
            Logger.getLogger(CardManipulation.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void closeTray() {
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
        }
        if (mainScreen != null) {
            mainScreen.dispose();
        }
    }

    private void openMainScreen() {
        // isDisplayable turns false after dispose, which MainScreen's DISPOSE_ON_CLOSE triggers
        // when the user closes the window, so a closed window is rebuilt rather than shown again.
        if (mainScreen == null || !mainScreen.isDisplayable()) {
            // The card is fetched from the reader each time a new window is built.
            mainScreen = new MainScreen(reader.getCard());
        }
        mainScreen.setVisible(true);
    }
}
