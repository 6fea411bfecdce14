/*
 * Implements the group command, which restructures a tree into nested containers. Marker elements
 * carry group-namespace attributes: id, nesting and the container markup. Sections are handled
 * bottom-up; a section is any element with a child that has a container attribute. Within a
 * section, a stack of open Groups tracks the current nesting. A marker with an id opens a new
 * container element built from its markup, and that container takes in the marker and the siblings
 * that follow. Afterwards every group attribute is stripped from the whole tree.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprContext;

import java.util.Stack;

final class GroupCmd extends Command
{
    public GroupCmd()
    {
    }

    ///////////////////////////////////////////////////////////////////////
    // Command

    public void executeCommand(
        Object[] args, XNode contextNode,
        ExprContext exprContext,
        Script script, Console extension)
        throws IllegalArgumentException, RuntimeException
    {
        args = parseArguments(
            args, ARG_SPEC, "group", contextNode, exprContext, script);

        Element content = null;
        Node tree = (Node) args[0];

        // A document is grouped through its root element; any other node type is rejected.
        switch (tree.getType()) {
        case DOCUMENT : content = ((Document) tree).getRootElement(); break;
        case ELEMENT : content = (Element) tree; break;
        default : break;
        }

        if (content == null) {
            throw new IllegalArgumentException(
                Msg.msg("cannotEvaluateArgAs", "group", "tree", "Element"));
        }

        processSections(content, new Stack<Group>(), exprContext, script);
        // Must run after grouping, because isSection and processElement read these attributes.
        removeGroupAttributes(content);
    }

    private void processSections(
        Element section, Stack<Group> groups, 
        ExprContext exprContext,
        Script script)
        throws RuntimeException
    {
        Node child = section.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();

            switch (child.getType()) {
            case ELEMENT:
                // Recurse on child element.
                processSections(
                    (Element) child, groups, exprContext, script);
                break;
            default:
                break;
            }

            child = next;
        }

        // Children are processed first; processSection() starts with an
        // empty group stack.
        if (isSection(section)) {
            processSection(section, groups, exprContext, script);
        }
    }

    /**
     * Only direct child elements are checked, not deeper descendants.
     */
    private static boolean isSection(Element element)
    {
        for (Node child = element.getFirstChild(); 
             child != null; child = child.getNextSibling()) {
            switch (child.getType()) {
            case ELEMENT:
                if (((Element) child).hasAttribute(CONTAINER_ATTR)) {
                    return true;
                }
                break;
            }
        }

        return false;
    }

    private void processSection(
        Element section, Stack<Group> groups, 
        ExprContext exprContext,
        Script script)
        throws RuntimeException
    {
        groups.removeAllElements();

        Node child = section.getFirstChild();
        while (child != null) {
            // The next sibling is saved first because processing moves the child into a container,
            // after which its own sibling link no longer points along the section.
            Node next = child.getNextSibling();

            switch (child.getType()) {
            case ELEMENT:
                processElement(
                    (Element) child, groups, exprContext, script);
                break;

            default:
                processNode(child, groups, exprContext, script);
                break;
            }

            child = next;
        }
    }

    // Not an element.
    private void processNode(
        Node node, 
        Stack<Group> groups,
        ExprContext exprContext,
        Script script)
    {
        // A non-element node before any group opens stays where it is.
        Group current = currentGroup(groups);
        if (current == null) {
            return;
        }

        addMember(current, node, exprContext);
    }

    /**
     * An element with an id opens a group, or rejoins the open group with that id. An element
     * without an id joins the innermost open group of lower nesting. A missing nesting counts as
     * 0 for an element with an id; an element without an id and without a nesting joins the
     * current group.
     */
    private void processElement(
        Element element, 
        Stack<Group> groups,
        ExprContext exprContext,
        Script script)
        throws RuntimeException
    {
        String id = element.getAttribute(ID_ATTR);
        // With an id the default nesting is 0, so the marker ranks as outermost. Without one it is
        // Double.MAX_VALUE, which is above any group, so the element joins the current group.
        double nesting = element.getDoubleAttribute(
            NESTING_ATTR, (id == null) ? Double.MAX_VALUE : 0);

        Group current = currentGroup(groups);

        // Before the first marker, elements without an id are left in place.
        if (current == null) {
            if (id != null) {
                pushGroup(null, 
                          element, id, nesting, 
                          groups, exprContext, script);
            }
            return;
        }

        if (id != null) {
            if (id.equals(current.id)) {
                addMember(current, element, exprContext);
                return;
            }

            // Example: the stack holds a(1) and b(2), and marker c arrives with nesting 1. b is
            // popped (id differs and 2 is not below 1), then a is popped (1 is not below 1). found
            // is null, so c opens a new top-level group in place.
            if (nesting <= current.nesting) {
                Group found = null;

                while (! groups.empty()) {
                    Group top = groups.peek();
                     // "down and up" for "subsection of subsection of some
                     // other (previous) section"
                    if (top.id.equals(id) || top.nesting < nesting) {
                        found = top;
                        break;
                    }

                    groups.pop();
                }

                if (found != null && found.id.equals(id)) {
                    addMember(found, element, exprContext);
                    return;
                }

                pushGroup(found, 
                          element, id, nesting, 
                          groups, exprContext, script);
            } else {
                // A deeper nesting opens a group nested inside the current one, for example b(2)
                // under a(1).
                pushGroup(current, 
                          element, id, nesting,
                          groups, exprContext, script);
            }

            return;
        }

        if (nesting > current.nesting) {
            addMember(current, element, exprContext);
        } else {
            // The stack is popped until a group of strictly lower nesting remains. If none does,
            // current is null and addMember leaves the element where it is, though the popped
            // groups stay closed.
            current = null;

            while (! groups.empty()) {
                Group top = groups.peek();
                if (top.nesting < nesting) {
                    current = top;
                    break;
                }

                groups.pop();
            }

            addMember(current, element, exprContext);
        }
    }

    private static Group currentGroup(Stack<Group> groups)
    {
        return (groups.empty()) ? null : groups.peek();
    }

    /**
     * Builds the container from the marker's container attribute. A missing or empty attribute and
     * markup that cannot be parsed give different messages, and both are thrown as
     * RuntimeException.
     */
    private static Element parseContainer(
        Element mark, Script script, int nesting)
        throws RuntimeException
    {
        String text = null;
        Element container = null;

        text = mark.getAttribute(CONTAINER_ATTR);
        if (text != null) {
            container = createContainer(text, script, nesting);
        }

        if (container == null) {
            String reason = null;

            if (text == null || text.length() == 0) {
                reason = Msg.msg("missingAttribute", 
                    CONTAINER_ATTR.format(true, script), mark.getXPath());
            } else {
                reason = Msg.msg("invalidAttribute",
                    text, CONTAINER_ATTR.format(true, script), mark.getXPath());
            }

            throw new RuntimeException(reason);
        }

        return container;
    }

    /**
     * Markup is a tag name, optionally followed by a space and pseudo-attributes. For example,
     * with nesting 2, 'div class="level{$nesting}"' yields a div whose class is "level2". Returns
     * null when the tag or any attribute name fails Name.parse.
     */
    private static Element createContainer(
        String markup, Script script, int nesting)
    {
        markup = markup.trim();

        if (nesting >= 0) {
            if (markup.indexOf("{$nesting}") >= 0) {
                markup = StringUtil.replaceAll(markup, 
                                "{$nesting}", Integer.toString(nesting));
            }
        }

        String tag = null;
        String attrs = null;

        int k = markup.indexOf(' ');
        if (k < 0) {
            tag = markup;
        } else {
            tag = markup.substring(0, k);
            attrs = markup.substring(k+1);
        }

        Element container = null;

        Name name = Name.parse(tag, false, script);
        if (name != null) {
            container = new Element(name);
            if (attrs != null) {
                String[] tokens = ProcessingInstruction.parsePseudoAttributes(attrs);
                int len = 0;
                if (tokens != null && (len = tokens.length) > 0) {
                    // Tokens alternate name and value; each value is XML-unescaped before it is
                    // stored.
                    for (int i = 0; i < len; i += 2) {
                        Name attrName = Name.parse(
                            tokens[i], true, script);
                        if (attrName == null) {
                            container = null;
                            break;
                        }

                        container.putAttribute(
                            attrName, XMLText.unescapeXML(tokens[i+1]));
                    }
                }
            }
        }

        return container;
    }

    private static void pushGroup(
        Group parent, // may be null
        Element mark, String id, double nesting,
        Stack<Group> groups,
        ExprContext exprContext,
        Script script)
        throws RuntimeException
    {
        // The new group's depth, stack size plus one, is what fills in "{$nesting}" in the markup.
        Element container = parseContainer(mark, script, groups.size() + 1);

        // At the top level the container takes the marker's place in its parent and the marker
        // moves inside it. A nested container is instead placed inside the parent group by
        // doAddMember.
        if (parent == null) {
            mark.getParent().replaceChild(mark, container);
            container.appendChild(mark);
        } else {
            mark.getParent().removeChild(mark);
            container.appendChild(mark);
            doAddMember(parent, container, exprContext);
        }

        groups.push(new Group(container, id, nesting));
    }

    /**
     * Detaches the node and places it in the group's container; with a null group the node is left
     * untouched.
     */
    private static void addMember(
        Group current, 
        Node node,  
        ExprContext exprContext)
    {
        if (current == null) {
            return;
        }

        node.getParent().removeChild(node);
        doAddMember(current, node, exprContext);
    }

    /**
     * Walks down from the container through each last child element and picks the first one that
     * may hold the node, according to the ScriptingSupport content rules. Text needs an element
     * that may contain text; an element needs a parent that allows it as a child. Other nodes, or
     * nodes with no such target, go into the container itself. exprContext must be a
     * ScriptingSupport.
     */
    private static void doAddMember(
        Group current, // not null
        Node node, 
        ExprContext exprContext)
    {
        Element insertInto = null;
        ScriptingSupport xed = (ScriptingSupport) exprContext;

        Element container = current.container;

        switch (node.getType()) {
        case TEXT :
            for (Element e = container; e != null; e = e.getLastChildElement()) {
                if (xed.mayContainText(e.getName())) {
                    insertInto = e;
                    break;
                }
            }

            break;
        case ELEMENT :
            Name elementName = ((Element) node).getName();
            for (Element e = container; e != null; e = e.getLastChildElement()) {
                if (xed.isChildElement(e.getName(), elementName)) {
                    insertInto = e;
                    break;
                }
            }

            break;
        default : break;
        }

        if (insertInto == null) {
            insertInto = current.container;
        }

        insertInto.appendChild(node);
    }

    /**
     * Removes the three group attributes from this element and, recursively, from every descendant
     * element.
     */
    private static void removeGroupAttributes(Element element)
    {
        element.removeAttribute(CONTAINER_ATTR);
        element.removeAttribute(ID_ATTR);
        element.removeAttribute(NESTING_ATTR);

        Node child = element.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                removeGroupAttributes((Element) child);
            }

            child = child.getNextSibling();
        }
    }

    /**
     * One open group: its container element, the marker's id and its nesting; the top of the stack
     * is the innermost open group.
     */
    private static final class Group
    {
        public final Element container;
        public final String id;
        public final double nesting;

        public Group(Element container, String id, double nesting)
        {
            this.container = container;
            this.id = id;
            this.nesting = nesting;
        }

        @Override
        public String toString()
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Group[container=");
            buffer.append(container.getLocalName());
            buffer.append(", id=");
            buffer.append(id);
            buffer.append(", nesting=");
            buffer.append(nesting);
            buffer.append(']');
            return buffer.toString();
        }
    }

    private static final String[] ARG_SPEC = {
        "tree", "Node", "(context node)",
    };

    /**
     * All three marker attributes live in the group namespace.
     */
    private static final Name CONTAINER_ATTR = Name.get(
        Constants.GROUP_NAMESPACE, "container");

    private static final Name ID_ATTR = Name.get(
        Constants.GROUP_NAMESPACE, "id");

    private static final Name NESTING_ATTR = Name.get(
        Constants.GROUP_NAMESPACE, "nesting");
}
