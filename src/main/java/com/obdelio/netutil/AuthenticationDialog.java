/*
 * Shows a form that asks for a user name, a password and whether to remember them, and hands the
 * answer back as an Info. getPassword() loads an Info into the fields, shows the dialog and
 * returns the result field once the dialog is hidden. ok() and cancel() are the methods that set
 * result and then hide and dispose of the dialog. The fields are built in createForm(), so
 * getPassword() can only work once they exist.
 */
package com.obdelio.netutil;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
   A dialog for getting user name and password.
*/
public class AuthenticationDialog extends DialogBase {
    /**
     * Carries values both ways: the caller fills it with the fields' starting values, and ok()
     * builds a fresh one from what was typed. A null prompt, user name or password shows as an
     * empty field.
     */
    public static final class Info {
        public String prompt;
        public String userName;
        public char[] password;
        public boolean save;
    }

    /**
     * When true, ok() accepts an empty password field and stores a zero-length array instead of
     * flagging the field.
     */
    private boolean allowEmptyPassword;

    private javax.swing.JLabel promptLabel;
    private javax.swing.JTextField userNameField;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JCheckBox saveToggle;

    /**
     * Answer returned by getPassword(): a new Info set by ok(), or null set by cancel(); it starts
     * as null.
     */
    private Info result = null;

    /**
     * Same as the two-argument form, with empty passwords rejected.
     */
    public AuthenticationDialog(Component dialogAnchor) {
        this(dialogAnchor, false);
    }

    public AuthenticationDialog(Component dialogAnchor,
                                boolean allowEmptyPassword) {
        super(dialogAnchor, Msg.msg("auth.title"), true);
        this.allowEmptyPassword = allowEmptyPassword;

        initialize(
            dialogAnchor, 26);
    }

    /**
     * Lays out a grid with the icon alone in column 0, spanning five rows, and the labels and
     * fields in columns 1 and 2. One GridBagConstraints object is reused for every component, so
     * each step only changes what differs from the previous one. Any setting that is not reset,
     * such as insets, fill, weightx or gridwidth, carries over to the next component.
     */
    protected Component createForm() {
        javax.swing.JPanel form =
            new javax.swing.JPanel(new java.awt.GridBagLayout());
        java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
        gc.insets.top = 5;
        gc.insets.bottom = 5;
        gc.insets.left = 5;
        gc.insets.right = 5;

        javax.swing.JLabel iconLabel = 
            new javax.swing.JLabel(
                new IconResource(AuthenticationDialog.class, "password.png"));
        gc.gridx = 0; gc.gridy = 0;
        gc.gridheight = 5;
        gc.anchor = java.awt.GridBagConstraints.NORTH;
        gc.ipadx = 2; gc.ipady = 2;
        form.add(iconLabel, DialogUtil.px(gc));

        javax.swing.JLabel label = new javax.swing.JLabel(Msg.msg("auth.prompt1"));
        gc.gridx = 1; gc.gridy = 0;
        gc.gridwidth = 2;
        gc.gridheight = 1;
        gc.anchor = java.awt.GridBagConstraints.WEST;
        gc.ipadx = 0; gc.ipady = 0;
        // Removes the bottom gap so the realm line sits right under this label.
        gc.insets.bottom = 0;
        form.add(label, DialogUtil.px(gc));

        // Placeholder text; getPassword() replaces it before the dialog is shown.
        promptLabel = new javax.swing.JLabel("<identifies the authentication realm>");
        gc.gridx = 1; gc.gridy = 1;
        gc.insets.top = 0;
        gc.insets.bottom = 5;
        form.add(promptLabel, DialogUtil.px(gc));

        String userNameString = Msg.msg("auth.userName");
        label = new javax.swing.JLabel(DialogUtil.buttonLabel(userNameString));
        DialogUtil.setDisplayedMnemonic(label, userNameString);
        gc.gridx = 1; gc.gridy = 2;
        gc.gridwidth = 1;
        gc.insets.top = 15;
        form.add(label, DialogUtil.px(gc));

        userNameField = new javax.swing.JTextField(20);
        // Pressing Enter in the field fires the same "ok" command as the OK button, through this
        // dialog's action listener.
        userNameField.setActionCommand("ok");
        userNameField.addActionListener(this);
        gc.gridx = 2; gc.gridy = 2;
        // Only the field column stretches horizontally with the dialog.
        gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        form.add(userNameField, DialogUtil.px(gc));
        label.setLabelFor(userNameField);

        String passwordString = Msg.msg("auth.password");
        label = new javax.swing.JLabel(DialogUtil.buttonLabel(passwordString));
        DialogUtil.setDisplayedMnemonic(label, passwordString);
        gc.gridx = 1; gc.gridy = 3;
        // Undoes the field's fill and weight so the label keeps its natural size.
        gc.fill = java.awt.GridBagConstraints.NONE;
        gc.weightx = 0.0;
        gc.insets.top = 5;
        form.add(label, DialogUtil.px(gc));

        passwordField = new javax.swing.JPasswordField(20);
        passwordField.setActionCommand("ok");
        passwordField.addActionListener(this);
        gc.gridx = 2; gc.gridy = 3;
        gc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        form.add(passwordField, DialogUtil.px(gc));
        label.setLabelFor(passwordField);

        String saveString = Msg.msg("auth.rememberUserInfo");
        saveToggle =  new javax.swing.JCheckBox(DialogUtil.buttonLabel(saveString));
        DialogUtil.setMnemonic(saveToggle, saveString);
        gc.gridx = 1; gc.gridy = 4;
        // The check box spans both the label and field columns, like the two top rows.
        gc.gridwidth = 2; 
        gc.fill = java.awt.GridBagConstraints.NONE;
        gc.weightx = 0.0;
        form.add(saveToggle, DialogUtil.px(gc));

        return form;
    }

    public Info getPassword(Info info) {
        // The realm is wrapped in the localized second prompt line; without a realm the line is
        // left blank.
        promptLabel.setText(info.prompt == null ? "" : Msg.msg("auth.prompt2", info.prompt));
        userNameField.setText(info.userName == null ? "" : info.userName);
        passwordField.setText(info.password == null ? "" : new String(info.password));
        saveToggle.setSelected(info.save);

        // This way when a user hits Enter right away then Ok button gets fired.
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);

        // Focus goes to the user name field before showing, so typing starts there.
        userNameField.requestFocus();
        setVisible(true);

        return result;
    }
    
    /**
     * Checks the fields and, if they pass, publishes a new Info and closes the dialog. A user name
     * that is blank after trimming, such as "  ", flags the field and returns with the dialog
     * still open. An empty password does the same unless allowEmptyPassword is set.
     */
    public void ok() {
        Info info = new Info();

        info.userName = userNameField.getText().trim();
        if (info.userName.length() == 0) {
            DialogUtil.badField(userNameField);
            return;
        }
        // A zero-length array counts as empty, just like null.
        info.password = passwordField.getPassword();
        if (info.password == null || info.password.length == 0) {
            if (allowEmptyPassword == false) {
                DialogUtil.badField(passwordField);
                return;
            }
            // An accepted empty password is stored as a zero-length array, not null.
            info.password = new char[0];
        }
        info.save = saveToggle.isSelected();

        result = info;

        setVisible(false);
        dispose();
    }

    /**
     * Closing without an answer makes getPassword() return null.
     */
    public void cancel() {
        result = null;

        setVisible(false);
        dispose();
    }
}
