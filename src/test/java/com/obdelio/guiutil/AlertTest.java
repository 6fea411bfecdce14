/*
 * Tests Alert in three ways: pure message formatting, the console fallback when no dialog can be
 * anchored, and each dialog kind driven through GuiTestUtil helpers on a display.
 */
package com.obdelio.guiutil;

import static com.obdelio.guiutil.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

class AlertTest {
    @Test
    void checkMessageWrapsShortensAndLimits() {
        // The expected strings show the limits. Lines are at most 10 characters, an overlong word
        // keeps its head and tail around "...", and the 2 in the last case keeps only the first
        // two lines.
        assertEquals("aaaa bbbb\ncccc", Alert.checkMessage("aaaa bbbb cccc", 10, 50));
        // A word longer than the line is shortened in its middle.
        assertEquals("ab\nabcd...xyz", Alert.checkMessage("ab abcdefghijklmnopqrstuvwxyz", 10, 50));
        assertEquals("a\nb", Alert.checkMessage("a\nb\nc\nd", 10, 2));
    }

    @Test
    void consoleFallbackWithoutAnchor() {
        // The real System.out is saved so that the finally block can restore it and reset the
        // console-app flag even if a call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Alert.setConsoleApp(true);
        try {
            System.setOut(new PrintStream(buffer, true));
            // A component which is not showing gives no dialog anchor.
            Alert.showInfo(new JLabel(), "Hello console");
            // A message with a text block prints both.
            Alert.showInfo(new JLabel(), "Details:", "line 1", true, 5, 20);
        } finally {
            System.setOut(out);
            Alert.setConsoleApp(false);
        }
        // Each message is printed on its own line, with the text block printed after its message.
        assertEquals("Hello console\nDetails:\nline 1", buffer.toString().trim());
    }

    @Test
    void dialogsOfEachKind() throws Exception {
        assumeDisplay();

        // Each whenShowing handler is registered before the onEDT call that shows the matching
        // dialog, and it clicks a button to close that dialog.
        whenShowing(Alert.ERROR_LABEL, w -> {
            JOptionPane pane = find(w, JOptionPane.class, p -> true);
            // The icon resource is found and loaded.
            assertEquals(32, pane.getIcon().getIconWidth());
            click(w, "OK");
        });
        onEDT(() -> { Alert.showError(null, "An error."); return null; });

        whenShowing(Alert.WARNING_LABEL, w -> click(w, "OK"));
        onEDT(() -> { Alert.showWarning(null, "A warning", "line 1\nline 2", true, 5, 20); return null; });

        whenShowing(Alert.CONFIRM_LABEL, w -> click(w, "OK"));
        // confirm returns true for OK and false for Cancel, and approve returns false when No is
        // clicked.
        assertTrue(onEDT(() -> Alert.confirm(null, "Go on?")));
        whenShowing(Alert.CONFIRM_LABEL, w -> click(w, "Cancel"));
        assertFalse(onEDT(() -> Alert.confirm(null, "Go on?")));
        whenShowing(Alert.CONFIRM_LABEL, w -> click(w, "No"));
        assertFalse(onEDT(() -> Alert.approve(null, "Sure?")));
    }
}
