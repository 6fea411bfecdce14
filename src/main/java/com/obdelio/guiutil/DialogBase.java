/*
 * A base for Swing dialogs. Subclasses supply a form through createForm, and initialize places it
 * on row 0 of a GridBagLayout content pane, with a button row below it. The window close box and
 * the Escape key are routed to close or cancel, depending on the style flags. Each button carries
 * an action command, and actionPerformed uses reflection to call the public method of that name on
 * the runtime class. The static showDialog methods wrap any component in a modal DialogImpl and
 * report whether OK was chosen.
 */
package com.obdelio.guiutil;

import com.obdelio.util.ThrowableUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Base class implementing a dialog box.
 */
public abstract class DialogBase extends JDialog implements ActionListener
{
	/**
	 * Style bits are combined with bitwise OR and tested with AND. For example, STYLE_MODAL |
	 * STYLE_OK_CANCEL_BUTTONS is 0x0011.
	 */
	protected static final int STYLE_MODAL = 0x0001;
	protected static final int STYLE_RESIZABLE = 0x0002;
	protected static final int STYLE_FORM_MARGINS = 0x0004;
	protected static final int STYLE_BUTTONS_VGAP = 0x0008;
	protected static final int STYLE_OK_CANCEL_BUTTONS = 0x0010;
	protected static final int STYLE_CLOSE_BUTTON = 0x0020;
	protected static final int STYLE_HELP_BUTTON = 0x0040;
	protected static final int STYLE_BUTTONS_AT_RIGHT = 0x0080;

	protected Component parentComponent;
	protected Component dialogAnchor;
	/**
	 * When OK/Cancel buttons are used, OK is at index 0 and the Cancel or Close button is last.
	 * showDialog makes index 0 the default button.
	 */
	protected JButton[] dialogButtons;
	protected JButton helpButton;

	/**
	 * initialize runs inside this constructor and calls createForm. That happens before the
	 * subclass constructor body runs, so createForm cannot rely on fields that the subclass
	 * assigns there.
	 */
	protected DialogBase(Component parent, String title, int style)
	{
		this(DialogUtil.getDialogOwner(parent),
		     title,
		     (style & STYLE_MODAL) != 0);
		initialize(parent, style);
	}

	/**
	 * Leaves initialize to the caller, so a subclass can set its fields first.
	 */
	protected DialogBase(Component parent, String title, boolean modal)
	{
		super(
			DialogUtil.getDialogOwner(parent),
			title,
			(modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS)
		);
	}

