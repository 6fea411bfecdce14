package com.obdelio.jhelp;

import com.obdelio.util.URIComponent;

import java.net.URI;

/**
 * Class that associates a help topic href (target) to a given IDM file.
 */
final class IdMapPage {
    /**
     * The IdMap that contains the help topic.
     */
    public final IdMap idMap;

    /**
     * The page of the help topic. Can contain a fragment.
     */
    public final String href;

    /**
     * Creates a new IdMapPage.
     * 
     * @param idMap
     *            The IdMap to associate with the href.
     * @param href
     *            The page in the IDM file's help document (e.g.
     *            "dialogs_screen_display.html", or
     *            "#dialogs_popup_dialogs"). Can contain a fragment.
     */
    public IdMapPage(IdMap idMap, String href) {
	this.idMap = idMap;
	this.href = href;
    }

    /**
     * Returns the actual URI (can be an URL) of the help page described by this
     * {@code IdMapPage}.
     * 
     * @param jumptToId
     *            The id where it must jump in the page (fragment part of the
     *            returned URL). May be null.
     * @param baseURI
     *            The URI used to resolve relative URIs. Can be null.
     * @return the actual URI that must be retrieved to show the help page
     *         described by this {@code IdMapPage}.
     */
    public URI getURI(String jumptToId, URI baseURI) {
	// For example, href "page.html" with id "x" gives "page.html#x"; the id is quoted and replaces
	// any fragment of the href.
	String url = this.href;

	if (jumptToId != null) {
	    url = URIComponent.setFragment(url, jumptToId);
	}

	// Needs a non-null idMap.uri. With idMap.uri "help/index.html", "dialogs.html" gives
	// "help/dialogs.html", and baseURI "file:/app/" then gives "file:/app/help/dialogs.html". A
	// fragment-only href such as "#x" stays on the IdMap's page.
	URI realurl = idMap.uri.resolve(url);
	if (baseURI != null) {
	    realurl = baseURI.resolve(realurl);
	}

	return realurl;
    }

    // ---------------------------------------------------------------------
    // Overriding Object
    // ---------------------------------------------------------------------

    public String toString() {
	StringBuilder builder = new StringBuilder("IdMapPage[");    

	// Tolerates a null idMap or href, since the constructor does not check them.
	if(idMap != null) {
	    builder.append("idMap=");

	    if(idMap.title != null) {
		builder.append('"');
		builder.append(idMap.title);
		builder.append('"');
	    } else {
		builder.append(idMap.sourceURL.toExternalForm());
	    }
	}

	if(href != null) {
	    builder.append(", href=");
	    builder.append(href);
	}

	builder.append(']');             

	return builder.toString();
    }
}
