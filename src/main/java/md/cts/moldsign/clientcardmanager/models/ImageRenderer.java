/*
 * Cell renderer that draws its value as a centred icon with no text, keeping the default selection
 * colours and focus border.
 */
package md.cts.moldsign.clientcardmanager.models;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the icon of the certificate table's first column.
 */
public class ImageRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Passing null as the value leaves the text empty while still applying selection colours;
        // the cast below throws for any value that isn't an Icon.
        super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        setIcon((Icon) value);
        setHorizontalAlignment(SwingConstants.CENTER);
        return this;
    }
}
