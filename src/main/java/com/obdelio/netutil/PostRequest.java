package com.obdelio.netutil;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A POST HTTP request.
 * Such an object may be viewed as a mechanism for both generating the
 * message body of a POST HTTP request and a lightweight wrapper around
 * java.net.HttpURLConnection for performing the actual request.
 * <p>
 * The request data consist of a list of parameters, each of which is
 * either an arbitrary java.lang.Object or a file (an instance of
 * <code>FileContent</code>). A <code>PostRequest</code> that consists
 * only in parameters representing arbitrary java.lang.Object's is
 * serialized as a simple list of URL-encoded name/value pairs (MIME
 * type: application/x-www-form-urlencoded). Otherwise, a multi-part
 * message requiring parameters representing arbitrary
 * java.lang.Object's to be serialized to text, is generated.
 */
public final class PostRequest {
    public static final String DEFAULT_CHAR_ENCODING = "UTF-8";

    private ArrayList<Parameter> parameterList;
    private ArrayList<Header> headerList;

    private String charEncoding;
    private CharsetEncoder charEncoder;

    public static final class Parameter {
        public final String name;
        public final Object value;

        public Parameter(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }

    public static final class Header {
        public final String name;
        public final String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    // -----------------------------------------------------------------------

    /**
     * The default constructor.
     * By default, the character encoding used for sending the text
     * parameters of the request is 'UTF-8'. See setCharacterEncoding().
     */
    public PostRequest() {
        parameterList = new ArrayList<Parameter>();
        headerList = new ArrayList<Header>();

        // Don't leave charEncoding and charEncoder as null.
        setCharacterEncoding(null);
    }

    // -----------------------------------------------------------------------
    // The "request message body" (parameterList)
    // -----------------------------------------------------------------------

    /**
     * Adds a parameter to the request.
     * @param name the name of the parameter
     * @param value the value of the parameter.
     *              When serializing a parameter whose value is not an
     *              instance of FileContent, text serialization is performed
     *              by calling {@link java.lang.Object#toString Object.toString()}.
     *              For instance, Object.toString() is called on byte array
     *              parameters.
     */
    public void addParameter(String name, Object value) {
        parameterList.add(new Parameter(name, value));
    }

    /**
     * The live list is returned, so changes made through it affect the next post().
     */
    public List<Parameter> getParameterList() {
        return parameterList;
    }

    /**
     * Checks if this request contains at least one file parameter
     * (an instance of FileContent). If that is the case, a
     * multi-part message is generated. Otherwise, the name/value
     * pairs of parameterList are URL encoded and separated by '&amp;'.
     */
    public boolean isMultipartRequest() {
        for (Parameter p : parameterList) {
            if (p.value instanceof FileContent) {
                return true;
            }
        }

        return false;
    }

    // -----------------------------------------------------------------------
    // The "request headers" (headerList)
    // -----------------------------------------------------------------------

    /**
     * Adds an HTTP request header.
     * @param name the name of the HTTP request header
     * @param value the value of the HTTP request header
     */
    public void addHeader(String name, String value) {
        headerList.add(new Header(name, value));
    }

    /**
     * The live list is returned, so changes made through it affect the next post().
     */
    public List<Header> getHeaderList() {
        return headerList;
    }

    // -----------------------------------------------------------------------
    // Character encoding
    // -----------------------------------------------------------------------

    /**
     * Sets the character encoding used for serializing the (text)
     * parameters of the request.
     * @param encoding character encoding. A null character encoding
     *                 is equivalent to calling
     *                 setCharacterEncoding(DEFAULT_CHAR_ENCODING).
     */
    public void setCharacterEncoding(String encoding) {
        if (encoding == null) {
            encoding = DEFAULT_CHAR_ENCODING;
        }

        charEncoding = encoding;
        // Charset.forName throws for an unknown or illegal encoding name.
        charEncoder = Charset.forName(charEncoding).newEncoder();
    }

    public String getCharacterEncoding() {
        return charEncoding;
    }

    // -----------------------------------------------------------------------
    // The "POST HTTP request"
    // -----------------------------------------------------------------------

