package com.obdelio.w2x.processor;

import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.ProgressMonitorConsole;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xed.ScriptCache;
import com.obdelio.xml.xpath.StringVariant;

import java.net.URL;
import java.util.Map;

/**
 * "edit" step: opens and runs an XED script on the incoming document.
 * <p>
 * Each parameter of this step is made a global string variable, without
 * namespace, when running the script.
 */
public class EditStep extends ProcessStep
{
    public EditStep(String stepName)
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
        // Handle the incoming document.

        if (!(args[0] instanceof Document)) {
            // The incoming document must already be a Document, for example the one left in
            // args[0] by ConvertStep.
            illegalState(Document.class);
        }

        Document xhtmlDoc = (Document) args[0];

        URL xedURL = getURLParameter(parameters, "xed-url-or-file", null);
        if (xedURL == null) {
            missingParameter("xed-url-or-file");
        }

        // Configure progress.

        progress(Msg.msg("editStep", URLUtil.toLabel(xedURL)),
                progressSteps, monitor);

        // Process "edit.*" parameters.

        debugParameters(parameters, monitor);

        // Open the XED script.

        ProgressMonitorConsole console = new ProgressMonitorConsole(monitor);

        Script script = ScriptCache.load(xedURL, console);

        // Run the XED script.

        ScriptExprContext cx = new ScriptExprContext(xhtmlDoc);

        // Only keys prefixed with the step name and a dot become script variables. For step
        // "edit", key "edit.foo" gives n = 5 and variable "foo".
        String ns = stepName + ".";
        int n = ns.length();

        for (Map.Entry<String, String> e : parameters.entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(ns)) {
                continue;
            }

            // No namespace, so the script refers to the variable by its bare local name.
            Name name = Name.get(Namespace.NONE, key.substring(n));
            // Every value is passed as a string variant, and no type conversion is attempted.
            StringVariant var = new StringVariant(e.getValue());
            cx.setGlobalVariable(name, var);
        }

        // All variables are set on the context before the script runs, so the script sees them
        // from its start.
        script.run(cx, console);
    }
}
