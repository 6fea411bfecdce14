/*
 * Implements the before-save command, which tidies the XHTML body before it is written. When
 * allow-flow is false, noFlowContent walks the body and, in each flow container as judged by
 * HTMLElements, wraps runs of text and inline elements in p elements marked role-inline-wrapper.
 * The walk does not descend into existing p elements. After that, mergeBlocks finds paragraphs,
 * list items and headings, and mergeInlines joins adjacent sibling inline elements that have the
 * same name and identical attributes, recursing into children. Wrapping runs first, so the new
 * wrappers are merged as well.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.w2x.docx.toxhtml.Constants;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xed.Command;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xpath.ExprContext;

import java.util.IdentityHashMap;
import java.util.Iterator;

public class BeforeSaveCmd extends Command
{
    private static final String[] ARG_SPEC = {
        "allow-flow", Boolean.class.getSimpleName(), "true",
    };

    public BeforeSaveCmd()
    {}

    @Override
    public void executeCommand(Object[] args, XNode target,
                               ExprContext context, Script script,
                               Console console)
        throws IllegalArgumentException
    {
        Object[] arg = parseArguments(args, ARG_SPEC, "before-save",
                                      target, context, script);
        boolean allowFlow = ((Boolean) arg[0]).booleanValue();

        Document document = (Document) target.document();
        Element body = document.getRootElement().getChildElement(1);
        // Assumption: <html><body>...</body></html>

        if (!allowFlow) {
            if (body != null) {
                noFlowContent(body);
            }
        }

        // Merging runs whether or not flow content is allowed, and it runs after wrapping so that
        // the inserted p wrappers are merged too.
        if (body != null) {
            mergeBlocks(body);
        }
    }

    // -----------------------------------------------------------------
    // noFlow
    // -----------------------------------------------------------------

    private static void noFlowContent(Element container)
    {
        // The container is wrapped before its children are visited. The loop below skips p
        // elements, including the wrappers just inserted, so their content is never wrapped a
        // second time.
        if (HTMLElements.isFlow(container.getName())) {
            wrapInlines(container);
        }

        for (Node node = container.getFirstChild();
             node != null; node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                Element element = (Element) node;

                if (element.getName() != Constants.P_ELEM) {
                    noFlowContent(element);
                }
            }
        }
    }

    private static void wrapInlines(Element container)
    {
        Element wrapper = null;

        Node node = container.getFirstChild();
        while (node != null) {
            // The next sibling is saved first because moving node into the wrapper changes its
            // siblings.
            Node nextNode = node.getNextSibling();

            // Text and inline elements, plus math, join the current wrapper, and a non-inline
            // element closes it, so the next run starts a new p. Example: text, em, div, text
            // becomes p(text, em), div, p(text). Other node types stay in the container and do not
            // close the wrapper, so they end up after it.
            switch (node.getType()) {
            case TEXT:
                if (wrapper == null) {
                    wrapper = insertWrapper(container, node);
                }

                container.removeChild(node);
                wrapper.appendChild(node);
                break;

            case ELEMENT:
                {
                    Element element = (Element) node;
                    Name name = element.getName();

                    if (HTMLElements.isInline(name) || name == Name.MATH) {
                        if (wrapper == null) {
                            wrapper = insertWrapper(container, node);
                        }

                        container.removeChild(node);
                        wrapper.appendChild(node);
                    } else {
                        // Not an inline element: ends the current wrapper.
                        wrapper = null;
                    }
                }
                break;

            default:
                break;
            }

            node = nextNode;
        }
    }

    private static Element insertWrapper(Element container, Node refNode)
    {
        Element wrapper = new Element(Constants.P_ELEM);
        wrapper.putAttribute(Constants.CLASS_ATTR, "role-inline-wrapper");

        container.insertChild(refNode, wrapper);

        return wrapper;
    }

    // -----------------------------------------------------------------
    // mergeBlocks
    // -----------------------------------------------------------------

    private static void mergeBlocks(Element container)
    {
        // Every paragraph, list item and heading has its content passed to mergeInlines, and any
        // other element is searched further down.
        for (Node node = container.getFirstChild();
             node != null; node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                Element element = (Element) node;
                Name name = element.getName();

                if (name == Constants.P_ELEM
                    || name == Constants.LI_ELEM
                    || name == Constants.H1_ELEM
                    || name == Constants.H2_ELEM
                    || name == Constants.H3_ELEM
                    || name == Constants.H4_ELEM
                    || name == Constants.H5_ELEM
                    || name == Constants.H6_ELEM) {
                    mergeInlines(element);
                } else {
                    mergeBlocks(element);
                }
            }
        }
    }

    private static final String[] MERGEABLE_INLINE_LOCAL_NAMES = {
        "abbr", "acronym", "b", "bdi", "bdo", "big",
        "cite", "code", "dfn", "em", "font", "i", "kbd",
        "mark", "q", "s", "samp", "small", "span", "strike",
        "strong", "sub", "sup", "tt", "u", "var"
    };

    /**
     * Names are compared by identity, as with == elsewhere in this class, so lookups rely on
     * Name.get returning one object per name.
     */
    private static final IdentityHashMap<Name, Name> MERGEABLE_INLINE_NAMES;
    static {
        MERGEABLE_INLINE_NAMES = new IdentityHashMap<>();

        for (String s : MERGEABLE_INLINE_LOCAL_NAMES) {
            Name name = Name.get(Namespace.XHTML, s);
            MERGEABLE_INLINE_NAMES.put(name, name);
        }
    }

    private static boolean isMergeableInline(Name name, Element el)
    {
        // A span can be merged unless its class value is exactly "role-tab", which keeps tab spans
        // separate. A span with class "role-tab x" can still be merged.
        if (name == Constants.SPAN_ELEM) {

            String classValue = el.getAttribute(Constants.CLASS_ATTR);
            return classValue == null
                   || !"role-tab".equals(classValue);

        } else {
            return MERGEABLE_INLINE_NAMES.containsKey(name);
        }
    }

    private static void mergeInlines(Element para)
    {
        // lastInline is the previous sibling that later siblings can merge into. Any other node,
        // including text or a non-mergeable element, resets it, so only directly adjacent elements
        // merge. Example: <b>x</b><b>y</b> becomes <b>xy</b>, but with a space between them they
        // stay separate.
        Element lastInline = null;
        Node node = para.getFirstChild();
        while (node != null) {
            Node nextNode = node.getNextSibling();

            if (node.getType() == Node.Type.ELEMENT) {
                Element element = (Element) node;
                Name name = element.getName();

                // After a successful merge, lastInline still points at the same element, so a run
                // of three equal siblings all collapse into the first.
                if (isMergeableInline(name, element)) {
                    if (lastInline != null
                        && lastInline.getName() == name
                        && merge(element, lastInline)) {
                        para.removeChild(node);
                    } else {
                        lastInline = element;
                    }
                } else {
                    lastInline = null;
                }
            } else {
                lastInline = null;
            }

            node = nextNode;
        }

        // This second pass recurses into every remaining child element, including merged ones,
        // whose combined contents may now hold newly adjacent inlines.
        for (node = para.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                mergeInlines((Element) node);
            }
        }
    }

    private static boolean merge(Element subject, Element target)
    {
        assert(subject.getName() == target.getName());

        // Attributes must match in count and in value. With equal counts, finding every subject
        // attribute on the target with the same value is enough to show the two sets are the same.
        int n = target.getAttributeCount();
        if (subject.getAttributeCount() != n) {
            return false;
        } else if (n > 0) {
            boolean same = true;

            Iterator it = subject.getAttributes(false);
            while (it.hasNext()) {
                Attribute attr = (Attribute) it.next();
                String targetValue = target.getAttribute(attr.name);
                if (!attr.value.equals(targetValue)) {
                    same = false;
                    break;
                }
            }

            if (!same) {
                return false;
            }
        }

        // Children are moved to the end of target. A text node is joined onto a trailing text node
        // of target instead, so "x" followed by "y" becomes a single text node "xy".
        Node node = subject.getFirstChild();
        while (node != null) {
            Node nextNode = node.getNextSibling();

            subject.removeChild(node);

            if (node.getType() == Node.Type.TEXT) {
                Node lastNode = target.getLastChild();
                if (lastNode != null && lastNode.getType() == Node.Type.TEXT) {
                    ((Text) lastNode).appendText(((Text) node).getText());
                } else {
                    target.appendChild(node);
                }
            } else {
                target.appendChild(node);
            }

            node = nextNode;
        }

        return true;
    }
}
