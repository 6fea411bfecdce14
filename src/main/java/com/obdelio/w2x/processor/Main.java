/*
 * Command-line entry point that converts DOCX files. It first sets up the resolver rooted at the
 * install directory and registers plugins. It then reads an optional version or verbosity flag and
 * lets Processor.configure consume the remaining options. After that it converts one input file to
 * one output file or, in batch mode, each input to a path built from a pattern. The -liststeps and
 * -printenv modes print and exit instead of converting. Exit status is 0 for the informational
 * modes, 1 after printing usage and 2 when a conversion throws.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.SimpleProgressMonitor;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.w2x.docx.image.ImageConverterFactories;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * The Main program.
 */
public final class Main
{
    /**
     * These three fields come from the start configuration map when one is given, and may then be
     * null if a key is absent; initResolver and initPlugins both accept null.
     */
    private File installDirectory;
    private String[] searchPluginErrors;
    private URL[] pluginURLs;

    public static void main(String[] args)
    {
        new Main().run(args);
    }

    public Main()
    {
        this(null);
    }

    // Does not call System.exit() in case of errors.
    public Main(Map<String,Object> startConfig)
    {
        if (startConfig != null) {
            installDirectory = (File) startConfig.get("installDirectory");
            searchPluginErrors = (String[]) 
            startConfig.get("searchPluginErrors");
            pluginURLs = (URL[]) startConfig.get("pluginURLs");
        } else {
            // Without a start configuration the install directory is located by Start and no
            // plugins or search errors are used.
            installDirectory = Start.findInstallDir();
            searchPluginErrors = StringUtil.EMPTY_LIST;
            pluginURLs = URLUtil.EMPTY_LIST;
        }
    }

    /**
     * Returns true and initializes the Processor resolver only when the directory exists and
     * contains both an xed and an xslt subdirectory; otherwise nothing is initialized and false is
     * returned.
     */
    public static final boolean initResolver(File installDirectory)
    {
        if (installDirectory != null &&
            (new File(installDirectory, "xed")).isDirectory() &&
            (new File(installDirectory, "xslt")).isDirectory()) {
            Processor.initResolver(FileUtil.fileToURL(installDirectory));
            return true;
        }
        return false;
    }

    public static final void initPlugins(String[] errors, URL[] pluginURLs)
    {
        // Errors found earlier while searching for plugin files are only printed as warnings; they
        // never stop the run.
        if (errors != null) {
            for (String error : errors)
                System.err.println("WARNING: " + error);
        }

        if (pluginURLs != null && pluginURLs.length > 0) {
            ArrayList<String> errorList = new ArrayList<String>();
            // Plugin.loadAll collects per-plugin failures into errorList instead of throwing, so
            // one bad plugin file does not prevent the others from being registered.
            Plugin[] plugins = Plugin.loadAll(pluginURLs, errorList);

            for (String error : errorList)
                System.err.println("WARNING: " + error);

            if (plugins.length > 0)
                Processor.registerPlugins(plugins);
        }
    }

    public void run(String[] args)
    {
        // Code that looks up classes or resources through the thread's context class loader will
        // use the loader that loaded Main.
        Thread.currentThread().setContextClassLoader(Main.class.getClassLoader());

        // ---

        initResolver(installDirectory);
        // Plugins are registered statically with Processor before the first Processor below is
        // built and configured.
        initPlugins(searchPluginErrors, pluginURLs);

        // ---

        final String VERSION_OPT = "-version";
        final String VERBOSE_OPT = "-v";
        final String VERBOSE2_OPT = "-vv";
        final String VERBOSE3_OPT = "-vvv";
        final String BATCH_OPT = "-batch";
        final String PRINTENV_OPT = "-printenv";
        final String LISTSTEPS_OPT = "-liststeps";

        Console.MessageType messageType = Console.MessageType.INFO;

        if (args.length > 0) {
            String first = args[0]; // alias
            // Only the first argument is checked for these flags. Any argument starting with -v is
            // removed, and one that matches none of the four leaves the level at INFO.
            if (first.startsWith("-v")) {
                // -v
                // -vv
                // -vvv
                // -version
                
                if (VERSION_OPT.equals(first)) {
                    // Prints the version and exits with status 0 without converting anything.
                    System.out.println("ObdeLio Word To XML Evaluation Edition 1.14.1");
                    System.exit(0);
                }
                else if (VERBOSE2_OPT.equals(first) || VERBOSE3_OPT.equals(first))
                    messageType = Console.MessageType.DEBUG;
                else if (VERBOSE_OPT.equals(first))
                    messageType = Console.MessageType.VERBOSE;
                
                // The flag is dropped so that Processor.configure sees only its own options.
                args = StringList.removeAt(args, 0);
            }
        }

        int numArgs = args.length; // alias
        Processor processor = new Processor();

        // Processor.configure fills stepList with the conversion steps, which is what -liststeps
        // prints.
        StringBuilder stepList = new StringBuilder();
        String outputSpec = null;

        try {
            // configure returns the index of the first argument it did not consume; usage exits
            // with status 1, so no index past the end is ever read.
            int nextArg = processor.configure(args, stepList);

            if (nextArg >= numArgs)
                usage(null);

            String arg = args[nextArg]; // alias

            if (LISTSTEPS_OPT.equals(arg)) {
                System.out.println(stepList);
                System.exit(0);
            }
            // Dump the symbols which could alter the behavior of "w2x".
            else if (PRINTENV_OPT.equals(arg)) {
                printEnv();
                System.exit(0);
            }
            else if (BATCH_OPT.equals(arg)) {
                // Batch mode needs an out_spec and at least one input: for "-batch out.xml
                // a.docx", nextArg is 0 and numArgs is 3, and 0 + 2 < 3 passes.
                if ((nextArg + 2) < numArgs) {
                    outputSpec = args[nextArg + 1].trim();
                    if (outputSpec.length() == 0)
                        usage(null);
                }
                else
                    usage(null);
            }
            else if ((nextArg + 2) != numArgs)
                usage(null);

            // ---

            if (outputSpec == null) {
                processFile(processor,
                    new File(args[nextArg]),
                    new File(args[nextArg + 1]),
                    new SimpleProgressMonitor(messageType));
            } else {
                for (int i = nextArg + 2; i < numArgs; ++i) {
                    File inputFile = new File(args[i]);
                    // Each input gets its own output path, made by substituting into out_spec.
                    File outputFile = batchOutputFile(outputSpec, inputFile);

                    processFile(processor, inputFile, outputFile,
                        new SimpleProgressMonitor(messageType));

                    // A fresh Processor for each remaining input file.
                    processor = 
                    (i + 1) < numArgs ? new Processor() : null;

                    // The new Processor gets the same options; passing null as the step list means
                    // the steps are not collected again.
                    if (processor != null)
                        processor.configure(args, null);
                }
            }
        } catch (UsageException e) {
            // A UsageException prints the usage text together with its option documentation and
            // error, then exits with status 1.
            usage(e);
        } catch (Exception e) {
            // Any other failure, including one in the middle of a batch, prints a one-line reason
            // and exits with status 2, so the remaining batch inputs are not converted.
            System.err.println(errorReason(e));
            System.exit(2);
        }
    }