    /**
     * Submits the POST HTTP request to the HTTP server specified by an URL.
     * @param url the HTTP server request URL. This method uses
     *        url.{@link java.net.URL#openConnection openConnection()} to
     *        open a connection to the HTTP server. It is the caller's
     *        responsibility to check the response by calling
     *        checkResponse(HttpURLConnection).
     * @return the HTTP connection for retrieving the HTTP response
     */
    public HttpURLConnection post(URL url)
        throws IOException {

        // All request properties must be set before the output stream is obtained, since
        // HttpURLConnection rejects them once connected.
        HttpURLConnection conn = openConnection(url);

        for (Header h : headerList) {
            conn.addRequestProperty(h.name, h.value);
        }

        boolean multipartRequest = isMultipartRequest();

        OutputStream out = null;
        MultipartWriter w = null;

        if (multipartRequest) {
            w = new MultipartWriter(conn, charEncoding);
            out = w.out;
        } else {
            // Headers from headerList are added first, so this setRequestProperty replaces any
            // Content-Type given through addHeader.
            conn.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded");
            out = conn.getOutputStream();
        }

        try {
            boolean first = true;

            for (Parameter p : parameterList) {
                String name = p.name;
                Object value = p.value;

                if (multipartRequest) {
                    if (value instanceof FileContent) {
                        w.writePart(name, (FileContent) value);
                    } else {
                        w.writePart(name, textParamValue(name, value, charEncoding));
                    }
                } else {
                    String pvalue = textParamValue(name, value, charEncoding);

                    // '&' goes only between pairs, never before the first or after the last.
                    if (first) {
                        first = false;
                    } else {
                        out.write('&');
                    }

                    // URLEncoder output is pure ASCII, so US-ASCII bytes are lossless here.
                    out.write(urlEncode(name, charEncoding, charEncoder).getBytes("US-ASCII"));
                    out.write('=');
                    out.write(urlEncode(pvalue, charEncoding, charEncoder).getBytes("US-ASCII"));
                }
            }

            if (multipartRequest) {
                w.writeEndOfParts();
            }

            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
        }

        return conn;
    }

    private static final String textParamValue(
        String name,
        Object value,
        String charset) {

        // A null parameter value throws a NullPointerException here; values must be non-null.
        String s = value.toString();

        if ("_charset_".equals(name) && s.length() == 0) {
            // An empty "_charset_" parameter receives the character
            // encoding of the request.
            s = charset;
        }

        return s;
    }

    private static final String urlEncode(
        String s,
        String charset,
        CharsetEncoder encoder)
        throws UnsupportedEncodingException {

        // Characters which cannot be mapped to the charset are escaped
        // before URL-encoding.
        s = MultipartWriter.escapeUnmappableChars(s, encoder);

        return URLEncoder.encode(s, charset);
    }

    /**
     * setDoOutput(true) is needed for writing a request body; setDoInput(true) keeps the response
     * readable.
     */
    public static HttpURLConnection openConnection(URL url)
        throws IOException {

        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        con.setDoInput(true);
        con.setDoOutput(true);
        con.setRequestMethod("POST");

        return con;
    }

    public static int checkResponse(HttpURLConnection con)
        throws IOException {

        int status = con.getResponseCode();

        // Redirects and errors alike count as failure; any status below 300 is returned, including
        // -1 when the response is not valid HTTP.
        if (status >= 300) {
            StringBuilder buf = new StringBuilder();

            buf.append("cannot POST to ");
            buf.append(con.getURL());
            buf.append(": error ");
            buf.append(status);

            String msg = con.getResponseMessage();
            if (msg != null) {
                buf.append(": ");
                buf.append(msg);
            }

            throw new IOException(buf.toString());
        }

        return status;
    }

    public static String loadTextResponse(
        HttpURLConnection con,
        String charset)
        throws IOException {

        String contentType = con.getContentType();

        if (contentType != null
            && contentType.toLowerCase().startsWith("text/")) {

            // A charset named in Content-Type wins over the caller's default.
            String responseCharset = URLUtil.contentTypeToCharset(contentType);
            if (responseCharset == null) {
                responseCharset = charset;
            }

            InputStream in = null;

            in = con.getInputStream();
            try {
                return FileUtil.loadString(in, responseCharset);
            } finally {
                in.close();
            }
        }

        return null;
    }

