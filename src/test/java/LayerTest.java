/*
 * Adds, selects, colours and renames layers through the layer window's editable box, its colour
 * button and the ctrl+alt+R rename dialog, checking Main's layers, the board's current layer and
 * the labels.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;

public class LayerTest {
    @Rule
    public JTPFixture app = new JTPFixture();

    @Test
    public void layerWindowAddsPicksColoursAndRenamesLayers() throws Exception {
        // A new name adds a layer after Layer 0 and makes it current.
        app.changeLayer("Blue line");
        assertEquals(2, app.main.layers.length);
        assertEquals(1, app.board.selLayer);
        app.label("Current layer: Blue line");
        app.colourLayer(Color.blue);
        assertEquals(Color.blue, app.main.layers[1].colour);
        assertEquals(Color.black, app.main.layers[0].colour);

        JComboBox<?> box = app.find(JComboBox.class, b -> b.isEditable());
        app.run(() -> box.setSelectedIndex(0));
        assertEquals(0, app.board.selLayer);
        assertEquals(2, app.main.layers.length);
        // Entering an existing name selects that layer without adding another.
        app.changeLayer("Blue line");
        assertEquals(1, app.board.selLayer);
        assertEquals(2, app.main.layers.length);

        app.type(KeyEvent.VK_R, 'r', KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);
        Window rename = app.window("Rename layer");
        // Entering renames the layer in place, updates the label and box, and closes the dialog.
        app.enter(JTPFixture.search(rename, JTextField.class, f -> true), "Harbour line");
        assertEquals("Harbour line", app.main.layers[1].name);
        app.label("Current layer: Harbour line");
        assertEquals("Harbour line", JTPFixture.onEdt(() -> box.getItemAt(1)));
        assertEquals(null, JTPFixture.onEdt(() -> JTPFixture.titled("Rename layer")));
    }
}
