/*
 * Adds one application-wide tray icon whose popup menu offers About, Settings and Exit. About
 * opens a modal dialog, Settings shows a DriversConfigurationPanel in a message box, and Exit
 * calls System.exit. Each call to startDefaultTray adds a new icon, since no reference to an
 * earlier one is kept. When there is no tray, it only logs.
 */
package md.cts.moldsign.clientcardmanager.ui.main;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import md.cts.moldsign.clientcardmanager.ui.configuration.popups.DriversConfigurationPanel;
import md.cts.moldsign.clientcardmanager.ui.popups.AboutPageDialog;

/**
 * The application's tray icon, with About, Settings and Exit. Exit ends the program, and its
 * shutdown hook stops the server.
 */
public class DefaultTray {

    public static void startDefaultTray() {
        if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) {
            Logger.getLogger(DefaultTray.class.getName()).log(Level.INFO, "No system tray, no application tray icon");
            return;
        }
        // final so that the Settings listener can use it for the dialog title.
        final ResourceBundle bundle = ResourceBundle.getBundle("translations");
        PopupMenu menu = new PopupMenu();
        MenuItem about = new MenuItem(bundle.getString("defaulttray.menu.about"));
        about.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Modal and without an owner: setVisible returns only once the dialog closes, and
                // each click builds a new dialog.
                AboutPageDialog dialog = new AboutPageDialog(null, true);
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
            }
        });
        menu.add(about);
        MenuItem settings = new MenuItem(bundle.getString("defaulttray.menu.settings"));
        settings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new panel on each click, so its boxes show the settings as saved at that
                // moment; clicks are saved at once, and the OK button only closes the box.
                JOptionPane.showMessageDialog(null, new DriversConfigurationPanel(),
                    bundle.getString("defaulttray.menu.settings"), JOptionPane.PLAIN_MESSAGE);
            }
        });
        menu.add(settings);
        MenuItem exit = new MenuItem(bundle.getString("defaulttray.menu.exit"));
        exit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Ends the JVM at once, taking every card window and tray icon with it.
                System.exit(0);
            }
        });
        menu.add(exit);
        // The menu is attached to the icon and opens from it; the tooltip comes from the bundle.
        TrayIcon trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(
            DefaultTray.class.getResource("/md/cts/moldsign/clientcardmanager/ui/resources/pki icon.png")),
            bundle.getString("defaulttray.tooltip"), menu);
        // Scales the image to the tray's icon size.
        trayIcon.setImageAutoSize(true);
        try {
            // When adding fails, the error is only logged and the program goes on without this
            // icon.
            SystemTray.getSystemTray().add(trayIcon);
        } catch (AWTException ex) {
            Logger.getLogger(DefaultTray.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
