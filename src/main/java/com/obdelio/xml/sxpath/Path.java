package com.obdelio.xml.sxpath;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

/****************************************************************
 * A path of the simple XPath subset used by the identity constraints of
 * W3C XML Schema (selectors and fields) and by lists of elements such as
 * the preserve-space elements:
 *
 * <pre>
 * Path     ::= ('/' | '//' | './/')? Step (('/' | '//') Step)* | '/'
 * Step     ::= '.' | ('child::')? NameTest | ('@' | 'attribute::') NameTest
 * NameTest ::= QName | '*' | NCName ':' '*'
 * </pre>
 *
 * An attribute step may only be the last step. An unprefixed name is in no
 * namespace, as in XPath 1.0. White space is allowed between tokens.
 ****************************************************************/

public final class Path implements Serializable
{
    /** An empty node array. */
    public static final XNode[] NO_XNODES = new XNode[0];

    private static final int SELF = 0;
    private static final int CHILD = 1;
    /**
     * These are the axis codes of Step.axis. hashCode adds 8 for a descendant step, which keeps
     * the two apart because the codes stay below 8.
     */
    private static final int ATTRIBUTE = 2;

    /**
     * A step. A null namespace means any namespace and a null local part
     * means any local part; both are null for a self step.
     */
    private static final class Step implements Serializable
    {
        final int axis;
        // The step follows "//": it applies to the descendants-or-self of the
        // context node.
        final boolean descendant;
        final Namespace namespace;
        final String localPart;

        Step(int axis, boolean descendant, Namespace namespace, String localPart)
        {
            this.axis = axis;
            this.descendant = descendant;
            this.namespace = namespace;
            this.localPart = localPart;
        }

        boolean matches(Name name)
        {
            // A null field is a wildcard: "*" matches any name, and "p:*" matches any local part
            // in the namespace of p.
            return (namespace == null || name.namespace == namespace) &&
                (localPart == null || localPart.equals(name.localPart));
        }

        public boolean equals(Object object)
        {
            if (!(object instanceof Step)) {
                return false;
            }

            Step step = (Step) object;
            return axis == step.axis && descendant == step.descendant &&
                namespace == step.namespace &&
                (localPart == null ? step.localPart == null
                                   : localPart.equals(step.localPart));
        }

        public int hashCode()
        {
            // The namespace is left out of the hash, so steps that are equal by equals still get
            // the same hash.
            return axis + (descendant ? 8 : 0) +
                (localPart == null ? 0 : 31 * localPart.hashCode());
        }
    }

    private final boolean absolute;
    /**
     * Empty only for the path "/", which selects the document.
     */
    private final Step[] steps;

    private Path(boolean absolute, Step[] steps)
    {
        this.absolute = absolute;
        this.steps = steps;
    }

    // -----------------------------------------------------------------------

    /**
     * Parses a path.
     *
     * @param string the path to be parsed.
     * @param prefixToNamespace maps prefixes to namespaces.
     * @param ignoreQualifier if true, qualifiers (predicates such as
     * <code>[1]</code>) following a step are skipped; otherwise a path
     * containing a qualifier is an error.
     *
     * @return the path or null if <code>string</code> cannot be parsed.
     */
    public static Path fromString(String string,
                                  PrefixToNamespace prefixToNamespace,
                                  boolean ignoreQualifier)
    {
        // string must not be null. A path that cannot be parsed yields null, not an exception.
        return new Parser(string, prefixToNamespace, ignoreQualifier).parse();
    }

    private static final class Parser
    {
        private final String s;
        private final int length;
        private final PrefixToNamespace prefixToNamespace;
        private final boolean ignoreQualifier;
        private int pos;

        Parser(String s, PrefixToNamespace prefixToNamespace,
               boolean ignoreQualifier)
        {
            this.s = s;
            this.length = s.length();
            this.prefixToNamespace = prefixToNamespace;
            this.ignoreQualifier = ignoreQualifier;
        }

