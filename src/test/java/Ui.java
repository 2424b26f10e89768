import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the program's windows from a test thread: clicks go to the event thread, and the modal
 * file choosers and message dialogs they open are found and answered here.
 */
final class Ui {
    private Ui() {
    }

    static <T> T call(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get();
    }

    static void run(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    /** Waits until the event thread has done all it was given, twice over for queued follow-ups. */
    static void idle() throws Exception {
        run(() -> { });
        run(() -> { });
    }

    /** Clicks without waiting, since the click may open a modal dialog. */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    static AbstractButton button(Container root, String text) {
        for (AbstractButton b : all(root, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The components of that type below root, depth first. */
    static <T> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    static JDialog dialog(String title) throws InterruptedException {
        return window(JDialog.class, title);
    }

    static JFrame frame(String title) throws InterruptedException {
        return window(JFrame.class, title);
    }

    /** Waits up to 20 seconds for a showing window of that type and title. */
    private static <T extends Window> T window(Class<T> type, String title) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()
                        && title.equals(w instanceof JDialog ? ((JDialog) w).getTitle() : ((JFrame) w).getTitle())) {
                    return type.cast(w);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + title);
    }

    /** Picks file in the chooser with that title; null cancels it. */
    static void chooseFile(String title, File file) throws Exception {
        JFileChooser chooser = all(dialog(title).getContentPane(), JFileChooser.class).get(0);
        run(() -> {
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    /** Answers the option dialog with that title and returns its message. */
    static String answer(String title, Object value) throws Exception {
        JOptionPane pane = all(dialog(title).getContentPane(), JOptionPane.class).get(0);
        String message = String.valueOf(pane.getMessage());
        run(() -> pane.setValue(value));
        return message;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    static void closeAll() throws Exception {
        run(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }
}
