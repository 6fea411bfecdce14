package com.obdelio.guiutil;

import com.obdelio.util.Preferences;

import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A component for editing some {@link Preferences Preferences}. Several
 * <code>PreferencesSheets</code> can be added to a
 * {@link PreferencesEditor PreferencesEditor}. Each
 * <code>PreferencesSheet</code> object keeps a reference to the
 * <code>PreferencesEditor</code> it has been added to.
 */
public class PreferencesSheet {
    protected String name;
    protected String label;
    protected PreferencesEditor editor;
    /**
     * Set by the editor when fillPane is called, and reset by each edit(); only filled sheets are
     * validated on commit.
     */
    protected boolean filled;

    protected PreferencesSheetPane pane;

    /**
     * Creates a <code>PreferencesSheet</code>.
     *
     * @param name the sheet name. Must be unique in the context of the
     * <code>PreferencesEditor</code> it is added to. See {@link #getName}.
     *
     * @param label the sheet label. See {@link #getLabel}.
     */
    public PreferencesSheet(String name, String label) {
	this.name = name;
	this.label = label;
    }

    /**
     * Creates a sheet having no name and no label.
     */
    protected PreferencesSheet() {
    }

    /**
     * Returns the sheet name.
     * This name must always be unique in the context of a
     * <code>PreferencesEditor</code>.
     *
     * @return the name passed to the <code>PreferencesSheet
     * </code> constructor.
     */
    public String getName() {
	return name;
    }

    /**
     * Sets the label of this sheet.
     *
     * @param label the sheet label.
     */
    public void setLabel(String label) {
	this.label = label;
    }

    /**
     * Returns the label of this sheet. This is the text displayed
     * in the sheet tree of a <code>PreferencesEditor</code> and on top
     * of the sheet pane.
     *
     * @return the sheet label.
     *
     * @see #toString
     */
    public String getLabel() {
	return label;
    }

    /**
     * Returns the label of this sheet.
     *
     * @exclude
     */
    public String toString() {
	return getLabel();
    }

    /**
     * Returns the pane of this sheet.
     * Delegates to {@link #createPane} if the pane of this sheet has not
     * been created yet.
     *
     * @return a <code>PreferencesSheetPane</code>.
     */
    public PreferencesSheetPane getPane() {
	// Created once and then reused, so field values persist across selections.
	if (pane == null)
	    pane = createPane();
	return pane;
    }

    /**
     * Creates the pane of this sheet. Sub-class this method for
     * creating a sheet with additional components and or using another
     * layout.
     * By default, returns <code>new PreferencesSheetPane()</code>.
     *
     * <p>Note that the method {@link #getPane} only calls
     * <code>createPane()</code> once (the first time the sheet pane is
     * needed).</p>
     *
     * @return a newly created <code>PreferencesSheetPane</code>.
     *
     * @see #getPane
     */
    protected PreferencesSheetPane createPane() {
	return new PreferencesSheetPane();
    }

    /**
     * Gives the keyboard focus to a component of the pane of this sheet.
     * By default, does nothing.
     */
    public void focusPane() {
    }

    /**
     * Fills the controls of this sheet with the given preferences.
     * This method is called when this sheet is selected and has not yet
     * been filled since the last time the editor started editing.
     * By default, does nothing.
     *
     * @param preferences the edited preferences.
     */
    public void fillPane(Preferences preferences) {
    }

    /**
     * Validates the controls of this sheet and stores their values
     * in the given preferences in case of success. In case of failure,
     * returns false.
     * By default, does nothing and returns true.
     *
     * @param preferences receives the preferences of this sheet.
     *
     * @return true if the sheet preferences are valid; false otherwise.
     */
    public boolean validatePane(Preferences preferences) {
	return true;
    }

    /**
     * Updates this sheet with information stored within the given
     * preferences.
     * By default, does nothing.
     *
     * @param preferences the preferences.
     *
     * @see #validatePane
     */
    public void applyPreferences(Preferences preferences) {
    }

    // -----------------------------------------------------------------------
    // Helper methods
    // -----------------------------------------------------------------------

    /**
     * Check the contents of a field and return its integer value
     * provided it is between the given low and high bounds. Otherwise,
     * beep, select the contents of the field and return the given
     * default value.
     *
     * @param field the field to be checked.
     *
     * @param low the lowest allowed value.
     *
     * @param high the highest allowed value.
     *
     * @param dflt value to be returned if the field contains a
     * non-numeric string or a numeric string which is out of range.
     *
     * @return the integer value of the contents of the field.
     */
    protected int checkIntField(
	JTextField field, int low, int high, int dflt) {

	String text = field.getText().trim();

	int n;
	if (text.length() == 0) {
	    n = dflt;
	} else {
	    try {
		n = Integer.parseInt(text);
	    } catch (NumberFormatException e) {
		n = dflt;
	    }

	    // The comparison with dflt keeps a default that lies outside [low, high] from being
	    // rejected again.
	    if (n != dflt && (n < low || n > high))
		n = dflt;
	}

	// A value equal to dflt is reported as bad even when typed correctly: with dflt 0, typing "0"
	// beeps.
	if (n == dflt)
	    badField(field);

	return n;
    }

    /**
     * Check the contents of a field and return its double value
     * provided it is between the given low and high bounds. Otherwise,
     * beep, select the contents of the field and return the given
     * default value.
     *
     * @param field the field to be checked.
     *
     * @param low the lowest allowed value.
     *
     * @param high the highest allowed value.
     *
     * @param dflt value to be returned if the field contains a
     * non-numeric string or a numeric string which is out of range.
     *
     * @return the double value of the contents of the field.
     */
    protected double checkDoubleField(
	JTextField field, double low, double high, double dflt) {

	String text = field.getText().trim();

	double n;
	if (text.length() == 0) {
	    n = dflt;
	} else {
	    try {
		n = Double.parseDouble(text);
	    } catch (NumberFormatException e) {
		n = dflt;
	    }

	    // NaN never equals dflt and fails both bound checks, so "NaN" is returned as is.
	    if (n != dflt && (n < low || n > high))
		n = dflt;
	}

	// As in checkIntField, a typed value equal to dflt is also flagged as bad.
	if (n == dflt)
	    badField(field);

	return n;
    }

    /**
     * Beeps, selects the contents of a field invalidated by its user and
     * returns focus to this field.
     *
     * @see #focusPane
     * @see #selectPane
     * @see #badText
     * @see #checkIntField
     * @see #checkDoubleField
     */
    protected void badField(JTextField field) {
	// Selecting the sheet first makes its pane visible, so the field can take the focus.
	selectPane();

	field.getToolkit().beep();
	field.selectAll();
	field.requestFocus();
    }

    /**
     * Beeps, selects the contents of a text area invalidated by its user and
     * returns focus to this text area.
     *
     * @see #focusPane
     * @see #selectPane
     * @see #badField
     */
    protected void badText(JTextArea area) {
	selectPane();

	area.getToolkit().beep();
	area.selectAll();
	area.requestFocus();
    }

    /**
     * Convenience method for ensuring that this sheet is selected (its
     * pane is visible).
     *
     * @see #focusPane
     * @see #badField
     * @see #badText
     */
    protected void selectPane() {
	if (editor != null)
	    editor.setSelectedSheet(this);
    }
}
