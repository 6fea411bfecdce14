package com.obdelio.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Loads text whose encoding is found by looking at its first bytes: a byte order mark, or a
 * declaration such as <code>&lt;?xml version="1.0" encoding="ISO-8859-1"?&gt;</code> or
 * <code>@charset "ISO-8859-1";</code> found by an {@link EncodingDetector}.
 */
public final class LoadText
{
    private LoadText()
    {
    }

    // -----------------------------------------------------------------------
    // Encoding detectors
    // -----------------------------------------------------------------------

    /**
     * Finds the encoding of a text by looking at its first bytes.
     */
    public interface EncodingDetector
    {
        /**
         * Returns the encoding declared at the start of a text, or null if there is none.
         *
         * @param head the first bytes of the text
         * @param length the number of bytes in <code>head</code>
         */
        String detectEncoding(byte[] head, int length);
    }

    /**
     * Finds the value, between single or double quotes, that follows a keyword near the start of
     * a text, itself followed by an optional '='. For example, with keyword "encoding", finds
     * "UTF-8" in <code>encoding "UTF-8";</code> and in <code>encoding='UTF-8'</code>.
     */
    public static class KeywordBasedDetector implements EncodingDetector
    {
        /**
         * The keyword which precedes the encoding.
         */
        public final String keyword;

        public KeywordBasedDetector(String keyword)
        {
            this.keyword = keyword;
        }

        public String detectEncoding(byte[] head, int length)
        {
            return findQuotedValue(asciiText(head, length), 0);
        }

        /**
         * Returns the quoted value which follows the first whole occurrence of the keyword found
         * in <code>text</code> at or after <code>from</code>.
         */
        protected String findQuotedValue(String text, int from)
        {
            int pos = from;
            while ((pos = text.indexOf(keyword, pos)) >= 0) {
                int end = pos + keyword.length();
                // Skips a keyword that is part of a longer word, such as "xencoding" or
                // "encoding-x". '-' counts as a word character.
                if (pos > 0 && isWordChar(text.charAt(pos - 1)) ||
                    end < text.length() && isWordChar(text.charAt(end))) {
                    pos = end;
                    continue;
                }

                int i = skipSpace(text, end);
                if (i < text.length() && text.charAt(i) == '=') {
                    i = skipSpace(text, i + 1);
                }
                if (i < text.length() && (text.charAt(i) == '"' || text.charAt(i) == '\'')) {
                    // The closing quote must be the same character as the opening one.
                    int close = text.indexOf(text.charAt(i), i + 1);
                    // An empty quoted value is rejected, and the search goes on to the next
                    // occurrence.
                    if (close > i + 1) {
                        return text.substring(i + 1, close).trim();
                    }
                }
                pos = end;
            }
            return null;
        }

        private static boolean isWordChar(char c)
        {
            return Character.isLetterOrDigit(c) || c == '_' || c == '-';
        }

