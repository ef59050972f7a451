import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FileTest {
    private JTPFixture app;
    private File dir;

    @Before
    public void start() throws Exception {
        app = new JTPFixture();
        dir = Files.createTempDirectory("jtp").toFile();
    }

    @After
    public void stop() throws Exception {
        app.close();
    }

    @Test
    public void saveAndOpenRestoreLayersLinesAndNodes() throws Exception {
        String oddName = "a:b;c&d\\e\\c";
        Color blue = new Color(10, 120, 200);
        app.line(100, 100, 300, 100);
        app.changeLayer(oddName);
        JButton colour = app.find(JButton.class, b -> b.getText().isEmpty());
        app.answer(colour::doClick, d -> {
            JTPFixture.search(d, JColorChooser.class, c -> true).setColor(blue);
            JTPFixture.button("OK").accept(d);
        });
        app.line(200, 50, 200, 250);
        app.node(200, 200);
        app.nameNode(200, 200, "St \\d $1 #2");
        app.changeLayer("Layer 0");
        app.node(150, 100);
        app.nameNode(150, 100, "A&B");

        String[] before = JTPFixture.onEdt(() -> Arrays.stream(app.board.nd).map(Object::toString).toArray(String[]::new));
        app.answer(() -> app.board.dispatchEvent(app.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_S, 's', KeyEvent.CTRL_DOWN_MASK)),
            JTPFixture.chooseFile(new File(dir, "map")));
        File saved = new File(dir, "map.jtp");
        assertEquals(1, Files.readAllLines(saved.toPath()).size());

        app.run(() -> {
            app.board.nd = new NodeData[0];
            app.main.layers = new Layer[] {new Layer("Layer 0", Color.black)};
            app.main.lw.updateNames(app.main.layers);
        });
        app.answer(() -> app.board.dispatchEvent(app.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_O, 'o', KeyEvent.CTRL_DOWN_MASK)),
            JTPFixture.chooseFile(saved));

        assertArrayEquals(before, JTPFixture.onEdt(() -> Arrays.stream(app.board.nd).map(Object::toString).toArray(String[]::new)));
        assertEquals(2, app.main.layers.length);
        assertEquals(oddName, app.main.layers[1].name);
        assertEquals(blue, app.main.layers[1].colour);
        assertEquals(Color.black, app.main.layers[0].colour);
        assertEquals("A&B", app.board.nd[app.board.nd.length - 1].name);
        JComboBox<?> box = app.find(JComboBox.class, b -> b.isEditable());
        assertEquals(oddName, JTPFixture.onEdt(() -> box.getItemAt(1)));
        app.find(JLabel.class, l -> l.getText().equals("Current layer: Layer 0"));
        assertTrue(saved.delete());
    }
}
