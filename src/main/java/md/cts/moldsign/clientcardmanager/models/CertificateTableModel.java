/*
 * Table model over a private copy of a card's certificates. Column 0 is a fixed icon, and the
 * other columns come from each X509 certificate's subject, issuer and expiry. Headers are looked
 * up in the translations bundle. setCerts swaps the whole list and tells the table to redraw.
 * JTable reads the model on the event thread, and setCerts posts its swap there, so a read and a
 * swap never interleave.
 */
package md.cts.moldsign.clientcardmanager.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import md.cts.pkcs11.cards.certificates.CertificateFull;

/**
 * The rows of a card's certificate table: an icon, then the certificate's subject, issuer and
 * expiry date.
 */
public class CertificateTableModel extends AbstractTableModel {

    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    private final ImageIcon icon = new ImageIcon(getClass().getResource("/md/cts/moldsign/clientcardmanager/ui/resources/pki icon.png"));
    /**
     * Indexed by column number; the null at 0 is never looked up, since getColumnName returns an
     * empty header for that column.
     */
    private final String[] columnKeys = {null, "certificatetable.column.subject", "certificatetable.column.issuer", "certificatetable.column.expiry"};
    private List<CertificateFull> certs;

    public CertificateTableModel(Collection<CertificateFull> certs) {
        // Copies the collection, so later changes to the caller's collection don't alter the rows.
        this.certs = new ArrayList<CertificateFull>(certs);
    }

    public CertificateFull getCertificateAt(int row) {
        return certs.get(row);
    }

    /**
     * Replaces the rows on the event thread, since a deletion refreshes the table from its
     * background worker.
     */
    public void setCerts(final List<CertificateFull> newCerts) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                certs = new ArrayList<CertificateFull>(newCerts);
                fireTableDataChanged();
            }
        });
    }

    @Override
    public int getRowCount() {
        return certs.size();
    }

    @Override
    public int getColumnCount() {
        return columnKeys.length;
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? "" : rbundle.getString(columnKeys[column]);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Reporting Date lets a JTable pick its date renderer and compare column 3 as dates when
        // sorting.
        return column == 3 ? Date.class : Object.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        CertificateFull cf = certs.get(row);
        switch (column) {
            case 0:
                return icon;
            case 1:
                // getName() gives the RFC 2253 form of the distinguished name, e.g. "CN=Test
                // sign,O=Reader One".
                return cf.getCert().getSubjectX500Principal().getName();
            case 2:
                return cf.getCert().getIssuerX500Principal().getName();
            // Any column other than 0, 1 and 2 returns the expiry date; with four columns that is
            // only column 3.
            default:
                return cf.getCert().getNotAfter();
        }
    }
}
