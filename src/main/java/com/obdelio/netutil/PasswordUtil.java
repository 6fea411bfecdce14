package com.obdelio.netutil;

import com.obdelio.util.Base64;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Provides some utility password-related functions.
 *
 * @see ProxyUtil
 */
public final class PasswordUtil {
    private PasswordUtil() {
    }

    // ---------------------------------------------------------------------
    // Stored passwords
    // ---------------------------------------------------------------------

    /**
     * Escapes a password before storing it in a preferences or
     * configuration file, so that it does not appear there in clear text.
     *
     * @param password the password to be escaped
     *
     * @return the escaped password: a single line of base-64 digits
     *
     * @see #unescapePassword
     */
    public static String escapePassword(String password) {
        // Base-64 is reversible without any key; unescapePassword undoes it directly.
        StringBuilder buffer = new StringBuilder();
        escapePassword(password, buffer);
        return buffer.toString();
    }

    /**
     * Same as {@link #escapePassword(String)} but appends the escaped
     * password to specified buffer.
     */
    public static void escapePassword(String password, StringBuilder buffer) {
        // No line length limit: the escaped form must not contain '\n'
        // because it is stored in line records.
        buffer.append(Base64.encode(password.getBytes(StandardCharsets.UTF_8), 0));
    }

    /**
     * Reverses {@link #escapePassword(String)}.
     *
     * @param escaped the escaped password
     *
     * @return the password or null if <code>escaped</code> cannot be decoded
     */
    public static String unescapePassword(String escaped) {
        // A null from decode is passed on. Bytes that are not valid UTF-8 still decode, with
        // replacement characters.
        byte[] bytes = Base64.decode(escaped);
        if (bytes == null) {
            return null;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------------
    // Default credentials
    // ---------------------------------------------------------------------

    /**
     * Returns the login name of the user running this application, or
     * null if it is not known.
     */
    public static String getUserName() {
        String userName = System.getProperty("user.name");
        // A blank or all-space name counts as unknown. Any other name is returned untrimmed.
        if (userName != null && userName.trim().length() == 0) {
            userName = null;
        }
        return userName;
    }

    /**
     * Returns the password sent with user name "anonymous" to FTP servers:
     * by convention, an e-mail address such as <code>john@myhost</code>.
     */
    public static String getAnonymousFTPPassword() {
        String userName = getUserName();
        if (userName == null) {
            // With no user name and host "myhost", the result is "anonymous@myhost".
            userName = "anonymous";
        }

        String hostName;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Any failure to look up the local host, not only UnknownHostException, falls back to
            // "localhost".
            hostName = "localhost";
        }

        return userName + "@" + hostName;
    }
}
