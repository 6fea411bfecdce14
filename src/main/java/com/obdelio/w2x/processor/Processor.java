package com.obdelio.w2x.processor;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts a file by running a pipeline of {@link ProcessStep}s configured by command-line
 * options.
 * <p>
 * The pipeline starts with the input file in <code>state[0]</code>; each step replaces it with
 * its result (a document, then the output file). By default, the pipeline is the one of the
 * output format: "convert" then "save" for XHTML.
 */
public final class Processor
{
    private final ArrayList<ProcessStep> steps = new ArrayList<ProcessStep>();
    /**
     * Insertion order is kept for listing; a repeated -p replaces the value but keeps the position
     * of the first one.
     */
    private final LinkedHashMap<String, String> parameters =
        new LinkedHashMap<String, String>();

    /**
     * Shared by every Processor and every thread, hence all accesses synchronize on it.
     */
    private static final ArrayList<Plugin> plugins = new ArrayList<Plugin>();

    // ---

    public Processor()
    {
        // These steps are flagged as default steps, so the first -o or -s replaces them.
        setOutputFormat("xhtml");
    }

    // -----------------------------------------------------------------------
    // Configuration
    // -----------------------------------------------------------------------

    /**
     * Consumes the options found at the beginning of <code>args</code>.
     *
     * @param args the command line
     * @param stepList if not null, the steps of the configured pipeline and their parameters are
     *   appended to it
     * @return the index of the first argument which is not an option: an input file,
     *   "-batch", "-printenv" or "-liststeps"; <code>args.length</code> if there is none
     * @exception UsageException on a wrong option or if option "-?" is found
     */
    public int configure(String[] args, StringBuilder stepList)
        throws UsageException
    {
        int i = 0;
        while (i < args.length) {
            String arg = args[i];
            // "-batch", "-printenv" and "-liststeps" start with '-' but end the options, like an
            // input file.
            if (!arg.startsWith("-") ||
                "-batch".equals(arg) ||
                "-printenv".equals(arg) ||
                "-liststeps".equals(arg))
                break;

            // parseOption always returns an index greater than i, so this loop ends.
            i = parseOption(args, i, null, true);
        }

        if (stepList != null) {
            for (ProcessStep step : steps) {
                stepList.append(step.toString());
                stepList.append('\n');

                String params = step.joinAllParameters(parameters, "    -p ", " ", "\n");
                if (params != null)
                    stepList.append(params);
            }
        }

        return i;
    }

    // Parses the option found at args[i] and its arguments; returns the index of the next option.
    private int parseOption(String[] args, int i, URL errorURL, boolean allowPlugins)
        throws UsageException
    {
        String option = args[i];

        // A null error makes the exception only list the options.
        if ("-?".equals(option))
            throw new UsageException(optionsDoc(), null, errorURL);

        if ("-o".equals(option)) {
            String format = optionArgument(args, i, 1, errorURL);

            if (!setOutputFormat(format)) {
                // Plug-ins are looked up only from the command line, never while parsing a
                // plug-in's own options, so a plug-in cannot chain to another plug-in.
                Plugin plugin = allowPlugins ? findPlugin(format) : null;
                if (plugin == null)
                    throw usageError("unknown output format \"" + format + "\"", errorURL);

                // The plug-in's options act on this processor as if they had been typed in place
                // of "-o name".
                String[] pluginArgs = plugin.w2xArguments;
                int j = 0;
                while (j < pluginArgs.length)
                    j = parseOption(pluginArgs, j, null, false);
            }
            return i + 2;
        }

        if ("-p".equals(option)) {
            String name = optionArgument(args, i, 1, errorURL);
            String value = optionArgument(args, i, 2, errorURL);

            int dot = name.indexOf('.');
            // Only the first '.' is checked: "save.indent" passes, ".indent" and "save." are
            // rejected, "a.b.c" passes.
            if (dot <= 0 || dot == name.length() - 1)
                throw usageError("\"" + name + "\" is not a parameter name of the form " +
                                 "step.name", errorURL);

            parameters.put(name, value);
            return i + 3;
        }

        if ("-s".equals(option)) {
            String name = optionArgument(args, i, 1, errorURL);

            ProcessStep step = newStep(name);
            if (step == null)
                throw usageError("\"" + name + "\" is not a step of a known kind", errorURL);

            addStep(step);
            return i + 2;
        }

        throw usageError("unknown option \"" + option + "\"", errorURL);
    }

    private String optionArgument(String[] args, int i, int offset, URL errorURL)
        throws UsageException
    {
        // For "-p x" at the end of args, i + 2 is out of range and this error is thrown.
        if (i + offset >= args.length)
            throw usageError("option \"" + args[i] + "\" needs " +
                             ("-p".equals(args[i]) ? "2 arguments" : "an argument"),
                             errorURL);
        return args[i + offset];
    }

    private UsageException usageError(String error, URL errorURL)
    {
        return new UsageException(optionsDoc(), error, errorURL);
    }

    // ---

