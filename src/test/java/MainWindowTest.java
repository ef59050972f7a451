import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MainWindowTest {
    private JTPFixture app;

    @Before
    public void start() throws Exception {
        app = new JTPFixture();
    }

    @After
    public void stop() throws Exception {
        app.close();
    }

    @Test
    public void startShowsMainToolAndLayerWindows() throws Exception {
        assertEquals("JTP", app.main.getTitle());
        assertTrue(JTPFixture.onEdt(() -> app.main.isShowing() && app.board.isShowing()));
        JRadioButton pan = app.find(JRadioButton.class, b -> b.getText().equals("Pan tool"));
        assertTrue(pan.isSelected());
        assertEquals(7, pan.getParent().getComponentCount());
        app.find(JLabel.class, l -> l.getText().equals("Current layer: Layer 0"));
    }
}
