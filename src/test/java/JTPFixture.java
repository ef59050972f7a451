import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.rules.ExternalResource;

/**
 * A rule that starts JTP for each test as a user does, through Main.main, and drives it with real
 * AWT events dispatched on the event thread, so that Main's own listeners run. Modal dialogs are
 * answered from the test thread while the event thread waits in them.
 */
public class JTPFixture extends ExternalResource {
    public Main main;
    public Board board;

    @Override
    protected void before() throws Exception {
        List<Frame> before = Arrays.asList(Frame.getFrames());
        //Focus passes between the windows after they show, and a window losing it clears ctrl and
        //shift, so the test starts once focus has been still for 200 ms
        long[] lastFocus = {0};
        AWTEventListener focus = e -> lastFocus[0] = System.currentTimeMillis();
        Toolkit.getDefaultToolkit().addAWTEventListener(focus, AWTEvent.WINDOW_FOCUS_EVENT_MASK);
        Main.main(new String[0]);
        main = (Main) waitFor(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof Main && !before.contains(f) && ((Main) f).lw != null) return f;
            return null;
        });
        board = main.board;
        waitFor(() -> lastFocus[0] > 0 && System.currentTimeMillis() - lastFocus[0] > 200 ? true : null);
        Toolkit.getDefaultToolkit().removeAWTEventListener(focus);
    }

    /** Closes every window, so the next test starts alone. */
    @Override
    protected void after() {
        try {
            run(() -> {
                for (Window w : Window.getWindows()) w.dispose();
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T waitFor(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            T found = onEdt(probe);
            if (found != null) return found;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    public static <T> T onEdt(Callable<T> job) throws Exception {
        List<T> result = new ArrayList<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.add(job.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get(0);
    }

    public void run(Runnable job) throws Exception {
        onEdt(() -> {
            job.run();
            return null;
        });
    }

    public void dispatch(AWTEvent e) throws Exception {
        run(() -> ((Component) e.getSource()).dispatchEvent(e));
    }

    public MouseEvent mouse(int id, int x, int y, int mods) {
        int button = id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED ? 0 : MouseEvent.BUTTON1;
        return new MouseEvent(board, id, System.currentTimeMillis(), mods, x, y, 1, false, button);
    }

    public void move(int x, int y) throws Exception {
        dispatch(mouse(MouseEvent.MOUSE_MOVED, x, y, 0));
    }

    public void click(int x, int y) throws Exception {
        dispatch(mouse(MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1_DOWN_MASK));
        dispatch(mouse(MouseEvent.MOUSE_RELEASED, x, y, 0));
    }

    /** Presses at the first point, drags through the others and releases at the last. */
    public void drag(int... xy) throws Exception {
        dispatch(mouse(MouseEvent.MOUSE_PRESSED, xy[0], xy[1], MouseEvent.BUTTON1_DOWN_MASK));
        for (int i = 2; i < xy.length; i += 2)
            dispatch(mouse(MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], MouseEvent.BUTTON1_DOWN_MASK));
        dispatch(mouse(MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    public void wheel(int rotation) throws Exception {
        dispatch(new MouseWheelEvent(board, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0,
            400, 300, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
    }

    public KeyEvent key(int id, int code, char ch, int mods) {
        return new KeyEvent(board, id, System.currentTimeMillis(), mods, code, ch);
    }

    /** Presses and releases a key on the board, as the user types it. */
    public void type(int code, char ch, int mods) throws Exception {
        dispatch(key(KeyEvent.KEY_PRESSED, code, ch, mods));
        dispatch(key(KeyEvent.KEY_RELEASED, code, ch, mods));
    }

    /** Holds a modifier key down, as ctrl or shift while the mouse works. */
    public void keyDown(int code, int mask) throws Exception {
        dispatch(key(KeyEvent.KEY_PRESSED, code, KeyEvent.CHAR_UNDEFINED, mask));
    }

    public void keyUp(int code) throws Exception {
        dispatch(key(KeyEvent.KEY_RELEASED, code, KeyEvent.CHAR_UNDEFINED, 0));
    }

    public void ctrl(int code) throws Exception {
        type(code, KeyEvent.CHAR_UNDEFINED, KeyEvent.CTRL_DOWN_MASK);
    }

    /** Clicks the button with this text in any showing window. */
    public void press(String text) throws Exception {
        AbstractButton b = find(AbstractButton.class, x -> text.equals(x.getText()));
        run(b::doClick);
    }

    /** Draws a segment on the current layer with the Line draw tool. */
    public void line(int x1, int y1, int x2, int y2) throws Exception {
        press("Line draw tool");
        drag(x1, y1, x2, y2);
    }

    /** Places a node with the Blank node tool. */
    public void node(int x, int y) throws Exception {
        press("Blank node tool");
        click(x, y);
    }

    /** Types a name into the layer window's "Change layer" box and presses Enter. */
    public void changeLayer(String name) throws Exception {
        JComboBox<?> box = find(JComboBox.class, b -> b.isEditable());
        enter((JTextField) box.getEditor().getEditorComponent(), name);
    }

    /** Opens the Modify node dialog of the node at this point and types its name. */
    public void nameNode(int x, int y, String name) throws Exception {
        press("Modify node tool");
        click(x, y);
        Window dialog = window("Modify node");
        enter(search(dialog, JTextField.class, f -> true), name);
        run(dialog::dispose);
    }

    /** Opens the Line dialog of the segment at this point and enters its minutes. */
    public void minutes(int x, int y, int minutes) throws Exception {
        press("Line select tool");
        click(x, y);
        Window dialog = window("Line");
        enter(search(dialog, JTextField.class, f -> true), Integer.toString(minutes));
        run(dialog::dispose);
    }

    /** Types the text into the field and presses Enter. */
    public void enter(JTextField field, String text) throws Exception {
        run(() -> {
            field.setText(text);
            field.postActionEvent();
        });
    }

    /** Answers the layer window's colour button with this colour. */
    public void colourLayer(Color c) throws Exception {
        answer(find(JButton.class, b -> b.getText().isEmpty())::doClick, d -> {
            search(d, JColorChooser.class, x -> true).setColor(c);
            button("OK").accept(d);
        });
    }

    /** Paints the board as it shows now. */
    public BufferedImage paint() throws Exception {
        return onEdt(() -> {
            BufferedImage img = new BufferedImage(board.getWidth(), board.getHeight(), BufferedImage.TYPE_INT_RGB);
            board.paint(img.getGraphics());
            return img;
        });
    }

    /** A showing component of this type in any window, or null. */
    public static <T extends Component> T showing(Class<T> type, Predicate<T> test) {
        for (Window w : Window.getWindows()) {
            T found = w.isShowing() ? search(w, type, test) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for a showing label with this text. */
    public JLabel label(String text) throws Exception {
        return find(JLabel.class, l -> text.equals(l.getText()));
    }

    /** Waits for a showing component of this type in any window. */
    public <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
        return waitFor(() -> showing(type, test));
    }

    public static <T extends Component> T search(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container) {
                T found = search((Container) c, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The showing window with this title, or null. */
    public static Window titled(String title) {
        for (Window w : Window.getWindows()) {
            String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
            if (w.isShowing() && title.equals(t)) return w;
        }
        return null;
    }

    public Window window(String title) throws Exception {
        return waitFor(() -> titled(title));
    }

    /**
     * Starts the action on the event thread, waits for the modal dialog it opens, answers it on
     * the event thread, then waits for the action to end.
     */
    public void answer(Runnable action, Consumer<Dialog> reply) throws Exception {
        List<Window> before = Arrays.asList(Window.getWindows());
        CompletableFuture<Void> done = new CompletableFuture<>();
        EventQueue.invokeLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        Dialog dialog = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing() && !before.contains(w)) return (Dialog) w;
            return null;
        });
        run(() -> reply.accept(dialog));
        done.get(10, TimeUnit.SECONDS);
    }

    /** Answers a file chooser with this file. */
    public static Consumer<Dialog> chooseFile(File f) {
        return d -> {
            JFileChooser fc = search(d, JFileChooser.class, x -> true);
            fc.setSelectedFile(f);
            fc.approveSelection();
        };
    }

    /** Answers a dialog by pressing the button with this text. */
    public static Consumer<Dialog> button(String text) {
        return d -> search(d, AbstractButton.class, b -> text.equals(b.getText())).doClick();
    }
}
