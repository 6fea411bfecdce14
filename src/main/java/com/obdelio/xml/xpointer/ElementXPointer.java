package com.obdelio.xml.xpointer;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;

/**
 * A shorthand pointer (a bare ID) or an <code>element()</code> pointer: an 
 * optional ID followed by a child sequence such as <code>/1/2</code>.
 * <p>
 * Examples: <code>intro</code> is <code>(intro, null)</code>, 
 * <code>element(intro/2)</code> is <code>(intro, {2})</code> and
 * <code>element(/1/3)</code> is <code>(null, {1, 3})</code>.
 */
public final class ElementXPointer extends SimpleXPointer
{
    /**
     * Finds the elements having a given ID.
     */
    public interface Context
    {
        /**
         * Returns the element of <code>doc</code> having ID <code>id</code>
         * or <code>null</code> if none.
         */
        Element findElementById(Document doc, String id);
    }

    // May be null.
    private final String id;

    // One-based element positions; null (same as empty) is allowed only with
    // an ID. Without an ID, the first step selects among the children of the
    // document, so only 1 matches.
    private final int[] childSequence;

    public ElementXPointer(String id, int[] childSequence)
    {
        this.id = id;
        // An empty sequence is stored as null, so (intro, {}) behaves like element(intro) in
        // isElementID and findNodes.
        this.childSequence = (childSequence != null && childSequence.length == 0) 
                             ? null : childSequence;
    }

    /**
     * True for a shorthand pointer or for <code>element(ID)</code>.
     */
    public boolean isElementID()
    {
        return (id != null && childSequence == null);
    }

    /**
     * True for <code>element(/1)</code>.
     */
    public boolean isRootElement()
    {
        // Only /1 with no ID: the root element.
        return (id == null && childSequence != null && 
                childSequence.length == 1 && childSequence[0] == 1);
    }

    /**
     * Returns the pointed element as a one-node array, or <code>null</code> if
     * <code>doc</code> contains no such element.
     */
    public Node[] findNodes(Document doc, Context context)
    {
        // Without an ID, childSequence must be non-null. XPointer.parseElement rejects element()
        // with neither.
        Element elem;
        int first;

        if (id != null) {
            elem = context.findElementById(doc, id);
            // With an ID, every step is relative to the element found, so the sequence is read
            // from index 0.
            first = 0;
        } else {
            // A document has a single child element: the root.
            elem = (childSequence[0] == 1) ? doc.getRootElement() : null;
            // The first step has already been used to pick the root.
            first = 1;
        }

        if (childSequence != null) {
            for (int i = first; elem != null && i < childSequence.length; ++i) {
                // Positions are one-based and getChildElement takes a zero-based index:
                // element(/1/3) ends at getChildElement(2) of the root.
                elem = elem.getChildElement(childSequence[i] - 1);
            }
        }

        // A step past the last child, or an unknown ID, gives null rather than an empty array.
        return (elem == null) ? null : new Node[] { elem };
    }
}
