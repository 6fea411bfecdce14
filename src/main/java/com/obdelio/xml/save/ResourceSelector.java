/*
 * Interface for naming a resource kind and selecting its nodes from a tree.
 */
package com.obdelio.xml.save;

import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;

public interface ResourceSelector
{
    String getResourceKind();
    XNode[] selectResource(Tree tree);
}
