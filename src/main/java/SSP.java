/*
 * Draws one run of route segments as a vertical line in the first segment's layer colour, with a
 * ring at each end. The start name sits at the top, the end name at the bottom and a bold stop
 * count in the middle.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class SSP extends JPanel {
    private JTPRouteSeg[] routeSegs;
    private Main main;
    private Font sspFont = new Font("SansSerif", Font.PLAIN, 13);

    public SSP(Main main, JTPRouteSeg[] routeSegs) {
        this.routeSegs = routeSegs;
        this.main = main;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        drawOnCanvas(g);
    }

    private void drawOnCanvas(Graphics g) {
        int dh = getHeight();

        // Expects at least one segment; only the first segment's layer sets the colour.
        g.setColor(main.layers[routeSegs[0].layer].colour);
        Graphics2D g2 = (Graphics2D) g;
        g2.setStroke(new BasicStroke(3));
        //First station
        g2.drawArc(5, 5, 10, 10, 0, 360);
        //Last station
        g2.drawArc(5, dh - 15, 10, 10, 0, 360);
        //Line
        g2.drawLine(10, 15, 10, dh - 15);

        //Stations
        g.setColor(Color.black);
        g.setFont(sspFont);
        FontMetrics fm = g.getFontMetrics(sspFont);
        g.drawString(main.board.nd[routeSegs[0].startND].name, 20, fm.getAscent());
        g.drawString(main.board.nd[routeSegs[routeSegs.length - 1].endND].name, 20, dh - 5);
        //Stop count
        g.setFont(new Font(sspFont.getName(), Font.BOLD, sspFont.getSize()));
        String s;
        if(routeSegs.length > 1) s = " stops";
        else s = " stop";
        // Counts one stop per segment, so three segments read "3 stops". The baseline sits a
        // quarter of the ascent below the vertical midpoint.
        g.drawString(routeSegs.length + s, 20, (dh / 2) + (fm.getAscent() / 4));
    }
}
