/*
 * Supplies credentials as one AuthenticatorModule, caching them per key of host, port, prompt and
 * scheme. getPasswordAuthentication() copies the current request details from the attached
 * ModularAuthenticator into the shared probe entry and looks that key up in entries. It then
 * either returns cached credentials or asks the user, through an AuthenticationDialog when
 * dialogParent is set and on the console otherwise. Credentials are returned without asking only
 * once their entry is confirmed, and the delay read at class load decides whether a new answer is
 * confirmed at once or only when reused later. setPasswords() and getPasswords() convert saved
 * entries to and from a text of six lines per entry.
 */
package com.obdelio.netutil;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.SwingUtilities;

/**
   An implementation of an AuthenticatorModule. This implementation supports
     - built-in password cache,
     - either built-in dialogs, or command-line interaction,
       for interactive authentication.
*/
public class AuthenticatorModuleImpl implements AuthenticatorModule {
    /**
     * Delay in milliseconds from the system property; it is -1 when the property is missing, blank
     * or not a number, and any value of 0 or less turns delayed confirmation off.
     */
    private static final long CONFIRM_CREDENTIALS_DELAY;

    static {
        long d = -1L;

        String value = System.getProperty("XXE_CONFIRM_CREDENTIALS_DELAY");
        if (value != null) {
            value = value.trim();
            if (value.length() > 0) {
                try {
                    d = Long.parseLong(value);
                } catch (NumberFormatException e) {
                    ; // Ignore;
                }
            }
        }

        CONFIRM_CREDENTIALS_DELAY = d;
    }

    private ModularAuthenticator authenticator;

    /**
     * Written in place of an empty prompt, so the text form can tell an empty prompt apart from a
     * missing one, whose line is left blank.
     */
    private static final char EMPTY_PROMPT_CHAR = '\uE007';

    /**
     * One cache record: host, port, prompt and scheme form the key used by hashCode() and
     * equals(), and the other fields hold the stored answer and its confirmation state.
     */
    private static final class Entry {
        public String host;
        public int port = -1;
        public String prompt;
        public String scheme;

        public String userName;
        public char[] password;
        public boolean save;
        public long timestamp = -1L;
        public boolean confirmed;

        //

        public int hashCode() {
            // XORs the hash of each key field that is set, leaving out null strings and a negative
            // port; entries that equals() matches have equal fields, so they always hash alike.
            int hash = 0;

            if (host != null) {
                hash ^= host.hashCode();
            }
            if (port >= 0) {
                hash ^= port;
            }
            if (prompt != null) {
                hash ^= prompt.hashCode();
            }
            if (scheme != null) {
                hash ^= scheme.hashCode();
            }

            return hash;
        }

        public boolean equals(Object o) {
            if (o == null || !(o instanceof Entry)) {
                return false;
            }
            Entry ei = (Entry)o;

            return ObjectUtil.equals(host, ei.host)
                && port == ei.port &&
                ObjectUtil.equals(prompt, ei.prompt) &&
                ObjectUtil.equals(scheme, ei.scheme);
        }

        public String toString() {
            StringBuilder buf = new StringBuilder();
            toString(buf);
            return buf.toString();
        }

        // Write at least 6 lines. Line separator: '\n'.
        // host=<host>
        // port=<port>
        // prompt=<prompt>
        // scheme=<scheme>
        // userName=<userName>
        // password=<password>
        public void toString(StringBuilder buf) {
            buf.append("host=");
            if (host != null) {
                buf.append(host);
            }
            buf.append('\n');

            buf.append("port=");
            if (port >= 0) {
                buf.append(port);
            }
            buf.append('\n');

            buf.append("prompt=");
            if (prompt != null) {
                if (prompt.length() == 0) {
                    buf.append(EMPTY_PROMPT_CHAR);
                } else {
                    buf.append(prompt);
                }
            }
            buf.append('\n');

            buf.append("scheme=");
            if (scheme != null) {
                buf.append(scheme);
            }
            buf.append('\n');

            buf.append("userName=");
            buf.append(userName);
            buf.append('\n');

            buf.append("password=");
            // No newline follows the password line, so getPasswords() adds the separator between
            // entries; an empty password leaves the line as just "password=".
            if (password.length > 0) {
                PasswordUtil.escapePassword(new String(password), buf);
            }
        }

