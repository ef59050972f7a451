/*
 * Checks the main window as a user meets it: the windows at start, panning, zoom by wheel and
 * keys, tool keys, antialiasing, snapping, guidelines and the exit question. Snapping moves the
 * real screen pointer, so those tests compare its screen position with board points turned into
 * screen points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.junit.Rule;
import org.junit.Test;

public class MainWindowTest {
    @Rule
    public JTPFixture app = new JTPFixture();

    private JRadioButton toolButton(String name) throws Exception {
        return app.find(JRadioButton.class, b -> b.getText().equals(name));
    }

    /** Waits a little for the pointer to reach this screen point, then tells where it is. */
    private static Point pointer(Point target) throws Exception {
        // Polls up to one second, 50 tries 20 ms apart, then flushes the event queue so the move's
        // own events are handled before the position is read.
        for (int i = 0; i < 50 && !target.equals(MouseInfo.getPointerInfo().getLocation()); i++) Thread.sleep(20);
        JTPFixture.onEdt(() -> null);
        return MouseInfo.getPointerInfo().getLocation();
    }

    /** The screen point of this board point. */
    private Point screen(int x, int y) throws Exception {
        Point board = JTPFixture.onEdt(app.board::getLocationOnScreen);
        return new Point(board.x + x, board.y + y);
    }

    @Test
    public void startShowsMainToolAndLayerWindows() throws Exception {
        assertEquals("JTP", app.main.getTitle());
        assertTrue(JTPFixture.onEdt(() -> app.main.isShowing() && app.board.isShowing()));
        JRadioButton pan = toolButton("Pan tool");
        assertTrue(pan.isSelected());
        // The pan button's group holds seven buttons, one per tool.
        assertEquals(7, pan.getParent().getComponentCount());
        app.label("Current layer: Layer 0");
    }

    @Test
    public void panDragMovesTheMapAndTheInfoBarFollows() throws Exception {
        app.press("Pan tool");
        // The drag's net move is 50 right and 20 down; the info pane's top-left moves the opposite
        // way.
        app.drag(400, 300, 420, 310, 450, 320);
        assertEquals(50, app.board.xOffset);
        assertEquals(20, app.board.yOffset);
        InfoPane info = app.find(InfoPane.class, i -> true);
        assertEquals(new Point(-50, -20), info.screenTopLeft);
    }

    @Test
    public void wheelAndCtrlKeysZoom() throws Exception {
        app.line(100, 100, 200, 100);
        // Wheel rotation -1 doubles the zoom, so the line point (150, 100) paints black at (300,
        // 200).
        app.wheel(-1);
        assertEquals(2.0, app.board.zoomLevel, 0);
        assertEquals(Color.black, new Color(app.paint().getRGB(300, 200)));
        // Ctrl+Up and ctrl+Plus each double the zoom, 2 to 8; ctrl+Down and ctrl+Minus halve it
        // back.
        app.ctrl(KeyEvent.VK_UP);
        app.ctrl(KeyEvent.VK_PLUS);
        assertEquals(8.0, app.board.zoomLevel, 0);
        app.ctrl(KeyEvent.VK_DOWN);
        app.ctrl(KeyEvent.VK_MINUS);
        assertEquals(2.0, app.board.zoomLevel, 0);
        app.wheel(1);
        assertEquals(1.0, app.board.zoomLevel, 0);
        //A high-resolution wheel's part step has rotation 0
        app.wheel(0);
        assertEquals(1.0, app.board.zoomLevel, 0);
        app.ctrl(KeyEvent.VK_UP);
        // Ctrl+0 resets the zoom to 1, so (300, 200) is white again.
        app.ctrl(KeyEvent.VK_0);
        assertEquals(1.0, app.board.zoomLevel, 0);
        assertEquals(Color.white, new Color(app.paint().getRGB(300, 200)));
    }

    @Test
    public void toolKeysChooseToolsAndTheToolWindowFollows() throws Exception {
        // Letters and names are in tool index order, 0 to 6.
        String keys = "pbsmlir";
        String[] names = {"Pan tool", "Blank node tool", "Special node tool", "Modify node tool", "Line draw tool", "Line select tool", "Pathfinder"};
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            app.type(KeyEvent.getExtendedKeyCodeForChar(c), Character.toUpperCase(c), 0);
            assertEquals(i, app.board.tool);
            assertTrue(toolButton(names[i]).isSelected());
        }
        // Ctrl+T from the Pathfinder, tool 6, wraps to the Pan tool and leaves no pathfinder
        // window; a second ctrl+T moves on to tool 1.
        app.type(KeyEvent.VK_T, '\u0014', KeyEvent.CTRL_DOWN_MASK);
        assertEquals(0, app.board.tool);
        assertTrue(toolButton("Pan tool").isSelected());
        assertNull(app.main.pfw);
        app.type(KeyEvent.VK_T, '\u0014', KeyEvent.CTRL_DOWN_MASK);
        assertEquals(1, app.board.tool);

        Point start = MouseInfo.getPointerInfo().getLocation();
        // Each arrow key moves the screen pointer one pixel.
        app.type(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, 0);
        app.type(KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, 0);
        start.translate(1, 1);
        assertEquals(start, pointer(start));
    }

    @Test
    public void drawingOptionsAntialiasingGuidelinesAndSnapping() throws Exception {
        app.press("Line draw tool");
        app.keyDown(KeyEvent.VK_CONTROL, KeyEvent.CTRL_DOWN_MASK);
        app.drag(100, 100, 300, 170);
        app.keyUp(KeyEvent.VK_CONTROL);
        // With ctrl held the segment is a free diagonal, and without antialiasing it paints only
        // black and white.
        assertEquals(0, greys(app.paint()));
        app.ctrl(KeyEvent.VK_A);
        assertTrue(greys(app.paint()) > 50);

        app.press("Blank node tool");
        // A key release makes the board skip the next move, which it takes for its own.
        app.move(450, 420);
        // A move a few pixels from the segment's end pulls the pointer onto (100, 100).
        app.move(106, 96);
        assertEquals(screen(100, 100), pointer(screen(100, 100)));
        app.move(203, 110);
        app.keyDown(KeyEvent.VK_SHIFT, KeyEvent.SHIFT_DOWN_MASK);
        // With shift held the pointer is not pulled onto the far end at (300, 170).
        app.move(295, 174);
        assertFalse(screen(300, 170).equals(pointer(screen(300, 170))));
        app.keyUp(KeyEvent.VK_SHIFT);

        app.ctrl(KeyEvent.VK_G);
        assertTrue(app.board.glsOn);
        app.move(450, 420);
        app.move(450, 420);
        app.move(203, 106);
        // With guidelines on, (203, 106) is pulled to (193, 100).
        assertEquals(screen(193, 100), pointer(screen(193, 100)));
    }

    @Test
    public void guidelinesSnapUnderZoomAndPan() throws Exception {
        app.line(100, 100, 300, 100);
        app.ctrl(KeyEvent.VK_G);
        app.ctrl(KeyEvent.VK_UP);
        app.press("Line draw tool");
        app.move(450, 420);
        // At zoom 2 the line at board y 100 lies on row 200, and the pointer at (400, 203) is
        // pulled to (390, 200).
        app.move(400, 203);
        assertEquals(screen(390, 200), pointer(screen(390, 200)));
        // The pointer's own move reaches the board, which skips it.
        Thread.sleep(300);

        app.ctrl(KeyEvent.VK_0);
        app.press("Pan tool");
        // Zoom is back to 1, and this drag pans the map 50 left and 50 up before snapping again.
        app.drag(400, 300, 350, 250);
        app.press("Line draw tool");
        app.move(450, 420);
        app.move(450, 420);
        app.move(150, 53);
        assertEquals(screen(140, 50), pointer(screen(140, 50)));
        // The light-grey guideline shows at (200, 50).
        assertEquals(Color.lightGray, new Color(app.paint().getRGB(200, 50)));
    }

    /** Pixels that are neither white nor black, which only antialiasing draws here. */
    private static int greys(BufferedImage img) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y) & 0xffffff;
                if (rgb != 0 && rgb != 0xffffff) n++;
            }
        return n;
    }

    @Test
    public void closingAsksAndNoKeepsTheProgram() throws Exception {
        // The close request goes through answer because the confirmation is modal.
        app.answer(() -> app.main.dispatchEvent(new WindowEvent(app.main, WindowEvent.WINDOW_CLOSING)), d -> {
            JLabel ask = JTPFixture.search(d, JLabel.class, l -> l.getText().equals("Are you sure you want to exit JTP?"));
            assertTrue(ask != null);
            JTPFixture.button("No").accept(d);
        });
        // Answering No leaves the main window showing.
        assertTrue(JTPFixture.onEdt(app.main::isShowing));
    }
}
