/*
 * A Swing panel that lists a smart card's certificates in a sortable table, with buttons to view
 * the selected certificate and to change or reset the card PIN. Rows come from
 * CardObjectManipulation for the given card. The first load keeps only entries that have a private
 * key and a parsed certificate, while later refreshes filter by the OID list when one is given.
 * The panel also observes table changes: the delete dialog registers it, and onTableDataChange
 * reloads the rows into the same model the table already holds. Because the table sorts its rows,
 * every selected view row is mapped to a model index before use.
 */
package md.cts.moldsign.clientcardmanager.panels;

import iaik.asn1.ObjectID;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import md.cts.moldsign.clientcardmanager.models.CertificateTableModel;
import md.cts.moldsign.clientcardmanager.models.ImageRenderer;
import md.cts.moldsign.clientcardmanager.observers.ChangeCertificateTableObserver;
import md.cts.moldsign.clientcardmanager.ui.popups.ChangePinDialog;
import md.cts.moldsign.clientcardmanager.ui.popups.ChangePinViaPukDialog;
import md.cts.moldsign.clientcardmanager.ui.popups.DeleteCertificateEnterPinDialog;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public class TablePanelHolder extends JPanel implements ChangeCertificateTableObserver {

    /**
     * The single model installed on the table by initComponents; refreshes replace its rows
     * through setCerts instead of building a new model, so the table keeps the same model.
     */
    private CertificateTableModel certModel = null;
    /**
     * Passed to every dialog this panel opens and used for all certificate reads.
     */
    Card card = null;
    private ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    Collection<CertificateFull> listCerts = null;
    /**
     * Null means refreshes keep certificates that have a private key; otherwise refreshes keep
     * certificates matching any of these OIDs.
     */
    Collection<String> certOids = null;
    private MainPanel mpanel;

    /**
     * Creates new form TablePanelHolder
     *
     * @param card
     */
    public TablePanelHolder(
            Card card,
            Collection<String> certOids,
            MainPanel pnl) {
        this.card = card;
        // The list and model must exist before initComponents, because initComponents hands
        // certModel to the table; with a null model the table would have nothing to show.
        listCerts = getCertificatesWithPresentPrivateKeys();
        certModel = new CertificateTableModel(listCerts);
        initComponents();
        // Runs after initComponents because the table is created there; column 0 is drawn as an
        // image and capped at 40 pixels wide.
        tblCertificateTable.getColumnModel().getColumn(0).setCellRenderer(new ImageRenderer());
        tblCertificateTable.getColumnModel().getColumn(0).setMaxWidth(40);
        mpanel = pnl;
        // Stored only for later refreshes; the first load above ignores it and applies the
        // private-key filter.
        this.certOids = certOids;

        // A double-click on a row does the same as the display button.
        tblCertificateTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    displayCertificateData();
                }
            }
        });
    }

    public Component getTable() {
        return tblCertificateTable;
    }

    public CertificateTableModel getCertModel() {
        return certModel;
    }

    /**
     * Takes the full certificate list for the card and keeps an entry only if its private key is
     * present and its certificate object is not null, so every row has a certificate that can
     * later be saved and opened.
     */
    private Collection<CertificateFull> getCertificatesWithPresentPrivateKeys() {
        Collection<CertificateFull> allCertificates = CardObjectManipulation.getInstance(card).getPKCS11Certificates();
        Collection<CertificateFull> tmpCertificates = new ArrayList<CertificateFull>();
        for (CertificateFull certificateFull : allCertificates) {
            if (certificateFull.isPriveteKeyPresent() && certificateFull.getCert() != null) {
                tmpCertificates.add(certificateFull);
            }
        }
        return tmpCertificates;
    }

    private CertificateTableModel drawCertificates(List<CertificateFull> certs) {
        return new CertificateTableModel(certs);
    }

    /**
     * Writes the selected certificate to a new .der file in the system temp directory and asks the
     * desktop to open it; with no selection it shows one of two messages instead.
     */
    public void displayCertificateData() {
        // getSelectedRow returns a view index, or -1 when no row is selected.
        int i = tblCertificateTable.getSelectedRow();
        if (i != -1) {
            // The row sorter can reorder rows, so the view index is converted before it is used
            // against the model.
            CertificateFull cf = certModel.getCertificateAt(tblCertificateTable.convertRowIndexToModel(i));

            // Picks a random integer as the file name and retries until no file of that name
            // exists; for example nextInt() = -42017 gives "<tmpdir>/-42017.der", and names can be
            // negative.
            Random r = new Random();
            File tempDerFile = null;
            do {
                String randomS = Integer.toString(r.nextInt());
                tempDerFile = new File(System.getProperty("java.io.tmpdir") + File.separator + randomS + ".der");
            } while (tempDerFile.exists());

            // The file is written before it is opened; deleteOnExit removes it only when the JVM
            // exits, not when the viewer is closed.
            cf.save(tempDerFile.getPath());
            tempDerFile.deleteOnExit();
            try {
                // If no application is associated with .der files, or opening fails, the
                // IOException is logged and the user is told that it failed.
                Desktop.getDesktop().open(tempDerFile);
            } catch (IOException ex) {
                Logger.getLogger(TablePanelHolder.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this,
                        rbundle.getString("general.error_msg.operation_not_successfull"),
                        rbundle.getString("general.error_msg.operation_not_successfull"),
                        JOptionPane.ERROR_MESSAGE);
            }
        } else {
            // An empty table and a table with no selected row get different messages.
            if (tblCertificateTable.getRowCount() == 0) {
                JOptionPane.showMessageDialog(this,
                        rbundle.getString("generalprofile.error_msg.no_certificates"),
                        rbundle.getString("generalprofile.error_msg.no_certificates"),
                        JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this,
                        rbundle.getString("generalprofile.error_msg.select_certificate"),
                        rbundle.getString("generalprofile.error_msg.select_certificate"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Opens the PIN dialog for deleting the selected certificate; the panel registers itself so
     * that the dialog can call onTableDataChange afterwards and the rows get reloaded.
     */
    public void deleteCertificate() {
        int i = tblCertificateTable.getSelectedRow();

        if (i != -1) {
            CertificateFull cf = certModel.getCertificateAt(tblCertificateTable.convertRowIndexToModel(i));
            // Observer, certificate and card are all set before setVisible, so the dialog has them
            // from the moment it is shown.
            DeleteCertificateEnterPinDialog dcpd = new DeleteCertificateEnterPinDialog(null, true);
            dcpd.registerChangeTableObserver(this);
            dcpd.setCertificateFull(cf);
            dcpd.setCard(card);
            dcpd.setLocationRelativeTo(this);
            dcpd.setVisible(true);
        } else {
            if (tblCertificateTable.getRowCount() == 0) {
                JOptionPane.showMessageDialog(this,
                        rbundle.getString("generalprofile.error_msg.no_certificates"),
                        rbundle.getString("generalprofile.error_msg.no_certificates"),
                        JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this,
                        rbundle.getString("generalprofile.error_msg.select_certificate"),
                        rbundle.getString("generalprofile.error_msg.select_certificate"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Reloads certificates from the card, then refilters them. On OperationFailedException the
     * error is logged and shown, and the table keeps its previous rows.
     */
    public void refreshTableData() {
        try {
            // The card's cached list is refreshed first so that cleanCertificateList, which reads
            // getPKCS11Certificates, sees the current card contents.
            CardObjectManipulation.getInstance(card).refreshCertificates();
            List<CertificateFull> list = cleanCertificateList(certOids);
            // Rows are replaced in the existing model, which keeps the table, its renderer and its
            // sorter bound to it.
            certModel.setCerts(list);
        } catch (OperationFailedException ex) {
            Logger.getLogger(TablePanelHolder.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this,
                    rbundle.getString("general.error_msg.operation_not_successfull"),
                    rbundle.getString("general.error_msg.operation_not_successfull"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * With oids null, this keeps every certificate that has a private key and a parsed
     * certificate, as the first load does. Otherwise it keeps certificates matching any of the
     * given OIDs, each once, and an empty collection yields an empty list.
     */
    private List<CertificateFull> cleanCertificateList(Collection<String> oids) {
        List<CertificateFull> cleanList = new ArrayList<CertificateFull>();
        Collection<CertificateFull> cert = CardObjectManipulation.getInstance(card).getPKCS11Certificates();
        for (CertificateFull certificateFull : cert) {
            if (oids == null) {
                if (certificateFull.isPriveteKeyPresent() && certificateFull.getCert() != null) {
                    cleanList.add(certificateFull);
                }
            } else {
                // The break stops at the first matching OID, so a certificate that matches several
                // OIDs is added only once; each OID string is parsed into an ObjectID per
                // certificate.
                for (String oid : oids) {
                    if (certificateFull.checkCertOidMatch(new ObjectID(oid))) {
                        cleanList.add(certificateFull);
                        break;
                    }
                }
            }
        }
        return cleanList;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        btnDisplayCertificate = new javax.swing.JButton();
        jbtnChangePin = new javax.swing.JButton();
        jbtnNewPin = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        tblCertificateTable = new javax.swing.JTable();

        // Generated code reads labels from the same "translations" bundle as the rbundle field.
        ResourceBundle bundle = ResourceBundle.getBundle("translations"); // NOI18N
        btnDisplayCertificate.setText(bundle.getString("secureprofilepanel.display_certificate_data")); // NOI18N
        btnDisplayCertificate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDisplayCertificateActionPerformed(evt);
            }
        });

        jbtnChangePin.setText(bundle.getString("cardinfopanel.change_pin")); // NOI18N
        jbtnChangePin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbtnChangePinActionPerformed(evt);
            }
        });

        jbtnNewPin.setText(bundle.getString("cardinfopanel.new_pin")); // NOI18N
        jbtnNewPin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbtnNewPinActionPerformed(evt);
            }
        });

        // The auto row sorter is why selected rows go through convertRowIndexToModel elsewhere in
        // this class.
        tblCertificateTable.setAutoCreateRowSorter(true);
        // certModel is already set at this point because the constructor builds it before calling
        // initComponents.
        tblCertificateTable.setModel(this.certModel);
        tblCertificateTable.setFillsViewportHeight(true);
        tblCertificateTable.setGridColor(new java.awt.Color(49, 106, 197));
        tblCertificateTable.setRowHeight(27);
        tblCertificateTable.setShowHorizontalLines(false);
        tblCertificateTable.setShowVerticalLines(false);
        tblCertificateTable.getTableHeader().setReorderingAllowed(false);
        jScrollPane1.setViewportView(tblCertificateTable);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 77, Short.MAX_VALUE)
                        .addComponent(btnDisplayCertificate, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbtnNewPin, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbtnChangePin, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE, false)
                    .addComponent(btnDisplayCertificate, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jbtnChangePin, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jbtnNewPin, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
    }// </editor-fold>                        

    private void btnDisplayCertificateActionPerformed(java.awt.event.ActionEvent evt) {
        displayCertificateData();
    }

    private void jbtnChangePinActionPerformed(java.awt.event.ActionEvent evt) {
        // The dialog is given the reader name and the card before it is shown.
        ChangePinDialog cpi = new ChangePinDialog(null, true);
        cpi.setCrdName(card.getReader().getName());
        cpi.initiateCustomStringForFS();
        cpi.refreshCardInfo(card);
        cpi.setLocationRelativeTo(this);
        cpi.setVisible(true);
    }

    private void jbtnNewPinActionPerformed(java.awt.event.ActionEvent evt) {
        // This dialog also receives the main panel, which the PIN-change dialog does not.
        ChangePinViaPukDialog cpvp = new ChangePinViaPukDialog(null, true, mpanel);
        cpvp.setCrdName(card.getReader().getName());
        cpvp.initiateCustomStringForFS();
        cpvp.refreshCardInfo(card);
        cpvp.setLocationRelativeTo(this);
        cpvp.setVisible(true);
        // Runs only after setVisible(true) returns.
        cpvp.doTheRefresh();
    }
    // Variables declaration - do not modify                     

    private javax.swing.JButton btnDisplayCertificate;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JButton jbtnChangePin;
    private javax.swing.JButton jbtnNewPin;
    private javax.swing.JTable tblCertificateTable;
    // End of variables declaration                   

    @Override
    public void onTableDataChange() {
        refreshTableData();
    }
}
