package com.obdelio.xml.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;

import java.net.URL;

/**
 * Performs inclusion from a source URL.
 *
 * @see SimpleInclusionScheme
 */
public interface SimpleInclusion
    extends XInclusion
{
    /** 
     * Returns the URL used to locate the source of the inclusion 
     * represented by <code>target</code>. 
     *
     * @param target
     * the {@link Node} specifying the inclusion
     *
     * @return
     * a URL referencing a document 
     */
    URL getSourceURL(Node target);

    /** 
     * Returns the nodes which will be used during inclusion
     * instead of <code>target</code>. 
     *
     * @param sourceDoc
     * the document to take the returned nodes from
     *
     * @param target
     * the node specifying the inclusion
     *
     * @throws InclusionException
     * if the source nodes cannot be obtained
     */
    Node[] getSourceNodes(Document sourceDoc, Node target)
	throws InclusionException;

    /** 
     * Returns copies of <code>sourceNode</code> to be inserted while
     * loading.
     *
     * @param sourceNode
     * node to copy from
     *
     * @param target
     * node to be replaced by the copies (insertion point)
     *
     * @return
     * an array containing one or more nodes which can be inserted
     * in the document containing <code>target</code>
     */
    Node[] copySourceNodes(Node sourceNode, Node target);
}
