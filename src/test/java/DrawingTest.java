/*
 * Draws a red line with a named stop, makes it a regular stop in the Modify node dialog and zooms
 * in once. It then reads the painted pixels to check where the stop's tick and its name land.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;

import org.junit.Rule;
import org.junit.Test;

public class DrawingTest {
    @Rule
    public JTPFixture app = new JTPFixture();

    @Test
    public void regularStopNamedNorthStandsAboveItsTick() throws Exception {
        app.colourLayer(Color.red);
        app.line(100, 150, 300, 150);
        app.node(200, 150);
        app.nameNode(200, 150, "N");
        app.press("Modify node tool");
        app.click(200, 150);
        Window dialog = app.window("Modify node");
        // The type box is the dialog's combo box with four items.
        JComboBox<?> type = JTPFixture.search(dialog, JComboBox.class, b -> b.getItemCount() == 4);
        app.run(() -> type.setSelectedItem("Regular stop"));
        app.run(dialog::dispose);
        app.ctrl(KeyEvent.VK_UP);

        BufferedImage img = app.paint();
        // Strongly red pixels mark the tick, whose top row is kept; dark pixels, taken as the
        // name's text, give its lowest row and its left and right ends.
        int topRed = Integer.MAX_VALUE, lowestText = -1, textLeft = Integer.MAX_VALUE, textRight = -1;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                Color c = new Color(img.getRGB(x, y));
                if (c.getRed() > 200 && c.getGreen() < 60) topRed = Math.min(topRed, y);
                if (c.getRed() < 90 && c.getGreen() < 90 && c.getBlue() < 90) {
                    lowestText = Math.max(lowestText, y);
                    textLeft = Math.min(textLeft, x);
                    textRight = Math.max(textRight, x);
                }
            }
        // After one doubling of zoom the stop at (200, 150) paints at (400, 300), so the tick's
        // top is expected near row 280 and the text centred on column 400.
        assertEquals(280, topRed, 6);
        assertTrue("text bottom " + lowestText + " reaches the tick at " + topRed, lowestText < topRed);
        assertEquals(400, (textLeft + textRight) / 2.0, 3);
    }
}
