/*
 * Two check boxes that mirror two PKCS11 settings. The constructor loads their state from
 * PropertiesLoader, and each click writes the new state straight back, with no OK or cancel step.
 * getPdfState and getSignature return the boxes' current state. That state matches the saved
 * values unless the settings changed elsewhere after the panel was built. DefaultTray shows the
 * panel inside a message dialog.
 */
package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import java.util.ResourceBundle;

import javax.swing.JPanel;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;

/**
 * The PDF signing settings: PDF preview and visible signature, read from and saved to the PKCS11
 * properties. It only holds check boxes, so the REST services can build it headless to read them.
 */
public class DriversConfigurationPanel extends JPanel {

    public DriversConfigurationPanel() {
        // initComponents must come first, since the boxes don't exist until it runs; setSelected
        // fires no ActionEvent, so loading the state doesn't save it back.
        initComponents();
        chkPdfPreview.setSelected(PropertiesLoader.usePdfPreview());
        chkSignature.setSelected(PropertiesLoader.getSignature());
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        chkPdfPreview = new javax.swing.JCheckBox();
        chkSignature = new javax.swing.JCheckBox();

        ResourceBundle bundle = ResourceBundle.getBundle("translations"); // NOI18N
        // A missing key in the translations bundle throws MissingResourceException while the panel
        // is being built.
        chkPdfPreview.setText(bundle.getString("driversconfiguration.use_pdf_preview")); // NOI18N
        chkPdfPreview.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkPdfPreviewActionPerformed(evt);
            }
        });

        chkSignature.setText(bundle.getString("driversconfiguration.signature_pdf")); // NOI18N
        chkSignature.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkSignatureActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Both boxes are left-aligned in one column, with the spare width to their right.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(chkPdfPreview)
                    .addComponent(chkSignature))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // The boxes are stacked one below the other, and any spare height collects below them.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(chkPdfPreview)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkSignature)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>

    private void chkPdfPreviewActionPerformed(java.awt.event.ActionEvent evt) {
        // Saves on every click, so closing the dialog in any way keeps the change.
        PropertiesLoader.setUsePdfPreview(chkPdfPreview.isSelected());
    }

    private void chkSignatureActionPerformed(java.awt.event.ActionEvent evt) {
        PropertiesLoader.setSignature(chkSignature.isSelected());
    }

    /**
     * Reads the box, not the properties, so it reflects clicks made in this panel.
     */
    public boolean getPdfState() {
        return chkPdfPreview.isSelected();
    }

    public boolean getSignature() {
        return chkSignature.isSelected();
    }

    // Variables declaration - do not modify
    private javax.swing.JCheckBox chkPdfPreview;
    private javax.swing.JCheckBox chkSignature;
    // End of variables declaration
}
