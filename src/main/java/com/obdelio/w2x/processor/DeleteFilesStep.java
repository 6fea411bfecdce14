/*
 * Deletes the files named by this step's "files" parameter after reporting progress and parameters
 * through the monitor. The value is trimmed and must be non-empty; if it contains glob characters
 * it is expanded to the matching files, otherwise it is a single path. Entries that do not exist
 * are skipped, and each deletion is announced as a debug message first.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.GlobFilter;
import com.obdelio.util.GlobMatcher;
import com.obdelio.util.ProgressMonitor;

import java.io.File;
import java.util.Map;

/**
 * "delete-files" step: deletes one or several files.
 */
public class DeleteFilesStep extends ProcessStep
{
    public DeleteFilesStep(String stepName)
    {
        super(stepName);
    }

    @Override
    public void process(
        Object[] args, 
        Map<String, String> parameters, 
        int[] progressSteps,
        ProgressMonitor monitor)
        throws Exception
    {
        // Get the files to be deleted.

        String files = getParameter(parameters, "files", null);
        // The assignment inside the condition trims the value in place, so a blank value counts as
        // missing.
        if (files == null || (files = files.trim()).length() == 0) {
            missingParameter("files");
        }

        // Configure progress.

        progress(Msg.msg("deleteFilesStep", files), progressSteps, monitor);

        // Report the parameters of this step.

        debugParameters(parameters, monitor);

        // Expand glob patterns, if any.

        File[] fileList;

        if (GlobMatcher.containsGlobChar(files, true)) {
            fileList = GlobFilter.glob(files);
        } else {
            fileList = new File [] {
                new File(files)
            };
        }

        for (File f : fileList) {
            if (!f.exists()) {
                continue;
            }

            // A false return from the monitor aborts the step with CanceledException before this
            // file is deleted.
            if (!monitor.message(
                        Msg.msg("deletingFile", f),
                        Console.MessageType.DEBUG)) {
                throw new CanceledException();
            }

            FileUtil.deleteFileOrDir(f);
        }
    }
}