        Path parse()
        {
            boolean absolute = false;
            boolean descendant = false;

            skipSpace();
            // "//" must be tried before "/", which is its prefix.
            if (skip("//")) {
                absolute = true;
                descendant = true;
            } else if (skip("/")) {
                absolute = true;
                skipSpace();
                // This also holds for "/" followed only by white space.
                if (pos == length) {
                    // "/" alone selects the document.
                    return new Path(true, new Step[0]);
                }
            }

            ArrayList<Step> steps = new ArrayList<Step>();
            for (;;) {
                // descendant applies to this one step only; it is set again after each separator.
                Step step = parseStep(descendant);
                if (step == null) {
                    return null;
                }
                steps.add(step);

                skipSpace();
                if (pos == length) {
                    break;
                }

                // An attribute step must be the last one.
                if (step.axis == ATTRIBUTE) {
                    return null;
                }

                if (skip("//")) {
                    descendant = true;
                } else if (skip("/")) {
                    descendant = false;
                } else {
                    // Anything else between steps, such as "a b" or "a|b", makes the path invalid.
                    return null;
                }
            }

            return new Path(absolute, steps.toArray(new Step[steps.size()]));
        }

        private Step parseStep(boolean descendant)
        {
            skipSpace();

            Step step;
            // ".." is not in the subset. It falls through to the name test, which rejects '.', so
            // the parse fails.
            if (s.startsWith(".", pos) && !s.startsWith("..", pos)) {
                ++pos;
                step = new Step(SELF, descendant, null, null);
            } else {
                int axis = CHILD;
                if (skip("@")) {
                    axis = ATTRIBUTE;
                    skipSpace();
                } else if (skip("attribute::")) {
                    axis = ATTRIBUTE;
                    skipSpace();
                } else if (skip("child::")) {
                    skipSpace();
                }

                // An axis with nothing after it, as in "child::" or "@", fails here.
                step = parseNameTest(axis, descendant);
                if (step == null) {
                    return null;
                }
            }

            skipSpace();
            // Several qualifiers may follow, as in "a[1][@b]". With ignoreQualifier false, the
            // first '[' fails the parse.
            while (pos < length && s.charAt(pos) == '[') {
                if (!ignoreQualifier || !skipQualifier()) {
                    return null;
                }
                skipSpace();
            }

            return step;
        }

        private Step parseNameTest(int axis, boolean descendant)
        {
            if (skip("*")) {
                return new Step(axis, descendant, null, null);
            }

            String name = parseNCName();
            if (name == null) {
                return null;
            }

            // The ':' must directly follow the prefix: "p :a" is not a prefixed name, and the
            // whole path then fails.
            if (pos < length && s.charAt(pos) == ':') {
                ++pos;
                Namespace ns = (prefixToNamespace == null) ? null :
                    prefixToNamespace.prefixToNamespace(name);
                if (ns == null) {
                    // The xml prefix is always bound, even without prefixToNamespace.
                    if (!"xml".equals(name)) {
                        return null;
                    }
                    ns = Namespace.XML;
                }

                if (skip("*")) {
                    return new Step(axis, descendant, ns, null);
                }

                String localPart = parseNCName();
                if (localPart == null) {
                    return null;
                }
                return new Step(axis, descendant, ns, localPart);
            }

            // An unprefixed name is in no namespace, whatever the default namespace is.
            return new Step(axis, descendant, Namespace.NONE, name);
        }

        private String parseNCName()
        {
            int start = pos;
            if (pos < length && XMLText.isNCNameStartChar(s.charAt(pos))) {
                ++pos;
                while (pos < length && XMLText.isNCNameChar(s.charAt(pos))) {
                    ++pos;
                }
            }

            // Returns null when the next character cannot start an NCName, for example a digit.
            return (pos == start) ? null : s.substring(start, pos);
        }

        // Skips "[...]", taking nested brackets and quoted strings into account.
        private boolean skipQualifier()
        {
            // Called with pos on '[', so the first character read takes depth to 1. Brackets
            // inside quotes are not counted, so "[@a=']']" ends at its last ']'. An unclosed quote
            // or bracket returns false.
            int depth = 0;

            while (pos < length) {
                char c = s.charAt(pos++);

                if (c == '"' || c == '\'') {
                    int end = s.indexOf(c, pos);
                    if (end < 0) {
                        return false;
                    }
                    pos = end + 1;
                } else if (c == '[') {
                    ++depth;
                } else if (c == ']') {
                    if (--depth == 0) {
                        return true;
                    }
                }
            }

            return false;
        }

