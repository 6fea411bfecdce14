/*
 * Wraps a shell command template as an ImageConverterFactory. The constructor validates and
 * lowercases the input/output extension pairs, and every converter it creates shares the one
 * command whatever extensions are requested. At conversion time the nested converter expands the
 * %-variables in the template with the absolute input and output paths and runs the result through
 * SystemUtil.shellExec. It turns a failure to run the command, or a non-zero exit status, into a
 * RuntimeException that carries the command and its output.
 */
package com.obdelio.w2x.docx.image;

import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;

import java.io.File;

/**
 * Image converter factory which executes a possibly parametrized shell
 * command to convert an image from one format to another.
 */
public final class ExternalImageConverter implements ImageConverterFactory
{
    /**
     * Even-indexed entries are input extensions and odd-indexed entries are output extensions,
     * trimmed and lowercased by the constructor. It is the caller's array, changed in place.
     */
    public final String[] supportedConversions;

    /**
     * Trimmed template holding the %-variables that substituteVars expands.
     */
    public final String conversionCommand;

    public ExternalImageConverter(
        String[] supportedConversions, String conversionCommand)
        throws IllegalArgumentException
    {
        // Fewer than two elements means there is no complete pair. With an odd length, the
        // trailing element is neither checked nor removed.
        if (supportedConversions == null ||
            (supportedConversions.length/2)*2 == 0) {
            throw new IllegalArgumentException("no conversions");
        }

        int n = (supportedConversions.length/2)*2;

        for (int i = 0; i < n; i += 2) {
            String is = supportedConversions[i];
            String os = supportedConversions[i+1];

            if (is == null || (is=is.trim()).length() == 0) {
                throw new IllegalArgumentException("no input extension");
            } else {
                is = is.toLowerCase();
                supportedConversions[i] = is;
            }

            if (os == null || (os=os.trim()).length() == 0) {
                throw new IllegalArgumentException("no output extension");
            } else {
                os = os.toLowerCase();
                supportedConversions[i+1] = os;
            }

            // The comparison happens after lowercasing, so a 'PNG' to 'png' pair is rejected too.
            if (os.equals(is)) {
                throw new IllegalArgumentException(
                    "input extension '" + is +
                    "' same as output extension '" + os + "'");
            }
        }

        if (conversionCommand == null ||
            (conversionCommand=conversionCommand.trim()).length() == 0) {
            throw new IllegalArgumentException("no command");
        }

        this.supportedConversions = supportedConversions;
        this.conversionCommand = conversionCommand;
    }

    /**
     * No parameters are recognized: setParameter ignores its arguments and getParameter always
     * returns null, which the interface treats as an unknown name.
     */
    @Override
    public void setParameter(String name, String value)
    {}

    @Override
    public String getParameter(String name)
    {
        return null;
    }

    @Override
    public String[] getImageConversions()
    {
        return supportedConversions;
    }

    /**
     * The extensions are not consulted; the same command serves every pair in
     * supportedConversions, and the target format reaches the command only through the output
     * file's extension in %o or %O.
     */
    @Override
    public ImageConverter createImageConverter(
        String inputExtension, String outputExtension)
    {
        return new ImageConverterImpl(conversionCommand);
    }

