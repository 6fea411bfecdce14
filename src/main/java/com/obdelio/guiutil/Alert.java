/*
 * Shows error, warning, info and confirmation dialogs through JOptionPane, first trimming each
 * message to at most 128 columns and 50 lines with checkMessage. Longer text or HTML goes into a
 * scroll pane under a MultiLineJLabel holding the trimmed message, and both are passed to the same
 * dialog path as a simple message. Every message path goes through the private showAlert, which
 * picks title and icon from the message type. When setConsoleApp(true) was called and
 * DialogUtil.getDialogAnchor finds no owner, that path prints to standard output or error instead
 * of opening a dialog. Confirmations always open a dialog.
 */
package com.obdelio.guiutil;

import com.obdelio.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;
import java.util.StringTokenizer;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.html.HTMLEditorKit;

public final class Alert
{
    /**
     * Resolved once through Msg when the class loads, so later changes do not reach these titles.
     */
    public final static String ERROR_LABEL = Msg.msg("error");

    public final static String WARNING_LABEL = Msg.msg("warning");

    public final static String INFO_LABEL = Msg.msg("info");

    public final static String CONFIRM_LABEL = Msg.msg("confirm");

    //--------------------------------------------------------------------------
    // Showing a simple message.
    //--------------------------------------------------------------------------

