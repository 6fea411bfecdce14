package com.obdelio.xml.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;

import java.util.Map;

/**
 * A simple inclusion scheme can be used to load a simple XInclude-like
 * inclusion.
 *
 * @see SimpleInclusion
 */
public interface SimpleInclusionScheme
    extends XInclusionScheme
{
    /**
     * Recognizes and creates a {@link SimpleInclusion} instance
     * corresponding to <code>node</code>.
     *
     * @param node
     * a {@link Node} for which a simple inclusion can be created
     *
     * @param baseNode
     * the node used to resolve relative URIs
     *
     * @param fetch
     * whether the inclusion is to be fetched
     *
     * @param baseURI
     * base URI used to resolve relative URIs
     *
     * @param options
     * inclusion options
     *
     * @param view
     * result array receiving the created {@link SimpleInclusion}
     *
     * @return
     * true if a {@link SimpleInclusion} instance has been created by this
     * scheme, false otherwise
     */
    boolean createSimpleInclusion(
	Node node, Node baseNode, boolean fetch,
	String baseURI, Map<Object,Object> options,
	SimpleInclusion[] view);

    /**
     * Lists the {@link Includable}s found in a document.
     *
     * @param doc
     * a {@link Document}
     */
    Includable[] listIncludables(Document doc);
}