    /**
     * Replaces the default steps by those of the specified built-in output format, unless the
     * pipeline has been specified using "-s". Returns false if the format is not built in.
     */
    private boolean setOutputFormat(String format)
    {
        String[] names;
        if ("xhtml".equals(format))
            names = new String[] { "convert", "save" };
        else if ("frameset".equals(format))
            names = new String[] { "convert", "split" };
        else if ("epub".equals(format))
            names = new String[] { "convert", "epub" };
        else
            return false;

        // Removing the defaults first makes a second -o replace the first one. If -s steps exist,
        // steps stays non-empty and the format does not change the pipeline: "-s edit -o epub"
        // runs edit only.
        removeDefaultSteps();

        if (steps.isEmpty()) {
            for (String name : names) {
                // Never null here, since all these names are known kinds.
                ProcessStep step = newStep(name);
                step.defaultStep = true;
                steps.add(step);
            }
        }
        return true;
    }

    /**
     * Adds a step specified using "-s" at the end of the pipeline. A step having the same name
     * is replaced in place. The default steps are removed.
     */
    private void addStep(ProcessStep step)
    {
        removeDefaultSteps();

        // Replacing in place keeps the position of the first -s having that name.
        int index = steps.indexOf(step);
        if (index >= 0)
            steps.set(index, step);
        else
            steps.add(step);
    }

    private void removeDefaultSteps()
    {
        // Going backwards, remove(i) shifts only the elements already visited.
        for (int i = steps.size() - 1; i >= 0; --i) {
            if (steps.get(i).defaultStep)
                steps.remove(i);
        }
    }

    /**
     * Returns a new step having the specified name; null if its kind, the part of the name before
     * the first '.', is unknown.
     */
    private static ProcessStep newStep(String name)
    {
        int dot = name.indexOf('.');
        // "edit.ids" gives kind "edit"; the whole name is kept by the step.
        String kind = (dot < 0) ? name : name.substring(0, dot);

        switch (kind) {
        case "load":
            return new LoadStep(name);
        case "convert":
            return new ConvertStep(name);
        case "edit":
            return new EditStep(name);
        case "transform":
            return new TransformStep(name);
        case "save":
            return new SaveStep(name);
        case "split":
            return new SplitStep(name);
        case "epub":
            return new EpubStep(name);
        case "delete-files":
            return new DeleteFilesStep(name);
        default:
            return null;
        }
    }

    // ---

    private static String optionsDoc()
    {
        StringBuilder buf = new StringBuilder();

        buf.append("-o xhtml|frameset|epub|plug-in_name\n");
        buf.append("    Output format:\n");
        buf.append("    xhtml, an XHTML file (default);\n");
        buf.append("    frameset, an XHTML frameset, its table of contents\n");
        buf.append("    and its parts (see parameter split.split-before-level);\n");
        buf.append("    epub, an EPUB file.\n");

        // Plug-ins may be registered by another thread while the options are listed.
        synchronized (plugins) {
            if (!plugins.isEmpty()) {
                buf.append("    The plug-ins add these formats:\n");
                for (Plugin plugin : plugins) {
                    buf.append("    ");
                    buf.append(plugin.name);
                    if (plugin.outputDescription != null) {
                        buf.append(", ");
                        buf.append(plugin.outputDescription);
                    }
                    buf.append(" (.");
                    buf.append(plugin.outputExtension);
                    buf.append(").\n");
                }
            }
        }

        buf.append(
            "-p step.name value\n" +
            "    Sets parameter name of step step to value, e.g.\n" +
            "    -p save.indent yes -p edit.xed-url-or-file my.xed\n" +
            "-s step\n" +
            "    Adds step to the conversion pipeline. When -s is used,\n" +
            "    the pipeline is made of the -s steps, in order, and not of\n" +
            "    the steps of the output format. A step name is a kind, possibly\n" +
            "    followed by '.' and anything (e.g. \"edit.ids\" is an edit step).\n" +
            "    The kinds are:\n" +
            "    load, loads an XML input file;\n" +
            "    convert, converts the input DOCX file to XHTML;\n" +
            "    edit, runs an XED script (edit.xed-url-or-file);\n" +
            "    transform, runs an XSLT style sheet\n" +
            "    (transform.xslt-url-or-file) and writes its result;\n" +
            "    save, saves the XHTML document;\n" +
            "    split, saves the XHTML document as a frameset;\n" +
            "    epub, saves the XHTML document as an EPUB file;\n" +
            "    delete-files, deletes files (delete-files.files).\n" +
            "    convert.xhtml-file and the out-file of the last step which\n" +
            "    writes a file default to out_file.\n" +
            "-?\n" +
            "    List options.");

        return buf.toString();
    }

    // -----------------------------------------------------------------------
    // Plug-ins and resolver
    // -----------------------------------------------------------------------