    // ---

    private static void processFile(Processor proc,
        File inputFile, File outputFile, ProgressMonitor monitor)
        throws Exception
    {
        // Refuse to overwrite the input file.

        if (outputFile.exists() && inputFile.exists()) {
            // Paths are compared in canonical form, so "./a.docx" and "a.docx" count as the same
            // file. The check runs only when both files exist, because an absent output cannot
            // overwrite anything.
            if (outputFile.getCanonicalFile().equals(inputFile.getCanonicalFile()))
                throw new RuntimeException(Msg.msg("willNotOverwriteInputFile", inputFile));
        }

        proc.process(inputFile, outputFile, monitor);
    }

    private static File batchOutputFile(String pattern, File input)
    {
        // Example: the pattern "@{parent}/xml/@{name}.xml" with the input "/docs/report.docx"
        // gives "/docs/xml/report.xml". @{name} is the input's file name after
        // FileUtil.setExtension(input, null).
        if (pattern.indexOf("@{name}") >= 0) {
            File temp = FileUtil.setExtension(input, null);
            pattern = StringUtil.replaceAll(
                pattern, "@{name}", temp.getName());
        }

        if (pattern.indexOf("@{parent}") >= 0) {
            pattern = StringUtil.replaceAll(pattern, "@{parent}",
                input.getAbsoluteFile().getParent());
        }

        // A pattern that is still relative is resolved against the current working directory.
        return (new File(pattern)).getAbsoluteFile();
    }

    private static void printEnv()
    {
        System.out.print("W2X_TRACE=");

        // W2X_TRACE is read as a Java system property. When it is not set, nothing follows the
        // '='.
        String value = System.getProperty("W2X_TRACE");
        if (value != null)
            System.out.print(value);

        System.out.println("\n(Supported values are: \"image\", \"math\" or \"all\".)");

        System.out.print("\nW2X_IMAGE_CONVERSIONS=");

        // The image conversion setting is shown as the spec string that ImageConverterFactories
        // currently holds.
        value = ImageConverterFactories.toSpecString();
        System.out.println(value);
    }

    // ---

    private static final String USAGE1 =
        "Usage: w2x [-version] [-v|-vv|-vvv] [Options]\n" +
        "    in_docx_file out_file\n" +
        "    | -batch out_spec in_docx_file1 ... in_docx_fileN\n" +
        "    | -printenv\n" +
        "    | -liststeps\n" +
        "\n";

    private static final String USAGE2 =
        "-version\n" +
        "    Print version number and exit.\n" +
        "-v|-vv|-vvv\n" +
        "    Verbose.\n" +
        "-batch out_spec in_docx_file1 ... in_docx_fileN\n" +
        "    Convert all specified input DOCX files.\n" +
        "    out_spec specifies the absolute or relative path\n" +
        "    of the output files. It may contain the following variables:\n" +
        "    @{name}, basename of the input file without any extension,\n" +
        "    @{parent}, abs. path of the directory containing the input file.\n" +
        "-printenv\n" +
        "    Print supported environment variables/system properties and exit.\n" +
        "-liststeps\n" +
        "    List the conversion steps to be executed and exit.";

    private static final String USAGE3 =
        "Use '-?' to list options.";

    /**
     * Always ends the JVM with status 1. With a UsageException, its option documentation is
     * inserted between USAGE1 and USAGE2, and joinMessage adds its error and error URL.
     */
    private static void usage(UsageException e)
    {
        String usage;

        if (e != null) {
            String options = e.optionsDoc;
            options = UsageException.joinMessage(USAGE1 + options + "\n\n" + USAGE2, 
                e.error, e.errorURL);
            usage = options;
        } else
            usage = USAGE1 + USAGE2 + "\n\n" + USAGE3;

        System.err.println(usage);
        System.exit(1);
    }

    // ---

    private static String errorReason(Exception e)
    {
        String error;

        // NullPointerException and IndexOutOfBoundsException are reported with
        // ThrowableUtil.detailedReason; every other exception uses ThrowableUtil.reason.
        if (e instanceof NullPointerException ||
            e instanceof IndexOutOfBoundsException)
            error = ThrowableUtil.detailedReason(e);
        else
            error = ThrowableUtil.reason(e);

        return error;
    }
}

// end of file