	protected void initialize(Component parentComponent_, final int style)
	{
		parentComponent = parentComponent_;
		dialogAnchor = DialogUtil.getDialogAnchor(parentComponent);

		// The default close action is disabled so that the listener below decides. The close box
		// calls close() for the close-button style and cancel() otherwise.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				if ((style & STYLE_CLOSE_BUTTON) != 0)
					close();
				else
					cancel();
			}
		});

		JPanel contentPane = (JPanel)getContentPane();
		contentPane.setLayout(new GridBagLayout());
		// Escape sends the same command string as the matching button through actionPerformed, so
		// both paths end in the same method.
		contentPane.registerKeyboardAction(
			this, 
			(style & STYLE_CLOSE_BUTTON) != 0 ? "close" : "cancel", 
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
		);

		GridBagConstraints constraints = new GridBagConstraints();
		// Without STYLE_FORM_MARGINS, the insets stay zero around the form.
		if ((style & STYLE_FORM_MARGINS) != 0) {
			constraints.insets.top  = 5;
			constraints.insets.bottom  = 5;
			constraints.insets.left  = 5;
			constraints.insets.right  = 5;
		}

		constraints.anchor = GridBagConstraints.CENTER;
		constraints.gridx = 0;
		constraints.gridy = 0;

		// The form row takes all the extra space when the dialog is resized. The button row below
		// has weight 0, so it keeps its packed size.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1;
		constraints.weighty = 1;
		contentPane.add(createForm(), DialogUtil.px(constraints));

		++constraints.gridy;

		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0;
		constraints.weighty = 0;
		// The button row always gets 5 pixels below and at the sides. The top gap is 15 with
		// STYLE_BUTTONS_VGAP and 0 otherwise.
		if ((style & STYLE_BUTTONS_VGAP) != 0)
			constraints.insets.top = 15;
		else
			constraints.insets.top = 0;
		constraints.insets.bottom = 5;
		constraints.insets.left  = 5;
		constraints.insets.right = 5;
		// createButtonsPane may change constraints.anchor. An override may return null to leave
		// out the button row.
		Component buttonsPane = createButtonsPane(style, constraints);
		if (buttonsPane != null)
			contentPane.add(buttonsPane, DialogUtil.px(constraints));

		// pack sizes the dialog to the preferred size of its children before resizing is locked or
		// unlocked.
		pack();

		setResizable((style & STYLE_RESIZABLE) != 0);
	}

	protected Component createButtonsPane(int style, GridBagConstraints constraints)
	{
		// Children.

		int nbuttons = ((style & STYLE_CLOSE_BUTTON) != 0) ? 1 : 2;
		// One slot with the close style, otherwise two. The help button is kept outside this
		// array.
		dialogButtons = new JButton[nbuttons];

		// Example: STYLE_OK_CANCEL_BUTTONS | STYLE_HELP_BUTTON gives nbuttons 2 and ncolumns 3,
		// laid out as OK, Help, Cancel.
		int ncolumns = nbuttons;
		if ((style & STYLE_HELP_BUTTON) != 0)
			++ncolumns;

		// A tighter 5-pixel gap is used when the buttons sit at the right, and 10 pixels
		// otherwise.
		int gap = ((style & STYLE_BUTTONS_AT_RIGHT) != 0) ? 5 : 10;

		JPanel panel = new JPanel(DialogUtil.pxGridLayout(1, ncolumns, gap, 0));

		int i = 0;

		if ((style & STYLE_OK_CANCEL_BUTTONS) != 0) {
			dialogButtons[i] = new JButton();
			DialogUtil.setOKText(dialogButtons[i]);
			dialogButtons[i].setActionCommand("ok");
			dialogButtons[i].addActionListener(this);
			panel.add(dialogButtons[i]);
			++i;
		}

		if ((style & STYLE_HELP_BUTTON) != 0) {
			helpButton = new JButton();
			DialogUtil.setHelpText(helpButton);
			panel.add(helpButton);

			// Gives the help button a default id taken from the class name until a subclass
			// supplies its own.
			setHelpId(null);
		}

		// i is 1 after an OK button and 0 otherwise, so this final button fills the last slot.
		dialogButtons[i] = new JButton();

		if ((style & STYLE_OK_CANCEL_BUTTONS) != 0) {
			DialogUtil.setCancelText(dialogButtons[i]);
			dialogButtons[i].setActionCommand("cancel");
		} else {
			DialogUtil.setCloseText(dialogButtons[i]);
			dialogButtons[i].setActionCommand("close");
		}

		dialogButtons[i].addActionListener(this);
		panel.add(dialogButtons[i]);

		// Pane.

		if ((style & STYLE_BUTTONS_AT_RIGHT) != 0)
			constraints.anchor = GridBagConstraints.EAST;

		return panel;
	}

	public void setHelpId(String id)
	{
		if (helpButton != null) {
			if (id == null) {
				// For a nested class, '$' becomes '.', so
				// com.obdelio.guiutil.DialogBase$DialogImpl becomes
				// com.obdelio.guiutil.DialogBase.DialogImpl. The method does nothing when there is
				// no help button.
				id = getClass().getName();
				if (id.indexOf('$') >= 0)
					id = id.replace('$', '.');
			}

			DialogUtil.configureHelpButton(helpButton, id);
		}
	}

	protected abstract Component createForm();

	public Component getParentComponent()
	{
		return parentComponent;
	}

	/**
	 * A null or empty command is ignored. getMethod finds only public methods, including inherited
	 * ones. A failure inside the called method is printed to standard error and not rethrown.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		if (command != null && command.length() > 0) {
			Class<?> cls = getClass();

			Method method = null;
			try {
				method = cls.getMethod(command, NO_PARAMETER_TYPES);
			} catch (NoSuchMethodException ignored) {
			}
			if (method != null) {
				try {
					method.invoke(this, NO_ARGUMENTS);
				} catch (Exception ex) {
					reportActionError(cls, command, 
							  ThrowableUtil.detailedReason(ex));
				}
				return;
			}

			try {
				// If there is no no-argument method, an int overload receives the event's modifier
				// mask, such as the Shift or Ctrl state.
				method = cls.getMethod(command, INT_PARAMETER_TYPES);
			} catch (NoSuchMethodException ignored) {
			}
			if (method != null) {
				try {
					method.invoke(this, e.getModifiers());
				} catch (Exception ex) {
					reportActionError(cls, command, 
							  ThrowableUtil.detailedReason(ex));
				}
				return;
			}

			// JComboBox fires "comboBoxEdited" when an editable combo is edited. It is skipped
			// silently because such events rarely have a handler.
			if (!"comboBoxEdited".equals(command))
				reportActionError(cls, command, 
					  "no corresponding public method");
		}
	}
	/**
	 * Shared empty arrays, so a reflective lookup or call allocates nothing.
	 */
	private static final Class<?>[] NO_PARAMETER_TYPES = new Class<?>[0];
	private static final Object[] NO_ARGUMENTS = new Object[0];
	private static final Class<?>[] INT_PARAMETER_TYPES = new Class<?>[] {
		int.class
	};

	private final void reportActionError(Class<?> cls, String command, 
					     String reason)
	{
		System.err.println("Dialog box " + cls.getName() + 
			": cannot invoke command \"" + command + "\":\n" + 
			reason);
	}

	/**
	 * Subclasses must override whichever of ok, cancel and close their style uses. Reached through
	 * a button, this exception is only printed. Reached through the close box, it propagates.
	 */
	public void ok()
	{
		throw new RuntimeException("ok() must be implemented by subclass");
	}

	public void cancel()
	{
		throw new RuntimeException("cancel() must be implemented by subclass");
	}

	public void close()
	{
		throw new RuntimeException("close() must be implemented by subclass");
	}

	protected void initGlassPane()
	{
		DialogUtil.initGlassPane(this);
	}

	public void waitCursor(boolean wait)
	{
		DialogUtil.waitCursor(this, wait);
	}

	/**
	 * Both overloads build a modal DialogImpl, because its constructor passes true whatever
	 * STYLE_MODAL says. They return true only if ok() ran.
	 */
	public static boolean showDialog(Dialog owner, String title, int style, 
		Component form, Component focusComponent, Icon icon, 
		String message)
	{
		return (new DialogImpl(owner, title, style, 
				form, icon, message)).
			showDialog(focusComponent);
	}

	public static boolean showDialog(Component parent, String title, int style, 
		Component form, Component focusComponent, Icon icon, 
		String message)
	{
		return (new DialogImpl(parent, title, style, 
				form, icon, message)).
			showDialog(focusComponent);
	}

	private static final class DialogImpl extends DialogBase
	{
		private Component form;
		private Icon icon;
		private String message;
		private boolean ok;

		/**
		 * Uses the boolean constructor so that form, icon and message are assigned in init before
		 * initialize calls createForm.
		 */
		public DialogImpl(Component parent, String title, int style, 
			Component form, Icon icon, String message)
		{
			super(parent, title, true);
			init(parent, style, form, icon, message);
		}

		private void init(Component parent, int style, 
			Component form_, Icon icon_, String message_)
		{
			form = form_;
			icon = icon_;
			message = message_;
			super.initialize(parent, style);
		}

		/**
		 * With both icon and message, the icon sits at (0,0) spanning two rows, the message at
		 * (1,0) and the form at (1,1). With the message only, the form sits at (0,1). With the
		 * icon only, the form sits at (1,0).
		 */
		protected Component createForm()
		{
			if (icon == null && message == null)
				return form;

			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();

			constraints.gridx = 0;
			constraints.gridy = 0;

			if (icon != null) {
				JLabel label = new JLabel(icon);

				constraints.gridheight = message != null ? 2 : 1;
				constraints.anchor = GridBagConstraints.NORTH;
				constraints.insets.right  = 5;
				panel.add(label, DialogUtil.px(constraints));

				++constraints.gridx;

				constraints.gridheight = 1;
			}

			if (message != null) {
				MultiLineJLabel label = new MultiLineJLabel(message);

				constraints.anchor = GridBagConstraints.NORTHWEST;
				constraints.insets.right  = 0;
				constraints.insets.bottom  = 5;
				panel.add(label, DialogUtil.px(constraints));

				++constraints.gridy;
			}

			constraints.fill = GridBagConstraints.BOTH;
			constraints.weightx = 1;
			constraints.weighty = 1;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.insets.right  = 0;
			constraints.insets.bottom  = 0;
			panel.add(form, DialogUtil.px(constraints));

			return panel;
		}

		/**
		 * The flag is set before hiding, because hiding a modal dialog returns control to the
		 * blocked setVisible(true) in showDialog.
		 */
		public void ok()
		{
			ok = true;

			setVisible(false);
			dispose();
		}

		public void cancel()
		{
			setVisible(false);
			dispose();
		}

		public void close()
		{
			setVisible(false);
			dispose();
		}

		/**
		 * The flag is reset before showing. Since the dialog is modal, setVisible(true) blocks
		 * until ok, cancel or close hides it, and then the flag is read.
		 */
		public boolean showDialog(Component focusComponent)
		{
			// Enter triggers button 0, which is OK when OK/Cancel buttons are shown.
			getRootPane().setDefaultButton(dialogButtons[0]);

			pack();
			setLocationRelativeTo(dialogAnchor);

			if (focusComponent != null)
				focusComponent.requestFocus();

			// Show.

			ok = false;
			setVisible(true);
			return ok;
		}
	}
}
