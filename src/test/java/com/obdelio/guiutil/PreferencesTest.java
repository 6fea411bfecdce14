/*
 * Tests PreferencesEditor and PreferencesEditorDialog with SizeSheet, a sheet with one text field
 * for the integer "size". The editor fills the sheet from the preferences passed to edit. commit
 * then returns false while the value is out of range, and fires no event for an unchanged value.
 * For a valid change it fires one PreferencesChangeEvent, whose mergeChanges writes the change
 * into those preferences. The dialog test checks that OK leaves the dialog open on an invalid
 * value and closes it on a valid one.
 */
package com.obdelio.guiutil;

import static com.obdelio.guiutil.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.util.Preferences;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class PreferencesTest {
    /**
     * Edits "size", from 1 to 100.
     */
    static final class SizeSheet extends PreferencesSheet {
        /**
         * Shared by the pane and the tests, which set its text directly to simulate typing.
         */
        final JTextField field = new JTextField(5);

        SizeSheet() {
            // "size" is the sheet name that each change reports as sheetName.
            super("size", "Size");
        }

        protected PreferencesSheetPane createPane() {
            PreferencesSheetPane pane = new PreferencesSheetPane();
            pane.add(field);
            return pane;
        }

        public void fillPane(Preferences prefs) {
            // Reads with the same 1..100 bounds that validatePane enforces.
            field.setText(Integer.toString(prefs.getInt("size", 1, 100, 10)));
        }

        public boolean validatePane(Preferences prefs) {
            // A text outside 1..100, such as "500", gives a negative result here, and the sheet is
            // reported invalid without writing to prefs.
            int size = checkIntField(field, 1, 100, -1);
            if (size < 0)
                return false;
            prefs.putInt("size", size);
            return true;
        }
    }

    @Test
    void commitReportsOnlyValidChanges() {
        PreferencesEditor editor = new PreferencesEditor();
        SizeSheet sheet = new SizeSheet();
        assertTrue(editor.addSheet(sheet, null));
        // A second SizeSheet is refused, so the editor keeps exactly one sheet.
        assertFalse(editor.addSheet(new SizeSheet(), null));
        List<PreferencesChangeEvent> events = new ArrayList<PreferencesChangeEvent>();
        editor.addPreferencesChangeListener(events::add);

        Preferences prefs = new Preferences();
        prefs.putInt("size", 10);
        // Fills the field from prefs, so it shows "10".
        editor.edit(prefs);
        assertEquals("10", sheet.field.getText());

        // Unchanged: no event.
        assertTrue(editor.commit());
        assertTrue(events.isEmpty());

        // Out of range: invalid, no event.
        sheet.field.setText("500");
        assertFalse(editor.commit());
        assertTrue(events.isEmpty());

        sheet.field.setText("20");
        assertTrue(editor.commit());
        // The change from 10 to 20 produces exactly one event.
        assertEquals(1, events.size());
        PreferencesChangeEvent.Change change = events.get(0).getChanges()[0];
        assertEquals("size", change.sheetName);
        // The changed value is held as the string "20".
        assertEquals("20", change.changedPreferences.getString("size", null));
        // Applies the event's changes to the preferences given to edit.
        events.get(0).mergeChanges();
        assertEquals(20, prefs.getInt("size", 1, 100, 10));
    }

    @Test
    void dialogKeepsInvalidValuesOpen() throws Exception {
        assumeDisplay();
        SizeSheet sheet = new SizeSheet();
        List<PreferencesChangeEvent> events = new ArrayList<PreferencesChangeEvent>();
        Preferences prefs = new Preferences();

        // Registered before the blocking edit call below.
        whenShowing("Preferences", w -> {
            AbstractButton help = find(w, AbstractButton.class, b -> "Help".equals(b.getText()));
            // The & in the Help button's label makes H its mnemonic.
            assertEquals('H', help.getMnemonic());
            // 0 is below the range 1..100, so OK must leave the dialog showing.
            sheet.field.setText("0");
            click(w, "OK");
            assertTrue(w.isShowing());
            sheet.field.setText("42");
            click(w, "OK");
        });
        // The dialog is modal, so edit returns only after the valid OK closes it.
        onEDT(() -> {
            PreferencesEditorDialog dialog = new PreferencesEditorDialog(null, "Preferences", true);
            dialog.getPreferencesEditor().addSheet(sheet, null);
            dialog.getPreferencesEditor().addPreferencesChangeListener(events::add);
            dialog.edit(prefs);
            return null;
        });
        // Only the valid 42 produced an event; the rejected 0 fired none.
        assertEquals(1, events.size());
        assertEquals("42", events.get(0).getChanges()[0].changedPreferences.getString("size", null));
    }
}