        private boolean skip(String token)
        {
            if (s.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        private void skipSpace()
        {
            while (pos < length) {
                char c = s.charAt(pos);
                if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                    break;
                }
                ++pos;
            }
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Returns true if this path starts with '/' or '//'.
     */
    public boolean isAbsolute()
    {
        return absolute;
    }

    /**
     * Returns true if the last step of this path selects attributes.
     */
    public boolean isSelectingAttributes()
    {
        // False for "/", which has no step.
        return steps.length > 0 && steps[steps.length - 1].axis == ATTRIBUTE;
    }

    // -----------------------------------------------------------------------

    /**
     * Selects the nodes matching this path.
     *
     * @param tree the context node. An absolute path starts from the
     * document of this node (or from its topmost ancestor if it has no
     * document).
     * @param lookupExtraReferences if true, an attribute step naming a
     * specific attribute also selects this attribute on the elements which
     * do not have it, as an {@link Attribute} having a null value (for
     * example, to let the caller use the default value of the attribute).
     *
     * @return the selected nodes in document order, {@link #NO_XNODES} if
     * none.
     */
    public XNode[] select(Tree tree, boolean lookupExtraReferences)
    {
        Node context = tree;
        if (absolute) {
            Document doc = tree.getDocument();
            if (doc != null) {
                context = doc;
            } else {
                // Without a document, an absolute path starts from the topmost ancestor.
                while (context.getParent() != null) {
                    context = context.getParent();
                }
            }
        }

        ArrayList<XNode> current = new ArrayList<XNode>();
        current.add(context);

        for (Step step : steps) {
            // A set, so a node reached from several contexts is kept once. For example, with
            // "//a//b", a b that lies under two nested a elements is kept once.
            LinkedHashSet<XNode> next = new LinkedHashSet<XNode>();

            for (XNode node : current) {
                if (step.descendant) {
                    // Only the last step may select attributes, so every context here is the start
                    // node or a node selected by a self or child step.
                    selectDescendants(step, (Node) node, lookupExtraReferences, next);
                } else {
                    selectStep(step, (Node) node, lookupExtraReferences, next);
                }
            }

            current = new ArrayList<XNode>(next);
        }

        if (current.isEmpty()) {
            return NO_XNODES;
        }

        // Nodes gathered from different contexts may be out of order. Sorting restores the
        // document order promised above; a single node needs no sort.
        XNode[] result = current.toArray(new XNode[current.size()]);
        if (result.length > 1) {
            Arrays.sort(result);
        }
        return result;
    }

    // Applies step to node and to all its descendants.
    private static void selectDescendants(Step step, Node node,
                                          boolean lookupExtraReferences,
                                          LinkedHashSet<XNode> result)
    {
        // Descendant-or-self: node is tested first, then each element child recursively. Recursion
        // depth follows element nesting.
        selectStep(step, node, lookupExtraReferences, result);

        if (node instanceof Tree) {
            for (Node child = ((Tree) node).getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                if (child.getType() == Node.Type.ELEMENT) {
                    selectDescendants(step, child, lookupExtraReferences, result);
                }
            }
        }
    }

    private static void selectStep(Step step, Node node,
                                   boolean lookupExtraReferences,
                                   LinkedHashSet<XNode> result)
    {
        switch (step.axis) {
        case SELF:
            // Any node type is kept, including the document.
            result.add(node);
            break;

        case CHILD:
            // Only elements are selected; text and other children are skipped.
            if (node instanceof Tree) {
                for (Node child = ((Tree) node).getFirstChild(); child != null;
                     child = child.getNextSibling()) {
                    if (child.getType() == Node.Type.ELEMENT &&
                        step.matches(((Element) child).getName())) {
                        result.add(child);
                    }
                }
            }
            break;

        case ATTRIBUTE:
            if (node.getType() == Node.Type.ELEMENT) {
                Element element = (Element) node;

                // A fully named attribute is looked up directly and wrapped in a new Attribute on
                // each call. With lookupExtraReferences it is selected even when absent, with a
                // null value.
                if (step.namespace != null && step.localPart != null) {
                    Name name = Name.get(step.namespace, step.localPart);
                    String value = element.getAttribute(name);
                    if (value != null || lookupExtraReferences) {
                        result.add(new Attribute(element, name, value));
                    }
                } else {
                    // Wildcard tests select only the attributes the element actually has.
                    for (Attribute attribute : element.getAllAttributes()) {
                        if (step.matches(attribute.name)) {
                            result.add(attribute);
                        }
                    }
                }
            }
            break;
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Returns true if the specified node matches this path used as a
     * pattern (as in XSLT): the node is selected by this path evaluated
     * from some ancestor of the node (from the document if this path is
     * absolute).
     */
    public boolean match(XNode node)
    {
        // "/" matches only the document node. A relative path never has zero steps.
        if (steps.length == 0) {
            return absolute && node.type() == XNode.Type.DOCUMENT;
        }

        // Matching runs from the last step back to the first. Each step checks the node, then its
        // parent or its ancestors.
        return matchStep(steps.length - 1, node);
    }

    // Tests whether node is selected by step i.
    private boolean matchStep(int i, XNode node)
    {
        Step step = steps[i];
        XNode context;

        switch (step.axis) {
        case SELF:
            // A self step checks nothing on its own; its context is the node itself.
            context = node;
            break;
        case ATTRIBUTE:
            if (node.type() != XNode.Type.ATTRIBUTE || !step.matches(node.name())) {
                return false;
            }
            context = node.parent();
            break;
        default:
            if (node.type() != XNode.Type.ELEMENT || !step.matches(node.name())) {
                return false;
            }
            context = node.parent();
            break;
        }

        // For example, take "//a/b" and a b whose parent is an a. Step b gives context a. Step a
        // is a descendant step, so some ancestor-or-self of the parent of a must be the document.
        if (step.descendant) {
            // A relative path whose first step is a descendant step may start from any node.
            if (i == 0 && !absolute) {
                return true;
            }

            // Any ancestor-or-self of the context node may be the node to
            // which the previous steps lead.
            for (XNode ancestor = context; ancestor != null;
                 ancestor = ancestor.parent()) {
                if (matchContext(i, ancestor)) {
                    return true;
                }
            }
            return false;
        }

        return matchContext(i, context);
    }

    // Tests whether context may be the context node of step i.
    private boolean matchContext(int i, XNode context)
    {
        // This is tested before the null check, so a relative pattern such as "a" also matches an
        // element with no parent.
        if (i == 0 && !absolute) {
            return true;
        }

        if (context == null) {
            return false;
        }

        // An absolute path must end at a document node; an element tree without a document never
        // matches it.
        if (i == 0) {
            return context.type() == XNode.Type.DOCUMENT;
        }

        return matchStep(i - 1, context);
    }

    // -----------------------------------------------------------------------

    public boolean equals(Object object)
    {
        if (!(object instanceof Path)) {
            return false;
        }

        Path path = (Path) object;
        return absolute == path.absolute && Arrays.equals(steps, path.steps);
    }

    public int hashCode()
    {
        // Consistent with equals: both use absolute and the steps.
        return Arrays.hashCode(steps) + (absolute ? 1 : 0);
    }

    /**
     * Converts this path to a string.
     *
     * @param namespaceToPrefixes maps namespaces to prefixes.
     */
    public void toString(StringBuilder buf,
                         NamespaceToPrefixes namespaceToPrefixes)
    {
        // The leading '/' and the '/' of a descendant step together give "//", so "/a//b" prints
        // back as "/a//b".
        if (absolute) {
            buf.append('/');
        }

        for (int i = 0; i < steps.length; ++i) {
            Step step = steps[i];

            if (i > 0) {
                buf.append('/');
            }
            if (step.descendant) {
                if (i == 0 && !absolute) {
                    buf.append("./");
                }
                buf.append('/');
            }

            switch (step.axis) {
            case SELF:
                buf.append('.');
                break;
            case ATTRIBUTE:
                buf.append('@');
                appendNameTest(step, namespaceToPrefixes, buf);
                break;
            default:
                appendNameTest(step, namespaceToPrefixes, buf);
                break;
            }
        }
    }

    private static void appendNameTest(Step step,
                                       NamespaceToPrefixes namespaceToPrefixes,
                                       StringBuilder buf)
    {
        if (step.namespace == null) {
            buf.append('*');
        } else if (step.localPart == null) {
            String prefix = null;
            String[] prefixes = (namespaceToPrefixes == null) ? null :
                namespaceToPrefixes.namespaceToPrefixes(step.namespace);
            if (prefixes != null) {
                // The empty prefix is skipped, because an unprefixed name test means no namespace
                // rather than the default one.
                for (String p : prefixes) {
                    if (p.length() > 0) {
                        prefix = p;
                        break;
                    }
                }
            }
            if (prefix == null && step.namespace == Namespace.XML) {
                prefix = "xml";
            }

            if (prefix != null) {
                buf.append(prefix);
                buf.append(':');
            } else {
                // No usable prefix is bound, so the namespace URI is written in braces, a form
                // fromString does not accept.
                buf.append('{');
                buf.append(step.namespace.uri);
                buf.append('}');
            }
            buf.append('*');
        } else {
            buf.append(Name.get(step.namespace, step.localPart).format(
                           true, namespaceToPrefixes));
        }
    }
}
