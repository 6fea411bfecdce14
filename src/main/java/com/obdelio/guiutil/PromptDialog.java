package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A modal dialog prompting for a text and optionally bundled with a
 * {@link BrowseButton button} to prompt for a local file or URL.
 */
public class PromptDialog extends DialogBase {
    protected int columns;
    protected boolean addBrowseButton;

    protected JLabel promptLabel;
    protected JTextField valueField;
    protected BrowseButton browseButton;

    protected URL baseURL;
    protected boolean allowAnyString;

    protected String result;

    /**
     * Creates a <code>PromptDialog</code>.
     */
    public PromptDialog(Component parent) {
	this(parent, -1, true, false);
    }

    /**
     * Creates a <code>PromptDialog</code>.
     *
     * @param addBrowseButton if true, a {@link BrowseButton BrowseButton} is
     * layed out next to the value field.
     *
     * @param addConstrainedCheckBox an additional dialog option passed to
     * {@link DialogBase}.
     */
    public PromptDialog(Component parent, boolean addBrowseButton,
			boolean addConstrainedCheckBox) {
	this(parent, -1, addBrowseButton, addConstrainedCheckBox);
    }

    /**
     * Creates a <code>PromptDialog</code> with <code>columns</code> as
     * the width of the value field in number of columns.
     *
     * @exclude
     */
    public PromptDialog(Component parent, int columns, boolean addBrowseButton,
			boolean addConstrainedCheckBox) {
	super(parent, "", true);

	initialize(parent, columns, addBrowseButton, addConstrainedCheckBox);
    }

    /**
     * @exclude
     */
    protected void initialize(Component parent, int columns,
			      boolean addBrowseButton,
			      boolean addConstrainedCheckBox) {
	// Zero or negative means the default width of 60 columns.
	if (columns <= 0)
	    columns = 60;
	this.columns = columns;

        // Dialog option bits for DialogBase; 0x40 adds the constrained check box, as in
        // PreferencesEditorDialog.
        int flags = 26;

        if (addConstrainedCheckBox)
	    flags |= 0x40;

	// Saved before super.initialize because that call can build the form through createForm, which
	// reads this field.
	this.addBrowseButton = addBrowseButton;

	super.initialize(parent, flags);
    }

    /**
     * @exclude
     */
    protected Component createForm() {
	JPanel panel = new JPanel(new GridBagLayout());

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.anchor = GridBagConstraints.WEST;

	promptLabel = new JLabel("???");
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.gridwidth = 2;
	gbc.insets.top = 5;
	gbc.insets.left = 5;
	panel.add(promptLabel, DialogUtil.px(gbc));

	HintLabel hintLabel = createHint(); // May be null.

	valueField = new JTextField(columns);
	gbc.gridy++;
	gbc.gridwidth = 1;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0d;
	gbc.insets.top = 1;
	// Without a hint row, the text field is the last row and carries the bottom margin.
	if (hintLabel == null)
	    gbc.insets.bottom = 5;

        // The right margin goes to whichever component ends the row.
        if (!addBrowseButton)
            gbc.insets.right = 5;

	panel.add(valueField, DialogUtil.px(gbc));

	if (addBrowseButton) {
	    browseButton = new BrowseButton();
	    browseButton.setActionCommand("browse");
	    browseButton.addActionListener(this);
	    gbc.gridx++;
	    gbc.fill = GridBagConstraints.NONE;
	    gbc.weightx = 0d;
	    gbc.insets.left = 2;
	    gbc.insets.right = 5;
	    panel.add(browseButton, DialogUtil.px(gbc));
        }

	if (hintLabel != null) {
	    gbc.gridx = 0;
	    gbc.gridy++;
	    gbc.fill = GridBagConstraints.NONE;
	    gbc.weightx = 0d;
	    gbc.insets.right = 5;
	    gbc.insets.bottom = 5;
	    panel.add(hintLabel, DialogUtil.px(gbc));
	}

	return panel;
    }

    /**
     * <code>PromptDialog</code> subclasses may override this method for
     * adding a {@link HintLabel hint label} below the value field.
     *
     * @return <code>new HintLabel(...)</code>. Default implementation returns
     * null and no such hint label is added.
     *
     * @exclude
     */
    protected HintLabel createHint() {
	return null;
    }

    /**
     * @exclude
     */
    public void ok() {
	// A null result keeps the dialog open and flags the field; cancel also uses null to mean no
	// value.
	result = checkValue(valueField.getText());
	if (result == null) {
	    DialogUtil.badField(valueField);
	    return;
	}

	setVisible(false);
	dispose();
    }

    /**
     * Returns <code>text</code> as is if <code>allowAnyString</code> is
     * true; otherwise returns the trimmed text, or null if the trimmed text
     * is empty. <code>allowAnyString</code> is set every time the
     * <code>getValue</code> method is called.
     *
     * <p>Derived classes may override this method for verifying the text
     * and returning null if not valid. The returned text is the one
     * returned by the <code>getValue</code> method.</p>
     *
     * @exclude
     */
    protected String checkValue(String text) {
	// allowAnyString accepts even an empty string, so OK cannot fail in that mode.
	if (allowAnyString)
	    return text;
	else {
	    text = text.trim();
	    if (text.length() > 0)
		return text;
	    else
		return null;
	}
    }

    /**
     * @exclude
     */
    public void cancel() {
	result = null;

	setVisible(false);
	dispose();
    }

    /**
     * @exclude
     */
    public void browse() {
        // baseURL is the one given to the most recent getValue call.
        String target = browseButton.getSelection(this, baseURL);
	if (target != null)
	    valueField.setText(target);
    }

    /**
     * Displays the prompt dialog and waits for the user to press
     * OK or Cancel.
     *
     * <p>The value field of the dialog is initially filled with
     * the given value and this value is selected. However, if
     * the given value is null, the value field is left empty.</p>
     *
     * @param title the dialog title. If null, the title is not changed.
     *
     * @param prompt the dialog prompt.
     *
     * @param value the value to be written in the value field when the
     * dialog is displayed. Can be null.
     *
     * @param baseURL the base for resolving relative URLs. Only meaningful
     * if the dialog has an associated {@link BrowseButton BrowseButton}.
     *
     * @param allowAnyString if true, any text is accepted as is; otherwise
     * the text is trimmed and must not be empty.
     *
     * @return the value entered by the user from the dialog or null if
     * the user cancelled the dialog.
     */
    public String getValue(String title, String prompt, String value,
			   URL baseURL, boolean allowAnyString) {
	this.baseURL = baseURL;
	// Set before showing because checkValue reads these flags when OK is pressed.
	this.allowAnyString = allowAnyString;

	if (title != null)
	    setTitle(title);

	promptLabel.setText(prompt);
	valueField.setText(value != null ? value : "");
	valueField.selectAll();

	getRootPane().setDefaultButton(dialogButtons[0]);

	setLocationRelativeTo(dialogAnchor);
	pack();

	valueField.requestFocus();

	// The dialog is modal, so this blocks until ok or cancel has set result.
	setVisible(true);
	return result;
    }
}
