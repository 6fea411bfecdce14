/*
 * Tests the dialog helpers: removing & mnemonic markers from labels and titles, the prompt and
 * font chooser dialogs, the size range of FontChooserPane, and file choosing through BrowseButton
 * and ChooseURL. A modal dialog is opened inside onEDT, which blocks until the dialog closes. The
 * matching whenShowing call must therefore be registered first. Its timer then finds the window by
 * title and presses buttons from inside the dialog's event loop. A failure in such an action
 * closes the window and is reported by that same onEDT once it returns.
 */
package com.obdelio.guiutil;

import static com.obdelio.guiutil.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Font;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DialogsTest {
    @Test
    void labelsWithMnemonics() {
        // The & only marks the mnemonic and is removed; dialogTitle also drops the trailing "...".
        assertEquals("Font size:", DialogUtil.buttonLabel("Font si&ze:"));
        assertEquals("Counting", DialogUtil.dialogTitle("&Counting..."));
        // The marked letter is underlined, not the first one of the same kind.
        String family = Msg.msg("FCP.fontFamily");
        JLabel label = new JLabel(DialogUtil.buttonLabel(family));
        DialogUtil.setDisplayedMnemonic(label, family);
        // The displayed index is the position of & in the raw text, which is also the position of
        // the marked letter once the & is removed.
        assertEquals('F', label.getDisplayedMnemonic());
        assertEquals(family.indexOf('&'), label.getDisplayedMnemonicIndex());
    }

    @Test
    void promptRejectsEmptyValue() throws Exception {
        assumeDisplay();
        // Registered before the blocking onEDT below, because no code can run on this thread until
        // the dialog closes.
        whenShowing("Prompt", w -> {
            assertNotNull(find(w, BrowseButton.class, b -> true));
            JTextField field = find(w, JTextField.class, f -> true);
            // A blank value is refused: after OK the dialog must still be showing.
            field.setText("  ");
            click(w, "OK");
            assertTrue(w.isShowing());
            // Surrounding blanks are trimmed, so this OK closes the dialog with "value".
            field.setText(" value ");
            click(w, "OK");
        });
        assertEquals("value", onEDT(() -> new PromptDialog(null).getValue("Prompt", "Value:", "x", null, false)));

        // Cancel makes getValue return null.
        whenShowing("Prompt", w -> click(w, "Cancel"));
        assertNull(onEDT(() -> new PromptDialog(null).getValue("Prompt", "Value:", "x", null, false)));
    }

    @Test
    void fontChooserReturnsSelectedFont() throws Exception {
        assumeDisplay();
        whenShowing(Msg.msg("FCD.title"), w -> {
            JLabel size = find(w, JLabel.class, l -> "Font size:".equals(l.getText()));
            // getDisplayedMnemonic returns a key code, so the lowercase z marked in "Font si&ze:"
            // reads as 'Z'.
            assertEquals('Z', size.getDisplayedMnemonic());
            click(w, "OK");
        });
        // With OK pressed at once, the font passed in comes back unchanged.
        Font font = onEDT(() -> new FontChooserDialog(null).chooseFont(new Font("Serif", Font.BOLD, 14)));
        assertEquals("Serif", font.getFamily());
        assertEquals(Font.BOLD, font.getStyle());
        assertEquals(14, font.getSize());
    }

    @Test
    void fontChooserPaneStartsWithinItsSizeRange() {
        // The default start size 12 lies outside 14..20.
        assertEquals(14, new FontChooserPane(FontChooserPane.SHOW_MINIMAL_FONTS, 14, 20)
                     .getSelectedFont().getSize());
    }

    @Test
    void browseButtonChoosesFileInSwingChooser(@TempDir Path dir) throws Exception {
        assumeDisplay();
        // The file must exist so that the save chooser asks before overwriting it.
        File file = Files.createFile(dir.resolve("sub.txt")).toFile();
        // The chosen file is returned relative to this sibling URL, so a file in the same
        // directory comes back as just "sub.txt".
        URL base = dir.resolve("base.txt").toUri().toURL();
        // Without an owner window, ChooseFile would show FlatLaf's native chooser.
        JFrame frame = onEDT(() -> new JFrame("DialogsTest"));
        onEDT(() -> { frame.setVisible(true); return null; });
        try {
            // URL mode (the default), relative to base.
            whenShowing(Msg.msg("openFile"), w -> approve(w, file));
            assertEquals("sub.txt", onEDT(() -> new BrowseButton().getSelection(frame, base)));

            // Saving over an existing file asks first; declining gives no file.
            whenShowing(Msg.msg("saveFile"), w -> approve(w, file));
            whenShowing(Alert.CONFIRM_LABEL, w -> click(w, "Cancel"));
            ChooseFileOptions options = new ChooseFileOptions();
            // Forces the Swing chooser, so approve can find a JFileChooser in the dialog.
            options.nativeDialog = Boolean.FALSE;
            assertNull(onEDT(() -> ChooseURL.chooseSaveFileURL(frame, file.toURI().toURL(), options)));
        } finally {
            // Disposed in finally so the frame does not stay open after a failed assertion.
            onEDT(() -> { frame.dispose(); return null; });
        }
    }

    /**
     * Selects file in the first JFileChooser of w and approves it as OK would; if w holds no
     * chooser this throws, which whenShowing turns into a closed window and a failure.
     */
    private static void approve(java.awt.Window w, File file) {
        JFileChooser chooser = find(w, JFileChooser.class, c -> true);
        chooser.setSelectedFile(file);
        chooser.approveSelection();
    }
}
