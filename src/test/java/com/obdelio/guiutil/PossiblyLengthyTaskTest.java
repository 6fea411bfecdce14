/*
 * Tests PossiblyLengthyTask with a monitored counter task whose steps sleep 50 ms. A short counter
 * finishes without any dialog and returns null, and a throwing Runnable returns text holding its
 * message. A long counter shows the waiting dialog; the test reads the dialog's text and presses
 * Cancel. The last test checks that an interrupt set on the calling thread survives
 * ThreadMonitorDialog.invokeAndWait.
 */
package com.obdelio.guiutil;

import static com.obdelio.guiutil.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.util.Console;
import com.obdelio.util.ProgressMonitor;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class PossiblyLengthyTaskTest {
    /**
     * Counts up to steps, sleeping 50 ms a step.
     */
    static PossiblyLengthyTask.MonitoredRunnable counter(int steps) {
        return new PossiblyLengthyTask.MonitoredRunnable() {
            public void run() {}

            public void run(ProgressMonitor monitor) throws Exception {
                monitor.start();
                monitor.stepCount(steps);
                for (int i = 0; i < steps; ++i) {
                    // A false from step ends the loop early, which is how Cancel stops the
                    // counter; at step 1 the message is sent, and a false from it also ends the
                    // loop.
                    if (!monitor.step(i) ||
                        (i == 1 && !monitor.message("Step one", Console.MessageType.INFO)))
                        break;
                    Thread.sleep(50);
                }
                // Reached on cancel as well as on normal completion.
                monitor.stop();
            }

            public String getMessageLog() {
                return "PossiblyLengthyTaskTest";
            }
        };
    }

    @Test
    void shortTasksNeedNoDialog() {
        // Two steps of 50 ms take about 100 ms, well under the 2000 passed, so execute returns
        // null.
        assertNull(new PossiblyLengthyTask(null, "Short", counter(2), 2000).execute());
        // The reason of a failure is returned.
        Runnable failing = () -> { throw new IllegalStateException("broken"); };
        String error = new PossiblyLengthyTask(null, "Failing", failing, 2000).execute();
        assertTrue(error.contains("broken"), error);
    }

    @Test
    void longTaskCanBeCanceled() throws Exception {
        assumeDisplay();
        String pleaseWait = Msg.msg("PLT.pleaseWait");
        AtomicReference<String> shown = new AtomicReference<String>();
        // Waits 800 ms after the dialog appears, so the counter is past step 1 and its message has
        // been shown before the text is read and Cancel pressed.
        whenShowing(pleaseWait, w -> {
            // This Timer is the nested one-shot class below, not javax.swing.Timer.
            Timer.after(800, () -> {
                shown.set(find(w, JTextComponent.class, t -> true).getText());
                click(w, "Cancel");
            });
        });
        // 200 steps of 50 ms take about 10 s, far over the 200 passed, so the dialog appears and
        // onEDT blocks until it closes.
        String error = onEDT(() -> new PossiblyLengthyTask(null, "Counting...", counter(200), 200).execute());
        assertEquals(Msg.msg("PLT.canceledByUser"), error);
        // The messages of the task were shown.
        assertTrue(shown.get().contains("Step one"), shown.get());
    }

    @Test
    void stopRequestOutlivesAnUpdateOfTheDialog() {
        ThreadMonitorDialog.invokeAndWait(() -> {}); // Starts the event dispatch thread.
        // As when Cancel interrupts the task thread during an update of the dialog.
        Thread.currentThread().interrupt();
        ThreadMonitorDialog.invokeAndWait(() -> {});
        // Thread.interrupted both reads and clears the flag, so the test thread is not left
        // interrupted.
        assertTrue(Thread.interrupted());
    }

    /**
     * A one-shot Swing timer.
     */
    static final class Timer {
        /**
         * Runs action once, on the event dispatch thread, after ms milliseconds.
         */
        static void after(int ms, Runnable action) {
            javax.swing.Timer timer = new javax.swing.Timer(ms, e -> action.run());
            timer.setRepeats(false);
            timer.start();
        }
    }
}
