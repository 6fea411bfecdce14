package com.obdelio.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Static helpers working on URLs.
 */
public final class URLUtil
{
    private URLUtil()
    {
    }

    /**
     * An empty array of URLs.
     */
    public static final URL[] EMPTY_LIST = new URL[0];

    // -----------------------------------------------------------------------
    // Creating URLs
    // -----------------------------------------------------------------------

    /**
     * Parses an absolute URL. The string must be a valid URL as is.
     *
     * @exception MalformedURLException if the string is not an absolute URL
     */
    public static URL newURL(String spec)
        throws MalformedURLException
    {
        return new URL(spec);
    }

    /**
     * Resolves a URL string against a base URL. A null base is allowed: the string must then be
     * an absolute URL.
     *
     * @exception MalformedURLException if the string cannot be resolved
     */
    public static URL newURL(URL base, String spec)
        throws MalformedURLException
    {
        return new URL(base, spec);
    }

    /**
     * Same as {@link #newURL(String)}, but first percent-escapes the characters which may not
     * appear in a URL, such as spaces and non-ASCII characters. This is what
     * <code>xml:base</code> values and system identifiers need.
     */
    public static URL createURL(String spec)
        throws MalformedURLException
    {
        return newURL(URIComponent.encode(spec));
    }

    /**
     * Same as {@link #newURL(URL, String)}, but first percent-escapes the characters which may
     * not appear in a URL, such as spaces and non-ASCII characters.
     */
    public static URL createURL(URL base, String spec)
        throws MalformedURLException
    {
        return newURL(base, URIComponent.encode(spec));
    }

    /**
     * Same as <code>urlOrFile(location, true, true, null)</code>.
     */
    public static URL urlOrFile(String location)
    {
        return urlOrFile(location, true, true, null);
    }

    /**
     * Same as <code>urlOrFile(location, checkExists, tryURL, null)</code>.
     */
    public static URL urlOrFile(String location, boolean checkExists, boolean tryURL)
    {
        return urlOrFile(location, checkExists, tryURL, null);
    }

    /**
     * Converts a string which is either a URL or a file name to a URL.
     *
     * @param location the URL or file name; it is trimmed
     * @param checkExists if true, a file name which names no existing file gives null
     * @param tryURL if true, <code>location</code> is first parsed as a URL; a URL must have a
     * scheme of two letters or more, so that "C:\doc.xml" is a file name. If false,
     * <code>location</code> is always a file name.
     * @param base if not null, a relative <code>location</code> is a URL resolved against it
     * @return the URL, or null if <code>location</code> is empty or gives no usable URL
     */
    public static URL urlOrFile(String location, boolean checkExists, boolean tryURL,
                                URL base)
    {
        location = location.trim();
        if (location.length() == 0) {
            return null;
        }

        if (tryURL) {
            int colon = location.indexOf(':');
            // A scheme needs at least two characters before the ':', so "C:\doc.xml" skips this
            // and is a file name. With a base, every location is tried as a URL.
            if (base != null || colon > 1) {
                try {
                    return createURL(base, location);
                } catch (MalformedURLException e) {
                    // A file name.
                }
            }
        }

        File file = new File(location);
        if (checkExists && !file.exists()) {
            return null;
        }
        return FileUtil.fileToURL(file);
    }

    // -----------------------------------------------------------------------
    // Converting URLs
    // -----------------------------------------------------------------------

    /**
     * Converts a "file:" URL to a file. Returns null for other URLs.
     */
    public static File urlToFile(URL url)
    {
        if (!"file".equalsIgnoreCase(url.getProtocol())) {
            return null;
        }

        // Escapes such as "%20" are decoded as UTF-8, so the file name holds the real characters.
        String path = URIComponent.decode(url.getPath());
        String host = url.getHost();
        // An empty host or "localhost" names a local file; any other host gives a UNC path.
        if (host == null || host.length() == 0 || "localhost".equalsIgnoreCase(host)) {
            try {
                // File(URI) turns "/C:/a" into "C:\a" on Windows.
                return new File(new URI("file", null, path, null));
            } catch (URISyntaxException | IllegalArgumentException e) {
                // Used when the path cannot form a hierarchical absolute URI, for example a path
                // that does not start with '/'.
                return new File(path);
            }
        } else {
            // A UNC path.
            return new File("//" + host + path);
        }
    }

