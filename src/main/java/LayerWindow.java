/*
 * Builds a small frame for choosing and recolouring layers, which reads and replaces main.layers
 * and uses main.board.selLayer as the shared index of the selected layer. The colour button edits
 * the selected layer's colour and repaints the main frame. The editable combo box either selects a
 * layer by name or appends a new black layer with the typed name, then rebuilds its own list.
 * updateNames lets other code refresh the box and labels after the layer array changes. The
 * constructor needs main.windowIcon loaded and startingLayer within main.layers.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class LayerWindow extends JFrame {
    private JPanel mainPanel;
    private JLabel currLayerL;
    private JComboBox layerBox;
    private JButton lcpRight;
    private Main main;

    public LayerWindow(
        Main mainClass, int startingLayer,
        Point parentTopLeft, JFrame parentFrame, JPanel parentPanel
    ) {
        main = mainClass;

        setTitle("JTP");
        setIconImage(main.windowIcon.getImage());

        Border padding = BorderFactory.createEmptyBorder(10, 10, 10, 10);

        mainPanel = new JPanel(new BorderLayout(  ));
        mainPanel.setBorder(padding);

        JPanel layerControls = new JPanel(new BorderLayout());
        currLayerL = new JLabel("Current layer: " + main.layers[startingLayer].name);

        JPanel lcpBox = new JPanel(new BorderLayout());
        lcpBox.setBorder(BorderFactory.createEmptyBorder(10,0,20,0));

        JLabel lcpLeft = new JLabel("Layer colour: ");
        lcpRight = new JButton();
        lcpRight.setBackground(main.layers[startingLayer].colour);
        lcpRight.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog opens on the colour of the layer selected now through board.selLayer,
                // not startingLayer, so the button keeps working after the user switches layers.
                Color c = JColorChooser.showDialog(
                    LayerWindow.this,
                    "Layer colour",
                    main.layers[main.board.selLayer].colour
                );

                // A cancelled dialog returns null, which leaves the layer colour unchanged.
                if (c!=null) {
                    main.layers[main.board.selLayer].colour = c;
                    lcpRight.setBackground(c);
                    main.repaint();
                }
            }
        });
        lcpBox.add(lcpLeft, BorderLayout.WEST);
        lcpBox.add(lcpRight, BorderLayout.CENTER);

        layerControls.add(currLayerL, BorderLayout.NORTH);
        layerControls.add(lcpBox, BorderLayout.SOUTH);

        JPanel changeLayerPanel = new JPanel(new BorderLayout());

        JLabel cLayerL = new JLabel("Change layer: ");
        
        // Names are collected in the order of main.layers, so combo index i stands for layer i;
        // setSelectedIndex below relies on this match.
        String[] layerNameList = {};
        for (int i=0; i<main.layers.length; i++) {
            String[] newNameList = Arrays.copyOf(layerNameList, layerNameList.length+1);
            newNameList[newNameList.length-1] = main.layers[i].name;
            layerNameList = newNameList;
        }

        layerBox = new JComboBox(layerNameList);
        // Editable so that typing a name that no layer has creates a new layer.
        layerBox.setEditable(true);
        layerBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String selectedItem = (String) layerBox.getSelectedItem();
                boolean exists = false;
                // The first layer whose name matches wins, so of two layers with the same name
                // only the earlier can be chosen here.
                for (int i=0; i<main.layers.length; i++) {
                    if (main.layers[i].name.equals(selectedItem)) {
                        main.board.selLayer = i;
                        exists = true;
                        break;
                    }
                }
                // Example: with layers ["Layer 0"], typing "Rail" finds no match, so the array
                // grows to two entries and selLayer becomes 1. The array is replaced, so other
                // code must read main.layers again rather than keep the old reference.
                if (!exists) {
                    Layer[] newList = Arrays.copyOf(main.layers, main.layers.length+1);
                    newList[newList.length-1] = new Layer(selectedItem, Color.black);
                    main.layers = newList;
                    main.board.selLayer = main.layers.length-1;
                }
                currLayerL.setText("Current layer: " + main.layers[main.board.selLayer].name);
                lcpRight.setBackground(main.layers[main.board.selLayer].colour);
                String[] nameList = {};
                for (int i=0; i<main.layers.length; i++) {
                    String[] newNameList = Arrays.copyOf(nameList, nameList.length+1);
                    newNameList[newNameList.length-1] = main.layers[i].name;
                    nameList = newNameList;
                }

                // The model is rebuilt so that a newly added layer appears in the list, and the
                // selection is then set back to selLayer so the box shows the layer that is now
                // current.
                DefaultComboBoxModel update = new DefaultComboBoxModel(nameList);
                layerBox.setModel(update);
                layerBox.setSelectedIndex(main.board.selLayer);
            }
        });

        changeLayerPanel.add(cLayerL, BorderLayout.WEST);
        changeLayerPanel.add(layerBox, BorderLayout.EAST);

        mainPanel.add(layerControls, BorderLayout.NORTH);
        mainPanel.add(changeLayerPanel, BorderLayout.SOUTH);

        add(mainPanel);
        pack();

        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                // A null opposite window means focus came from outside this program; the focus
                // requests run through the other windows and end on this panel, so this window is
                // the one left with focus.
                if (e.getOppositeWindow()==null) {
                    parentPanel.grabFocus();
                    main.board.grabFocus();
                    main.pfwFocus();
                    mainPanel.grabFocus();
                }
            }

            public void windowLostFocus(WindowEvent e) {}
        });

        setVisible(true);
        // Places the window left of the main frame. parentTopLeft is the main frame's position and
        // parentFrame is the tool window. Example: x 500, this width 250, tool width 200 gives
        // 500-200-50 = 250, so a wider window shifts further left.
        setLocation(
            parentTopLeft.x-200-(getWidth()-parentFrame.getWidth()),
            parentTopLeft.y+200
        );
    }

    public JPanel getPanel() {
        return mainPanel;
    }

    /**
     * Rebuilds the list from the given array. board.selLayer must be a valid index into that
     * array, or the two lookups below fail.
     */
    public void updateNames(Layer[] layers) {
        String[] nameList = new String[layers.length];
        for (int i=0; i<layers.length; i++) nameList[i] = layers[i].name;

        DefaultComboBoxModel update = new DefaultComboBoxModel(nameList);
        layerBox.setModel(update);

        currLayerL.setText("Current layer: " + layers[main.board.selLayer].name);
        lcpRight.setBackground(layers[main.board.selLayer].colour);
    }
}
