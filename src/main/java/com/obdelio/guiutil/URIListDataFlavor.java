package com.obdelio.guiutil;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.List;

@SuppressWarnings("serial")
public final class URIListDataFlavor extends DataFlavor
{
    public static final URIListDataFlavor INSTANCE = new URIListDataFlavor();

    public URIListDataFlavor()
    {
	super("text/uri-list; class=java.lang.String", null);
    }

    public static String uriListToString(URI[] uris)
    {
	StringBuilder buf = new StringBuilder();

	for (int i = 0, z = uris.length; i < z; ++i) {
	    if (i > 0)
		buf.append("\r\n");
	    
	    String ascii = uris[i].toASCIIString();
	    if (ascii.length() > 6 &&
		ascii.startsWith("file:/") && ascii.charAt(6) != '/') {
		// Canonicalize "file:/" into "file:///".
		ascii = "file:///" + ascii.substring(6);
	    }

	    buf.append(ascii);
	}

	return buf.toString();
    }

    public static URI[] uriListFromString(String str)
    {
	// Split on '\n' only; a trailing '\r' is removed by trim().

	String[] lines = StringUtil.split(str, '\n');
	URI[] uris = new URI[lines.length];
	int count = 0;

	for (String l : lines) {
	    l = l.trim();
	    if (l.length() == 0 || l.charAt(0) == '#')
		continue;

	    if (l.startsWith("file://")) {
		if (l.regionMatches(7, "/", 0, 1)) {
		    l = "file:/" + l.substring(8);
		} else if (l.regionMatches(7, "localhost/", 0, 10)) {
		    l = "file:/" + l.substring(17);
		}
	    }

	    URI uri = null;
	    // A line yielding a null URL or URI is dropped silently.
	    URL url = URLUtil.urlOrFile(l, true, true, null);
	    if (url != null)
		uri = URLUtil.urlToURI(url);
	    if (uri != null)
		uris[count++] = uri;
	}

	// Callers get null rather than an empty array when nothing could be parsed.
	if (count == 0)
	    return null;

	if (count != uris.length)
	    uris = ArrayUtil.trimToSize(uris, count);

	return uris;
    }

    public static URI[] uriListFromFileList(List<File> files)
    {
	int n = files.size();
	URI[] uris = new URI[n];
	int count = 0;

	for (int i = 0; i < n; ++i) {
	    // A file whose URI conversion returns null is skipped, and the array is trimmed
	    // afterwards.
	    URI uri = FileUtil.fileToURI(files.get(i));
	    if (uri != null)
		uris[count++] = uri;
	}

	if (count == 0)
	    return null;

	if (count != uris.length)
	    uris = ArrayUtil.trimToSize(uris, count);

	return uris;
    }
}
