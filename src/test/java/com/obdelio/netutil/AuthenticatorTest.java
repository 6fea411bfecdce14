/*
 * Tests the authenticator modules. SimpleAuthenticatorModule is configured from its command-line
 * output. AuthenticatorModuleImpl asks on the console, remembers answers and saves them as text
 * records. PasswordUtil's escaping is tested too. Console prompts read System.in and write
 * System.out, so the tests swap those streams and restore them in finally. Before each test, stdin
 * is replaced with an empty stream, so an unplanned prompt reads end of input instead of blocking.
 * ask queries an AuthenticatorList directly; one test also makes the list the JVM default and
 * sends a real request to a local server that requires Basic authentication.
 */
package com.obdelio.netutil;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AuthenticatorTest {
    /**
     * The real System.in, saved before each test and restored after it.
     */
    private InputStream stdin;

    /**
     * A module which unexpectedly asks on the console reads an empty input
     * instead of waiting.
     */
    @BeforeEach
    void emptyInput() {
        stdin = System.in;
        System.setIn(new ByteArrayInputStream(new byte[0]));
    }

    @AfterEach
    void restoreInput() {
        System.setIn(stdin);
    }

    /**
     * Asks auth directly for a server password with the "Basic" scheme and no address or URL, so
     * the list does not have to be the default authenticator.
     */
    private static PasswordAuthentication ask(Authenticator auth, String host, int port,
                                              String protocol, String prompt) {
        return auth.requestPasswordAuthenticationInstance(
            host, null, port, protocol, prompt, "Basic", null,
            Authenticator.RequestorType.SERVER);
    }

    /**
     * Gives "user/password", or null, so one assertEquals compares both parts.
     */
    private static String text(PasswordAuthentication auth) {
        return (auth == null) ? null : auth.getUserName() + "/" + new String(auth.getPassword());
    }

    @Test
    void simpleModuleFromCommandLine() throws Exception {
        // Runs the module's command line; result[0] is its status ("0" on success), and result[1],
        // trimmed, is the text the module's constructor takes.
        String[] result = PostRequestTest.run(SimpleAuthenticatorModule.class,
                                              "bob", "s3cret", "example.org:8080", "-", "basic");
        assertEquals("0", result[0], result[1]);

        AuthenticatorList list = new AuthenticatorList();
        list.add(new SimpleAuthenticatorModule(result[1].trim()));
        // The host matches case-insensitively, and the realm is ignored.
        assertEquals("bob/s3cret", text(ask(list, "EXAMPLE.org", 8080, "http", "any realm")));
        // Another host or another port gets no credentials.
        assertNull(ask(list, "other.org", 8080, "http", "any realm"));
        assertNull(ask(list, "example.org", 8081, "http", "any realm"));

        assertEquals("1", PostRequestTest.run(SimpleAuthenticatorModule.class, "bob")[0]);
        // Too few arguments, or a port above 65535, gives status "1".
        assertEquals("1", PostRequestTest.run(SimpleAuthenticatorModule.class,
                                              "bob", "pw", "host:99999")[0]);
        assertThrows(IllegalArgumentException.class,
                     () -> new SimpleAuthenticatorModule("not base 64!"));
    }

    /**
     * Runs a request with the given console input, and returns the
     * credentials and what was printed.
     */
    private static String[] console(String input, Authenticator auth, String host, int port,
                                    String protocol, String prompt) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            System.setOut(new PrintStream(printed, true));
            // With auth null, the static call asks whatever is set as the default authenticator.
            PasswordAuthentication answer = (auth == null)
                ? Authenticator.requestPasswordAuthentication(host, null, port, protocol, prompt, "Basic")
                : ask(auth, host, port, protocol, prompt);
            return new String[] { text(answer), printed.toString() };
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
    }

    @Test
    void defaultAuthenticatorAsksOnceAndSavesPasswords() throws Exception {
        // Port 0 lets the system pick a free port, read back from the server afterwards.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpContext context = server.createContext("/private", ex -> {
            // 204 with length -1 sends no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        context.setAuthenticator(new BasicAuthenticator("Private area") {
            public boolean checkCredentials(String user, String password) {
                return "bob".equals(user) && "s3cret".equals(password);
            }
        });
        server.start();
        int port = server.getAddress().getPort();

        AuthenticatorList list = new AuthenticatorList();
        AuthenticatorModuleImpl module = new AuthenticatorModuleImpl();
        list.add(module);
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Made the default so that HttpURLConnection asks the list when the server answers 401.
        Authenticator.setDefault(list);
        try {
            // The console answers: user name, password, then yes to saving.
            System.setIn(new ByteArrayInputStream("bob\ns3cret\nyes\n".getBytes()));
            System.setOut(new PrintStream(printed, true));
            URL url = new URL("http://127.0.0.1:" + port + "/private");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 204 arrives only if the credentials the module read were accepted.
            assertEquals(204, conn.getResponseCode());
        } finally {
            System.setIn(in);
            System.setOut(out);
            server.stop(0);
        }

        try {
            // The prompt shown on the console contains the server's realm.
            assertTrue(printed.toString().contains("Private area"), printed.toString());

            // Remembered: no more input is needed.
            String[] again = console("", null, "127.0.0.1", port, "http", "Private area");
            assertEquals("bob/s3cret", again[0]);
            assertEquals("", again[1]);
        } finally {
            // Reset so that connections made after this test do not use the list.
            Authenticator.setDefault(null);
        }

        String saved = module.getPasswords();
        // A saved record starts with its host, port and prompt fields; the password is not stored
        // as plain text.
        assertTrue(saved.startsWith("host=127.0.0.1\nport=" + port + "\nprompt=Private area\n"), saved);
        assertFalse(saved.contains("s3cret"));

        AuthenticatorModuleImpl restored = new AuthenticatorModuleImpl();
        restored.setPasswords(saved);
        // Non-interactive, so a record with no match gives null instead of a prompt.
        restored.setInteractive(false);
        AuthenticatorList list2 = new AuthenticatorList();
        list2.add(restored);
        assertEquals("bob/s3cret", text(ask(list2, "127.0.0.1", port, "http", "Private area")));
        // A different prompt matches no record.
        assertNull(console("", list2, "127.0.0.1", port, "http", "Other area")[0]);
        // Loading and saving again gives the same text.
        assertEquals(saved, restored.getPasswords());
    }

    /**
     * The console form: defaults, answers asked again, cancel, what is
     * saved; and passwords which survive saving.
     */
    @Test
    void consoleAnswersAndSavedPasswords() {
        AuthenticatorList list = new AuthenticatorList();
        AuthenticatorModuleImpl module = new AuthenticatorModuleImpl();
        list.add(module);

        // "maybe" is asked again; "no" means remembered but not saved.
        String[] answer = console("alice\npw\nmaybe\nno\n", list, "a.example", 80, "http", "");
        assertEquals("alice/pw", answer[0]);
        // The console header shows the host, the port and the scheme.
        assertTrue(answer[1].contains("host a.example:80, scheme basic"), answer[1]);
        assertEquals("alice/pw", console("", list, "a.example", 80, "http", "")[0]);
        assertEquals("", module.getPasswords());

        // FTP offers "anonymous"; cancel gives no credentials and remembers nothing.
        assertNull(console("\n\ncancel\n", list, "f.example", 21, "ftp", "ftp")[0]);
        assertNull(console("", list, "f.example", 21, "ftp", "ftp")[0]);
        // The password " p w " is trimmed at both ends to "p w", which keeps its inner space.
        answer = console("\n p w \nyes\n", list, "f.example", 21, "ftp", "ftp");
        assertEquals("anonymous/p w", answer[0]);
        assertTrue(answer[1].contains("[anonymous]"), answer[1]);
        // The saved record lists host, port, prompt, scheme, user name and escaped password, one
        // field per line.
        assertEquals("host=f.example\nport=21\nprompt=ftp\nscheme=basic\nuserName=anonymous\n" +
                     "password=" + PasswordUtil.escapePassword("p w"), module.getPasswords());

        // Empty prompts and passwords, and passwords with a newline, are saved.
        String[] passwords = { "", "\u00e9t\u00e9\n2", "p=1" };
        StringBuilder records = new StringBuilder();
        for (int i = 0; i < passwords.length; ++i) {
            String escaped = PasswordUtil.escapePassword(passwords[i]);
            assertEquals(passwords[i], PasswordUtil.unescapePassword(escaped));
            // The escaped form has no newline, so it fits on one record line.
            assertFalse(escaped.contains("\n"));
            // Port and prompt are empty, and the first record's password field is left empty
            // instead of escaped.
            records.append("host=h" + i + "\nport=\nprompt=\nscheme=basic\nuserName=u\npassword=" +
                           (i == 0 ? "" : escaped) + "\n");
        }
        module.setPasswords(records.toString());
        module.setInteractive(false);
        for (int i = 0; i < passwords.length; ++i) {
            // Port -1 and a null prompt match records whose port and prompt fields are empty.
            assertEquals("u/" + passwords[i], text(ask(list, "h" + i, -1, "http", null)));
        }
        // A round trip through getPasswords and setPasswords keeps the password that contains a
        // newline.
        module.setPasswords(module.getPasswords());
        assertEquals("u/" + passwords[1], text(ask(list, "h1", -1, "http", null)));

        assertNull(PasswordUtil.unescapePassword("#!"));
        module.setPasswords("host=h\nport=80\nprompt=\nscheme=basic\nuserName=u\npassword=#!");
        // A record whose password cannot be unescaped gives no credentials, and with empty input
        // the console gives none either.
        assertNull(console("", list, "h", 80, "http", null)[0]);
    }
}
