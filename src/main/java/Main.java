/*
 * Sets up the JTP main frame, with the drawing Board and an InfoPane below it, a separate tool
 * window of radio buttons and a LayerWindow, and passes mouse, wheel and key events on to the
 * board's handlers. The chosen tool is kept in board.tool as 0 to 6. Choosing the Pathfinder opens
 * a PathFindWindow and any other tool closes it. Construction order matters: initUI loads the
 * icon, builds the board and shows both frames, then board.main is set and the LayerWindow is
 * built. Closing the main frame asks for confirmation before exiting.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

public class Main extends JFrame {
    public Board board = new Board();
    private InfoPane ip = new InfoPane();
    /**
     * Starts with one black layer. LayerWindow replaces this array whenever a layer is added, so
     * code should always read it through this field.
     */
    public Layer[] layers = {new Layer("Layer 0", Color.black)};
    public LayerWindow lw = null;

    private JFrame tw;
    private JPanel twPanel;
    /**
     * Indexed by board.tool; createToolWindow replaces it with the seven tool buttons in tool
     * order.
     */
    private JRadioButton[] rbs = new JRadioButton[5];

    public ImageIcon windowIcon;

    private boolean justResized = false;

    /**
     * Null whenever no pathfinder window is open; removePFW and the Pathfinder handlers keep this
     * true.
     */
    public PathFindWindow pfw = null;

    private Main() {
        initUI();

        // Set only after initUI has run, so the board cannot reach the frame through main before
        // the frame is fully built.
        board.main = this;

        // Runs after initUI because LayerWindow needs windowIcon and the tool frame and panel, and
        // getLocationOnScreen needs this frame on screen, which createToolWindow has already done.
        lw = new LayerWindow(this, 0, getLocationOnScreen(), tw, twPanel);
    }

    /**
     * Brings the radio buttons back in line when board.tool is changed by code rather than a
     * click; board.tool must be 0 to 6 to index rbs.
     */
    public void updateTW() {
        rbs[board.tool].setSelected(true);
        // setSelected fires no action, so the Pathfinder's window is opened here as its button
        // does.
        if (board.tool == 6 && pfw == null) pfw = new PathFindWindow(this, getLocationOnScreen());
    }

    /**
     * Disposes of the window and clears the field, so the next Pathfinder selection builds a new
     * window instead of reusing a closed one.
     */
    public void removePFW() {
        if (pfw != null) {
            pfw.window.dispose();
            pfw = null;
        }
    }

    /**
     * Used by the focus listeners; it does nothing while no pathfinder window is open.
     */
    public void pfwFocus() {
        if (pfw != null)
            pfw.windowPanel.grabFocus();
    }

    /**
     * Must run after windowIcon is loaded. It also shows the main frame, because the tool window
     * is placed from the board's screen position.
     */
    private void createToolWindow() {
        tw = new JFrame("JTP");
        tw.setIconImage(windowIcon.getImage());

        twPanel = new JPanel();

        JPanel rbPanel = new JPanel();
        rbPanel.setLayout(new BoxLayout(rbPanel, BoxLayout.Y_AXIS));

        JRadioButton rb1 = new JRadioButton("Pan tool");
        rb1.setSelected(true); // selected by default
        // Each tool's handler stores the tool number that matches the button's place in rbs and
        // clears both path ends. Every tool except the Pathfinder closes the pathfinder window.
        rb1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                board.tool = 0;
                // reset path search nodes to the unset value
                board.pathFrom = -1;
                board.pathTo = -1;
                removePFW();
            }
        });

        JRadioButton rb2 = new JRadioButton("Blank node tool");
        rb2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                board.tool = 1;
                // reset path search nodes to the unset value
                board.pathFrom = -1;
                board.pathTo = -1;
                removePFW();
            }
        });

        JRadioButton rb3 = new JRadioButton("Special node tool");
        rb3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                board.tool = 2;
                // reset path search nodes to the unset value
                board.pathFrom = -1;
                board.pathTo = -1;
                removePFW();
            }
        });

        JRadioButton rb4 = new JRadioButton("Modify node tool");
        rb4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                board.tool = 3;
                // reset path search nodes to the unset value
                board.pathFrom = -1;
                board.pathTo = -1;
                removePFW();
            }
        });

        JRadioButton rb5 = new JRadioButton("Line draw tool");
        rb5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                board.tool = 4;
                // reset path search nodes to the unset value
                board.pathFrom = -1;
                board.pathTo = -1;
                removePFW();
            }
        });

        JRadioButton rb6 = new JRadioButton("Line select tool");
        rb6.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                board.tool = 5;
                // reset path search nodes to the unset value
                board.pathFrom = -1;
                board.pathTo = -1;
                removePFW();
            }
        });

        JRadioButton rb7 = new JRadioButton("Pathfinder");
        rb7.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                board.tool = 6;
                // reset path search nodes to the unset value
                board.pathFrom = -1;
                board.pathTo = -1;
                // Unlike the other tools, this opens a PathFindWindow instead of closing it; one
                // already open is closed first.
                removePFW();
                pfw = new PathFindWindow(Main.this, getLocationOnScreen());
            }
        });

        ButtonGroup bg = new ButtonGroup();
        bg.add(rb1);
        bg.add(rb2);
        bg.add(rb3);
        bg.add(rb4);
        bg.add(rb5);
        bg.add(rb6);
        bg.add(rb7);
        // This order must match the tool numbers, since updateTW selects rbs[board.tool].
        rbs = new JRadioButton[]{rb1, rb2, rb3, rb4, rb5, rb6, rb7};

        rbPanel.add(rb1);
        rbPanel.add(rb2);
        rbPanel.add(rb3);
        rbPanel.add(rb4);
        rbPanel.add(rb5);
        rbPanel.add(rb6);
        rbPanel.add(rb7);

        twPanel.add(rbPanel);

        tw.add(twPanel);
        tw.pack();
        tw.setLocationRelativeTo(board);

        // When focus arrives from another program, the focus requests run through the tool, layer
        // and pathfinder windows and end on the board, so the main frame keeps focus.
        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                if (e.getOppositeWindow()==null) {
                    twPanel.grabFocus();
                    lw.getPanel().grabFocus();
                    pfwFocus();
                    board.grabFocus();
                }
            }

            public void windowLostFocus(WindowEvent e) {}
        });

        // The frame must be showing before board.getLocationOnScreen can be called, so it is made
        // visible here, before the tool window is placed.
        setVisible(true);
        Point mainTopLeft = board.getLocationOnScreen();
        // Puts the tool window 200 px left of and 350 px below the board's top-left corner.
        tw.setLocation(mainTopLeft.x-200, mainTopLeft.y+350);
        tw.setVisible(true);
        tw.addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                if (e.getOppositeWindow()==null) {
                    board.grabFocus();
                    lw.getPanel().grabFocus();
                    pfwFocus();
                    twPanel.grabFocus();
                }
            }

            // A key released while another window has focus never reaches the board, so the
            // modifier flags are cleared here so that Shift or Ctrl does not stay held down.
            public void windowLostFocus(WindowEvent e) {
                board.shiftDown = false;
                board.ctrlDown = false;
            }
        });
        // Key presses in the tool window are passed on to the board, so the board's keys keep
        // working while this window has focus.
        twPanel.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {}
            public void keyPressed(KeyEvent e) {
                board.kp(e);
            }
            public void keyReleased(KeyEvent e) {
                board.kr(e);
            }
        });
    }

    private void initUI() {

        setLayout(new BorderLayout());
        board.setPreferredSize(new Dimension(800, 600)); // set default size of drawing window
        // The icon is looked up next to this class. LayerWindow and the tool window reuse
        // windowIcon, so it must load before they are built.
        URL imgURL = getClass().getResource("jtplogo.png");
        windowIcon = new ImageIcon(imgURL);
        setIconImage(windowIcon.getImage());
        add(board, BorderLayout.CENTER); // add drawing panel

        ip.setPreferredSize(new Dimension(800, 30));
        add(ip, BorderLayout.SOUTH); // add info panel

        pack(); // size components

        setTitle("JTP");
        // The frame does nothing on close by default, so windowClosing below decides; the program
        // exits only on a Yes answer.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                int response = JOptionPane.showConfirmDialog(
                    board.main, "Are you sure you want to exit JTP?",
                    "Exit JTP", JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE
                );
                if (response == JOptionPane.YES_OPTION) System.exit(0);
            }
        });
        setLocationRelativeTo(null);

        board.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {}
            // Each press and release is handled by the board first and the content pane is
            // repainted afterwards, so the drawing shows the board's new state.
            public void mousePressed(MouseEvent e) {
                board.mp(e);
                getContentPane().repaint();
            }
            public void mouseReleased(MouseEvent e) {
                board.mr(e);
                getContentPane().repaint();
            }
            public void mouseEntered(MouseEvent e) {}
            public void mouseExited(MouseEvent e) {}
        });
        board.addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {
                board.md(e);
                getContentPane().repaint();
                // Converts the pointer's screen position to board coordinates by subtracting the
                // canvas origin and board offset, then dividing by zoom. Example: pointer x 500,
                // canvas x 100, xOffset 50, zoom 2 gives (500-100-50)/2 = 175.
                Point absoluteMouseLoc = MouseInfo.getPointerInfo().getLocation();
                Point absoluteCanvasLoc = getContentPane().getLocationOnScreen();
                ip.mouseLoc = new Point(
                    (int) ((absoluteMouseLoc.x-absoluteCanvasLoc.x - board.xOffset) / board.zoomLevel),
                    (int) ((absoluteMouseLoc.y-absoluteCanvasLoc.y - board.yOffset) / board.zoomLevel)
                );
                // Updated only while dragging, since only that handler refreshes it; plain mouse
                // moves keep the last value.
                ip.screenTopLeft = new Point(
                    0 - board.xOffset,
                    0 - board.yOffset
                );
                ip.repaint();
            }
            public void mouseMoved(MouseEvent e) {
                board.mm(e);
                Point absoluteMouseLoc = MouseInfo.getPointerInfo().getLocation();
                Point absoluteCanvasLoc = getContentPane().getLocationOnScreen();
                ip.mouseLoc = new Point(
                    (int) ((absoluteMouseLoc.x-absoluteCanvasLoc.x - board.xOffset) / board.zoomLevel),
                    (int) ((absoluteMouseLoc.y-absoluteCanvasLoc.y - board.yOffset) / board.zoomLevel)
                );
                ip.repaint();
            }
        });
        // Unlike the press, release and drag handlers, nothing is repainted here after the board
        // handles the wheel.
        board.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {
                board.mwm(e);
            }
        });
        board.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {}
            public void keyPressed(KeyEvent e) {
                board.kp(e);
            }
            public void keyReleased(KeyEvent e) {
                board.kr(e);
            }
        });

        createToolWindow();
    }

    public static void main(String[] args) {
        // The user interface is built on the event dispatch thread, as Swing requires.
        EventQueue.invokeLater(() -> { // schedule gui creation on event thread
            try {
                // If the system look and feel cannot be set, the trace is printed and the default
                // look is kept.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            new Main(); // create new instance of class
        });
    }
}
