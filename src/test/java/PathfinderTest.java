/*
 * UI tests for the Pathfinder mode: each test builds a map through the JTPFixture rule by drawing
 * lines on layers, placing and naming stations and setting minutes at points on lines. It then
 * picks Pathfinder by button or key, chooses two stations by clicking or by typing names, and
 * checks the resulting route segments, the board's pathFrom and pathTo, and the labels shown.
 * Board state is read inside JTPFixture.onEdt, so the reads happen on the Swing event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;

public class PathfinderTest {
    @Rule
    public JTPFixture app = new JTPFixture();

    /** One line from x 100 to 300 at y 100, with stations A, B and C at 100, 200 and 300. */
    private void lineWithThreeStations() throws Exception {
        app.line(100, 100, 300, 100);
        for (int x = 100; x <= 300; x += 100) app.node(x, 100);
        app.nameNode(100, 100, "A");
        app.nameNode(200, 100, "B");
        app.nameNode(300, 100, "C");
    }

    /**
     * Renders the current route as space-separated "start-end:time" entries, using the station
     * names at each segment's end indices; an empty route yields "".
     */
    private String route() throws Exception {
        return JTPFixture.onEdt(() -> {
            String s = "";
            for (JTPRouteSeg seg : app.board.path.routeSegs)
                s += app.board.nd[seg.startND].name + "-" + app.board.nd[seg.endND].name + ":" + seg.time + " ";
            return s.trim();
        });
    }

    @Test
    public void pathToTheLastStationCountsEverySegment() throws Exception {
        lineWithThreeStations();
        app.minutes(150, 100, 2);
        app.minutes(250, 100, 3);
        app.press("Pathfinder");
        app.click(100, 100);
        app.click(300, 100);
        assertEquals("A-B:2 B-C:3", route());
        app.label("5 min");
    }

    @Test
    public void neighboursOnACircularLineAreOneHopApart() throws Exception {
        app.line(100, 100, 300, 100);
        app.line(300, 100, 300, 300);
        app.line(300, 300, 100, 300);
        app.line(100, 300, 100, 100);
        int[][] stations = {{200, 100}, {300, 200}, {200, 300}, {100, 200}};
        for (int i = 0; i < 4; i++) {
            app.node(stations[i][0], stations[i][1]);
            app.nameNode(stations[i][0], stations[i][1], "ABCD".substring(i, i + 1));
        }
        app.minutes(250, 100, 4);
        app.press("Pathfinder");
        app.click(200, 100);
        app.click(300, 200);
        // Going clockwise, A to B is a single segment whose 5 minutes take in the 4 set between A
        // and the corner.
        assertEquals("A-B:5", route());
    }

    @Test
    public void pathfinderChosenByKeyOpensItsWindowOnce() throws Exception {
        lineWithThreeStations();
        app.type(KeyEvent.VK_R, 'r', 0);
        assertTrue(app.find(JRadioButton.class, b -> b.getText().equals("Pathfinder")).isSelected());
        // A second press must leave the existing Pathfinder window in place rather than open
        // another, which the frame count below checks.
        app.type(KeyEvent.VK_R, 'r', 0);
        app.click(100, 100);
        app.click(200, 100);
        assertEquals("A-B:1", route());
        app.label("1 min");
        assertEquals(1, (long) JTPFixture.onEdt(() -> Arrays.stream(Frame.getFrames())
            .filter(f -> f.isShowing() && f.getTitle().equals("JTP Pathfinder")).count()));
    }

    /**
     * Returns the i-th text field in the Pathfinder window, counting from 0. The predicate counts
     * every field it is asked about, so it relies on search visiting fields in a fixed order; the
     * counter is an array because the lambda cannot assign a local.
     */
    private JTextField field(int i) throws Exception {
        Window pfw = app.window("JTP Pathfinder");
        int[] seen = {0};
        return JTPFixture.onEdt(() -> JTPFixture.search(pfw, JTextField.class, f -> seen[0]++ == i));
    }

    @Test
    public void routeIsListedPerLineByClicksOrNamesAndMissingLinksShowNoPath() throws Exception {
        app.line(100, 100, 300, 100);
        app.changeLayer("Green");
        app.colourLayer(Color.green);
        app.line(200, 100, 200, 300);
        app.minutes(200, 200, 3);
        app.changeLayer("Blue");
        app.line(100, 400, 300, 400);
        int[][] stations = {{100, 100}, {200, 100}, {200, 300}, {300, 400}};
        for (int i = 0; i < 4; i++) {
            app.changeLayer(i == 0 ? "Layer 0" : i < 3 ? "Green" : "Blue");
            app.node(stations[i][0], stations[i][1]);
            app.nameNode(stations[i][0], stations[i][1], "ABCE".substring(i, i + 1));
        }
        app.press("Pathfinder");
        // A click away from any station must leave no start chosen.
        app.click(500, 500);
        assertEquals(-1, app.board.pathFrom);
        app.click(100, 100);
        app.click(200, 300);
        assertEquals("A-B:1 B-C:3", route());
        JLabel green = app.label("Green");
        assertEquals(Color.green, green.getParent().getBackground());
        assertEquals(Color.black, green.getForeground());
        // The route is listed per line, so the Green leg shows its own 3 minutes rather than the
        // 4-minute total.
        app.label("Layer 0");
        app.label("3 min");

        app.enter(field(0), "C");
        app.enter(field(1), "Nowhere");
        // An unknown name leaves pathTo at -1, so the following Find path still gives the earlier
        // route.
        assertEquals(-1, app.board.pathTo);
        app.press("Find path");
        assertEquals("A-B:1 B-C:3", route());
        app.enter(field(1), "A");
        app.press("Find path");
        // The same stations in the opposite order give the segments reversed, with the same times.
        assertEquals("C-B:3 B-A:1", route());

        // E is only on the Blue line, which touches no other line.
        app.enter(field(1), "E");
        app.press("Find path");
        app.label("No path could be found.");
    }

    @Test
    public void routeOverAnInterchangeHoldsOnlyItsOwnStations() throws Exception {
        app.line(100, 100, 300, 100);
        app.line(300, 100, 500, 100);
        app.minutes(400, 100, 2);
        app.changeLayer("Red");
        app.line(300, 100, 300, 300);
        app.line(300, 300, 520, 300);
        app.minutes(300, 200, 3);
        app.minutes(400, 300, 4);
        app.changeLayer("Blue");
        app.line(100, 400, 200, 400);
        //B, off the route, lies nearer S than D does, so the search expands it first
        int[][] stations = {{100, 100}, {500, 100}, {300, 100}, {300, 300}, {520, 300}, {100, 400}};
        for (int i = 0; i < 6; i++) {
            app.changeLayer(i < 2 ? "Layer 0" : i < 5 ? "Red" : "Blue");
            app.node(stations[i][0], stations[i][1]);
            app.nameNode(stations[i][0], stations[i][1], "WBXDSP".substring(i, i + 1));
        }
        app.press("Pathfinder");
        app.click(100, 100);
        app.click(520, 300);
        assertEquals("W-X:1 X-D:3 D-S:4", route());
        // The 7 minutes are the Red leg alone, 3 + 4 from X through D to S.
        app.label("7 min");

        // P is only on the Blue line, which is not joined to the others.
        app.enter(field(1), "P");
        app.press("Find path");
        app.label("No path could be found.");
    }

    @Test
    public void unusedLayerClosedLineWithoutStationsAndStationAloneOnItsLineGiveNoPath() throws Exception {
        // A layer that is created but never drawn on, and a closed line with no stations, must not
        // affect the search.
        app.changeLayer("Unused");
        app.changeLayer("Loop");
        app.line(400, 400, 600, 400);
        app.line(600, 400, 600, 500);
        app.line(600, 500, 400, 500);
        app.line(400, 500, 400, 400);
        app.changeLayer("Layer 0");
        app.line(100, 100, 300, 100);
        app.node(200, 100);
        app.changeLayer("Other");
        app.line(100, 300, 300, 300);
        app.node(200, 300);
        app.press("Pathfinder");
        app.click(200, 100);
        app.click(200, 300);
        // Each station is alone on its own unconnected line, so no route joins them.
        app.label("No path could be found.");
    }
}
