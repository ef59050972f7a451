import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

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

    /** Types a name into the layer window's "Change layer" box and presses Enter. */
    static void changeLayer(JTPFixture app, String name) throws Exception {
        JComboBox<?> box = app.find(JComboBox.class, b -> b.isEditable());
        app.run(() -> {
            JTextField field = (JTextField) box.getEditor().getEditorComponent();
            field.setText(name);
            field.postActionEvent();
        });
    }

    /** Names the node at this point with the Modify node tool's dialog. */
    static void nameNode(JTPFixture app, int x, int y, String name) throws Exception {
        app.tool("Modify node tool");
        app.click(x, y);
        Window dialog = app.window("Modify node");
        JTextField field = JTPFixture.search((Container) dialog, JTextField.class, f -> true);
        app.run(() -> field.setText(name));
        app.run(dialog::dispose);
    }

    @Test
    public void saveAndOpenRestoreLayersLinesAndNodes() throws Exception {
        String oddName = "a:b;c&d\\e\\c";
        Color blue = new Color(10, 120, 200);
        app.tool("Line draw tool");
        app.drag(100, 100, 300, 100);
        changeLayer(app, oddName);
        JButton colour = app.find(JButton.class, b -> b.getText().isEmpty());
        app.answer(colour::doClick, d -> {
            JTPFixture.search(d, JColorChooser.class, c -> true).setColor(blue);
            JTPFixture.button("OK").accept(d);
        });
        app.tool("Line draw tool");
        app.drag(200, 50, 200, 250);
        app.tool("Blank node tool");
        app.click(200, 200);
        nameNode(app, 200, 200, "St \\d $1 #2");
        changeLayer(app, "Layer 0");
        app.tool("Blank node tool");
        app.click(150, 100);
        nameNode(app, 150, 100, "A&B");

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
