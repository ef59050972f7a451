import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JPanel;

public class InfoPane extends JPanel {
    // extra panel to display additional information about the current board layout

    private Font windowFont = new Font("SansSerif", Font.PLAIN, 16);
    public Point mouseLoc = new Point(0, 0);
    public Point screenTopLeft = new Point(0, 0);

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g); // super class clears the bounded area

        drawOnCanvas(g); // draw elements
    }

    private void writeInfo(Graphics g) {
        g.setColor(Color.black);
        g.setFont(windowFont);
        FontMetrics measure = g.getFontMetrics(windowFont);

        int padding = 5;

        // A baseline of padding plus ascent puts the top of the text 5 px below the panel's edge.
        g.drawString("Mouse position: " + mouseLoc.x + ", " + mouseLoc.y, 10, padding+measure.getAscent());
        // This starts at a fixed x of 220, whatever the width of the first string.
        g.drawString("Screen top left: " + screenTopLeft.x + ", " + screenTopLeft.y, 220, padding+measure.getAscent());
    }

    private void drawOnCanvas(Graphics g) {
        g.setColor(Color.lightGray);
        // The whole panel is filled before the text is drawn, so old values never show through.
        g.fillRect(0, 0, getWidth(), getHeight()); // fill area with light grey

        writeInfo(g);
    }
}
