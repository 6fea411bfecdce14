package com.obdelio.xml.sxpath;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.Serializable;

/****************************************************************
 * An XPath expression.
 ****************************************************************/

public final class XPath implements Serializable
{
    private XPath()
    {
    }
    /**
     * Same as <code>fromString(string, namespace, false)</code>.
     */
    public static XPath fromString(String string, PrefixToNamespace namespace)
    {
        return fromString(string, namespace, false);
    }
    /**
     * Parses an XPath expression made of one or more paths separated
     * by '|'. Empty path components are ignored.
     *
     * @param string the XPath expression to be parsed.
     * @param namespace maps prefixes to namespaces.
     * @param ignoreQualifier passed to <code>Path.fromString</code>.
     *
     * @return null if a path cannot be parsed or if there is no
     * non-empty path.
     */
    public static XPath fromString(String string, PrefixToNamespace namespace,
                                   boolean ignoreQualifier)
    {
        // Important: split the string before parsing.

        String[] subStrings = StringUtil.split(string, '|');

        // Parse each sub-string.

        Path[] paths = new Path[subStrings.length];

        // Counts the paths parsed so far; it is also the next free slot in paths.
        int subStringCount = 0;

        for (String s : subStrings) {
            String subString = s.trim();

            // Empty pieces, as in "a||b" or a trailing "|", are skipped rather than treated as
            // errors.
            if (subString.length() == 0) {
                // Silently ignore empty paths.
                continue;
            }

            paths[subStringCount] =
                Path.fromString(subString, namespace, ignoreQualifier);

            // One unparseable path makes the whole expression null, even if the other paths parse.
            if (paths[subStringCount] != null) {
                ++subStringCount;
            } else {
                // Stop at first error.
                return null;
            }
        }

        // An empty string, or one made only of separators and white space, yields null.
        if (subStringCount == 0) {
            // No non-empty path.
            return null;
        }

        // Build the final result.

        XPath xpath = new XPath();

        // Trims the array when pieces were skipped. For example, "a| |b" splits into 3 but keeps 2
        // paths, so paths never holds null slots.
        if (subStringCount != paths.length) {
            xpath.paths = new Path[subStringCount];
            System.arraycopy(paths, 0, xpath.paths, 0, subStringCount);
        } else {
            xpath.paths = paths;
        }

        return xpath;
    }

    public Path[] getPaths()
    {
        // Returns the internal array itself, so callers must not modify it.
        return paths;
    }

    /**
     * Compares the paths of two XPath instances.
     *
     * @return true if the paths are equal.
     */
    public boolean equals(Object object)
    {
        if( object == null || !(object instanceof XPath) ) {
            return false;
        }

        XPath xpath = (XPath) object;
        // Two null arrays count as equal; one null array does not.
        if( paths == null || xpath.paths == null ) {
            return (paths == xpath.paths);
        }

        int count = paths.length;
        if( count != xpath.paths.length ) {
            return false;
        }

        // Order matters here, so "a|b" is not equal to "b|a". sameAs ignores order.
        for(int i = 0; i < count; ++i) {
            if( !paths[i].equals(xpath.paths[i]) ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares two XPath instances, ignoring order.
     *
     * @return true if both XPath instances describe the same paths.
     */
    public boolean sameAs(XPath xpath)
    {
        if (xpath == null) {
            return false;
        } else if (paths == null || xpath.paths == null) {
            return (paths == xpath.paths);
        }

        int count = paths.length;
        if (count != xpath.paths.length) {
            return false;
        }

        // Shortcut: with a single path, order cannot differ.
        if (count == 1) {
            return paths[0].equals(xpath.paths[0]);
        }

        // First, seek the matching path.

        Path[] matches = xpath.paths.clone();

        // Works on a clone so that matched entries can be nulled without touching the other
        // instance. Each entry matches at most once, so "a|a|b" is not the same as "a|b|b".
        for (int i = 0; i < count; ++i) {
            Path path = paths[i];

            boolean found = false;

            for (int j = 0; j < count; ++j) {
                if (matches[j] != null && path.equals(matches[j])) {
                    found = true;
                    matches[j] = null;
                    break;
                }
            }

            if (!found) {
                return false;
            }
        }

        return true;
    }

    /**
     * Converts this xpath to a string, the paths being separated by '|'.
     *
     * @param namespace maps namespaces to prefixes.
     */
    public String toString(NamespaceToPrefixes namespace)
    {
        StringBuilder buf = new StringBuilder();

        int count = paths.length;

        for (int i = 0; i < count; ++i) {
            if (i > 0) {
                buf.append('|');
            }

            paths[i].toString(buf, namespace);
        }

        return buf.toString();
    }

    /**
     * Selects the nodes matching this xpath.
     *
     * @return A non-null node Array.
     *
     * @see #select(Tree,boolean)
     */
    public XNode[] select(Tree tree)
    {
        return select(tree, false);
    }

    /**
     * Selects the nodes matching this xpath.
     *
     * @param lookupExtraReferences passed to <code>Path.select</code>.
     * @return A non-null node Array.
     *
     * @see #select(Tree)
     */
    public XNode[] select(Tree tree, boolean lookupExtraReferences)
    {
        // NO_XNODES is tested by identity, so the first non-empty result is kept as is rather than
        // copied.
        XNode[] result = Path.NO_XNODES;

        // Select the nodes matching each Path and join all result sets
        // in *result.

        for (Path path : paths) {
            XNode[] nodes = path.select(tree, lookupExtraReferences);

            if (nodes != null && nodes.length != 0) {
                if (result == Path.NO_XNODES) {
                    result = nodes;
                } else {
                    // Merges in first-seen order, dropping nodes already in result.
                    result = XPath.union(result, nodes);
                }
            }
        }

        return result;
    }

    /**
     * Returns nodes1 followed by the nodes of nodes2 which are not
     * already contained in nodes1.
     */
    public static XNode[] union(XNode[] nodes1, XNode[] nodes2)
    {
        int count1 = nodes1.length;
        int count2 = nodes2.length;

        // Worst-case size; trimmed at the end.
        XNode[] tmp = new XNode[count1 + count2];

        System.arraycopy(nodes1, 0, tmp, 0, count1);
        int n = count1;

        for (int j = 0; j < count2; ++j) {
            XNode node = nodes2[j];

            boolean found = false;

            // Only nodes1 is searched, so duplicates within nodes2 itself are all kept.
            for (int i = 0; i < count1; ++i) {
                if (node.equals(tmp[i])) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                tmp[n++] = node;
            }
        }

        // For example, 3 + 2 nodes with one duplicate gives n = 4, copied into a 4-slot array.
        if (n != tmp.length) {
            XNode[] result = new XNode[n];
            System.arraycopy(tmp, 0, result, 0, n);
            return result;
        } else {
            return tmp;
        }
    }

    /**
     * Returns true if one of the Path instances matches node,
     * false otherwise.
     *
     * @see Path#match
     */
    public boolean match(XNode node) {
        // Stops at the first path that matches.
        for (Path path : paths) {
            if (path.match(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The alternative paths of this expression.
     */
    private Path[] paths;
}
