import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PathfinderTest {
    private JTPFixture app;

    @Before
    public void start() throws Exception {
        app = new JTPFixture();
    }

    @After
    public void stop() throws Exception {
        app.close();
    }

    /** One line from x 100 to 300 at y 100, with stations A, B and C at 100, 200 and 300. */
    private void lineWithThreeStations() throws Exception {
        app.line(100, 100, 300, 100);
        for (int x = 100; x <= 300; x += 100) app.node(x, 100);
        app.nameNode(100, 100, "A");
        app.nameNode(200, 100, "B");
        app.nameNode(300, 100, "C");
    }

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
        app.tool("Pathfinder");
        app.click(100, 100);
        app.click(300, 100);
        assertEquals("A-B:2 B-C:3", route());
        app.find(JLabel.class, l -> l.getText().equals("5 min"));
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
        app.tool("Pathfinder");
        app.click(200, 100);
        app.click(300, 200);
        assertEquals("A-B:5", route());
    }

    @Test
    public void pathfinderChosenByKeyOpensItsWindowOnce() throws Exception {
        lineWithThreeStations();
        app.type(KeyEvent.VK_R, 'r', 0);
        assertTrue(app.find(JRadioButton.class, b -> b.getText().equals("Pathfinder")).isSelected());
        app.type(KeyEvent.VK_R, 'r', 0);
        app.click(100, 100);
        app.click(200, 100);
        assertEquals("A-B:1", route());
        app.find(JLabel.class, l -> l.getText().equals("1 min"));
        assertEquals(1, (int) JTPFixture.onEdt(() -> {
            int open = 0;
            for (java.awt.Frame f : java.awt.Frame.getFrames())
                if (f.isShowing() && f.getTitle().equals("JTP Pathfinder")) open++;
            return open;
        }));
    }
}
