package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.GraphicsEnvironment;
import java.util.ResourceBundle;

/**
 * Tells that port 18480 or 18443 is taken. Closing it wakes the thread waiting on this dialog;
 * headless, the message is printed and the program ends.
 */
public class PortsUnavailableDialog extends javax.swing.JDialog {

    private javax.swing.JButton btnClose;
    private javax.swing.JLabel lblMessage;

    public PortsUnavailableDialog() {
        super((java.awt.Frame) null, false);
        if (!GraphicsEnvironment.isHeadless()) {
            initComponents();
        }
    }

    public void init() {
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println(ResourceBundle.getBundle("translations").getString("portsunavailable.message"));
            System.exit(-1);
        }
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                close();
            }
        });
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private void close() {
        synchronized (this) {
            notify();
        }
        dispose();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        lblMessage = new javax.swing.JLabel();
        btnClose = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("portsunavailable.title"));
        setIconImage(java.awt.Toolkit.getDefaultToolkit().getImage(getClass().getResource("/md/cts/moldsign/clientcardmanager/ui/resources/pki icon.png")));
        setResizable(false);

        lblMessage.setText(bundle.getString("portsunavailable.message"));

        btnClose.setText(bundle.getString("button.ok"));
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                close();
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(lblMessage)
                    .addComponent(btnClose))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblMessage)
                .addGap(18, 18, 18)
                .addComponent(btnClose)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>
}
