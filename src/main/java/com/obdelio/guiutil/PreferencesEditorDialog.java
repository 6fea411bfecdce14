package com.obdelio.guiutil;

import com.obdelio.util.Preferences;

import java.awt.Component;
import java.awt.Dimension;

/**
 * A modal dialog wrapping a {@link PreferencesEditor}.
 */
public class PreferencesEditorDialog extends DialogBase {
    private PreferencesEditor editor;

    public PreferencesEditorDialog(Component parent, String title) {
        this(parent, title, false, new PreferencesEditor());
    }

    public PreferencesEditorDialog(Component parent, String title,
				   boolean addConstrainedCheckBox) {
        this(parent, title, addConstrainedCheckBox, new PreferencesEditor());
    }

    public PreferencesEditorDialog(Component parent, String title,
                                   boolean addConstrainedCheckBox,
				   PreferencesEditor editor) {
        super(parent, title, true);

	this.editor = editor;

        // Dialog option bits handled by DialogBase; 0x40 adds the constrained check box.
        int flags = 31;

        if (addConstrainedCheckBox)
            flags |= 0x40;

	initialize(parent, flags);
    }

    @Override
    protected Component createForm() {
	return editor;
    }


    /**
     * @return the preference editor wrapped by this dialog.
     */
    public PreferencesEditor getPreferencesEditor() {
	return editor;
    }

    /**
     * Passes the preferences to be edited to the wrapped preference editor,
     * packs and shows up this dialog.
     *
     * <p>Obtains the {@link PreferencesEditor#getSelectedSheet selected sheet}
     * of the preference editor wrapped by this dialog, and, if there is a
     * selected sheet, calls its
     * {@link PreferencesSheet#focusPane focusPane} method.</p>
     *
     * @see PreferencesEditor#edit
     */
    public void edit(Preferences preferences) {
        editor.edit(preferences);
	// Set on each showing, so Enter triggers the first dialog button.
	getRootPane().setDefaultButton(dialogButtons[0]);

	// Packs only after edit() so the preferred size includes the selected sheet's pane.
	pack();
	setLocationRelativeTo(dialogAnchor);

	PreferencesSheet sheet = editor.getSelectedSheet();
	if (sheet != null)
	    sheet.focusPane();

	setVisible(true);
    }

    @Override
    public void ok() {
	// When validation fails the dialog stays open; the failing sheet has already been selected
	// through selectPane.
	if (!editor.commit()) {
	    // Some preferences are invalid.
	    return;
	}

	setHidden();
    }

    @Override
    public void cancel() {
	setHidden();
    }

    private void setHidden() {
	// Keep the current size of the editor for the next time it is shown.
        Dimension d = editor.getSize();

        setVisible(false);
        dispose();

        // Setting the size after dispose makes the next pack reuse the size the user left the
        // editor at.
        editor.setPreferredSize(d);
    }
}