    /**
     * Converts a URL to a URI, percent-escaping the characters which a URI does not allow.
     * Returns null if this is not possible.
     */
    public static URI urlToURI(URL url)
    {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            try {
                // toURI fails on characters a URI forbids, such as spaces. encode keeps existing
                // escapes, so "%20" is not escaped twice.
                return new URI(URIComponent.encode(url.toExternalForm()));
            } catch (URISyntaxException e2) {
                return null;
            }
        }
    }

    /**
     * Returns a string suitable for showing a URL to a user in a message: the file name of a
     * "file:" URL, the external form of other URLs.
     */
    public static String toLabel(URL url)
    {
        File file = urlToFile(url);
        return (file != null) ? file.getPath() : url.toExternalForm();
    }

    // -----------------------------------------------------------------------
    // Components
    // -----------------------------------------------------------------------

    /**
     * Returns the decoded last segment of the path of a URL, e.g. "a b.xml" for
     * "file:/tmp/a%20b.xml". Returns null if this segment is empty.
     */
    public static String getBaseName(URL url)
    {
        return URIComponent.getBaseName(url.getPath());
    }

    /**
     * Returns the last segment of the path of a URL, still escaped, or null if this segment is
     * empty.
     */
    public static String getRawBaseName(URL url)
    {
        return URIComponent.getRawBaseName(url.getPath());
    }

    /**
     * Returns the decoded extension (without a dot) of the path of a URL, or null if there is
     * none.
     */
    public static String getExtension(URL url)
    {
        return URIComponent.getExtension(url.getPath());
    }

    /**
     * Returns the extension (without a dot) of the path of a URL, still escaped, or null if there
     * is none.
     */
    public static String getRawExtension(URL url)
    {
        return URIComponent.getRawExtension(url.getPath());
    }

    /**
     * Returns the decoded fragment of a URL, or null if it has none.
     */
    public static String getFragment(URL url)
    {
        String ref = url.getRef();
        return (ref == null) ? null : URIComponent.decode(ref);
    }

    /**
     * Returns a copy of a URL with its fragment replaced by <code>fragment</code>, quoted, or
     * without a fragment when <code>fragment</code> is null.
     */
    public static URL setFragment(URL url, String fragment)
    {
        return setRawFragment(url,
                              (fragment == null) ? null : URIComponent.quoteFragment(fragment));
    }

    /**
     * Returns a copy of a URL with its fragment replaced by <code>rawFragment</code>, used as is,
     * or without a fragment when <code>rawFragment</code> is null.
     */
    public static URL setRawFragment(URL url, String rawFragment)
    {
        String spec = url.toExternalForm();
        int hash = spec.indexOf('#');
        if (hash >= 0) {
            spec = spec.substring(0, hash);
        }
        if (rawFragment != null) {
            spec = spec + '#' + rawFragment;
        }

        try {
            // The context gives the new URL the same protocol handler.
            return new URL(url, spec);
        } catch (MalformedURLException cannotHappen) {
            // The spec comes from a URL that already parsed, so parsing it again with only the
            // fragment changed is not expected to fail.
            return url;
        }
    }

    /**
     * Tests whether two URLs have the same protocol, host and port, and, for "file:" URLs, the
     * same Windows drive, so that one can be written relative to the other.
     */
    public static boolean sameRoot(URL url1, URL url2)
    {
        if (!url1.getProtocol().equalsIgnoreCase(url2.getProtocol()) ||
            !url1.getHost().equalsIgnoreCase(url2.getHost()) ||
            url1.getPort() != url2.getPort()) {
            return false;
        }

        String drive1 = drive(url1.getPath());
        String drive2 = drive(url2.getPath());
        // Two URLs with no drive match. Otherwise the drive letters must be equal, ignoring case.
        return (drive1 == null) ? (drive2 == null) : drive1.equalsIgnoreCase(drive2);
    }

    /**
     * Returns the drive ("C:") which starts a path such as "/C:/a", or null.
     */
    private static String drive(String path)
    {
        // "/C:/a" gives "C:"; "/a/b" gives null.
        if (path.length() >= 3 && path.charAt(0) == '/' && path.charAt(2) == ':' &&
            Character.isLetter(path.charAt(1))) {
            return path.substring(1, 3);
        }
        return null;
    }

    /**
     * Returns <code>url</code> as a relative URL, still escaped, which gives <code>url</code>
     * back when resolved against <code>base</code>. The query and fragment of <code>url</code>
     * are kept. For example, "file:/out/res/a.png" against "file:/out/doc.html" gives
     * "res/a.png", and "file:/a/x.html#s" against "file:/b/doc.html" gives "../a/x.html#s".
     *
     * @return the relative URL, or null if there is none (different protocol, host or drive, or a
     * URL whose path does not start with '/')
     */
    public static String getRawRelativePath(URL url, URL base)
    {
        String path = url.getPath();
        String basePath = base.getPath();
        if (!sameRoot(url, base) || !path.startsWith("/") || !basePath.startsWith("/")) {
            return null;
        }

        // The -1 limit keeps trailing empty strings, so "/out/res/" gives ["out", "res", ""].
        String[] names = path.substring(1).split("/", -1);
        // Only the directories of the base count; the last item is always empty.
        String[] baseNames = basePath.substring(1, basePath.lastIndexOf('/') + 1).split("/", -1);
        // For example, "/out/doc.html" gives "out/", then ["out", ""], then a count of 1.
        int baseCount = baseNames.length - 1;

        int common = 0;
        // The last name of url is its file, so it is never counted as a common directory.
        while (common < baseCount && common < names.length - 1 &&
               names[common].equals(baseNames[common])) {
            ++common;
        }

        StringBuilder buf = new StringBuilder();
        // One "../" for each directory of the base that url does not share.
        for (int i = common; i < baseCount; ++i) {
            buf.append("../");
        }
        for (int i = common; i < names.length; ++i) {
            if (i > common) {
                buf.append('/');
            }
            buf.append(names[i]);
        }

        // For example, "file:/out/" against "file:/out/doc.html" leaves nothing, so "./" is
        // written.
        if (buf.length() == 0) {
            // url is the directory of base.
            buf.append("./");
        }

        // The query and fragment are copied as they are, still escaped.
        if (url.getQuery() != null) {
            buf.append('?');
            buf.append(url.getQuery());
        }
        if (url.getRef() != null) {
            buf.append('#');
            buf.append(url.getRef());
        }

        return buf.toString();
    }

    // -----------------------------------------------------------------------
    // Accessing resources
    // -----------------------------------------------------------------------

    /**
     * Opens a connection which does not use the caches of the protocol handlers.
     */
    public static URLConnection openConnectionNoCache(URL url)
        throws IOException
    {
        URLConnection connection = url.openConnection();
        // With caches off, every call reads the resource again instead of reusing an earlier
        // response.
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Opens a stream which does not use the caches of the protocol handlers. HTTP redirections
     * are followed and HTTP errors are reported as IOExceptions.
     */
    public static InputStream openStreamNoCache(URL url)
        throws IOException
    {
        URLConnection connection = openConnectionNoCache(url);
        if (connection instanceof HttpURLConnection) {
            connection = checkHttpConnection(connection, true);
        }
        return connection.getInputStream();
    }

    /**
     * Sends the request of an HTTP connection and checks its response. Other connections are
     * returned as is.
     *
     * @param connection the connection, not yet connected
     * @param followRedirects if true, redirections (status 301, 302, 303, 307 and 308) are
     * followed, even from "http:" to "https:", using the same request method (GET for 303)
     * @return the connection which gave the final response: <code>connection</code> or the one
     * opened for the last redirection
     * @exception IOException if the request fails or the response has an error status (400 or
     * more)
     */
    public static URLConnection checkHttpConnection(URLConnection connection,
                                                    boolean followRedirects)
        throws IOException
    {
        if (!(connection instanceof HttpURLConnection)) {
            return connection;
        }

        HttpURLConnection httpConnection = (HttpURLConnection) connection;
        for (int redirects = 0; ; ++redirects) {
            // Redirections are handled here rather than by the connection. This lets each hop be
            // counted and checked, and allows the move from "http:" to "https:", which
            // HttpURLConnection does not follow on its own. The flag must be set on each new
            // connection before getResponseCode sends the request.
            httpConnection.setInstanceFollowRedirects(false);
            int status = httpConnection.getResponseCode();

            String location = httpConnection.getHeaderField("Location");
            // After 20 redirections, the next redirect response is returned as the final one
            // instead of being followed.
            if (followRedirects && location != null && redirects < 20 &&
                (status == 301 || status == 302 || status == 303 ||
                 status == 307 || status == 308)) {
                // A relative Location is resolved against the URL of the connection that received
                // it.
                URL url = new URL(httpConnection.getURL(), location);
                String protocol = url.getProtocol();
                if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                    httpConnection.disconnect();
                    throw new IOException("Unsupported redirection to \"" +
                                          url.toExternalForm() + "\"");
                }
                // 303 switches to GET; the other codes keep the method, so a HEAD request stays
                // HEAD.
                String method = (status == 303) ? "GET" : httpConnection.getRequestMethod();
                httpConnection.disconnect();

                URLConnection next = openConnectionNoCache(url);
                // A non-HTTP connection is returned without any status check.
                if (!(next instanceof HttpURLConnection)) {
                    return next;
                }
                httpConnection = (HttpURLConnection) next;
                httpConnection.setRequestMethod(method);
                continue;
            }

            // getResponseCode gives -1 for a response that is not valid HTTP, and such a
            // connection is returned as a success.
            if (status >= 400) {
                String url = httpConnection.getURL().toExternalForm();
                String message = httpConnection.getResponseMessage();
                httpConnection.disconnect();
                throw new IOException("HTTP error " + status +
                                      ((message == null) ? "" : " (" + message + ")") +
                                      " for \"" + url + "\"");
            }

            return httpConnection;
        }
    }

    /**
     * Returns the charset named in a Content-Type value, e.g. "UTF-8" for
     * <code>text/html; charset="utf-8"</code>, or null if there is none.
     */
    public static String contentTypeToCharset(String contentType)
    {
        // The first item is the media type; parameters start at index 1.
        String[] params = contentType.split(";");
        for (int i = 1; i < params.length; ++i) {
            String param = params[i].trim();
            int equal = param.indexOf('=');
            if (equal > 0 && "charset".equalsIgnoreCase(param.substring(0, equal).trim())) {
                String charset = param.substring(equal + 1).trim();
                // The length check keeps a lone '"' from being taken as both the opening and
                // closing quote. The charset is returned as written, e.g. "utf-8", not in
                // uppercase.
                if (charset.length() >= 2 && charset.startsWith("\"") &&
                    charset.endsWith("\"")) {
                    charset = charset.substring(1, charset.length() - 1).trim();
                }
                return (charset.length() == 0) ? null : charset;
            }
        }
        return null;
    }

    /**
     * Tests whether the resource at a URL exists.
     */
    public static boolean exists(URL url)
    {
        File file = urlToFile(url);
        if (file != null) {
            return file.exists();
        }

        try {
            URLConnection connection = openConnectionNoCache(url);
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setRequestMethod("HEAD");
                connection = checkHttpConnection(connection, true);
                // If redirections led to a connection that is not HTTP, its stream is opened below
                // instead.
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                    return true;
                }
            }
            // A missing resource makes getInputStream throw, which gives false.
            connection.getInputStream().close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the date of last modification of the resource at a URL, in milliseconds since the
     * epoch, or 0 if it is unknown.
     */
    public static long lastModified(URL url)
    {
        File file = urlToFile(url);
        if (file != null) {
            // File.lastModified also gives 0 for a file that does not exist.
            return file.lastModified();
        }

        try {
            URLConnection connection = openConnectionNoCache(url);
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setRequestMethod("HEAD");
                connection = checkHttpConnection(connection, true);
                // getLastModified gives 0 when the response has no Last-Modified header.
                long date = connection.getLastModified();
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
                return date;
            }

            // Getting the stream, then closing it, also releases, say, the JAR file.
            try (InputStream in = connection.getInputStream()) {
                return connection.getLastModified();
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Loads the text found at a URL.
     *
     * @param encoding the charset of the text; null means the platform default
     */
    public static String loadString(URL url, String encoding)
        throws IOException
    {
        // The stream is closed even when loading the text fails.
        try (InputStream in = openStreamNoCache(url)) {
            return FileUtil.loadString(in, encoding);
        }
    }
}