    public static void saveResponse(
        HttpURLConnection con,
        File dir,
        String file)
        throws IOException {

        if (file == null) {
            // No explicit output file.
            String h = con.getHeaderField("content-disposition");
            if (h != null) {
                h = h.trim();
                if (h.startsWith("attachment")) {
                    // The extended filename* form is preferred; filename is read only when no
                    // filename* is present.
                    String param = getParam(h, "filename*");
                    if (param != null) {
                        file = decodeParam(param);
                    } else {
                        param = getParam(h, "filename");
                        if (param != null) {
                            file = param;
                        }
                    }

                    if (file != null) {
                        file = baseName(file);
                    }
                }
            }
        }

        File out;

        // The name is trimmed here because baseName() returns it untrimmed.
        if (file == null || (file = file.trim()).length() == 0) {
            // No usable file name: save to a temporary file.
            out = File.createTempFile("resp", ".dat", dir);
        } else {
            out = new File(dir, file);
        }

        InputStream in = con.getInputStream();
        try {
            FileUtil.copyFile(in, out);
        } finally {
            in.close();
        }
    }

    private static final String baseName(String name) {
        // Both separators are stripped whatever the platform, e.g. "..\\..\\x.txt" gives "x.txt",
        // so the saved file stays inside dir.
        int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (i >= 0) {
            name = name.substring(i + 1);
        }

        String trimmed = name.trim();
        // A bare "." or ".." would name dir itself or its parent, so it counts as no file name.
        if (".".equals(trimmed) || "..".equals(trimmed)) {
            return null;
        }

        return name;
    }

    private static final String getParam(String h, String param) {
        // Parameters are searched only after the first ';', which must not be the first character
        // of the header.
        int i = h.indexOf(';');
        if (i > 0) {
            ++i;

            String key = param + "=";
            int p = h.indexOf(key, i);
            if (p >= 0) {
                p += key.length();
                if (p < h.length()) {
                    if (h.charAt(p) == '"') {
                        ++p;
                        i = p;
                        int n = h.length();
                        boolean found = false;
                        boolean escaped = false;

                        while (i < n) {
                            if (h.charAt(i) == '"') {
                                // A quote preceded by a backslash is part of the value and the
                                // scan goes on. For an empty value the previous character is the
                                // opening quote, so "" still ends the scan.
                                if (h.charAt(i - 1) != '\\') {
                                    found = true;
                                    break;
                                }
                                escaped = true;
                            }

                            ++i;
                        }

                        if (found) {
                            String s = h.substring(p, i);
                            if (escaped) {
                                // Unescape \" into ".
                                s = StringUtil.replaceAll(s, "\\\"", "\"");
                            }
                            return s;
                        } else {
                            // Unterminated quoted string.
                            return null;
                        }
                    } else {
                        // An unquoted value runs up to the next ';' or space, or to the end of
                        // the header.
                        i = p;
                        while (i < h.length() && h.charAt(i) != ';' && h.charAt(i) != ' ') {
                            ++i;
                        }
                        return h.substring(p, i);
                    }
                }
            }
        }

        return null;
    }

    private static final String decodeParam(String param) {
        // Expects charset'language'value, e.g. "UTF-8''na%C3%AFve.txt" decodes "na%C3%AFve.txt" as
        // UTF-8. Fewer than two quotes yields null.
        int i = param.indexOf('\'');
        if (i >= 0) {
            int j = param.indexOf('\'', i + 1);
            if (j >= 0) {
                // The charset precedes the first quote.
                String enc = param.substring(0, i);
                // An empty charset, as in "''a%20b.txt", is read as UTF-8.
                if (enc.length() == 0) {
                    enc = "UTF-8";
                }

                return URIComponent.decode(param.substring(j + 1), enc);
            }
        }

        return null;
    }

    // -----------------------------------------------------------------------
    // main()
    // -----------------------------------------------------------------------