        /**
         * Reads records of exactly six lines in the order toString() writes them. It returns null
         * if the line count is zero or not a multiple of six, or if no record is valid. A record
         * with a wrong prefix, a non-numeric port, an empty user name or a password that
         * PasswordUtil cannot unescape is skipped whole, and parsing goes on with the next six
         * lines. For example, 12 lines give blocks starting at 0 and 6, while 13 lines give null.
         */
        public static Entry[] parse(String props) {
            String[] lines = StringUtil.split(props, '\n');
            int count = lines.length;
            int m = count % 6;
            if (count == 0 || m != 0) {
                return null;
            }

            ArrayList<Entry> list = new ArrayList<Entry>();
            for (int i = 0; i < count; i += 6) {
                Entry info = new Entry();
                String line;

                line = lines[i];
                if (!line.startsWith("host=")) {
                    continue;
                }
                if (line.length() > 5) { // Otherwise host is empty.
                    info.host = line.substring(5);
                }

                line = lines[i+1];
                if (!line.startsWith("port=")) {
                    continue;
                }
                if (line.length() > 5) // Otherwise port is empty.
                {
                    try {
                        info.port = Integer.parseInt(line.substring(5));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }

                line = lines[i+2];
                if (!line.startsWith("prompt=")) {
                    continue;
                }
                if (line.length() > 7) // Otherwise prompt is empty.
                {
                    info.prompt = line.substring(7);
                    // Turns the marker back into an empty prompt; a blank prompt line stays null.
                    if (info.prompt.length() == 1 &&
                        info.prompt.charAt(0) == EMPTY_PROMPT_CHAR) {
                        info.prompt = "";
                    }
                }

                line = lines[i+3];
                if (!line.startsWith("scheme=")) {
                    continue;
                }
                if (line.length() > 7) // Otherwise scheme is empty.
                {
                    info.scheme = line.substring(7);
                }

                line = lines[i+4];
                if (!line.startsWith("userName=")) {
                    continue;
                }
                // userName cannot be empty at the end of a line.
                // See toString(StringBuilder);
                if (line.length() == 9) {
                    continue;
                }
                info.userName = line.substring(9);

                line = lines[i+5];
                if (!line.startsWith("password=")) {
                    continue;
                }
                if (line.length() > 9) // Otherwise password is empty.
                {
                    String password =
                        PasswordUtil.unescapePassword(line.substring(9));
                    if (password == null) {
                        continue;
                    }
                    info.password = password.toCharArray();
                } else {
                    info.password = new char[0];
                }

                list.add(info);
            }

            int n = list.size();
            if (n == 0) {
                return null;
            }

            Entry[] v = new Entry[n];
            list.toArray(v);
            return v;
        }
    }

    /**
     * Maps each key to itself, so a lookup with probe returns the stored entry along with its
     * credentials.
     */
    private HashMap<Entry, Entry> entries = new HashMap<Entry, Entry>();
    /**
     * Reused for every lookup, so its fields hold the latest request's key; it is never itself
     * stored in entries.
     */
    private Entry probe = new Entry(); // Used as key only.

    //

    private boolean interactive = true;

    private Component dialogParent;
    private AuthenticationDialog dialog;

    //

