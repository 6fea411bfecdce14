package com.obdelio.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Information about the platform and helpers for running commands.
 */
public final class SystemUtil
{
    private SystemUtil()
    {
    }

    /**
     * Kinds of operating systems.
     */
    public enum Platform
    {
        WINDOWS,
        MAC_OS,
        /** Linux and the other Unix systems. */
        UNIX
    }

    /**
     * The platform this program runs on.
     */
    public static final Platform PLATFORM;
    static {
        // A missing os.name gives "" and so UNIX.
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.startsWith("windows")) {
            PLATFORM = Platform.WINDOWS;
        } else if (osName.startsWith("mac")) {
            PLATFORM = Platform.MAC_OS;
        } else {
            PLATFORM = Platform.UNIX;
        }
    }

    /**
     * These must stay below the static block, which assigns PLATFORM before they read it.
     */
    public static final boolean IS_WINDOWS = (PLATFORM == Platform.WINDOWS);
    public static final boolean IS_MAC_OS = (PLATFORM == Platform.MAC_OS);

    public static final VersionNumber JAVA_9_0_0 = new VersionNumber(9, 0, 0);

    /**
     * Returns the version of the running Java, for example 17.0.15.
     */
    public static VersionNumber javaVersionNumber()
    {
        Runtime.Version version = Runtime.version();
        // For 17.0.15 the parts are 17, 0 and 15. A first release such as 21 gives 21.0.0.
        return new VersionNumber(version.feature(), version.interim(),
                                 version.update());
    }

    /**
     * Returns the name of the default encoding of this platform.
     */
    public static String defaultEncoding()
    {
        return Charset.defaultCharset().name();
    }

    private static Boolean hasJavaFX;

    /**
     * Tests whether JavaFX, including its web view and its Swing embedding,
     * can be used.
     */
    public static synchronized boolean hasJavaFX()
    {
        // The result is kept after the first call. Synchronizing means the classes are looked up
        // only once.
        if (hasJavaFX == null) {
            ClassLoader loader = SystemUtil.class.getClassLoader();
            // Initialization is off, so JavaFX is only located and not started. Throwable also
            // covers linkage errors, not just ClassNotFoundException.
            try {
                Class.forName("javafx.embed.swing.JFXPanel", false, loader);
                Class.forName("javafx.scene.web.WebView", false, loader);
                hasJavaFX = Boolean.TRUE;
            } catch (Throwable e) {
                hasJavaFX = Boolean.FALSE;
            }
        }
        return hasJavaFX.booleanValue();
    }

    /**
     * Looks for an executable file called <code>appName</code> (also, on
     * Windows, with the extensions of PATHEXT) in the directories of the
     * PATH.
     *
     * @return the file found; null if none
     */
    public static File findAppInPath(String appName)
    {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }

        // "" comes first so the bare name is tried before any extension. PATHEXT ".COM;.EXE" gives
        // "", ".COM", ".EXE".
        String[] extensions = { "" };
        if (IS_WINDOWS) {
            String pathExt = System.getenv("PATHEXT");
            if (pathExt == null) {
                pathExt = ".COM;.EXE;.BAT;.CMD";
            }
            extensions = ArrayUtil.prepend(StringUtil.split(pathExt, ';'), "");
        }

        for (String dir : StringUtil.split(path, File.pathSeparatorChar)) {
            // Empty PATH entries, as in "a::b", are skipped instead of being taken as the current
            // directory.
            if (dir.length() == 0) {
                continue;
            }
            for (String ext : extensions) {
                File file = new File(dir, appName + ext);
                // The first match in PATH order and, within a directory, in extension order wins.
                if (file.isFile() && file.canExecute()) {
                    return file;
                }
            }
        }
        return null;
    }

    // -----------------------------------------------------------------------

    private static ProcessBuilder shellCommand(String command)
    {
        if (IS_WINDOWS) {
            // The whole command is one argument of the shell, so pipes, redirections and quoting
            // in it are handled by the shell.
            return new ProcessBuilder("cmd.exe", "/c", command);
        } else {
            return new ProcessBuilder("/bin/sh", "-c", command);
        }
    }

    /**
     * Runs <code>command</code> through the shell of the platform and waits
     * until it ends.
     *
     * @param output if not null, receives the standard output of the command
     * at index 0 and its standard error at index 1
     * @return the exit status of the command
     */
    public static int shellExec(String command, String[] output)
        throws IOException, InterruptedException
    {
        Process process = shellCommand(command).start();
        // Closing standard input makes a command that reads it get end of file instead of waiting.
        process.getOutputStream().close();

        final InputStream errIn = process.getErrorStream();
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Standard error is drained on its own thread while standard output is read here.
        // Otherwise a command filling the error pipe would block, never close its output, and both
        // sides would wait forever.
        Thread errReader = new Thread("SystemUtil.shellExec") {
            @Override
            public void run()
            {
                try {
                    errIn.transferTo(err);
                } catch (IOException e) {
                }
            }
        };
        errReader.start();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        // Reached only once standard output is at end of file. The join makes err hold all of
        // standard error before it is decoded.
        int status = process.waitFor();
        errReader.join();
        errIn.close();

        if (output != null) {
            // Both streams are decoded with the platform's default charset.
            Charset charset = Charset.defaultCharset();
            output[0] = out.toString(charset);
            output[1] = err.toString(charset);
        }
        return status;
    }

    /**
     * Starts <code>command</code> through the shell of the platform and
     * returns at once. The output of the command is discarded.
     */
    public static void shellStart(String command)
        throws IOException
    {
        ProcessBuilder builder = shellCommand(command);
        // Discarding keeps the command from blocking on full pipes that nobody reads.
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        // Standard input is closed so the command does not wait for input. The process is not
        // waited for.
        builder.start().getOutputStream().close();
    }
}
