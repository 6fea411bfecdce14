/*
 * Adds a class listing its tab stops to each body paragraph that contains a tab span. The walk
 * starts at body, does not descend into paragraphs, and skips any paragraph with a "role-" class.
 * Stops are merged from a hanging indent, then from each class style, then from the inline style
 * attribute. The merged stops and the document's default stop are written as one "role-tabs-..."
 * class.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;

import java.util.HashMap;

final class PrepareTabs {
    public static void process(Document html, Styles styles) {
        Element body = Util.findDescendant(
            html.getRootElement(), Constants.BODY_ELEM, false);
        // A document without a body is left unchanged.
        if (body == null) {
            return; // Weird.
        }

        processParagraphs(body, styles);
    }

    private static void processParagraphs(Element parent, Styles styles) {
        // A paragraph is treated as a leaf, so paragraphs nested inside it are never visited.
        if (parent.getName() == Constants.P_ELEM) {
            // Paragraphs having a "role-" class are skipped.
            String klass = parent.getAttribute(Constants.CLASS_ATTR);
            if (klass == null || !klass.startsWith("role-")) {
                if (containsTab(parent)) {
                    processParagraph(parent, styles);
                }
            }
        } else {
            Node child = parent.getFirstChild();
            while (child != null) {
                Node next = child.getNextSibling();

                if (child.getType() == Node.Type.ELEMENT) {
                    processParagraphs((Element) child, styles);
                }

                child = next;
            }
        }
    }

    /**
     * Searches all descendants, not only children, for a span whose class starts with "role-tab".
     */
    private static boolean containsTab(Element parent) {
        Node child = parent.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;

                if (elem.getName() == Constants.SPAN_ELEM) {
                    String klass = elem.getAttribute(Constants.CLASS_ATTR);
                    if (klass != null && klass.startsWith("role-tab")) {
                        return true;
                    }
                }

                if (containsTab(elem)) {
                    return true;
                }
            }

            child = child.getNextSibling();
        }

        return false;
    }

    // ---------------------------------------------------------------------

    private static void processParagraph(Element p, Styles styles) {
        TabStop[] tabs = TabStop.EMPTY_LIST;

        // A negative text-indent such as -18pt adds a start stop at 18; a missing, non-pt or
        // unparsable value adds nothing.
        String textIndent = styles.lookupStyle(p, "text-indent");
        if (textIndent != null && textIndent.endsWith("pt")) {
            double v = 0.0;
            try {
                v = Double.parseDouble(
                    textIndent.substring(0, textIndent.length()-2));
            } catch (NumberFormatException ignored) {
            }

            if (v < 0.0) {
                tabs = TabStop.merge(
                    tabs, new TabStop[] { new TabStop("start", -v, null) });
            }
        }

        String klass = p.getAttribute(Constants.CLASS_ATTR);
        if (klass != null) {
            String[] classNames = XMLText.splitList(klass);
            // Class names are merged in attribute order; names with no known style are ignored.
            for (String className : classNames) {
                Style style = styles.getStyle(className);
                if (style != null) {
                    tabs = TabStop.merge(
                        tabs, TabStop.getFromProperties(style.props));
                }
            }
        }

        String style = p.getAttribute(Constants.STYLE_ATTR);
        if (style != null) {
            HashMap<String, String> props = new HashMap<String, String>();
            // Builds a property map from the inline declarations, trimming names and values and
            // dropping any without a colon or with an empty side.
            for (String prop : Util.splitStyleProps(style)) {
                int colon = prop.indexOf(':'); // must be
                if (colon >= 0) {
                    String name = prop.substring(0, colon).trim();
                    String value = prop.substring(colon+1).trim();

                    if (name.length() > 0 && value.length() > 0) {
                        props.put(name, value);
                    }
                }
            }

            tabs = TabStop.merge(tabs, TabStop.getFromProperties(props));
        }

        // ---

        StringBuilder buf = new StringBuilder();
        // The result is "role-tabs-" plus the default stop, then "-0", then one "-" and a position
        // per merged stop, each number formatted by Util.formatDouble.
        buf.append("role-tabs");

        // default-tab-stop ----
        buf.append('-');
        buf.append(Util.formatDouble(styles.getDefaultTabStop()));

        buf.append('-').append('0');
        // position1 position2 ...
        for (TabStop tab : tabs) {
            buf.append('-');
            buf.append(Util.formatDouble(tab.pos));
        }

        Util.addClass(p, buf.toString(), true);
    }
}
