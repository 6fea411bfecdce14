package com.obdelio.guiutil;

import com.obdelio.util.Console;
import com.obdelio.util.Log;
import com.obdelio.util.ProgressMonitor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** An implementation of ProgressMonitor for displaying the progress and error
 * messages of a PossiblyLengthyTask to a {@link ThreadMonitorDialog}.
 *
 */
public final class PossiblyLengthyTaskMonitor implements ProgressMonitor {
    /**
     * Filled in by another thread once the dialog exists; the AtomicReference makes that write
     * visible to the task thread.
     */
    public final AtomicReference<ThreadMonitorDialog> monitorDialog;

    public final String messageLog;

    // If zero no animation.
    private int animateMillis;

    private int stepCount;
    private int step;

    // If messages are emitted while the ThreadMonitorDialog is missing
    // because its display is delayed, these messages are stored in a buffer
    // which will be flushed as soon as the ThreadMonitorDialog is available.
    private ArrayList<Object> messages;

    /**
     * Once non-null, it is cached and the reference is never read again.
     */
    private ThreadMonitorDialog threadMonitorDialog;

    /**
     * @param monitorDialog a reference to the ThreadMonitorDialog that will be
     * used to display the progress and error messages of the task. Must be
     * non-null.
     * @param messageLog the name of the Log to which messages are also sent.
     * May be null.
     */
    public PossiblyLengthyTaskMonitor(AtomicReference<ThreadMonitorDialog> monitorDialog,
				      String messageLog) {
	this.monitorDialog = monitorDialog;
        this.messageLog = messageLog;

	// Holds alternating entries: the message String at even indices and its Console.MessageType at
	// odd ones. It is never cleared.
	messages = new ArrayList<Object>();
    }

    /**
     * @param millis if positive, {@link #step} and {@link #message} sleep the
     * calling thread that many milliseconds.
     */
    public void setAnimateMillis(int millis) {
	animateMillis = millis;
    }

    /** @see #setAnimateMillis */
    public int getAnimateMillis() {
	return animateMillis;
    }

    // ProgressMonitor

    @Override
    public void start() {
    }

    /** Captures <em>stepCount</em> (the maximum number of steps if known;
     * zero if completely unknown) in order to compute the percentage of
     * progress on the JProgressBar contained in the ThreadMonitorDialog.
     */
    @Override
    public boolean stepCount(int stepCount) {
	this.stepCount = stepCount;

        boolean canceled = false;
	
	// Checked before the lookup, so the buffer is replayed exactly once, by the first call that
	// finds the dialog.
	final boolean dialogWasMissing = (threadMonitorDialog == null);
	final ThreadMonitorDialog md = getThreadMonitorDialog();

        if (md != null) {
	    if (dialogWasMissing) {
		addBufferedMessages(md);
	    }

            canceled = md.isCanceled();
        }
        
        // Returns false only when the dialog reports cancellation; before the dialog exists the
        // answer is always true.
        return !canceled;
    }

    private ThreadMonitorDialog getThreadMonitorDialog() {
	if (threadMonitorDialog == null) {
	    threadMonitorDialog = monitorDialog.get();
	}

	return threadMonitorDialog;
    }

    private void addBufferedMessages(ThreadMonitorDialog md) {
	int n = messages.size();

	if (n > 0) {
	    // The first buffered message replaces the dialog's message; the others are appended.
	    md.setMessage((String) messages.get(0),
			     ThreadMonitorDialog.toLogLevel((Console.MessageType) messages.get(1)));

	    for (int i = 2; i < n; i += 2) {
		md.appendMessage((String) messages.get(i),
				    ThreadMonitorDialog.toLogLevel((Console.MessageType) messages.get(i+1)));
	    }
	}
    }

    @Override
    public boolean step(int step) {
	this.step = step;

        boolean canceled = false;
	
	final boolean dialogWasMissing = (threadMonitorDialog == null);
	final ThreadMonitorDialog md = getThreadMonitorDialog();

        if (md != null) {
	    // With a step count of zero (unknown), the progress bar is left untouched.
	    if (stepCount > 0) {
		md.setProgress(step, stepCount);
	    }

	    if (dialogWasMissing) {
		addBufferedMessages(md);
	    }

            canceled = md.isCanceled();
        }
        
	// A positive animateMillis deliberately slows the task so progress is visible; an interrupt
	// ends the pause and is kept for the task.
	if (animateMillis > 0) {
	    try {
		Thread.sleep(animateMillis);
	    } catch (InterruptedException ex) {
		Thread.currentThread().interrupt();
	    }
	}

        return !canceled;
    }

    /** Buffers the <em>message</em> and its associated
     * <em>messageType</em>, sends it to the message log if any and displays
     * it in the ThreadMonitorDialog once available, along with any previously
     * buffered message.
     */
    @Override
    public boolean message(String message, Console.MessageType messageType) {
	// Buffered before the dialog check, so on the first call that finds the dialog this message is
	// shown by the replay and not appended a second time.
	messages.add(message);
	messages.add(messageType);

	Log.Level level = ThreadMonitorDialog.toLogLevel(messageType);

	if (messageLog != null) {
	    Log.getLog(messageLog).log(level, message);
	}

        boolean canceled = false;

	final boolean dialogWasMissing = (threadMonitorDialog == null);
	final ThreadMonitorDialog md = getThreadMonitorDialog();

        if (md != null) {
	    if (dialogWasMissing) {
		addBufferedMessages(md);
	    } else {
		md.appendMessage(message, level);
	    }

            canceled = md.isCanceled();
        }
	
	if (animateMillis > 0) {
	    try {
		Thread.sleep(animateMillis);
	    } catch (InterruptedException ex) {
		Thread.currentThread().interrupt();
	    }
	}

        return !canceled;
    }

    @Override
    public void stop() {
    }
}
