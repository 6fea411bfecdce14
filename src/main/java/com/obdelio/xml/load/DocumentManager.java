package com.obdelio.xml.load;

import com.obdelio.xml.doc.Document;

import java.io.IOException;
import java.net.URL;

/**
 * Gives access to the documents located at given URLs, typically loading
 * them once and caching them.
 *
 * @see DocumentCache
 */
public interface DocumentManager
{
    /**
     * Returns the document located at <code>url</code>.
     *
     * @throws IOException if the document cannot be loaded
     */
    Document getDocument(URL url)
	throws IOException;
}
