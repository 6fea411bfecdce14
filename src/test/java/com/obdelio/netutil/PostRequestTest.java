package com.obdelio.netutil;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PostRequestTest {
    private static HttpServer server;
    private static String base;

    /**
     * /echo answers the Content-Type and the body of the request as text.
     * /file answers the body of the request as an attachment, whose
     * Content-Disposition is the X-CD request header, by default
     * "result file.txt".
     * /binary answers non-text data; /error answers status 500.
     */
    @BeforeAll
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            String text = ex.getRequestHeaders().getFirst("Content-Type") + "\n" +
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            reply(ex, 200, "text/plain; charset=ISO-8859-1",
                  text.getBytes(StandardCharsets.ISO_8859_1));
        });
        server.createContext("/file", ex -> {
            String cd = ex.getRequestHeaders().getFirst("X-CD");
            ex.getResponseHeaders().set("Content-Disposition", (cd != null) ? cd :
                                        "attachment; filename*=UTF-8''result%20file.txt");
            reply(ex, 200, "application/octet-stream", ex.getRequestBody().readAllBytes());
        });
        server.createContext("/binary", ex -> reply(ex, 200, "image/png", new byte[] {1, 2}));
        server.createContext("/error", ex -> reply(ex, 500, "text/plain", new byte[0]));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body)
        throws IOException {
        ex.getRequestBody().readAllBytes();
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // -----------------------------------------------------------------------

    /**
     * Runs the main of a class in another JVM, since it may end with
     * System.exit. Returns the exit code followed by the output
     * (stdout and stderr).
     */
    static String[] run(Class<?> mainClass, String... args) throws Exception {
        // The class path of this JVM, plus where the classes were actually loaded from.
        String classPath = System.getProperty("java.class.path") + File.pathSeparator +
            new File(mainClass.getProtectionDomain().getCodeSource().getLocation().toURI());

        List<String> command = new ArrayList<String>(List.of(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", classPath, mainClass.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        return new String[] { Integer.toString(process.waitFor()), output };
    }

    @Test
    void formPostPrintsTextResponse() throws Exception {
        String[] result = run(PostRequest.class, base + "/echo", "-",
                              "-t", "name", "caf&#233;", "-t", "q", "a b&amp;c");
        assertEquals("0", result[0], result[1]);
        assertEquals("application/x-www-form-urlencoded\nname=caf%C3%A9&q=a+b%26c",
                     result[1].trim());
    }

    @Test
    void multipartPostSavesResponse(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.csv");
        Files.writeString(in, "a,b\n1,2\n");
        Path outDir = Files.createDirectory(dir.resolve("out"));

        // /file echoes the request, so the saved response is the multipart body sent.
        String[] result = run(PostRequest.class, base + "/file", outDir.toString(),
                              "-t", "title", "Data", "-c", "text/csv",
                              "-f", "upload", in.toString());
        assertEquals("0", result[0], result[1]);
        String body = Files.readString(outDir.resolve("result file.txt"));
        String boundary = body.substring(2, body.indexOf("\r\n"));
        assertEquals("--" + boundary + "\r\n" +
                     "Content-Disposition: form-data; name=\"title\"\r\n\r\n" +
                     "Data\r\n" +
                     "--" + boundary + "\r\n" +
                     "Content-Disposition: form-data; name=\"upload\"; filename=\"in.csv\"\r\n" +
                     "Content-Type: text/csv\r\n\r\n" +
                     "a,b\n1,2\n\r\n" +
                     "--" + boundary + "--\r\n", body);

        // Saved to a named file.
        Path out = dir.resolve("response.txt");
        result = run(PostRequest.class, base + "/file", out.toString(), "-t", "x", "1");
        assertEquals("0", result[0], result[1]);
        assertEquals("x=1", Files.readString(out));
    }

    @Test
    void badUsageAndFailuresGiveExitCodes() throws Exception {
        assertEquals("1", run(PostRequest.class, base + "/echo", "-", "-t", "x")[0]);
        assertEquals("1", run(PostRequest.class, "ftp://127.0.0.1/", "-", "-t", "x", "1")[0]);
        assertEquals("1", run(PostRequest.class, base + "/echo", "-", "-z", "x", "1")[0]);

        String[] result = run(PostRequest.class, base + "/error", "-", "-t", "x", "1");
        assertEquals("3", result[0]);
        assertTrue(result[1].contains("error 500"), result[1]);

        assertEquals("2", run(PostRequest.class, base + "/binary", "-", "-t", "x", "1")[0]);
    }

    /**
     * Unmappable characters, the "_charset_" parameter and the
     * Content-Disposition file names, through the library API.
     */
    @Test
    void encodingAndResponseFileNames(@TempDir Path dir) throws Exception {
        PostRequest req = new PostRequest();
        req.setCharacterEncoding("ISO-8859-1");
        req.addParameter("v", "\u00e9\u20ac");
        req.addParameter("_charset_", "");
        HttpURLConnection conn = req.post(new URL(base + "/echo"));
        assertEquals(200, PostRequest.checkResponse(conn));
        assertEquals("application/x-www-form-urlencoded\nv=%E9%26%238364%3B&_charset_=ISO-8859-1",
                     PostRequest.loadTextResponse(conn, "UTF-8"));

        req = new PostRequest();
        req.setCharacterEncoding("ISO-8859-1");
        req.addParameter("v", "\u00e9\u20ac");
        req.addParameter("f", new FileContentImpl(Files.writeString(dir.resolve("a.txt"), "A").toFile(), null));
        String body = PostRequest.loadTextResponse(req.post(new URL(base + "/echo")), null);
        assertTrue(body.startsWith("multipart/form-data; boundary="), body);
        assertTrue(body.contains("\r\n\r\n\u00e9&#8364;\r\n"), body);
        assertTrue(body.contains("filename=\"a.txt\"\r\nContent-Type: text/plain\r\n"), body);

        String[][] cases = {
            { "attachment; filename*=''a%2Bb.txt; filename=\"x.txt\"", "a+b.txt" },
            { "attachment; filename=\"..\\\\..\\\\up.txt\"", "up.txt" },
            { "attachment; filename=\"a \\\"b\\\".txt\"", "a \"b\".txt" },
            { "attachment; filename=plain.txt", "plain.txt" },
            { "inline", null },
        };
        for (int i = 0; i < cases.length; ++i) {
            String[] c = cases[i];
            Path sub = Files.createDirectory(dir.resolve("d" + i));
            req = new PostRequest();
            req.addHeader("X-CD", c[0]);
            req.addParameter("k", "v");
            conn = req.post(new URL(base + "/file"));
            PostRequest.checkResponse(conn);
            PostRequest.saveResponse(conn, sub.toFile(), null);
            // Without a file name, a temporary file is created.
            Path saved = (c[1] != null) ? sub.resolve(c[1]) : sub.toFile().listFiles()[0].toPath();
            assertEquals("k=v", Files.readString(saved), c[0]);
        }

        HttpURLConnection error = new PostRequest().post(new URL(base + "/error"));
        IOException e = assertThrows(IOException.class, () -> PostRequest.checkResponse(error));
        assertTrue(e.getMessage().contains("error 500"));
    }
}
