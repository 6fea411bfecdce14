package com.obdelio.guiutil;

import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StoppableThread;
import com.obdelio.util.ThrowableUtil;

import java.awt.Component;
import java.util.concurrent.atomic.AtomicReference;

/** The PossiblyLengthyTask manages a background task which <em>may</em> take
 * some time to execute.
 *
 * <p>The PossiblyLengthyTask shows a progress bar and possibly progress
 * messages if the task takes <em>more</em> than <em>graceMillis</em>
 * milliseconds to execute.</p>
 *
 */
public class PossiblyLengthyTask {
    /**
     * When the task implements this, execute() calls run(ProgressMonitor), never the plain run().
     */
    public static interface MonitoredRunnable extends Runnable {
	void run(ProgressMonitor monitor) throws Exception;

	/** The name of the Log in which the monitored task sends the messages
	 * it emits.
	 *
	 * @see com.obdelio.util.Log
	 */
	String getMessageLog();
    }

    public final Component parentComponent;
    // The title to be displayed on the floating monitor dialog in case the
    // task takes too long.
    public final String title;

    public final Runnable task;
    public final int graceMillis;
    
    // If zero no animation.
    private int animateMillis;

    /**
     * The most simple use is just:
     *
     * <pre><code>
     Runnable general = new Runnable() {
	\@Override
        public void run() {
	    // Do something that may potentially take some time.
        }
     };

     PossiblyLengthyTask job =
         new PossiblyLengthyTask(this, "Task", general, 200);
     job.execute();

     // Or additionally use the ProgressMonitor class to display an actual
     // progress bar.
     PossiblyLengthyTask.MonitoredRunnable fine =
        new PossiblyLengthyTask.MonitoredRunnable() {
	\@Override
        public void run(ProgressMonitor monitor) throws Exception {
            // Do something that may potentially take some time.
            
            // Monitor may be used as follows:
            monitor.start();

            int stepCount = ...;
            monitor.stepCount(stepCount);
            for (int step = 0; step < stepCount; ++step) {
                // do something
                if (!monitor.step(step+1)) {
                    // canceled
                    monitor.stop();
                    return;
                }
            }
            
            monitor.stop();
        }

	\@Override
	public String getMessageLog() {
	    return "???";
        }
     };
     PossiblyLengthyTask job =
         new PossiblyLengthyTask(this, "Task", fine, 200);
     
     job.execute();
     * </code></pre>
     *
     */
    public PossiblyLengthyTask(Component parentComponent, String title,
			       Runnable task, int graceMillis) {
	// Thread.join(0) would wait forever, so a non-positive grace period becomes 1 ms.
	if (graceMillis <= 0) {
	    graceMillis = 1;
	}
	
	this.parentComponent = parentComponent;
	this.title = title;
	this.task = task;
	this.graceMillis = graceMillis;
    }

    /** To be passed to PossiblyLengthyTaskMonitor#setAnimateMillis. */
    public void setAnimateMillis(int millis) {
	animateMillis = millis;
    }

    /** @see #setAnimateMillis */
    public int getAnimateMillis() {
	return animateMillis;
    }
    
    /** Executes the task on a sub-thread and blocks until the task completes
     * or {@link ThreadMonitorDialog#cancel cancel} gets called.
     *
     * @return the possible error reason or null in case of success.
     */
    public String execute() {
	AtomicReference<ThreadMonitorDialog> monitorDialog;
	PossiblyLengthyTaskMonitor monitor;
	
	// Only a MonitoredRunnable gets a monitor; a plain Runnable reports no progress or messages.
	if (task instanceof MonitoredRunnable) {
	    monitorDialog = new AtomicReference<ThreadMonitorDialog>();

	    monitor = new PossiblyLengthyTaskMonitor(monitorDialog, ((MonitoredRunnable) task).getMessageLog());
	    monitor.setAnimateMillis(animateMillis);
	} else {
	    monitorDialog = null;
	    monitor = null;
	}

	// A one-element array lets the anonymous thread hand back its error. It is read only after the
	// thread stops or the dialog returns. Only Exception is caught; an Error escapes the task
	// thread.
	final String[] taskError = new String[1];

	StoppableThread taskThread = new StoppableThread("PossiblyLengthyTask.taskThread") {
		@Override
		public void run() {
		    try {
			if (monitor != null) {
			    ((MonitoredRunnable) task).run(monitor);
			} else {
			    task.run();
			}
		    } catch (Exception ex) {
			taskError[0] = ThrowableUtil.reason(ex);
		    }
		}
	    };

	taskThread.start();

	try {
	    // An interrupt here is ignored and simply ends the grace wait early.
	    taskThread.join(graceMillis);
	} catch (InterruptedException ex) {
	}
	
	// A task that finishes within the grace period never shows a dialog; the result is null on
	// success.
	if (!taskThread.isAlive()) {
	    return taskError[0];
	}

	final String pleaseWait = Msg.msg("PLT.pleaseWait");
	final String message =
	    com.obdelio.guiutil.DialogUtil.dialogTitle(title)
	    + ".\n"
	    + pleaseWait;

        int minSec, maxSec;

        if (monitor != null) {
            minSec = 10;
            maxSec = 80;
        } else {
            minSec = 0;
            maxSec = 0;
        }
        
        ThreadMonitorDialog md =
            createThreadMonitorDialog(parentComponent,
                                      pleaseWait,
                                      message,
                                      minSec, // minSec
                                      maxSec, // maxSec                                      
                                      true); // canCancel

	// Until the reference is set, the monitor buffers messages and skips progress updates,
	// replaying the buffer once it sees the dialog.
	if (monitor != null) {
	    // Do not activate the PossiblyLengthyTaskMonitor until this
	    // point!

	    // Now monitor is active.
	    monitorDialog.set(md);
	} else {
	    // A plain Runnable gives no step counts, so the progress bar can only be indeterminate.
	    md.setIndeterminateProgressBar(true);
	}

	// A false result replaces any error the task recorded with the canceled-by-user message.
	if (!md.attachThread(taskThread)) {
	    // Canceled by user.
	    taskError[0] = Msg.msg("PLT.canceledByUser");
	}
	
	return taskError[0];
    }

    /**
     * Subclasses may override this to supply another dialog.
     */
    protected ThreadMonitorDialog createThreadMonitorDialog(Component parent,
                                                            String textCancel,
                                                            String message,
                                                            int minSec,
							    int maxSec,
                                                            boolean canCancel) {
        return new ThreadMonitorDialog2(parent,
                                        textCancel,
                                        message,
                                        minSec,
                                        maxSec,
                                        canCancel);
    }
}
