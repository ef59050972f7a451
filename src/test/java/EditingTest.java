/*
 * Drives the board's editing tools with real mouse and key events and checks the node array nd
 * that results. The tests cover how segments snap and split, how nodes join the lines under them,
 * what the Modify node and Line dialogs change, and how undo and redo step through it all.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;

public class EditingTest {
    @Rule
    public JTPFixture app = new JTPFixture();

    /**
     * One entry per item of nd: "L" for a Line, otherwise type and name, then layer and
     * coordinates; a nameless node on layer 0 at (50, 50) reads "INode0[50, 50]".
     */
    private String lines() throws Exception {
        return JTPFixture.onEdt(() -> {
            String s = "";
            for (NodeData n : app.board.nd)
                s += (n.type.equals("Line") ? "L" : n.type + n.name) + n.layer + Arrays.toString(n.coords) + " ";
            return s.trim();
        });
    }

    private NodeData last() throws Exception {
        return JTPFixture.onEdt(() -> app.board.nd[app.board.nd.length - 1]);
    }

    @Test
    public void drawnLineTakesTheLayerColourAndCrossingStationsJoinIt() throws Exception {
        app.line(100, 100, 300, 100);
        app.node(200, 100);
        app.changeLayer("Blue");
        app.colourLayer(Color.blue);
        app.line(200, 50, 200, 200);
        // The vertical segment paints in its layer's blue while layer 0's line stays black.
        assertEquals(Color.blue, new Color(app.paint().getRGB(200, 150)));
        assertEquals(Color.black, new Color(app.paint().getRGB(150, 100)));
        // The node at index 2 now lists both layer indices; the copy is sorted because their order
        // is not asserted.
        int[] anchors = app.board.nd[2].anchors.clone();
        Arrays.sort(anchors);
        assertArrayEquals(new int[] {0, 1}, anchors);
    }

    @Test
    public void lineDragSnapsToStraightAnd45DegreesUnlessCtrlIsHeld() throws Exception {
        // Without ctrl each drag snaps: from (100, 100) to (130, 60) lies nearer 45 degrees, so
        // the end becomes (130, 70) with both steps 30; the two near-straight drags flatten to
        // vertical and horizontal.
        app.line(100, 100, 130, 60);
        app.line(100, 200, 107, 260);
        app.line(100, 300, 60, 305);
        app.line(100, 400, 60, 450);
        app.keyDown(KeyEvent.VK_CONTROL, KeyEvent.CTRL_DOWN_MASK);
        app.drag(400, 100, 430, 60);
        assertEquals("L0[100, 100, 130, 70] L0[100, 200, 100, 260] L0[100, 300, 60, 300] L0[100, 400, 60, 440] L0[400, 100, 430, 60]", lines());
        // A click without a drag adds no segment.
        app.click(500, 500);
        assertEquals(5, app.board.nd.length);
        //The right button draws nothing and breaks nothing
        app.keyUp(KeyEvent.VK_CONTROL);
        app.dispatch(new MouseEvent(app.board, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, 500, 100, 1, false, MouseEvent.BUTTON3));
        app.dispatch(new MouseEvent(app.board, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON3_DOWN_MASK, 600, 100, 1, false, 0));
        app.dispatch(new MouseEvent(app.board, MouseEvent.MOUSE_RELEASED, 0, 0, 600, 100, 1, false, MouseEvent.BUTTON3));
        assertEquals(5, app.board.nd.length);
    }

    @Test
    public void nodeSplitsTheLineItIsPlacedOn() throws Exception {
        // On an empty board a click places a lone node, which ctrl+Z takes away again.
        app.node(50, 50);
        assertEquals("INode0[50, 50]", lines());
        app.ctrl(KeyEvent.VK_Z);
        app.line(100, 100, 300, 100);
        app.node(150, 105);
        // The node at (150, 105) moves onto the line at y 100 and cuts it into two segments, the
        // node appended after them.
        assertEquals("L0[100, 100, 150, 100] L0[150, 100, 300, 100] INode0[150, 100]", lines());
        // With lines on the board, a click far from all of them adds nothing.
        app.node(150, 300);
        assertEquals(3, app.board.nd.length);
        app.changeLayer("Red");
        app.line(200, 50, 200, 200);
        app.node(201, 101);
        // A node where a layer 1 segment crosses layer 0 splits both, leaving four segments that
        // meet at (200, 100).
        assertEquals("L0[100, 100, 150, 100] L0[150, 100, 200, 100] INode0[150, 100] L1[200, 50, 200, 100] "
            + "L0[200, 100, 300, 100] L1[200, 100, 200, 200] INode1[200, 100]", lines());
        int[] anchors = last().anchors.clone();
        Arrays.sort(anchors);
        assertArrayEquals(new int[] {0, 1}, anchors);
        assertEquals(7, app.board.nd.length);
    }

    @Test
    public void nodeOnADiagonalTakesTheLinesHeightAtItsX() throws Exception {
        app.press("Line draw tool");
        app.keyDown(KeyEvent.VK_CONTROL, KeyEvent.CTRL_DOWN_MASK);
        app.drag(100, 100, 300, 200);
        app.drag(100, 500, 300, 400);
        app.drag(700, 400, 500, 300);
        // The first segment falls 100 over 200, so at x 200 its y is 100 + 50 = 150; the second
        // gives 500 - 50 = 450 and the third, drawn leftwards, 300 + 50 = 350 at x 600.
        app.node(200, 140);
        assertArrayEquals(new int[] {200, 150}, last().coords);
        app.node(200, 470);
        assertArrayEquals(new int[] {200, 450}, last().coords);
        app.node(600, 330);
        assertArrayEquals(new int[] {600, 350}, last().coords);
    }

    @Test
    public void modifyNodeDialogChangesNameLocationTypeLinesPositionAndDeletes() throws Exception {
        app.line(100, 100, 300, 100);
        app.node(200, 100);
        NodeData node = last();
        app.changeLayer("Other");
        app.press("Modify node tool");
        // The node lies only on layer 0 while "Other" is current, so no dialog opens.
        app.click(200, 100);
        assertEquals(null, JTPFixture.onEdt(() -> JTPFixture.titled("Modify node")));
        app.changeLayer("Layer 0");
        app.press("Modify node tool");
        // Three pixels off the node is still near enough to pick it.
        app.click(203, 97);
        Window dialog = app.window("Modify node");
        //A click elsewhere on the map leaves the dialog working on its own node
        app.click(500, 500);
        app.enter(JTPFixture.search(dialog, JTextField.class, f -> true), "Central");
        // The location box has eight items and the type box four, which is how the search tells
        // them apart.
        JComboBox<?> location = JTPFixture.search(dialog, JComboBox.class, b -> b.getItemCount() == 8);
        JComboBox<?> type = JTPFixture.search(dialog, JComboBox.class, b -> b.getItemCount() == 4);
        app.run(() -> location.setSelectedItem("South-west"));
        app.run(() -> type.setSelectedItem("Interchange"));
        // Unticking Layer 0 moves that index from anchors to deselAnchors.
        app.run(JTPFixture.search(dialog, JCheckBox.class, c -> c.getText().equals("Layer 0"))::doClick);
        assertEquals("Central", node.name);
        assertEquals("South-west", node.nameLoc);
        assertEquals("Interchange", node.type);
        assertArrayEquals(new int[0], node.anchors);
        assertArrayEquals(new int[] {0}, node.deselAnchors);

        app.press("Modify position");
        Window position = app.window("Node position");
        app.run(() -> {
            JTPFixture.search(position, JButton.class, b -> b.getText().equals("\u2192")).doClick();
            int[] downs = {0};
            // Two down-arrow buttons show; the counter makes the predicate accept only the second,
            // which moves the text rather than the node.
            JTPFixture.search(position, JButton.class, b -> b.getText().equals("\u2193") && ++downs[0] == 2).doClick();
        });
        assertEquals(new Point(1, 0), node.nodePosDiff);
        assertEquals(new Point(0, 1), node.textPosDiff);
        app.run(position::dispose);

        // Delete removes only the node; the two segments it split remain.
        app.press("Delete");
        assertEquals(2, app.board.nd.length);
        assertTrue(Arrays.asList(app.board.nd).indexOf(node) < 0);
    }

    /** Rows of the line's colour in this column of the painted board. */
    private int thickness(int x) throws Exception {
        java.awt.image.BufferedImage img = app.paint();
        int n = 0;
        // The mask drops the alpha byte that getRGB adds, so only pure black counts.
        for (int y = 0; y < img.getHeight(); y++) if ((img.getRGB(x, y) & 0xffffff) == 0) n++;
        return n;
    }

    @Test
    public void lineSelectHighlightsAndItsDialogSetsMinutesPatternAndDeletes() throws Exception {
        app.line(100, 100, 300, 100);
        app.press("Line select tool");
        // Under the select tool the line is five pixels thick; hovering four pixels off it widens
        // it to seven.
        assertEquals(5, thickness(200));
        app.move(200, 104);
        assertEquals(7, thickness(200));
        app.click(200, 104);
        Window dialog = app.window("Line");
        app.enter(JTPFixture.search(dialog, JTextField.class, f -> true), "4");
        app.run(() -> JTPFixture.search(dialog, JComboBox.class, b -> true).setSelectedIndex(2));
        assertEquals(4, app.board.nd[0].time);
        assertEquals(2, app.board.nd[0].pattern);
        // Text that is not a number leaves the minutes at 4.
        app.enter(JTPFixture.search(dialog, JTextField.class, f -> true), "four");
        assertEquals(4, app.board.nd[0].time);
        // The click leaves the Line dialog on its segment, so its Delete empties nd.
        app.click(500, 500);
        app.press("Delete");
        assertEquals(0, app.board.nd.length);
    }

    @Test
    public void undoAndRedoWalkCreationDeletionAndChanges() throws Exception {
        app.line(100, 100, 300, 100);
        app.node(200, 100);
        app.line(100, 200, 300, 200);
        // nd holds the two split halves, the node and the second line, in that order.
        NodeData node = app.board.nd[2];
        NodeData line = app.board.nd[3];
        app.ctrl(KeyEvent.VK_Z);
        assertEquals(3, app.board.nd.length);
        app.ctrl(KeyEvent.VK_Y);
        assertSame(line, last());

        app.press("Line select tool");
        app.click(250, 200);
        Window lineDialog = app.window("Line");
        app.run(() -> JTPFixture.search(lineDialog, JComboBox.class, b -> true).setSelectedIndex(1));
        app.run(lineDialog::dispose);
        app.press("Modify node tool");
        app.click(200, 100);
        Window dialog = app.window("Modify node");
        app.enter(JTPFixture.search(dialog, JTextField.class, f -> true), "X");
        app.run(() -> JTPFixture.search(dialog, JComboBox.class, b -> b.getItemCount() == 8).setSelectedItem("East"));
        app.run(() -> JTPFixture.search(dialog, JComboBox.class, b -> b.getItemCount() == 4).setSelectedItem("Small station"));
        // Four changes are now recorded after the second line's creation: pattern, name, location
        // and type, followed by the deletion.
        app.press("Delete");
        assertEquals(3, app.board.nd.length);

        app.ctrl(KeyEvent.VK_Z);
        assertSame(node, app.board.nd[2]);
        String[] states = new String[5];
        // Each pass records the state and then undoes one step, so states run from oldest at index
        // 0 to newest at 4; the last undo takes back the second line's creation, which the first
        // redo restores.
        for (int i = 4; i >= 0; i--) {
            states[i] = node.name + "," + node.nameLoc + "," + node.type + "," + line.pattern;
            app.ctrl(KeyEvent.VK_Z);
        }
        // The type box shows "Small station" but the node stores "SmallStation".
        assertArrayEquals(new String[] {",North,INode,0", ",North,INode,1", "X,North,INode,1", "X,East,INode,1", "X,East,SmallStation,1"}, states);
        for (int i = 0; i < 5; i++) app.ctrl(KeyEvent.VK_Y);
        assertEquals("X,East,SmallStation,1", node.name + "," + node.nameLoc + "," + node.type + "," + line.pattern);
        app.ctrl(KeyEvent.VK_Y);
        assertEquals(3, app.board.nd.length);
        assertTrue(Arrays.asList(app.board.nd).indexOf(node) < 0);
    }
}
