/*
 * Saves, opens and exports maps through ctrl+S, ctrl+O and ctrl+E, answering each modal file
 * chooser from the test thread, and checks that layers, nodes and images come back as they were.
 * Files go to a fresh temporary folder made before each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class FileTest {
    @Rule
    public JTPFixture app = new JTPFixture();
    private File dir;

    @Before
    public void start() throws Exception {
        dir = Files.createTempDirectory("jtp").toFile();
    }

    /** Presses ctrl with this key on the board and answers the file chooser it opens with f. */
    private void chooseAfterCtrl(int code, File f) throws Exception {
        // The key press goes through answer because the modal chooser holds the event thread until
        // it is answered.
        app.answer(() -> app.board.dispatchEvent(app.key(KeyEvent.KEY_PRESSED, code, KeyEvent.CHAR_UNDEFINED, KeyEvent.CTRL_DOWN_MASK)),
            JTPFixture.chooseFile(f));
    }

    /** Saves with ctrl+S under this name in the test's folder. */
    private File save(String name) throws Exception {
        chooseAfterCtrl(KeyEvent.VK_S, new File(dir, name));
        // The program adds ".jtp" to the chosen name.
        return new File(dir, name + ".jtp");
    }

    private void open(File f) throws Exception {
        chooseAfterCtrl(KeyEvent.VK_O, f);
    }

    private String[] nodes() throws Exception {
        return JTPFixture.onEdt(() -> Arrays.stream(app.board.nd).map(Object::toString).toArray(String[]::new));
    }

    @Test
    public void saveAndOpenRestoreLayersLinesAndNodes() throws Exception {
        // The layer name carries ':', ';', '&' and backslashes, and the node names backslashes,
        // '$', '#' and '&', all of which must survive saving.
        String oddName = "a:b;c&d\\e\\c";
        Color blue = new Color(10, 120, 200);
        app.line(100, 100, 300, 100);
        app.changeLayer(oddName);
        app.colourLayer(blue);
        app.line(200, 50, 200, 250);
        app.node(200, 200);
        app.nameNode(200, 200, "St \\d $1 #2");
        app.changeLayer("Layer 0");
        app.node(150, 100);
        app.nameNode(150, 100, "A&B");

        String[] before = nodes();
        File saved = save("map");
        // The whole map is written on one line.
        assertEquals(1, Files.readAllLines(saved.toPath()).size());

        // Clearing nodes and layers first means everything compared afterwards comes from the
        // file.
        app.run(() -> {
            app.board.nd = new NodeData[0];
            app.main.layers = new Layer[] {new Layer("Layer 0", Color.black)};
            app.main.lw.updateNames(app.main.layers);
        });
        open(saved);

        assertArrayEquals(before, nodes());
        assertEquals(2, app.main.layers.length);
        assertEquals(oddName, app.main.layers[1].name);
        assertEquals(blue, app.main.layers[1].colour);
        assertEquals(Color.black, app.main.layers[0].colour);
        assertEquals("A&B", app.board.nd[app.board.nd.length - 1].name);
        // The layer box lists the reloaded name, and Layer 0 is current after opening.
        JComboBox<?> box = app.find(JComboBox.class, b -> b.isEditable());
        assertEquals(oddName, JTPFixture.onEdt(() -> box.getItemAt(1)));
        app.label("Current layer: Layer 0");
        assertTrue(saved.delete());
    }

    @Test
    public void openingStartsOnTheFirstLayerAndReadsAMapWithoutNodes() throws Exception {
        // Saved with two layers and no nodes, to test reading an empty node list.
        app.changeLayer("Second");
        File noNodes = save("empty");
        app.line(100, 100, 300, 100);
        String[] twoLayers = nodes();
        File map = save("map");
        app.changeLayer("Third");
        app.line(100, 200, 300, 200);

        open(map);
        assertArrayEquals(twoLayers, nodes());
        assertEquals(2, app.main.layers.length);
        // Opening resets the current layer to 0, and painting with the loaded layers must still
        // work.
        assertEquals(0, app.board.selLayer);
        app.label("Current layer: Layer 0");
        app.paint();

        open(noNodes);
        assertEquals(0, app.board.nd.length);
        assertEquals("Second", app.main.layers[1].name);
    }

    private BufferedImage export(String name) throws Exception {
        app.ctrl(KeyEvent.VK_E);
        app.label("Export options");
        AbstractButton export = app.find(AbstractButton.class, b -> b.getText().equals("Export"));
        app.answer(export::doClick, JTPFixture.chooseFile(new File(dir, name)));
        // A name ending in .gif is written as PNG with ".png" added; .jpg and .jpeg names are
        // kept.
        return ImageIO.read(new File(dir, name.endsWith(".gif") ? name + ".png" : name));
    }

    @Test
    public void exportWritesTheWholeMapAsPngOrJpg() throws Exception {
        app.line(100, 100, 300, 100);
        BufferedImage png = export("map.gif");
        // The line through (200, 100) is black at the image centre and white 100 rows above.
        assertEquals(1200, png.getWidth());
        assertEquals(600, png.getHeight());
        assertEquals(Color.black, new Color(png.getRGB(600, 300)));
        assertEquals(Color.white, new Color(png.getRGB(600, 200)));
        // Exporting leaves zoom at 1 and closes the options window.
        assertEquals(1.0, app.board.zoomLevel, 0);
        assertEquals(null, JTPFixture.onEdt(() -> JTPFixture.showing(JLabel.class, l -> l.getText().equals("Export options"))));
        BufferedImage jpg = export("map.jpg");
        assertEquals(1200, jpg.getWidth());
        // JPEG compression shifts colours, so the line need only be nearly black.
        assertTrue(new Color(jpg.getRGB(600, 300)).getRed() < 40);
        export("map.jpeg");
        byte[] jpeg = Files.readAllBytes(new File(dir, "map.jpeg").toPath());
        // A JPEG file opens with bytes 0xFF 0xD8, read here low byte first.
        assertEquals(0xd8ff, (jpeg[1] & 0xff) << 8 | jpeg[0] & 0xff);
    }
}
