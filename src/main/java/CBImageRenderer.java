/*
 * Renders each combo box entry as a centred, opaque label showing the icon and text found at the
 * entry's index, with the list's selection or normal colours and its font; the same label object
 * is reused for every cell.
 */
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class CBImageRenderer extends JLabel implements ListCellRenderer {
    // custom renderer for combo boxes that display both text and images

    private ImageIcon[] images = null;
    private String[] labels = null;

    public CBImageRenderer(ImageIcon[] icons, String[] labels) {
        this.images = icons;
        this.labels = labels;
        setOpaque(true);
        setHorizontalAlignment(CENTER);
        setVerticalAlignment(CENTER);
    }

    public Component getListCellRendererComponent(
        JList list, Object value, int index, boolean isSelected,
        boolean cellHasFocus
    ) {
        // Each entry's value must be an Integer that indexes both arrays, so images and labels
        // need matching lengths; any other value type fails this cast.
        int selectedIndex = ((Integer) value).intValue();

        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }

        setIcon(images[selectedIndex]);
        setText(labels[selectedIndex]);
        setFont(list.getFont());

        return this;
    }
}
