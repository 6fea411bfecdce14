package com.obdelio.xml.load;

import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;

/**
 * Interface handling the detection of a particular
 * representation of a node to be included (or unincluded) within another XML
 * document (the container document).
*/

public interface XInclusionScheme
{
    /**
     * This name is the one returned by XInclusion.getSchemeName for the inclusions this scheme
     * creates.
     */
    String getSchemeName();

    /**
     * Detects inclusions from a node list. The nodes examined by this
     * method are nodes contained inside the container document.
     * @return true if at least one inclusion was detected.
    */
    boolean detectXInclusion(Node[] input, boolean rootSemantics,
                             XInclusion[] output)
        throws InclusionException;
}
