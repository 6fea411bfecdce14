package com.obdelio.guiutil;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Assumptions;

/**
 * Helpers of the GUI tests: modal dialogs are shown on the event dispatch thread while a Timer
 * (which runs in the dialog's event loop) acts on them.
 */
public final class GuiTestUtil {
    private GuiTestUtil() {}

    /**
     * Skips the calling test when there is no display.
     */
    public static void assumeDisplay() {
        // An assumption rather than a failure, so headless runs report the test as skipped.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    }

    /**
     * A failure of a whenShowing action, thrown again by the next onEDT.
     */
    private static final AtomicReference<Throwable> actionError = new AtomicReference<Throwable>();

    /**
     * Once a window titled title is showing, runs action on it (on the event dispatch thread).
     * If the action fails, the window is closed, so that the test does not hang.
     */
    public static void whenShowing(String title, Consumer<Window> action) {
        // Polls every 100 ms. Swing timers also fire while a modal dialog blocks the event
        // dispatch thread, so the action reaches the dialog.
        Timer timer = new Timer(100, null);
        timer.addActionListener(e -> {
            Window window = showing(title);
            if (window != null) {
                // Stopped before the action runs, so the action runs only once, even if the window
                // stays open or a later window has the same title.
                timer.stop();
                try {
                    action.accept(window);
                } catch (Throwable t) {
                    // The error is kept for the next onEDT, and disposing the window lets the
                    // blocking call return, so the test does not hang.
                    actionError.set(t);
                    window.dispose();
                }
            }
        });
        timer.start();
    }

    public static Window showing(String title) {
        for (Window window : Window.getWindows()) {
            // Only dialogs and frames have titles; other windows never match.
            String t = (window instanceof Dialog) ? ((Dialog) window).getTitle() :
                (window instanceof Frame) ? ((Frame) window).getTitle() : null;
            if (window.isShowing() && title.equals(t))
                return window;
        }
        return null;
    }

    /**
     * Returns the first component of class cls in container (depth first) matching test.
     */
    public static <T extends Component> T find(Container container, Class<T> cls,
                                               Predicate<T> test) {
        // Depth first, in component order; null when nothing matches.
        for (Component child : container.getComponents()) {
            if (cls.isInstance(child) && test.test(cls.cast(child)))
                return cls.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, cls, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public static void click(Container container, String text) {
        AbstractButton button = find(container, AbstractButton.class,
                                     b -> text.equals(b.getText()));
        // fail throws, so doClick is never reached with null.
        if (button == null)
            fail("no button " + text);
        button.doClick();
    }

    /**
     * Runs task on the event dispatch thread and returns its result.
     */
    public static <T> T onEDT(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        // invokeAndWait throws if it is called on the event dispatch thread, so onEDT must be
        // called from the test thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null)
            throw error.get();
        // Checked after the task, which is usually the blocking call that let the action run;
        // getAndSet clears it, so each failure is reported once.
        Throwable t = actionError.getAndSet(null);
        if (t != null)
            fail(t);
        return result.get();
    }

    /**
     * Waits at most ms milliseconds for condition, checked on the event dispatch thread.
     */
    public static void waitFor(String what, long ms, BooleanSupplier condition)
        throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is read on the event dispatch thread. After the deadline it is checked
        // once more before the failure, so the wait can last up to ms plus 100.
        while (!onEDT(() -> condition.getAsBoolean())) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }
}
