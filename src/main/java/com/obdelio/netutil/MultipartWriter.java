package com.obdelio.netutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Random;

/**
 * Writes the message body of a multi-part POST HTTP request
 * (MIME type: multipart/form-data, RFC 7578) to an HttpURLConnection.
 * <p>
 * Usage: create a MultipartWriter, invoke <code>writePart</code> once per
 * parameter, then {@link #writeEndOfParts}, then flush and close
 * {@link #out}.
 */
public final class MultipartWriter {
    /**
     * The output stream of the connection. It is the caller's
     * responsibility to close it.
     */
    public final OutputStream out;

    private final String charset;
    /**
     * Kept beside the charset name: writeText escapes with this encoder and then encodes with the
     * same charset.
     */
    private final CharsetEncoder encoder;
    private final String boundary;

    private static final byte[] CRLF = { '\r', '\n' };

    // -----------------------------------------------------------------------

    /**
     * Sets the Content-Type of the request to multipart/form-data and opens
     * the output stream of specified connection.
     *
     * @param conn the connection; its request properties must not have
     *        been frozen yet (i.e. it is not connected)
     * @param charset the character encoding of the text parameters and of
     *        the parameter names
     */
    public MultipartWriter(HttpURLConnection conn, String charset)
        throws IOException {
        this.charset = charset;
        // An unknown charset name throws here, before any header is set or the stream is opened.
        encoder = Charset.forName(charset).newEncoder();

        // The boundary must not occur in the parts. A long random string
        // makes this practically certain.
        boundary = "----------------MultipartBoundary" +
            Long.toHexString(new Random().nextLong() & Long.MAX_VALUE) +
            Long.toHexString(System.currentTimeMillis());

        // Must come before getOutputStream, which connects; request properties cannot be set after
        // that.
        conn.setRequestProperty("Content-Type",
                                "multipart/form-data; boundary=" + boundary);
        out = conn.getOutputStream();
    }

    /**
     * Writes a part containing the contents of a file.
     *
     * @param name the name of the parameter
     * @param content the file
     */
    public void writePart(String name, FileContent content)
        throws IOException {
        StringBuilder buf = new StringBuilder();
        startPart(name, buf);
        buf.append("; filename=\"");
        buf.append(quoteValue(content.getName()));
        buf.append('"');
        buf.append("\r\nContent-Type: ");
        buf.append(content.getContentType());
        buf.append("\r\n\r\n");
        // Headers go through writeText, so characters of the name or filename outside the charset
        // become character references.
        writeText(buf.toString());

        InputStream in = content.openStream();
        try {
            // Copied in 64 KiB blocks until read returns -1. The file bytes are written unchanged,
            // without escaping.
            byte[] bytes = new byte[65536];
            int count;
            while ((count = in.read(bytes)) >= 0) {
                out.write(bytes, 0, count);
            }
        } finally {
            // Closed here even when a write fails, since this method opened the stream.
            in.close();
        }

        // The CRLF ends the file data; the next boundary line must start after it.
        out.write(CRLF);
    }

    /**
     * Writes a part containing a text parameter. Characters which cannot
     * be represented in the charset of this writer are escaped as
     * character references (see {@link #escapeUnmappableChars}).
     *
     * @param name the name of the parameter
     * @param value the value of the parameter
     */
    public void writePart(String name, String value)
        throws IOException {
        StringBuilder buf = new StringBuilder();
        startPart(name, buf);
        // The empty line separates the part headers from the value.
        buf.append("\r\n\r\n");
        buf.append(value);
        buf.append("\r\n");
        writeText(buf.toString());
    }

    /**
     * Writes the closing boundary. No part may be written after it.
     */
    public void writeEndOfParts()
        throws IOException {
        // The closing delimiter is the boundary with "--" appended; nothing may follow it in the
        // body.
        writeText("--" + boundary + "--\r\n");
    }

    private void startPart(String name, StringBuilder buf) {
        buf.append("--");
        buf.append(boundary);
        buf.append("\r\nContent-Disposition: form-data; name=\"");
        buf.append(quoteValue(name));
        buf.append('"');
    }

    /**
     * Like browsers do, '"', CR and LF, which cannot appear in a quoted
     * header value, are percent-encoded.
     */
    private static String quoteValue(String value) {
        // For example, a"b becomes a%22b. All other characters, '%' included, are kept unchanged.
        StringBuilder buf = new StringBuilder();
        int length = value.length();
        for (int i = 0; i < length; ++i) {
            char c = value.charAt(i);
            switch (c) {
            case '"':
                buf.append("%22");
                break;
            case '\r':
                buf.append("%0D");
                break;
            case '\n':
                buf.append("%0A");
                break;
            default:
                buf.append(c);
            }
        }
        return buf.toString();
    }

    private void writeText(String text)
        throws IOException {
        // Escaping comes first because getBytes would otherwise replace unmappable characters with
        // the charset's replacement bytes.
        out.write(escapeUnmappableChars(text, encoder).getBytes(charset));
    }

    // -----------------------------------------------------------------------

    /**
     * Replaces the characters of specified string which cannot be encoded
     * by specified encoder by decimal character references. For example,
     * "\u20AC" (Euro sign) gives "&amp;#8364;" when the encoder is the one
     * of ISO-8859-1. This is what browsers do when submitting forms.
     *
     * @param s the string to be escaped
     * @param encoder the encoder of the charset of the request
     *
     * @return <code>s</code> itself if all its characters can be encoded;
     *          an escaped copy otherwise
     */
    public static String escapeUnmappableChars(String s, CharsetEncoder encoder) {
        if (encoder.canEncode(s)) {
            return s;
        }

        StringBuilder buf = new StringBuilder();
        int length = s.length();
        int i = 0;
        while (i < length) {
            // Works per code point, so a surrogate pair such as U+1F600 gives one reference,
            // "&#128512;", not two.
            int c = s.codePointAt(i);
            String chars = s.substring(i, i + Character.charCount(c));
            if (encoder.canEncode(chars)) {
                buf.append(chars);
            } else {
                buf.append("&#");
                buf.append(c);
                buf.append(';');
            }
            i += chars.length();
        }
        return buf.toString();
    }
}