    public void setModularAuthenticator(ModularAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public ModularAuthenticator getModularAuthenticator() {
        return authenticator;
    }

    public void clearCredentials() {
        entries.clear();
    }

    //

    public void setDialogParent(Component dialogAnchor) {
        dialogParent = dialogAnchor;
    }

    public Component getDialogParent() {
        return dialogParent;
    }

    /**
       <em>Default is true.</em>

       @param b false to use cached credentials as is, without waiting
       for them to be confirmed.
    */
    public void setInteractive(boolean b) {
        interactive = b;
    }

    public boolean isInteractive() {
        return interactive;
    }

    /**
     * Replaces the whole cache with parsed entries; null, blank or unparsable input leaves it
     * empty. Each loaded entry is marked for saving but left unconfirmed with no timestamp, so in
     * interactive mode the user is asked before it is first used.
     */
    public void setPasswords(String props) {
        entries.clear();

        if (props == null) {
            return;
        }
        props = props.trim();
        if (props.length() == 0) {
            return;
        }

        Entry[] list = Entry.parse(props);
        if (list == null) {
            return;
        }

        for (int i = 0; i < list.length; ++i) {
            Entry info = list[i];
            info.save = true;

            entries.put(info, info);
        }
    }

    /**
       @return a String which is suitable for use with setPasswords().
    */
    public String getPasswords() {
        // Writes only entries marked for saving, joined by a single '\n', so n saved entries give
        // 6n lines, as parse() expects.
        StringBuilder buf = new StringBuilder();
        for (Entry info : entries.values()) {
            if (info.save) {
                if (buf.length() > 0) {
                    buf.append('\n');
                }
                info.toString(buf);
            }
        }
        return buf.toString();
    }

    //

    public PasswordAuthentication getPasswordAuthentication() {
        if (authenticator == null) {
            return null;
        }

        // Host and scheme are lowercased so the cache key ignores their case. With no host name,
        // the site's numeric address is used; if that is missing too, host stays null.
        probe.host = authenticator.requestingHost();
        if (probe.host == null) {
            InetAddress site = authenticator.requestingSite();
            if (site != null) {
                probe.host = site.getHostAddress();
            }
        } else {
            probe.host = probe.host.toLowerCase();
        }
        probe.port = authenticator.requestingPort();
        probe.prompt = authenticator.requestingPrompt();
        probe.scheme = authenticator.requestingScheme();
        if (probe.scheme != null) {
            probe.scheme = probe.scheme.toLowerCase();
        }

        Entry info = entries.get(probe);
        if (info == null) {
            // Create a probe clone.
            info = new Entry();
            info.host = probe.host;
            info.port = probe.port;
            info.prompt = probe.prompt;
            info.scheme = probe.scheme;
            info.userName = null;
            info.password = null;
            info.save = false;
            info.timestamp = -1L;
            info.confirmed = false;
        } else if (interactive) {
            // With a delay set, an unconfirmed entry becomes confirmed only if the user answered
            // at least the delay ago; any earlier reuse clears the timestamp and leads to asking
            // again. With a delay of 60000 and an answer at time t, a request at t+10000 asks
            // again and restarts the clock from the new answer. A request at t+60000 or later
            // returns the cached pair without asking.
            if (CONFIRM_CREDENTIALS_DELAY > 0L && info.confirmed == false) {
                if (info.timestamp > 0L &&
                    (System.currentTimeMillis() - info.timestamp) >= CONFIRM_CREDENTIALS_DELAY) {
                    info.confirmed = true;
                } else {
                    info.timestamp = -1L;
                }
            }
        } else {
            // Not interactive: cached credentials are used as is.
            info.confirmed = true;
        }

        if (info.confirmed) {
            return new PasswordAuthentication(info.userName, info.password);
        }

        // Only a new entry has both values null. For FTP it gets "anonymous" with PasswordUtil's
        // anonymous password as the suggested answer; otherwise it gets PasswordUtil's user name.
        if (info.userName == null && info.password == null) {
            // Anonymous stuff.
            if ("ftp".equalsIgnoreCase(authenticator.requestingProtocol())) {
                info.userName = "anonymous";
                info.password =
                    PasswordUtil.getAnonymousFTPPassword().toCharArray();
            } else {
                info.userName = PasswordUtil.getUserName();
            }
        }

        boolean b;
        // A new entry is asked for even when not interactive. The console path accepts an empty
        // password, just as the dialog does.
        if (dialogParent != null) {
            b = askUser(info);
        } else {
            b = promptUser(info, true);
        }
        if (b == false) {
            return null;
        }

        if (CONFIRM_CREDENTIALS_DELAY > 0L) {
            // Credentials get confirmed when reused once the delay is over.
            info.timestamp = System.currentTimeMillis();
        } else {
            info.confirmed = true;
        }

        // Stores the new or updated entry under its own key, so the next matching request finds
        // it.
        entries.put(info, info);

        return new PasswordAuthentication(info.userName, info.password);
    }

    /**
     * Shows the shared dialog with the entry's values as defaults and copies the answer back into
     * the entry. It returns false when the user cancels or when invokeAndWait throws. Off the
     * event dispatch thread the dialog is shown through invokeAndWait, and the one-slot array
     * carries the answer out of the Runnable.
     */
    private boolean askUser(final Entry info) {
        final AuthenticationDialog.Info answer = new AuthenticationDialog.Info();
        answer.prompt = prompt(info);
        answer.userName = info.userName;
        answer.password = info.password;
        answer.save = info.save;

        final AuthenticationDialog.Info[] result =
            new AuthenticationDialog.Info[1];

        if (SwingUtilities.isEventDispatchThread() == false) {
            try {
                SwingUtilities.invokeAndWait(
                    new Runnable() {
                        public void run() {
                            // The dialog is created once, accepting empty passwords, and reused
                            // for every later request.
                            if (dialog == null) {
                                dialog = new AuthenticationDialog(dialogParent, true);
                            }
                            result[0] = dialog.getPassword(answer);
                        }
                    }
                );
            } catch (Exception e) {
                result[0] = null;
            }
        } else {
            if (dialog == null) {
                dialog = new AuthenticationDialog(dialogParent, true);
            }
            result[0] = dialog.getPassword(answer);
        }

        if (result[0] == null) {
            return false;
        } else {
            info.userName = result[0].userName;
            info.password = result[0].password;
            info.save = result[0].save;

            return true;
        }
    }

    /**
     * Uses the request's own prompt when it is not empty; otherwise it builds one from localized
     * host and scheme parts. With host "example.org", port 8080 and scheme "basic", it joins the
     * host message for "example.org:8080" and the scheme message with ", ". With no host and no
     * scheme the result is empty.
     */
    private static final String prompt(Entry info) {
        String prompt = info.prompt;
        if (prompt == null || prompt.length() == 0) {
            StringBuilder buf = new StringBuilder();
            if (info.host != null) {
                String host2 = info.host;
                if (info.port >= 0) {
                    host2 = host2 + ":" + info.port;
                }
                buf.append(Msg.msg("host", host2));
            }
            if (info.scheme != null) {
                if (buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(Msg.msg("scheme", info.scheme));
            }

            prompt = buf.toString();
        }
        return prompt;
    }

    /**
     * Asks three questions in turn on standard input, each with its default in brackets; the
     * password never shows a default. End of input, a read error, or an empty reply to a question
     * that has no default and does not allow empty input returns false and leaves the entry
     * unchanged.
     */
    private boolean promptUser(Entry info, boolean allowEmptyPassword) {
        BufferedReader in =
            new BufferedReader(new InputStreamReader(System.in));

        System.out.println(Msg.msg("auth.prompt1"));
        System.out.println(Msg.msg("auth.prompt2", prompt(info)));
        System.out.flush();

        String yes = Msg.msg("yes");
        String no = Msg.msg("no");
        String cancel = Msg.msg("cancel");
        String[] prompts = {
            DialogUtil.buttonLabel(Msg.msg("auth.userName")), info.userName,
            DialogUtil.buttonLabel(Msg.msg("auth.password")), null,
            DialogUtil.buttonLabel(Msg.msg("auth.rememberUserInfo")) + " (" + yes + "/" + no + "/" + cancel + ")",
            info.save ? yes : no
        };
        // Flags per question, in the order user name, password, remember: only the last question
        // takes yes/no/cancel, and only the password may be left empty, when allowEmptyPassword is
        // true.
        boolean[] yesOrNo = { false, false, true };
        boolean[] allowEmpty = { false, allowEmptyPassword, false };

        String[] answers = new String[prompts.length / 2];
        for (int i = 0; i < answers.length; ++i) {
            String prompt = prompts[2*i];
            String defaultAnswer = prompts[2*i+1];
            boolean showYesOrNo = yesOrNo[i];
            boolean allowAnswerIsEmpty = allowEmpty[i];

            for (;;) {
                // Prompt and get answer:

                System.out.print(prompt);
                if (defaultAnswer != null) {
                    System.out.print(" [" + defaultAnswer + "]");
                }
                System.out.print(": ");
                System.out.flush();

                try {
                    answers[i] = in.readLine();
                } catch (IOException e) {
                    answers[i] = null;
                }
                if (answers[i] == null) {
                    return false;
                }
                answers[i] = answers[i].trim();

                // Process answer:

                if (answers[i].length() == 0) {
                    if (defaultAnswer == null) {
                        if (allowAnswerIsEmpty == false) {
                            return false;
                        } else {
                            answers[i] = "";
                        }
                    } else {
                        answers[i] = defaultAnswer;
                    }
                } else if (showYesOrNo) {
                    // A non-empty reply must match the localized yes, no or cancel word exactly;
                    // anything else repeats the question.
                    if (yes.equals(answers[i]) || no.equals(answers[i])) {
                        ; // Accepted.
                    } else if (cancel.equals(answers[i])) {
                        return false;
                    } else {
                        continue; // Ask again.
                    }
                }

                break;
            }
        }

        info.userName = answers[0];
        info.password = answers[1].toCharArray();
        // Any answer other than the yes word, including the default no, turns saving off.
        info.save = yes.equals(answers[2]);

        return true;
    }
}
