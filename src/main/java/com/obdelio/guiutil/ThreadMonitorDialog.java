package com.obdelio.guiutil;

import com.obdelio.util.Console;
import com.obdelio.util.Log;
import com.obdelio.util.StoppableThread;
import com.obdelio.util.ThrowableUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * A modal dialog-box that monitors a <code>StoppableThread</code>
 * thread.
 */
@SuppressWarnings("serial")
public class ThreadMonitorDialog extends JDialog
    implements ActionListener
{
    protected Component parentComponent;
    protected Component dialogAnchor;
    protected JLabel iconLabel;
    protected MultiLineJLabel subTitleLabel;
    protected JTextComponent messages;
    protected JProgressBar progressBar;
    protected JButton cancelButton;
    
    protected String messageLog;
    protected int cancelMaxDuration;

    protected StoppableThread monitoredThread;
    protected Timer monitorTimer;
    protected boolean canceled;
    protected long cancelDate;

    /**
     * Creates a new modal dialog-box in <code>Dialog
     * .DEFAULT_MODALITY_TYPE</code> modality. The methods
     * <code>startThread</code> and <code>attachThread</code> return
     * when the monitored task terminates.
     *
     * <p>Using a {@link ThreadMonitorDialog}:
     * <ol>
     * <li>Define what your background task is going to do in a
     * <code>StoppableThread</code>.
     * <li>Create a {@link ThreadMonitorDialog} with
     * {@link #ThreadMonitorDialog constructor}. Specify whether a
     * progress bar is displayed or not.
     * <li>Call one of the methods
     * {@link ThreadMonitorDialog#startThread startThread} or
     * {@link ThreadMonitorDialog#attachThread attachThread}.
     * </ol>
     *
     * <p><a name="dimensions"></a>
     *
     * You must choose the size (number of rows, number of columns) of
     * the text area that displays feedback messages in the dialog
     * box.
     * 
     * @param parent the component used to determine the parent
     * window of this dialog box
     * @param title the dialog box title
     * @param subTitle the dialog box subtitle (may be
     * <code>null</code>)
     * @param rows the number of rows of the text area that displays
     * feedback messages in the dialog box. If <code>rows</code> is
     * smaller than 1, a placeholder panel is displayed instead, in
     * place of the text area
     * @param columns the width (in columns) of the text area that
     * displays feedback messages in the dialog box. If
     * <code>columns</code> is smaller than 1, a placeholder panel is
     * displayed instead, in place of the text area
     * @param withProgressBar <code>true</code> if a progress bar
     * should be displayed in this dialog box, <code>false</code>
     * otherwise
     */
    public ThreadMonitorDialog(Component parent,
			       String title, String subTitle,
			       int rows, int columns,
			       boolean withProgressBar)
    {
        // The owner window is derived from parent because the superclass constructor must run
        // first; parent itself is kept by initialize.
        super(DialogUtil.getDialogOwner(parent),
	      title, Dialog.DEFAULT_MODALITY_TYPE);
	initialize(parent, subTitle, rows, columns, withProgressBar);
    }
    
    protected void initialize(Component parentComponent, String subTitle,
			      int rows, int columns, boolean withProgressBar)
    {
	messageLog = null;
	cancelMaxDuration = DEFAULT_CANCEL_MAX_DURATION;

	this.parentComponent = parentComponent;
	dialogAnchor = DialogUtil.getDialogAnchor(parentComponent);

        // Closing the window never hides it directly: windowClosing goes through cancel(), so the
        // dialog only goes away once the monitor timer sees the thread is dead.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	
        addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent ev) {
		    cancel();
		}
	    });

	//

	JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new GridBagLayout());

        // Escape sends the "cancel" action command to actionPerformed, which treats anything not
        // coming from the timer as a cancel request.
        contentPane.registerKeyboardAction(this, "cancel",
	    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	//

	GridBagConstraints c = new GridBagConstraints();
	c.insets.top = 5;
	c.insets.left = 5;
	c.anchor = GridBagConstraints.WEST;

	iconLabel = new JLabel(getDefaultIcon());
	c.gridx = 0;
	c.gridy = 0;
	contentPane.add(iconLabel, DialogUtil.px(c));

	subTitleLabel = new MultiLineJLabel(subTitle);
	c.gridx++;
	c.insets.right = 5;
	contentPane.add(subTitleLabel, DialogUtil.px(c));

	// 

	JComponent scrollPane;

	// Both rows and columns must be positive to get a text area; otherwise messages stays null and
	// every doXXXMessage method becomes a no-op.
	if (rows > 0 && columns > 0) {
	    messages = createMessages(rows, columns);
	    scrollPane = createMessagesScroller(messages, rows, columns);
	} else {
	    messages = null;
	    scrollPane = new JPanel();
	    // The placeholder keeps the dialog from collapsing to the icon and subtitle when there is
	    // no text area.
	    scrollPane.setPreferredSize(DialogUtil.pxDimension(250, 10));
	}

	c.gridx = 0;
	c.gridy++;
	c.gridwidth = 2;
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0;
	c.weighty = 1.0;
	contentPane.add(scrollPane, DialogUtil.px(c));

	//

	JPanel buttons = new JPanel(new GridBagLayout());

	// gridx and gridwidth are still 0 and 2 from the previous row, so the button panel spans both
	// columns too.
	c.gridy++;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0;
	c.weighty = 0.0;
	c.insets.top = 5;
	c.insets.bottom = 5;
	contentPane.add(buttons, DialogUtil.px(c));

	GridBagConstraints b = new GridBagConstraints();
	b.gridx = 0;
	b.gridy = 0;
	b.anchor = GridBagConstraints.EAST;

	// With a progress bar, it takes all extra width and the Cancel button moves to column 1 with a
	// 5 pixel gap; without one, the button sits alone at column 0, anchored EAST.
	if (withProgressBar) {
	    progressBar = new JProgressBar(0, 100);
	    b.fill = GridBagConstraints.HORIZONTAL;
	    b.weightx = 1.0;
	    b.anchor = GridBagConstraints.WEST;
	    buttons.add(progressBar, DialogUtil.px(b));
	    b.gridx++;
	    b.fill = GridBagConstraints.NONE;
	    b.weightx = 0.0;
	    b.insets.left = 5;
	}

	cancelButton = new JButton();
	DialogUtil.setCancelText(cancelButton);
	cancelButton.setActionCommand("cancel");
	cancelButton.addActionListener(this);
	buttons.add(cancelButton, DialogUtil.px(b));

	//

	pack();
	setResizable(true);
    }

    /**
     * Subclasses may override this to return any JTextComponent; doAnimateLastLine only works when
     * it is a JTextArea.
     */
    protected JTextComponent createMessages(int rows, int columns)
    {
	JTextArea textarea = new JTextArea(rows, columns);
	textarea.setFont(AWTUtil.pxDeriveFont(textarea.getFont(), Font.PLAIN,
					      -1));
	textarea.setEditable(false);
	textarea.setLineWrap(true);
	textarea.setWrapStyleWord(true);
	textarea.setBackground(Color.white);
	textarea.setForeground(Color.black);

	return textarea;
    }

    /**
     * rows and columns are unused here because the JTextArea already sizes itself from them;
     * overrides may use them to size the scroller.
     */
    protected JScrollPane createMessagesScroller(JTextComponent messages,
						 int rows, int columns)
    {
	return DialogUtil.createScrollPane(messages);
    }

    /**
     * Gets/sets the icon displayed at the left side of the dialog
     * box.
     *
     * @param icon the icon displayed at the left side of the dialog
     * box. If <code>icon</code> is <code>null</code>, a default icon
     * is used
     */
    public void setIcon(Icon icon)
    {
	if (icon == null)
	    icon = getDefaultIcon();
	iconLabel.setIcon(icon);
    }

    protected static Icon getDefaultIcon()
    {
	return new IconResource(ThreadMonitorDialog.class, 
	    "wait.png");
    }

    /**
     * Gets/sets the icon displayed at the left side of the dialog
     * box.
     *
     * @return the icon displayed at the left side of the dialog box
     */
    public Icon getIcon() {return iconLabel.getIcon();}

    /**
     * Selects the indeterminate form of the progressbar.
     *
     * @param b <code>true</code> for the indeterminate form of the
     * progressbar, <code>false</code> for the standard form
     */
    public void setIndeterminateProgressBar(boolean b)
    {
	if (progressBar != null)
	    progressBar.setIndeterminate(b);
    }

    /**
     * Queries which form of the progressbar is currently selected.
     *
     * @return <code>true</code> for the indeterminate form of the
     * progressbar, <code>false</code> for the standard form
     */
    public boolean isIndeterminateProgressBar() 
    {
	return progressBar == null ? false : progressBar.isIndeterminate();
    }

    /**
     * Gets/sets whether when calling {@link #setMessage setMessage}
     * or {@link #appendMessage appendMessage} methods also
     * automatically sends the feedback message(s) to a {@link Log
     * log}.
     *
     * @param messageLog the name of the {@link Log log} to which
     * messages sent to this <code>ThreadMonitorDialog</code> should
     * be also automatically sent. If <code>messageLog</code> is
     * <code>null</code>, messages are not logged
     */
    public void setMessageLog(String messageLog)
    {
	this.messageLog = messageLog;
    }

    /**
     * Gets/sets whether when calling {@link #setMessage setMessage}
     * or {@link #appendMessage appendMessage} methods also
     * automatically sends the feedback message(s) to a {@link Log
     * log}.
     *
     * @return the name of the {@link Log log} to which
     * messages sent to this <code>ThreadMonitorDialog</code> should
     * be also automatically sent. If it is
     * <code>null</code>, messages are not logged
     */
    public String getMessageLog() {return messageLog;}

    /**
     * Default value for the <code>CancelMaxDuration</code> property.
     */
    protected static final int DEFAULT_CANCEL_MAX_DURATION = 10000;

    /**
     * Gets/sets the maximum duration for the <em>Cancel</em> button
     * to work. While the <em>Cancel</em> button is pressed, the
     * monitored thread gets a maximum time of
     * <code>cancelMaxDuration</code> milliseconds to actually stop
     * itself. If the thread still has not stopped itself after more
     * than <code>cancelMaxDuration</code> milliseconds, the thread is
     * killed.
     * 
     * @param cancelMaxDuration the maximum number of milliseconds to
     * give the monitored thread to respond to being interrupted
     * before actually killing the thread. If
     * <code>cancelMaxDuration</code> is smaller than or equal to zero
     * the thread is only interrupted (it is never killed), see
     * <code>StoppableThread.requestStop</code>. Default value for
     * <code>cancelMaxDuration</code> is 10000
     */
    public void setCancelMaxDuration(int cancelMaxDuration)
    {
	this.cancelMaxDuration = cancelMaxDuration;
    }

    /**
     * Gets/sets the maximum duration for the <em>Cancel</em> button
     * to work. While the <em>Cancel</em> button is pressed, the
     * monitored thread gets a maximum time of
     * <code>cancelMaxDuration</code> milliseconds to actually stop
     * itself. If the thread still has not stopped itself after more
     * than <code>cancelMaxDuration</code> milliseconds, the thread is
     * killed.
     * 
     * @return the maximum number of milliseconds to give the
     * monitored thread to respond to being interrupted before
     * actually killing the thread. If <code>cancelMaxDuration</code>
     * is smaller than or equal to zero the thread is only interrupted
     * (it is never killed), see <code>StoppableThread.requestStop</code>.
     * The default value for <code>cancelMaxDuration</code> is 10000
     */
    public int getCancelMaxDuration() {return cancelMaxDuration;}

    /**
     * Starts the monitored thread and blocks until the task is
     * finished or canceled.
     *
     * @param thread the thread which should be monitored. It must not
     * have been started already
     * 
     * @return <code>true</code> if the monitored task ran to its
     * normal completion, <code>false</code> if it was canceled (or
     * equivalently, was interrupted, see
     * <code>StoppableThread.requestStop()</code>). Once a thread is
     * canceled, the return value is <code>false</code> even if the
     * thread is ignoring interruption and later manages to complete
     * its task
     */
    public boolean startThread(StoppableThread thread)
    {
	return doAttachThread(thread, true);
    }

    /**
     * Attaches this <code>ThreadMonitorDialog</code> to the monitored
     * thread and blocks until the task is finished or canceled.
     *
     * @param thread the thread which should be monitored. This
     * thread is expected to be already running
     *
     * @return <code>true</code> if the monitored task ran to its
     * normal completion, <code>false</code> if it was canceled (or
     * equivalently, was interrupted, see
     * <code>StoppableThread.requestStop()</code>). Once a thread is
     * canceled, the return value is <code>false</code> even if the
     * thread is ignoring interruption and later manages to complete
     * its task
     */
    public boolean attachThread(StoppableThread thread)
    {
	return doAttachThread(thread, false);
    }

    /**
     * Runs on the calling thread, normally the event dispatch thread, and blocks inside
     * setVisible(true) because the dialog is modal. Each call resets the cancel state, so one
     * dialog may be reused for several threads.
     */
    protected boolean doAttachThread(StoppableThread monitoredThread,
				     boolean startThread)
    {
	this.monitoredThread = monitoredThread;

	// Polls every 250 ms; coalescing drops piled-up ticks so a busy event queue never runs
	// monitor() in bursts.
	monitorTimer = new Timer(250, this);
	monitorTimer.setRepeats(true);
	monitorTimer.setCoalesce(true);

	canceled = false;
	cancelDate = -1L;
	doClearMessages();
	if (progressBar != null)
	    progressBar.setValue(0);
	cancelButton.setEnabled(true);

	pack();
	setLocationRelativeTo(dialogAnchor);

	// The thread is started before the timer, so the first tick already sees it alive unless it
	// finished at once, in which case the dialog is dismissed on that tick.
	if (startThread)
	    this.monitoredThread.start();
	monitorTimer.start();
	// Blocks until monitor() hides the dialog after the thread has died.
	setVisible(true);
	// We return when the dialog is dismissed.

	monitorTimer.stop();
	monitorTimer = null;
	this.monitoredThread = null;

	// A thread that completes after a cancel still reports false, because canceled is only reset
	// at the next attach.
	return (!canceled);
    }

    public void actionPerformed(ActionEvent ev)
    {
	if (ev.getSource() == monitorTimer)
	    monitor();
	else
	    cancel();
    }

    protected void monitor()
    {
	// While the thread is alive the dialog stays up; after a cancel, an unresponsive thread is
	// killed once cancelMaxDuration ms have passed since cancelDate, checked at the next 250 ms
	// tick.
	if (monitoredThread != null && monitoredThread.isAlive()) {
	    int cancelMaxDuration = this.cancelMaxDuration;

	    if (canceled &&
		cancelMaxDuration > 0 &&
		System.currentTimeMillis() - cancelDate >= cancelMaxDuration) {
		// Kill the imperturbable.
		monitoredThread.kill();
	    }

	    return;
	}

	// isShowing() guards against a tick that arrives after the dialog was already disposed, so the
	// cancel message is appended only once.
	if (isShowing()) {
	    if (canceled)
		doAppendMessage(Msg.msg("TMD.taskCanceledByUser"),
				Log.Level.INFO);

	    setVisible(false);
	    dispose();
	}
    }

    protected void cancel()
    {
	// Disabling the button makes the request one-shot: further clicks, Escape presses or window
	// closings are ignored until the next attach.
	if (cancelButton.isEnabled() && isShowing()) {
	    cancelButton.setEnabled(false);
	    canceled = true;
            
	    if (monitoredThread != null)
		monitoredThread.requestStop();

	    // cancelDate is taken after requestStop() returns, so the kill delay counts from that
	    // moment, not from the click.
	    cancelDate = System.currentTimeMillis();
	
	    // Beware: requestStop() may return without waiting
	    // (for the imperturbable monitoredThread) so we cannot
	    // close the dialog immediately.

	    String durationMsg = "";
	    int cancelMaxDuration = this.cancelMaxDuration;
	    if (cancelMaxDuration > 0) {
		// Whole seconds by integer division: 10000 gives 10, and 999 gives 0.
		durationMsg = " " +
		    Msg.msg("TMD.waitCancelAtMost",
			    cancelMaxDuration / 1000);
	    }

	    doAppendMessage(Msg.msg("TMD.tryingToCancelTask", durationMsg),
			    Log.Level.INFO);
	}
    }

    /**
     * Queries whether the latest use of this dialog-box was
     * terminated using <em>Cancel</em> button.
     * 
     * @return <code>true</code> if the "Cancel" button was pressed,
     * <code>false</code> otherwise
     */
    public boolean isCanceled() {return canceled;}

    /**
     * Sets the progress indicator to the provided ratio. This method
     * may be called from any thread; the update is performed in the
     * event dispatch thread.
     * 
     * @param step the current step, out of a total of
     * <code>stepCount</code> as given by the
     * <code>stepCount</code> argument. This value should range
     * between 0 and <code>stepCount</code>
     * @param stepCount the total number of steps. This value should
     * be positive
     */
    public void setProgress(final int step, final int stepCount)
    {
	// Blocks the worker thread until the EDT has applied the update, so progress and messages
	// always appear in call order.
	invokeAndWait(new Runnable() {
		public void run() {doSetProgress(step, stepCount);}
	    });
    }

    /**
     * Replaces the content of the feedback area by specified message,
     * logged at {@link Log.Level#INFO INFO} level. This method may be
     * called from any thread; the update is performed in the event
     * dispatch thread.
     * 
     * @param message the message to display. <code>Message</code> can
     * contain one or more lines.
     */
    public void setMessage(String message)
    {
	setMessage(message, Log.Level.INFO);
    }

    /**
     * Replaces the content of the feedback area by specified message.
     * This method may be called from any thread; the update is
     * performed in the event dispatch thread.
     * 
     * @param message the message to display. <code>Message</code> can
     * contain one or more lines.
     * @param level the {@link Log.Level log level} associated with
     * the message, used by the optional logging facility, see
     * {@link #setMessageLog setMessageLog}
     */
    public void setMessage(final String message, final Log.Level level)
    {
	invokeAndWait(new Runnable() {
		public void run() {doSetMessage(message, level);}
	    });
    }
    
    /**
     * To convert a <code>Console.MessageType</code> to a
     * {@link Log.Level}.
     */
    public static Log.Level toLogLevel(Console.MessageType type)
    {
	switch (type) {
	case ERROR:
	    return Log.Level.ERROR;

	case WARNING:
	    return Log.Level.WARNING;

	case INFO:
	    return Log.Level.INFO;

	case VERBOSE:
	    return Log.Level.VERBOSE;

	case DEBUG: default:
	    return Log.Level.DEBUG;
	}
    }

    /**
     * Appends a message at the bottom of the feedback area, logged
     * at {@link Log.Level#INFO INFO} level. This method may be called
     * from any thread; the update is performed in the event dispatch
     * thread.
     * 
     * @param message the message to append. <code>Message</code> can
     * contain one or more lines.
     */
    public void appendMessage(final String message)
    { 
	appendMessage(message, Log.Level.INFO);
    }

    /**
     * Appends a message at the bottom of the feedback area. This
     * method may be called from any thread; the update is performed
     * in the event dispatch thread.
     * 
     * @param message the message to append. <code>Message</code> can
     * contain one or more lines.
     * @param level the {@link Log.Level log level} associated with
     * the message, used by the optional logging facility, see
     * {@link #setMessageLog setMessageLog}
     */
    public void appendMessage(final String message, final Log.Level level)
    { 
	invokeAndWait(new Runnable() {
		public void run() {doAppendMessage(message, level);}
	    });
    }

    public void animateLastLine(final String line, final boolean firstFrame)
    {
	invokeAndWait(new Runnable() {
		public void run() {doAnimateLastLine(line, firstFrame);}
	    });
    }

    //

    protected static final void invokeAndWait(Runnable runnable)
    {
	// Running directly on the EDT avoids the Error that SwingUtilities.invokeAndWait throws when
	// called from that thread.
	try {
	    if (SwingUtilities.isEventDispatchThread())
		runnable.run();
	    else
		SwingUtilities.invokeAndWait(runnable);
	} catch (InterruptedException ex) {
	    Thread.currentThread().interrupt();
	} catch (Exception ex) {
	    Throwable cause = ex;
	    // Exceptions thrown inside the runnable arrive wrapped; the real cause is unwrapped before
	    // it is printed.
	    if (ex instanceof InvocationTargetException) {
		cause = ((InvocationTargetException) ex).getCause();
	    }
	    
	    System.err.println("internal error in ThreadMonitorDialog:");
	    System.err.println(ThrowableUtil.detailedReason(cause));
	}
    }

    protected void doSetProgress(int step, int stepCount)
    {
	if (progressBar == null)
	    return;

	// Integer percent, for example step 3 of 8 gives 300/8 = 37. A stepCount of 0 throws
	// ArithmeticException, which invokeAndWait catches and prints.
	int percent = (step * 100) / stepCount;

	// Skipping unchanged values avoids repaints when steps are finer than 1%.
	if (progressBar.getValue() != percent)
	    progressBar.setValue(percent);
    }

    protected void doClearMessages() 
    {
	if (messages == null)
	    return;

	messages.setText("");
    }

    protected void doSetMessage(String message, Log.Level level) 
    {
	if (messages == null)
	    return;

	// Every message ends with a newline so the next append starts a fresh line; the caret goes
	// back to the top.
	messages.setText(message + '\n');
	messages.setCaretPosition(0);

	if (messageLog != null)
	    Log.getLog(messageLog).log(level, message);
    }

    protected void doAppendMessage(String message, Log.Level level)
    {
	if (messages == null)
	    return;

	Document document = messages.getDocument();
	try {
	    document.insertString(document.getLength(), message + '\n', null);
	} catch (BadLocationException ex) {
	    // Ignore.
	}
	
	// Moving the caret to the end scrolls the text area so the newest message is visible.
	messages.setCaretPosition(document.getLength());

	if (messageLog != null)
	    Log.getLog(messageLog).log(level, message);
    }
    
    /**
     * The first frame appends without a newline and later frames replace that last line in place,
     * so callers must not append other messages between frames.
     */
    protected void doAnimateLastLine(String line, boolean firstFrame)
    {
	JTextArea textarea = messageArea();
	if (textarea == null)
	    return;
	
	if (firstFrame) {
	    textarea.append(line);
	    return;
	}
	
	int lineCount = textarea.getLineCount();
	// getLineCount() is always at least 1 for a JTextArea, so the last line index is lineCount -
	// 1.
	if (lineCount <= 0)
	    return;

	--lineCount;
	int lineStartOffset, lineEndOffset;
	
	try {
	    lineStartOffset = textarea.getLineStartOffset(lineCount);
	    lineEndOffset = textarea.getLineEndOffset(lineCount);
	} catch (BadLocationException ex) {
	    ex.printStackTrace(); // About as much we can do.
	    return;
	}
	    
	textarea.replaceRange(line, lineStartOffset, lineEndOffset);
    } 

    protected JTextArea messageArea()
    {
	// The instanceof test alone already rejects null.
	if (messages == null || !(messages instanceof JTextArea))
	    return null;

	return (JTextArea) messages;
    }
}