    public static void showError(Component owner, String message) {
        showAlert(owner, message, JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarning(Component owner, String message) {
        showAlert(owner, message, JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfo(Component owner, String message) {
        showAlert(owner, message, JOptionPane.INFORMATION_MESSAGE);
    }

    private static void showAlert(Component owner, String message, int type) {
        // Caps the message at 128 columns and 50 lines before it is shown.
        message = checkMessage(message, 128, 50);
        showAlert(owner, (Object) message, type);
    }

    /**
     * Lines longer than lineWidth that contain a space are rewrapped greedily at spaces; other
     * overlong lines and overlong words are cut with StringUtil.shortenText. Output stops once
     * nlines lines are counted, and the rest is dropped. Example with lineWidth 10: "alpha beta
     * gamma" becomes "alpha beta\ngamma".
     */
    public static String checkMessage(String message, int lineWidth, int nlines) {
        StringBuilder sb = new StringBuilder();

        int effectiveLines = 0;
        String[] lines = StringUtil.split(message, '\n');

        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];

            if (i > 0) {
                sb.append('\n');
            }

            int col = line.length();

            // The tokenizer treats runs of spaces as one separator, so wrapped lines lose repeated
            // spaces.
            if (col > lineWidth && line.indexOf(' ') >= 0) {
                col = 0;

                StringTokenizer st = new StringTokenizer(line, " ");

                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    int n = s.length();

                    // A word that does not fit starts a new output line unless the line is still
                    // empty, so a single long word never leaves an empty line before it.
                    if (col+n > lineWidth) {
                        if (col > 0) {
                            sb.append('\n');
                            effectiveLines += 1;
                            col = 0;

                            // Stopping here leaves the output ending in that newline; col is 0, so
                            // the count below is not raised again.
                            if (effectiveLines >= nlines) {
                                break;
                            }
                        }

                        // The word is measured again because the shortened text's length decides
                        // the column that follows.
                        if (n > lineWidth) {
                            s = StringUtil.shortenText(s, lineWidth);
                            n = s.length();
                        }
                    } else if (col > 0) {
                        sb.append(' ');
                        col += 1;
                    }

                    sb.append(s);
                    col += n;
                }

                if (col > 0) {
                    effectiveLines += 1;
                }
            } else {
                if (col > lineWidth) {
                    line = StringUtil.shortenText(line, lineWidth);
                    col = line.length();
                }

                sb.append(line);
                effectiveLines += 1;
            }

            // Ends the outer loop too once the limit is reached inside a wrapped line or after a
            // whole line.
            if (effectiveLines >= nlines) {
                break;
            }
        }

        return sb.toString();
    }

    public static void setConsoleApp(boolean b) { isConsoleApp = b; }

    public static boolean isConsoleApp() { return isConsoleApp; }

    /**
     * Unknown types get the error title and icon, but JOptionPane still receives the original
     * type.
     */
    private static void showAlert(Component owner, Object message, int type) {
        String title = null;
        IconResource icon = null;

        switch (type) {
        case JOptionPane.INFORMATION_MESSAGE:
            title = INFO_LABEL;
            icon = new IconResource(Alert.class, "information.png");
            break;
        case JOptionPane.WARNING_MESSAGE:
            title = WARNING_LABEL;
            icon = new IconResource(Alert.class, "warning.png");
            break;
        case JOptionPane.ERROR_MESSAGE:
            // fall through
        default:
            title = ERROR_LABEL;
            icon = new IconResource(Alert.class, "error.png");
            break;
        }

        // Owner is replaced by DialogUtil.getDialogAnchor's result; a null anchor in console mode
        // means printing instead of a dialog.
        owner = DialogUtil.getDialogAnchor(owner);

        if (owner == null && isConsoleApp) {
            // Information goes to standard output; warnings, errors and any other type go to
            // standard error.
            if (type == JOptionPane.INFORMATION_MESSAGE) {
                System.out.println(message.toString());
            } else {
                System.err.println(message.toString());
            }
        } else {
            JOptionPane.showMessageDialog(owner, message, title, type, icon);
        }
    }

    //--------------------------------------------------------------------------
    // Showing a confirmation message.
    //--------------------------------------------------------------------------

    public static boolean confirm(Component owner, String message) {
        // Cancel and closing the dialog both give false, since only OK_OPTION counts.
        return (confirm(owner, message, JOptionPane.OK_CANCEL_OPTION) ==
                JOptionPane.OK_OPTION);
    }

    public static boolean approve(Component owner, String message) {
        return (confirm(owner, message, JOptionPane.YES_NO_OPTION) ==
                JOptionPane.YES_OPTION);
    }

    /**
     * Returns the raw JOptionPane result, including CLOSED_OPTION when the dialog is dismissed.
     */
    public static int confirm(Component owner, String message, int optionType) {
        message = checkMessage(message, 128, 50);
        return showConfirm(owner, message, optionType);
    }

    /**
     * Unlike showAlert, this neither trims the message nor falls back to the console, so it always
     * opens a dialog.
     */
    public static int showConfirm(Component owner, final Object message, int optionType) {
        IconResource icon = new IconResource(Alert.class, "question.png");

        return JOptionPane.showConfirmDialog(
            DialogUtil.getDialogAnchor(owner), message, CONFIRM_LABEL,
            optionType, JOptionPane.QUESTION_MESSAGE, icon);

    }

    //--------------------------------------------------------------------------
    // Showing a large text block (error, warning, info).
    //--------------------------------------------------------------------------

    // Limits applied to the short message shown above the text block.
    private final static int maxChars = 128;
    /**
     * Same 128 by 50 limits as the literals used for simple alerts and confirmations.
     */
    private final static int maxLines = 50;

    /**
     * False until setConsoleApp is called, so dialogs are the default.
     */
    private static boolean isConsoleApp;

    // ---  ---  ---

    public static void showError(Component owner, String message, String[] lines) {
        // Word-wrapped text area of 25 rows by 80 columns; the same sizing is used for the warning
        // and info variants.
        showError(owner, message, concatLines(lines),
                  true, 25, 80);
    }

    public static void showWarning(Component owner, String message, String[] lines) {
        showWarning(owner, message, concatLines(lines),
                    true, 25, 80);
    }

    public static void showInfo(Component owner, String message, String[] lines) {
        showInfo(owner, message, concatLines(lines),
                 true, 25, 80);
    }

    /**
     * Each line is followed by a blank line: {"a", "b"} gives "a\n\nb\n\n", and an empty array
     * gives "".
     */
    public final static String concatLines(String[] lines) {
        StringBuilder sb = new StringBuilder();

        for (String s: lines) {
            sb.append(s);
            sb.append("\n\n");
        }

        return sb.toString();
    }

    public static void showError(Component owner, String message, String text,
                                 boolean wordWrap, int nrows, int ncols) {
        showContent(owner, message, text, createTextContent(message, text, wordWrap, nrows, ncols),
                    JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarning(Component owner, String message, String text,
                                   boolean wordWrap, int nrows, int ncols) {
        showContent(owner, message, text, createTextContent(message, text, wordWrap, nrows, ncols),
                    JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfo(Component owner, String message, String text,
                                boolean wordWrap, int nrows, int ncols) {
        showContent(owner, message, text, createTextContent(message, text, wordWrap, nrows, ncols),
                    JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Callers build the Swing content before this runs, so it is created even when console mode
     * prints the message and text instead.
     */
    private static void showContent(Component owner, String message, String text,
                                    Object[] content, int type) {
        boolean console = isConsoleApp && DialogUtil.getDialogAnchor(owner) == null;
        showAlert(owner, console ? (Object) (message + "\n" + text) : content, type);
    }

    public static Object[] createTextContent(String message, String text,
                                             boolean wordWrap, int nrows, int ncols) {
        // Trims the message again with the same 128 by 50 limits used by showAlert.
        message = checkMessage(message, maxChars, maxLines);

        JTextArea area = new JTextArea(text, nrows, ncols);
        Font font = area.getFont();

        // Unwrapped text switches to Monospaced at the area's font size; wrapped text keeps the
        // area's font family.
        String property = (wordWrap) ? font.getFamily() : "Monospaced";

        area.setFont(new Font(property, Font.PLAIN, font.getSize()));
        area.setEditable(false);
        area.setLineWrap(wordWrap);
        area.setWrapStyleWord(wordWrap);
        area.setBackground(Color.white);
        area.setForeground(Color.black);

        JScrollPane scroll = DialogUtil.createScrollPane(area);

        return new Object[] { new MultiLineJLabel(message), scroll };
    }

    //--------------------------------------------------------------------------
    // Showing HTML (error, warning, info).
    //--------------------------------------------------------------------------

    public static void showErrorHTML(Component owner, String message,
                                     String html, Dimension viewSize) {
        showContent(owner, message, html, createHTMLContent(message, html, viewSize),
                    JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarningHTML(Component owner, String message,
                                     String html, Dimension viewSize) {
        showContent(owner, message, html, createHTMLContent(message, html, viewSize),
                    JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfoHTML(Component owner, String message,
                                     String html, Dimension viewSize) {
        showContent(owner, message, html, createHTMLContent(message, html, viewSize),
                    JOptionPane.INFORMATION_MESSAGE);
    }

    public static Object[] createHTMLContent(String message, String html,
                                             Dimension viewSize) {
        // The label message gets the same 128 by 50 trimming as the text variant.
        message = checkMessage(message, maxChars, maxLines);

        JEditorPane editorPane = new JEditorPane();
        editorPane.setEditorKit((HTMLEditorKit)
                                editorPane.getEditorKitForContentType("text/html"));
        editorPane.setEditable(false);
        editorPane.setBackground(Color.white);
        editorPane.setForeground(Color.black);

        try {
            // A read failure is ignored, leaving the pane with whatever was parsed.
            editorPane.read(new StringReader(html), null);
        } catch (IOException ignored) {
        }

        JScrollPane scroll = DialogUtil.createScrollPane(editorPane);
        scroll.setPreferredSize(viewSize);

        // Show the top of the document.
        editorPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));

        // Same label-plus-scroll-pane layout as createTextContent, so showContent treats both
        // alike.
        return new Object[] { new MultiLineJLabel(message), scroll };
    }
}
