/* SKELETON */
package md.cts.moldsign.clientcardmanager.models;

import java.util.Collection;
import java.util.List;
import javax.swing.table.AbstractTableModel;
import md.cts.pkcs11.cards.certificates.CertificateFull;

public class CertificateTableModel extends AbstractTableModel {
    public CertificateTableModel(Collection<CertificateFull> certs) { throw new UnsupportedOperationException("not written yet"); }
    public CertificateFull getCertificateAt(int row) { throw new UnsupportedOperationException("not written yet"); }
    public void setCerts(List<CertificateFull> certs) { throw new UnsupportedOperationException("not written yet"); }
    public int getRowCount() { throw new UnsupportedOperationException("not written yet"); }
    public int getColumnCount() { throw new UnsupportedOperationException("not written yet"); }
    public Object getValueAt(int row, int column) { throw new UnsupportedOperationException("not written yet"); }
}