    /**
     * Returns the w2x options of a plug-in file: its lines, less the <code>#</code> fields, split
     * as arguments.
     *
     * @param pluginText the contents of the plug-in file
     * @param pluginURL the location of the plug-in file
     * @exception UsageException if an option is wrong
     * @see Plugin#toString
     */
    public static String[] parseOptions(String pluginText, URL pluginURL)
        throws UsageException
    {
        StringBuilder buf = new StringBuilder();
        for (String line : StringUtil.split(pluginText, '\n')) {
            line = line.trim();
            if (!line.startsWith("#")) {
                buf.append(line);
                buf.append('\n');
            }
        }

        String[] args = StringUtil.splitArguments(buf.toString());

        // This processor only validates the options and is then discarded; allowPlugins is false,
        // so a plug-in file cannot use another plug-in's format.
        Processor processor = new Processor();
        int i = 0;
        while (i < args.length)
            i = processor.parseOption(args, i, pluginURL, false);

        return args;
    }

    /**
     * Adds the specified plug-ins to the output formats. A plug-in replaces an already registered
     * plug-in having the same name.
     */
    public static void registerPlugins(Plugin[] list)
    {
        synchronized (plugins) {
            for (Plugin plugin : list) {
                // findPlugin locks plugins again; Java monitors are reentrant, so this does not
                // deadlock.
                Plugin old = findPlugin(plugin.name);
                if (old != null)
                    plugins.remove(old);
                plugins.add(plugin);
            }
        }
    }

    private static Plugin findPlugin(String name)
    {
        synchronized (plugins) {
            for (Plugin plugin : plugins) {
                if (plugin.name.equals(name))
                    return plugin;
            }
        }
        return null;
    }

    /**
     * Makes the XML catalogs of the installation directory,
     * <code>xed/catalog.xml</code> and <code>xslt/catalog.xml</code>, the ones used to resolve
     * URIs.
     */
    public static void initResolver(URL installDirURL)
    {
        ArrayList<URL> catalogs = new ArrayList<URL>();
        for (String path : new String[] { "xed/catalog.xml", "xslt/catalog.xml" }) {
            try {
                URL url = URLUtil.createURL(installDirURL, path);
                File file = URLUtil.urlToFile(url);
                // Only catalogs that exist as regular local files are used; a malformed URL is
                // skipped silently.
                if (file != null && file.isFile())
                    catalogs.add(url);
            } catch (MalformedURLException ignored) {
            }
        }

        // If neither catalog exists, the catalogs previously set stay in use.
        if (!catalogs.isEmpty())
            XMLCatalogs.setCatalogs(catalogs.toArray(new URL[catalogs.size()]));
    }

    // -----------------------------------------------------------------------
    // Processing
    // -----------------------------------------------------------------------

    /**
     * Converts <code>inFile</code> to <code>outFile</code> by running the steps of the pipeline.
     *
     * @exception CanceledException if <code>monitor</code> cancels the conversion
     */
    public void process(File inFile, File outFile, ProgressMonitor monitor)
        throws Exception
    {
        // The defaults added below go to a copy, so this processor can run again with other files
        // without keeping them.
        Map<String, String> params = new LinkedHashMap<String, String>(parameters);
        File tempDir = null;

        monitor.start();
        try {
            boolean epub = false;
            for (ProcessStep step : steps) {
                // Edit commands are registered before any step runs.
                if (step instanceof EpubStep)
                    epub = true;
                else if (step instanceof EditStep)
                    RegisterCmds.registerAll();
            }

            // An EPUB step deletes the directory of the XHTML file it reads, so this file goes
            // to a temporary directory.
            for (ProcessStep step : steps) {
                String key = step.parameterName("xhtml-file");
                if (step instanceof ConvertStep && !params.containsKey(key)) {
                    File xhtmlFile = outFile;
                    if (epub) {
                        if (tempDir == null)
                            tempDir = FileUtil.createTempDirectory("w2x", null);
                        xhtmlFile = new File(tempDir,
                            FileUtil.setExtension(outFile.getName(), "xhtml"));
                    }
                    params.put(key, xhtmlFile.getPath());
                }
            }

            // Searching backwards gives the out-file default only to the last save, transform or
            // split step; an explicit -p value is kept.
            for (int i = steps.size() - 1; i >= 0; --i) {
                ProcessStep step = steps.get(i);
                if (step instanceof SaveStep || step instanceof TransformStep ||
                    step instanceof SplitStep) {
                    String key = step.parameterName("out-file");
                    if (!params.containsKey(key))
                        params.put(key, outFile.getPath());
                    break;
                }
            }

            // A false result means the monitor canceled before any step ran.
            if (!monitor.stepCount(steps.size()))
                throw new CanceledException();

            // One-element arrays let each step replace the value the next step receives.
            Object[] state = { inFile };
            int[] seqno = { 0 };
            for (ProcessStep step : steps)
                step.process(state, params, seqno, monitor);
        } finally {
            // The temporary directory is deleted even when a step fails or is canceled; a deletion
            // error is ignored so that it does not replace the step's exception.
            if (tempDir != null) {
                try {
                    FileUtil.deleteDir(tempDir);
                } catch (IOException ignored) {
                }
            }
            monitor.stop();
        }
    }
}