    private final static class ImageConverterImpl
        implements ImageConverter
    {
        public final String conversionCommand;

        public ImageConverterImpl(String conversionCommand)
        {
            this.conversionCommand = conversionCommand;
        }

        /*
         * Throws:
         * - RuntimeException containing the command output when
         *   command exits with a non-zero status.
         * - RuntimeException containing the reason why the command
         *   could not be executed.
         */
        @Override
        public void convertImage(File inputFile, File outputFile)
            throws RuntimeException
        {
            // Absolute paths keep the substituted file names independent of the directory the
            // shell runs in.
            inputFile = inputFile.getAbsoluteFile();
            outputFile = outputFile.getAbsoluteFile();

            String cmd = substituteVars(conversionCommand, inputFile, outputFile);

            // shellExec fills the two slots. They are echoed to standard output and standard error
            // when tracing, and appended to the exception message on failure.
            String[] cmdOutput = new String[2];
            int status;

            try {
                status = SystemUtil.shellExec(cmd, cmdOutput);
            } catch (Exception e) {
                throw new RuntimeException(
                    "cannot execute command \"" + cmd + "\": " +
                    ThrowableUtil.reason(e));
            }

            if (ImageConverterFactories.trace) {
                if (cmdOutput[0] != null && cmdOutput[0].length() > 0) {
                    System.out.println(cmdOutput[0]);
                }

                if (cmdOutput[1] != null && cmdOutput[1].length() > 0) {
                    System.err.println(cmdOutput[1]);
                }
            }

            // A non-zero status is treated as an error even if an output file was written.
            if (status != 0) {
                StringBuilder buf = new StringBuilder();
                buf.append("command \"");
                buf.append(cmd);
                buf.append("\" exited abnormally (status = ");
                buf.append(status);
                buf.append(')');

                if (cmdOutput[0] != null && cmdOutput[0].length() > 0) {
                    buf.append('\n');
                    buf.append(cmdOutput[0]);
                }

                if (cmdOutput[1] != null && cmdOutput[1].length() > 0) {
                    buf.append('\n');
                    buf.append(cmdOutput[1]);
                }

                throw new RuntimeException(buf.toString());
            }
        }

        /**
         * Bit flags returned by parseVar: one quote bit, one bit per file and one bit per %~
         * modifier. A value of 0 means the text at '%' is not a variable.
         */
        private final static int QUOTE_VALUE = 1;

        private final static int IN_FILE     = 0x00000010; // %I
        private final static int OUT_FILE    = 0x00000020; // %O

        private final static int MOD_PARENT     = 0x00010000; // %~p
        private final static int MOD_NAME        = 0x00020000; // %~n
        private final static int MOD_ROOT_NAME   = 0x00040000; // %~r
        private final static int MOD_EXTENSION   = 0x00080000; // %~e

        private static String substituteVars(
            String command, File inputFile, File outputFile)
        {
            // Without a '%' nothing can be substituted, so the template is returned unchanged.
            if (command.indexOf('%') < 0) {
                return command;
            }

            StringBuilder buf = new StringBuilder();

            for (int i = 0, len = command.length(), n, flags; i < len; ++i) {
                char c = command.charAt(i);
                if (c != '%') {
                    buf.append(c);
                    continue;
                }

                // charAt returns '\0' past the end, so a trailing '%' falls through to parseVar,
                // which returns 0, and the '%' is copied literally.
                switch (charAt(command, len, i+1)) {
                    case '%':
                        buf.append('%');
                        ++i;
                        continue; // for loop

                    case 'S': // %S ==> file separator
                        buf.append(File.separatorChar);
                        ++i;
                        continue; // for loop
                }

                flags = parseVar(command, len, i+1);

                // For an unrecognized sequence such as %X or %~xI, only the '%' is copied here,
                // and the loop copies the following characters unchanged.
                if (((flags & IN_FILE) != 0 && inputFile != null) ||
                    ((flags & OUT_FILE) != 0 && outputFile != null)) {
                    // substitute
                    String v = ((flags & IN_FILE) != 0 ?
                        varValue(inputFile, flags) :
                        varValue(outputFile, flags));

                    // n keeps the position of '%'. i moves to the variable's last character (3
                    // ahead for %~pI, 1 ahead for %I), and the loop increment steps past it.
                    n = i;
                    if (hasModifier(flags)) {
                        i += 3;
                    } else {
                        i += 1;
                    }

                    boolean quoteValue = false;
                    if ((flags & QUOTE_VALUE) != 0) {
                        // The characters just before '%' and just after the variable are compared,
                        // so "%o" or '%o' in the template gets no second pair of quotes.
                        if (hasQuotes(command, len, n-1, i+1) == false) {
                            quoteValue = true;
                        }
                    }

                    if (quoteValue) {
                        buf.append('"');
                    }
                    buf.append(v);
                    if (quoteValue) {
                        buf.append('"');
                    }
                } else {
                    buf.append(c);
                }
            }

            return buf.toString();
        }

        /**
         * Both ends must have the same quote character; a double quote on one side and a single
         * quote on the other counts as unquoted.
         */
        private static boolean hasQuotes(
            String command, int len, int i, int j)
        {
            char a = charAt(command, len, i);
            char b = charAt(command, len, j);
            return (a == '"' && b == '"') || (a == '\'' && b == '\'');
        }

        private static char charAt(String command, int commandLength, int j)
        {
            if (j < 0 || j >= commandLength) {
                return '\0';
            } else {
                return command.charAt(j);
            }
        }

        /**
         * i is the index just after '%'. Returns 0 for anything other than I, O, i, o, or '~'
         * followed by one of p, n, r, e and then one of those four letters.
         */
        private static int parseVar(String command, int commandLength, int i)
        {
            char c = charAt(command, commandLength, i);
            switch (c) {
            case 'I':
                return IN_FILE;
            case 'O':
                return OUT_FILE;
            case 'i':
                return QUOTE_VALUE | IN_FILE;
            case 'o':
                return QUOTE_VALUE | OUT_FILE;

            case '~':
                int modifiers;

                c = charAt(command, commandLength, i+1);
                switch (c) {
                case 'p':
                    modifiers = MOD_PARENT;
                    break;
                case 'n':
                    modifiers = MOD_NAME;
                    break;
                case 'r':
                    modifiers = MOD_ROOT_NAME;
                    break;
                case 'e':
                    modifiers = MOD_EXTENSION;
                    break;
                default:
                    return 0;
                }

                c = charAt(command, commandLength, i+2);
                switch (c) {
                case 'I':
                    return (modifiers | IN_FILE);
                case 'O':
                    return (modifiers | OUT_FILE);
                case 'i':
                    modifiers |= (QUOTE_VALUE | IN_FILE);
                    return modifiers;
                case 'o':
                    modifiers |= (QUOTE_VALUE | OUT_FILE);
                    return modifiers;
                default:
                    return 0;
                }

            default:
                return 0;
            }
        }

        /**
         * parseVar sets at most one modifier bit. A null part, such as the parent of a root path,
         * becomes an empty string.
         */
        private static String varValue(File file, int flags)
        {
            String p = null;

            if ((flags & MOD_PARENT) != 0) {
                p = file.getParent();
            } else if ((flags & MOD_NAME) != 0) {
                p = file.getName();
            } else if ((flags & MOD_ROOT_NAME) != 0) {
                p = FileUtil.setExtension(file.getName(), null);
            } else if ((flags & MOD_EXTENSION) != 0) {
                p = FileUtil.getExtension(file.getName());
            } else {
                p = file.getPath();
            }

            if (p == null) {
                p = "";
            }
            return p;
        }

        private static boolean hasModifier(int flags)
        {
            return (flags & (MOD_PARENT | MOD_NAME | MOD_ROOT_NAME | MOD_EXTENSION)) != 0;
        }

    }
}
