package com.obdelio.jhelp;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Contains the info read from an IDM file.
 */
public final class IdMap {
    /**
     * The URL of the source document.
     */
    public final URL sourceURL;

    /**
     * The title of the help system,
     * as found in the source document. Null if not specified.
     */
    public final String title;

    /**
     * The URI of the root page of the help system,
     * as found in the source document. Null if not specified.
     */
    public final String href;

    /**
     * The URI of the root page of the help system.
     * Computed from {@link #href}
     * as follows: {@code href} is possibly resolved by passing it through
     * an XML catalog resolver and then it is normalized.
     * Null if {@code href} is null.
     */
    public final URI uri;

    /**
     * Not final: set after construction, and ignored by equals and hashCode.
     */
    private boolean isMainIdMap;

    /**
     * The unique instance of "empty" list of IdMaps.
     */
    public static final IdMap[] EMPTY_LIST = new IdMap[0];

    /**
     * Creates a new IdMap.
     * 
     * @param sourceURL
     *            The source document for which the IdMap was created.
     */
    public IdMap(URL sourceURL) {
	assert(sourceURL != null);

	this.sourceURL = sourceURL;
	// Without href there is no uri, so getURI always returns null and IdMapPage.getURI cannot be
	// used with this map.
	this.title = null;
	this.href = null;
	this.uri = null;
    }

    /**
     * Creates a new IdMap.
     * 
     * @param sourceURL
     *            The source document for which the IdMap was created.
     * @param title
     *            The title of the help document in the document.
     * @param href
     *            The URI of the help document in the document.
     * 
     * @throws URISyntaxException
     *             if the resolved uri (the URI for this IdMap) contains a
     *             syntax error.
     */
    public IdMap(URL sourceURL, 
		 String title, String href) throws URISyntaxException {
	assert(sourceURL != null);
	assert(title != null);
	assert(href != null);

	this.sourceURL = sourceURL;
	this.title = title;
	this.href = href;

	String hrefWithoutFragment = href;

	// Resolve href through the XML catalogs, if available.
	try {
	    // Looked up by reflection so this class works without the XML catalog library. Any
	    // failure, or a null result, leaves href unchanged.
	    hrefWithoutFragment =
		(String)Class.forName("com.obdelio.xml.resolve.XMLCatalogs").getMethod("resolveURI", String.class).invoke(null, hrefWithoutFragment);
	    if (hrefWithoutFragment == null) {
		hrefWithoutFragment = href;
	    }
	} catch (Throwable t) {
	    // Ignore.
	}

	// Throws URISyntaxException for an unparsable result. normalize removes "." and ".." segments;
	// for example "a/./b/../c.html" becomes "a/c.html".
	uri = new URI(hrefWithoutFragment).normalize();
    }

    /**
     * Designates this {@code IdMap} as the {@code IdMap} for the
     * current help system.
     * 
     * @param isMainIdMap true if this {@code IdMap} is the {@code IdMap} for the
     * current help system; false otherwise. 
     */
    public void setMainIdMap(boolean isMainIdMap) {
	this.isMainIdMap = isMainIdMap;
    }

    /**
     * Returns true if this {@code IdMap} is the {@code IdMap} for the
     * current help system.
     * 
     * @return true if this {@code IdMap} is the {@code IdMap} for the
     * current help system. Otherwise return false.
     */
    public boolean isMainIdMap() {
	return isMainIdMap;
    }

    /**
     * Returns {@link #uri} resolved against the specified base URI.
     *
     * @param baseURI
     *            The URI used to resolve relative URIs. Can be null.
     * @return {@link #uri} resolved against {@code baseURI} when both are
     *         not null; {@link #uri} otherwise.
     */
    public URI getURI(URI baseURI) {
	URI realURI = this.uri;
	if (baseURI != null && realURI != null) {
	    // A relative uri is resolved against baseURI; an absolute one comes back unchanged.
	    realURI = baseURI.resolve(realURI);
	}

	return realURI;
    }

    // ---------------------------------------------------------------------
    // Overriding Object
    // ---------------------------------------------------------------------

    public int hashCode() {
	// Identity is sourceURL alone, matching equals; title, href and the main flag do not count.
	return sourceURL.hashCode();
    }

    public boolean equals(Object obj) {
	if(obj == null || !(obj instanceof IdMap)) {
	    return false;
	}

	return this.sourceURL.equals(((IdMap)obj).sourceURL);
    }

    public String toString() {
	StringBuilder builder = new StringBuilder("IdMap[");  

	builder.append("sourceURL=");
	builder.append(sourceURL.toExternalForm());

	if(title != null) {
	    builder.append(", title=\"");
	    builder.append(title);
	    builder.append('"');
	}
	if(href != null) {
	    builder.append(", href=");
	    builder.append(href);
	}
	if(uri != null) {
	    builder.append(", uri=");
	    builder.append(uri.toASCIIString());
	}

	if(isMainIdMap) {
	    builder.append(", isMainIdMap");
	}

	builder.append(']');   

	return builder.toString();
    }
}