    public static void main(String[] args) {
        int argc = args.length;

        // Five arguments is the least that makes sense: the URL, the output, and one -f or -t
        // triple.
        if (argc < 5) {
            usage(null);
        }

        URL postURL = null;
        try {
            postURL = URLUtil.createURL(args[0]);
        } catch (MalformedURLException ex) {
            usage("'" + args[0] + "' not an URL");
        }

        // usage() always ends in System.exit(1), so postURL is never null past this point;
        // startsWith("http") accepts both http and https.
        String protocol = postURL.getProtocol();
        if (!protocol.startsWith("http")) {
            usage("'" + postURL + "' not an HTTP URL");
        }

        File out = null;
        if (!"-".equals(args[1])) {
            out = new File(args[1]);
        }

        PostRequest req = new PostRequest();
        int argi = 2;

        // -e is recognized only right after the output argument; anywhere else it falls to
        // usage().
        if ("-e".equals(args[argi])) {
            if (argi + 1 >= argc) {
                usage("missing encoding");
            }

            req.setCharacterEncoding(args[argi + 1]);

            argi += 2;
        }

        String contentType = null;

        while (argi < argc) {
            String arg = args[argi];

            // -c applies only to the -f fields that follow it; file fields before any -c get a
            // null content type.
            if ("-c".equals(arg)) {
                if (argi + 1 >= argc) {
                    usage("missing content type");
                }

                contentType = args[argi + 1];

                argi += 2;
            } else if ("-f".equals(arg) || "-t".equals(arg)) {
                if (argi + 2 >= argc) {
                    usage("missing field name/value");
                }

                String name = args[argi + 1];
                String value = XMLText.unescapeXML(args[argi + 2]);

                if ("-f".equals(arg)) {
                    req.addParameter(
                        name,
                        new FileContentImpl(
                            new File(value),
                            contentType));
                } else {
                    req.addParameter(name, value);
                }

                argi += 3;
            } else {
                usage(null);
            }
        }

        try {
            HttpURLConnection conn = req.post(postURL);
            PostRequest.checkResponse(conn);

            // Exit codes: 1 bad usage, 2 response not text, 3 request or response failure.
            if (out == null) {
                String text = PostRequest.loadTextResponse(
                    conn,
                    DEFAULT_CHAR_ENCODING);

                if (text == null) {
                    System.err.println(
                        "*** error: response does not contain text");
                    System.exit(2);
                }

                System.out.println(text);
            } else {
                if (out.isDirectory()) {
                    PostRequest.saveResponse(conn, out, null);
                } else {
                    // For a bare file name getParentFile() is null, so the file is created
                    // relative to the current directory.
                    PostRequest.saveResponse(
                        conn,
                        out.getParentFile(),
                        out.getName());
                }
            }
        } catch (Exception ex) {
            System.err.println(ThrowableUtil.reason(ex));
            System.exit(3);
        }
    }

    private static void usage(String msg) {
        if (msg != null) {
            System.err.println("*** error: " + msg);
        }

        System.err.println(
            "java com.obdelio.netutil.PostRequest http_request_url out_file_or_dir|-\n" +
              "  [-e encoding] [-c content_type|-f field value|-t field value]+\n" +
              "POST request to 'http_request_url'.\n" +
              "Save response to 'out_file_or_dir'.\n" +
              "If 'out_file_or_dir' is '-', print (textual) response on console.\n" +
              "If 'out_file_or_dir' is a directory, the basename of the save file\n" +
              "is obtained from the 'Content-Disposition' header of the response.\n" +
              "Options:\n" +
              "-e encoding\n" +
              "   Specifies the encoding used for the request. Default: UTF-8.\n" +
              "-c content_type\n" +
              "   Specifies the content type of the following file fields.\n" +
              "-f field value\n" +
              "   Add to the request file field 'field'.\n" +
              "   'value' is the path of a file.\n" +
              "-t field value\n" +
              "   Add to the request text field 'field'.\n" +
              "(-f or -t field values may contain special characters\n" +
              "expressed as XML character entities.)");
        System.exit(1);
    }
}
