/*
 * Builds a Swing window where the user types start and end node names. It looks each name up in
 * the board's node array and stores the matching index in the board's pathFrom or pathTo,
 * repainting on every change. The Find path button asks the board to search only when both indices
 * are set. displayPath reads the board's resulting route segments and groups consecutive segments
 * on one layer. For each group it shows the layer's name and colour, an SSP drawing and the
 * group's total time.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PathFindWindow {
    private Main main;
    private JTextField fromf;
    private JTextField tof;
    public JFrame window;
    public JPanel windowPanel;
    private JButton findButton;
    private JLabel workingLabel;
    private JPanel pathPanel;

    /**
     * Fills the fields from indices the board already holds. Setting the text fires the document
     * listeners, which re-resolve each index to the first non-Line node with that name.
     */
    public void changeText(){
        if(main.board.pathFrom != -1){
            fromf.setText(main.board.nd[main.board.pathFrom].name);
        }
        if(main.board.pathTo != -1){
            tof.setText(main.board.nd[main.board.pathTo].name);
        }
    }

    /**
     * Clears the index first, so text that matches no node leaves it at -1. Otherwise the first
     * node whose type is not Line and whose name equals the text exactly wins. Example: typing
     * "Ban" and then "k" fires twice, first giving -1 if no node is named "Ban", then the index of
     * the first node named "Bank".
     */
    private void upd(boolean from){
        if(from) main.board.pathFrom = -1;
        else main.board.pathTo = -1;
        NodeData[] nd = main.board.nd;
        for (int i = 0; i < nd.length; i++) {
            if (!nd[i].type.equals("Line") && nd[i].name.equals(from?fromf.getText():tof.getText())) {
                if(from){
                    main.board.pathFrom = i;
                } else {
                    main.board.pathTo = i;
                }
                break;
            }
        }
        main.board.repaint();
    }

    public PathFindWindow(Main main, Point locPoint) {
        this.main = main;

        window = new JFrame("JTP Pathfinder");
        window.setIconImage(main.windowIcon.getImage());
        windowPanel = new JPanel(new BorderLayout());
        Border padding = BorderFactory.createEmptyBorder(10, 10, 10, 10);
        windowPanel.setBorder(padding);
        JLabel heading = new JLabel("Pathfinder", SwingConstants.CENTER);
        heading.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

        JPanel fillingPanel = new JPanel(new BorderLayout());
        JPanel fromPanel = new JPanel(new BorderLayout());
        JLabel fromLabel = new JLabel("From: ");
        fromf = new JTextField(16);
        // Every edit, each keystroke included, re-runs the lookup for the start field; the end
        // field is wired the same way.
        fromf.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                upd(true);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                upd(true);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                upd(true);
            }

        });
        fromPanel.add(fromLabel, BorderLayout.WEST);
        fromPanel.add(fromf, BorderLayout.EAST);
        fillingPanel.add(fromPanel, BorderLayout.NORTH);

        JPanel bottomPanel = new JPanel(new BorderLayout());
        JPanel toPanel = new JPanel(new BorderLayout());
        JLabel toLabel = new JLabel("To: ");
        tof = new JTextField(16);
        tof.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                upd(false);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                upd(false);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                upd(false);
            }
        });
        toPanel.add(toLabel, BorderLayout.WEST);
        toPanel.add(tof, BorderLayout.EAST);
        bottomPanel.add(toPanel, BorderLayout.NORTH);

        JPanel findPanel = new JPanel(new BorderLayout());
        findButton = new JButton("Find path");
        findButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // If either end is still -1, the click does nothing.
                if(!(main.board.pathFrom == -1 || main.board.pathTo == -1)){
                    main.board.pathFind();
                }
            }
        });
        Border topPadd = BorderFactory.createEmptyBorder(10, 0, 0, 0);
        findPanel.add(findButton, BorderLayout.CENTER);
        findPanel.setBorder(topPadd);
        bottomPanel.add(findPanel);

        fillingPanel.add(bottomPanel, BorderLayout.SOUTH);

        windowPanel.add(heading, BorderLayout.NORTH);
        windowPanel.add(fillingPanel, BorderLayout.CENTER);
        pathPanel = new JPanel();
        windowPanel.add(pathPanel, BorderLayout.SOUTH);

        window.add(windowPanel);


        window.pack();

        window.setLocationRelativeTo(main);
        // This overrides the centred placement with a position the main window's width plus 50
        // pixels to the right of locPoint and 250 pixels below it.
        window.setLocation(locPoint.x + main.getWidth() + 50, locPoint.y + 250);
        window.setVisible(true);
    }

    private float calculateLuminance(int[] bg) {
        // Weights red, green and blue by 0.2126, 0.7152 and 0.0722 on the 0-255 scale, so white
        // gives 255 and pure green about 182.
        return (float) (0.2126 * bg[0] + 0.7152 * bg[1] + 0.0722 * bg[2]);
    }

    private Color getInverseBW(Color wc){
        float luminance = calculateLuminance(new int[]{wc.getRed(), wc.getGreen(), wc.getBlue()});

        // Pure red gives about 54, so its label is white; pure green, at about 182, gets black
        // text.
        if (luminance < 140) {
            return Color.white;
        } else {
            return Color.black;
        }
    }

    private int calcTime(JTPRouteSeg[] routeSegs){
        int time = 0;
        for(JTPRouteSeg rs : routeSegs) time += rs.time;
        return time;
    }

    /**
     * An empty array yields the no-path message. Otherwise the header takes its name and colour
     * from the first segment's layer, so the segments passed in should share one layer.
     */
    private JPanel genRouteSegDisplay(JTPRouteSeg[] routeSegs){
        JPanel routeSegDisplay = new JPanel(new BorderLayout());
        routeSegDisplay.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        if(routeSegs.length == 0){
            routeSegDisplay.add(new JLabel("No path could be found."));
        }else{
            JPanel namePanel = new JPanel();
            JLabel name = new JLabel(main.layers[routeSegs[0].layer].name);
            Color wc = main.layers[routeSegs[0].layer].colour;

            Color bw = getInverseBW(wc);

            namePanel.setBackground(wc);
            name.setForeground(bw);
            namePanel.add(name);
            routeSegDisplay.add(namePanel, BorderLayout.NORTH);

            JPanel graphicAndTimePanel = new JPanel(new BorderLayout());

            SSP sspnl = new SSP(main, routeSegs);
            // The width comes from the window's current size, which is set once the window has
            // been packed.
            sspnl.setPreferredSize(new Dimension(window.getWidth() - 100, 70));
            System.out.println(Arrays.toString(routeSegs));
            int time = calcTime(routeSegs);
            JLabel timeLabel = new JLabel(time + " min");

            graphicAndTimePanel.add(sspnl, BorderLayout.WEST);
            sspnl.repaint();
            graphicAndTimePanel.add(timeLabel, BorderLayout.EAST);
            routeSegDisplay.add(graphicAndTimePanel, BorderLayout.SOUTH);
        }
        return routeSegDisplay;
    }

    public void displayPath() {
        pathPanel.removeAll();
        // The path counts as not found when it has no segments or its last segment does not end at
        // pathTo.
        if(!(main.board.path.routeSegs.length > 0) || !(main.board.path.routeSegs[main.board.path.routeSegs.length - 1].endND == main.board.pathTo)){
            pathPanel.add(genRouteSegDisplay(new JTPRouteSeg[0]));
        }else{
            Box pathField = Box.createVerticalBox();
            // Groups consecutive segments by layer: layers 1, 1, 2, 1 give blocks of two, one and
            // one, because returning to a layer starts a new block.
            JTPRouteSeg[] routeSegs = {main.board.path.routeSegs[0]};
            for(int i = 1; i < main.board.path.routeSegs.length; i++){
                JTPRouteSeg rs = main.board.path.routeSegs[i];
                if(rs.layer == routeSegs[0].layer){
                    routeSegs = Arrays.copyOf(routeSegs, routeSegs.length + 1);
                    routeSegs[routeSegs.length - 1] = rs;
                }else{
                    pathField.add(genRouteSegDisplay(routeSegs));
                    routeSegs = new JTPRouteSeg[] {rs};
                }
            }
            // The last group is added here, since the loop adds a group only when the layer
            // changes.
            pathField.add(genRouteSegDisplay(routeSegs));
            pathPanel.add(pathField);
        }
        pathPanel.setVisible(true);
        window.pack();
    }
}
