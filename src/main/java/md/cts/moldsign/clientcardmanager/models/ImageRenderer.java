/* SKELETON */
package md.cts.moldsign.clientcardmanager.models;

import javax.swing.table.DefaultTableCellRenderer;

public class ImageRenderer extends DefaultTableCellRenderer {
}