        private static int skipSpace(String text, int i)
        {
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                ++i;
            }
            return i;
        }
    }

    /**
     * Detects the <code>encoding</code> pseudo-attribute of an XML declaration.
     */
    private static final EncodingDetector XML_DECLARATION_DETECTOR =
        new KeywordBasedDetector("encoding") {
            @Override
            public String detectEncoding(byte[] head, int length)
            {
                String text = asciiText(head, length);
                // The declaration must be the very first bytes, with nothing before it.
                if (!text.startsWith("<?xml")) {
                    return null;
                }

                int end = text.indexOf("?>");
                // The search stops at "?>", so an encoding keyword later in the text is ignored.
                // Starting at 5 skips "<?xml".
                return findQuotedValue((end < 0) ? text : text.substring(0, end), 5);
            }
        };

    /**
     * Detects the <code>@charset "<i>encoding</i>";</code> rule which starts a CSS style sheet.
     */
    public static final EncodingDetector CSS_CHARSET_DETECTOR = new EncodingDetector() {
        public String detectEncoding(byte[] head, int length)
        {
            String text = asciiText(head, length);
            final String start = "@charset \"";
            // Only this exact form, with one space and double quotes, is recognized. Single quotes
            // or other spacing give null.
            if (!text.startsWith(start)) {
                return null;
            }

            int end = text.indexOf("\";", start.length());
            // An empty name between the quotes gives null, as if there were no rule.
            return (end <= start.length()) ? null : text.substring(start.length(), end);
        }
    };

    /**
     * All the detectors of this class: XML declaration, then CSS <code>@charset</code>.
     */
    public static final EncodingDetector[] ALL_ENCODING_DETECTORS = {
        XML_DECLARATION_DETECTOR, CSS_CHARSET_DETECTOR
    };

    /**
     * Decodes bytes as ISO-8859-1, which is enough to read ASCII declarations.
     */
    private static String asciiText(byte[] head, int length)
    {
        // ISO-8859-1 maps each byte to one char. Decoding never fails, and text indexes equal byte
        // offsets.
        return new String(head, 0, length, StandardCharsets.ISO_8859_1);
    }

    // -----------------------------------------------------------------------
    // Loading
    // -----------------------------------------------------------------------

    /**
     * Number of bytes given to the detectors.
     */
    private static final int HEAD_LENGTH = 1024;

    /**
     * Loads the text found at a URL. The encoding is, in this order: the one given by a byte order
     * mark, the one found by the first detector which finds one, the charset of the Content-Type
     * of an HTTP response, <code>defaultEncoding</code>, UTF-8.
     *
     * @param url the location of the text
     * @param defaultEncoding the encoding used when no other one is found; may be null
     * @param encodingUsed if not null, its first item receives the encoding used
     * @param detectors the detectors tried in turn
     */
    public static String loadText(URL url, String defaultEncoding, String[] encodingUsed,
                                  EncodingDetector... detectors)
        throws IOException
    {
        URLConnection connection = URLUtil.openConnectionNoCache(url);
        if (connection instanceof HttpURLConnection) {
            connection = URLUtil.checkHttpConnection(connection, true);

            String contentType = connection.getContentType();
            if (contentType != null) {
                String charset = URLUtil.contentTypeToCharset(contentType);
                if (charset != null) {
                    // The HTTP charset only replaces the default, so a byte order mark or a
                    // declaration still wins over it.
                    defaultEncoding = charset;
                }
            }
        }

        try (InputStream in = connection.getInputStream()) {
            return loadText(in, defaultEncoding, encodingUsed, detectors);
        }
    }

    /**
     * Loads all the text read from a stream, which is not closed. The encoding is, in this order:
     * the one given by a byte order mark, the one found by the first detector which finds one,
     * <code>defaultEncoding</code>, UTF-8.
     *
     * @param in the stream
     * @param defaultEncoding the encoding used when no other one is found; may be null
     * @param encodingUsed if not null, its first item receives the encoding used
     * @param detectors the detectors tried in turn
     */
    public static String loadText(InputStream in, String defaultEncoding, String[] encodingUsed,
                                  EncodingDetector... detectors)
        throws IOException
    {
        // The whole content is held in memory.
        byte[] bytes = in.readAllBytes();
        int start = 0;

        String encoding = null;
        // Masking with 0xFF compares the signed bytes as unsigned values.
        if (bytes.length >= 3 &&
            (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            encoding = "UTF-8";
            // start skips the mark so that it does not appear as U+FEFF at the start of the
            // result.
            start = 3;
        } else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            encoding = "UTF-16BE";
            start = 2;
        } else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            encoding = "UTF-16LE";
            start = 2;
        }

        // Detectors run only when there is no byte order mark. They see at most HEAD_LENGTH bytes,
        // so a declaration must start within them.
        if (encoding == null && detectors != null) {
            int length = Math.min(bytes.length, HEAD_LENGTH);
            for (EncodingDetector detector : detectors) {
                // The first non-null result wins, and later detectors are not asked.
                encoding = detector.detectEncoding(bytes, length);
                if (encoding != null) {
                    break;
                }
            }
        }

        if (encoding == null) {
            encoding = (defaultEncoding != null) ? defaultEncoding : "UTF-8";
        }

        Charset charset;
        try {
            // A declared name that is not a known charset makes the whole load fail. It does not
            // fall back to the default.
            charset = Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            throw new IOException("unsupported encoding \"" + encoding + "\"");
        }

        if (encodingUsed != null && encodingUsed.length > 0) {
            // Receives the name as found, e.g. from a declaration, not the canonical charset name.
            encodingUsed[0] = encoding;
        }
        return new String(bytes, start, bytes.length - start, charset);
    }
}
