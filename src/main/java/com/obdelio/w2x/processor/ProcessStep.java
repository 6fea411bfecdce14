/*
 * Provides the base for named pipeline steps that each read their own parameters from one shared
 * map and pass work along through a shared state array. A step only sees map keys that begin with
 * its name and a dot, so "save.indent" belongs to step "save". Subclasses implement process, which
 * reads state[0] and may replace it, as SaveStep swaps a Document for the File it wrote. The
 * helpers report progress and throw CanceledException when the monitor refuses, raise
 * IllegalArgumentException for a bad state or a missing parameter, and turn parameter text into
 * typed values that fall back to a default.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public abstract class ProcessStep {
    public final String stepName;

    boolean defaultStep;

    protected ProcessStep(String stepName) {
        this.stepName = stepName;
    }

    @Override
    public int hashCode() {
        // Hash and equality depend on the step name alone, so two steps of different classes with
        // the same name count as equal.
        return stepName.hashCode();
    }

    @Override
    public boolean equals(Object ob) {
        if (ob == null || ob instanceof ProcessStep == false) {
            return false;
        }

        ProcessStep step = (ProcessStep) ob;
        return stepName.equals(step.stepName);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(stepName);
        buffer.append(" (");
        buffer.append(getClass().getName());
        buffer.append(')');

        return buffer.toString();
    }

    abstract public void process(Object[] state, Map<String, String> parameters, 
        int[] seqno, ProgressMonitor progress) throws Exception;

    protected final void progress(String message, int[] seqno, 
        ProgressMonitor progress) throws CanceledException {

        // seqno is a one-element array so that every step can advance one shared counter; the
        // post-increment passes the current number and then moves it on. Because of the
        // short-circuit, the message is not sent once step() has already returned false.
        if (progress.step(seqno[0]++) == false ||
            progress.message(message, Console.MessageType.VERBOSE) == false) {
            throw new CanceledException();
        }
    }

    protected final void debugParameters(Map<String, String> params, 
        ProgressMonitor progress) throws CanceledException {

        // Every pair is followed by " ", so the message ends in a space; when the step has no
        // parameters the result is null and nothing is logged.
        String message = joinAllParameters(params, null, "=", " ");
        if (message != null) {
            if (progress.message(message, Console.MessageType.DEBUG) == false) {
                throw new CanceledException();
            }
        }
    }

    protected final String joinAllParameters(Map<String, String> params, 
        String key0, String kvsep, String key1) {

        StringBuilder buffer = null;

        // The trailing dot keeps a step named "save" from matching keys of a step named "saver",
        // such as "saver.x".
        String prefix = stepName + ".";

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();

            if (key.startsWith(prefix)) {
                if (buffer == null) {
                    buffer = new StringBuilder();
                }

                if (key0 != null) {
                    buffer.append(key0);
                }

                buffer.append(key);

                if (kvsep != null) {
                    buffer.append(kvsep);
                }

                // Keys keep their step prefix here, and only the value goes through quoteArgument.
                buffer.append(StringUtil.quoteArgument(entry.getValue()));

                if (key1 != null) {
                    buffer.append(key1);
                }
            }
        }

        return (buffer == null) ? null : buffer.toString();
    }

    protected final void illegalState(Class<?> klass) 
        throws IllegalArgumentException {

        // This always throws; callers still write a cast after it, which is only reached when the
        // check passed.
        throw new IllegalArgumentException(
            "step \"" + stepName + "\": state[0] expected to contain " +
            "an instance of " + klass.getName());
    }

    protected final void missingParameter(String name) 
        throws IllegalArgumentException {

        throw new IllegalArgumentException(
            "step \"" + stepName + "\": " +
            "required parameter \"" + parameterName(name) + "\" is missing");
    }

    protected final String parameterName(String name) {
        // For example, step "save" and name "out-file" give "save.out-file".
        StringBuilder buffer = new StringBuilder(stepName);
        buffer.append('.');
        buffer.append(name);

        return buffer.toString();
    }

    protected final String[] getAllParameters(Map<String, String> params) {

        String prefix = stepName + '.';
        int prefixLen = prefix.length();

        ArrayList<String> flat = new ArrayList<String>();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();

            if (key.startsWith(prefix)) {
                // The result is flat, with the name (prefix removed) followed by its value, so its
                // length is always even: "save.indent"="yes" adds "indent", "yes". The order is
                // the map's iteration order.
                flat.add(key.substring(prefixLen));
                flat.add(entry.getValue());
            }
        }

        return flat.toArray(StringUtil.EMPTY_LIST);
    }


    protected final String getParameter(Map<String, String> params, 
        String name, String defaultValue) {

        String value = params.get(parameterName(name));
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    protected final boolean getBooleanParameter(Map<String, String> params, 
        String name, boolean defaultValue) {

        boolean value = defaultValue;

        String svalue = params.get(parameterName(name));
        if (svalue != null) {
            // The accepted words must match exactly and are case-sensitive, so "TRUE" or "Yes"
            // leaves the default in place.
            if ("true".equals(svalue) || 
                "yes".equals(svalue) || 
                "on".equals(svalue) || 
                "1".equals(svalue)) {

                value = true;
            } else 
            if ("false".equals(svalue) || 
                "no".equals(svalue) || 
                "off".equals(svalue) || 
                "0".equals(svalue)) {

                value = false;
            }
        }

        return value;
    }

    protected final int getIntParameter(Map<String, String> params, 
        String name, int min, int max, int defaultValue) {

        int value = defaultValue;

        String svalue = params.get(parameterName(name));
        if (svalue != null) {
            try {
                int v = Integer.parseInt(svalue);
                // A value that cannot be parsed, or one outside [min, max], falls back to the
                // default with no error: with min 0 and max 9, "12" returns defaultValue.
                if (v >= min && v <= max) {
                    value = v;
                }
            } catch (NumberFormatException ex) {
            }
        }

        return value;
    }

    protected final File getFileParameter(Map<String, String> params, 
        String name, File defaultValue) {

        File file = defaultValue;

        String value = params.get(parameterName(name));
        if (value != null) {
            // A value that is empty or only whitespace counts as absent and keeps the default.
            value = value.trim();
            if (value.length() > 0) {
                file = new File(value);
            }
        }

        return file;
    }

    protected final URL getURLParameter(Map<String, String> params, String name, 
        URL defaultValue) {

        URL url = defaultValue;

        String value = params.get(parameterName(name));
        if (value != null) {
            value = value.trim();
            if (value.length() > 0) {
                url = urlOrFile(value, null);
            }
        }

        return url;
    }

    /**
     * Resolves through the XML catalogs against base first. If that gives no URL or throws
     * MalformedURLException, the text is treated as a local path, and a URL is returned only if
     * that file exists. A null or blank input, or a path that does not exist, gives null.
     */
    public static final URL urlOrFile(String uri, URL base) {
        URL url = null;

        if (uri != null) {
            uri = uri.trim();
            if (uri.length() > 0) {
                try {
                    url = XMLCatalogs.resolveURI(uri, base);
                } catch (MalformedURLException ex) {
                }

                if (url == null) {
                    if (uri.indexOf('/') >= 0) {
                        // Turns a forward-slash path into a platform path, so "a/b.xml" becomes
                        // "a\b.xml" on a system whose separator is a backslash.
                        uri = uri.replace('/', File.separatorChar);
                    }

                    File file = new File(uri);
                    if (file.exists()) {
                        url = FileUtil.fileToURL(file);
                    }
                }
            }
        }

        return url;
    }
}
