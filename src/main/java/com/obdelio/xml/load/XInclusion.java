package com.obdelio.xml.load;

import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;

/**
 * Interface for objects representing a node of an XML document to be included
 * (or unincluded) within another XML document.
*/

public interface XInclusion extends Inclusion
{
    /**
     * Returns the name of the XInclusionScheme which has created this
     * XInclusion.
    */
    String getSchemeName();

    /**
     * Specifies <code>isMarkedForUpdate</code>.
    */
    void setMarkedForUpdate(boolean isMarkedForUpdate);

    /**
     * Returns true if this XInclusion is marked for update.
    */
    boolean isMarkedForUpdate();
    
    /**
     * Includes a fragment into its container document and returns the
     * included nodes.
    */
    Node[] include(Node context, Node leftAnchor, boolean canReplace,
        XInclusionContext inclusionContext)
        throws InclusionException;

    /**
     * Unincludes an included fragment from its container document and
     * returns the resulting nodes.
    */
    Node[] uninclude(Node context, Node leftAnchor);
}
