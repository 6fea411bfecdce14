/*
 * Walks the XHTML body depth-first and, for each p whose next sibling node is also a p, adjusts
 * the vertical margins between the two. This happens only when both carry the same p- style class
 * and the first has contextual spacing turned on. process finds body and starts processParagraphs,
 * which pairs paragraphs and hands each pair to applyContextualSpacing. That method reads values
 * via Styles.lookupStyle and rewrites inline style properties through Util. Siblings are visited
 * in document order, so the middle one of three paragraphs is adjusted first as the second of a
 * pair and then as the first.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;

// Implement "Contextual Spacing":
//
// - if two adjacent paragraphs have the same "p-" style class,
// - and the first paragraph has -ms-contextualSpacing='true',
// reduce the margin-bottom of the first and/or the margin-top of the
// 2nd paragraph.

final class JoinParagraphs
{
    public static void process(Document doc, Styles styles)
    {
        Element body = Util.findDescendant(
            doc.getRootElement(), Constants.BODY_ELEM, false);
        if (body == null) {
            return;
        }

        processParagraphs(body, styles);
    }

    private static void processParagraphs(Element elem, Styles styles)
    {
        // A p ends the descent: its children are not searched, so a p nested inside another p is
        // never paired.
        if (elem.getName() == Constants.P_ELEM) {
            Element elem1 = null;

            Element elem2 = null;
            // Only the immediate next sibling is checked; if any node, such as a whitespace text
            // node, lies between two p elements, they are not treated as adjacent.
            Node node = elem.getNextSibling();
            if (node != null && node.getType() == Node.Type.ELEMENT) {
                elem2 = (Element) node;
                if (elem2.getName() == Constants.P_ELEM) {
                    elem1 = elem2;
                }
            }

            if (elem1 != null) {
                applyContextualSpacing(elem, elem1, styles);
            }
        } else {
            // Recursive descent:

            Node node = elem.getFirstChild();
            while (node != null) {
                if (node.getType() == Node.Type.ELEMENT) {
                    processParagraphs((Element) node, styles);
                }

                node = node.getNextSibling();
            }
        }
    }

    private static void applyContextualSpacing(Element p1, Element p2,
                                               Styles styles)
    {
        String sid1 = getStyleName(p1);
        String sid2 = getStyleName(p2);

        // Both paragraphs need the same non-null p- class, while contextual spacing is read from
        // the first one only, so the second's setting does not matter.
        if (sid1 != null && sid1.equals(sid2) &&
            "true".equals(styles.lookupStyle(
                              p1, "-ms-contextualSpacing"))) {
            // Styles are identical. We're going to adjust the margins.

            double mb = lookupPt(styles, p1, "margin-bottom", "0"); // default: 0
            double mt = lookupPt(styles, p2, "margin-top", "0"); // default: 0

            // NaN from lookupPt means a margin was not a usable pt length, and the pair is then
            // left unchanged.
            if (!Double.isNaN(mb) && !Double.isNaN(mt)) {
                // Collapse margins.
                double margin = Math.max(mb, mt) - Math.abs(mb-mt);

                // max(mb, mt) - |mb - mt| equals the smaller of the two, e.g. mb=12, mt=6 gives 12
                // - 6 = 6. When mt is 0, only p1 changes: mb=12 gives margin 0, so p1's
                // margin-bottom is set to 0pt.
                if (mt == 0) {
                    if (mb != margin) {
                        putStyleProp(p1, "margin-bottom",
                                     Util.formatDouble(margin) + "pt");
                    }
                } else {
                    // Otherwise p1's bottom margin is zeroed and p2 keeps the smaller value as its
                    // top margin; with mb=12 and mt=6, p2's 6pt already equals margin and is not
                    // rewritten.
                    if (mb != 0) {
                        putStyleProp(p1, "margin-bottom", "0pt");
                    }

                    if (mt != margin) {
                        putStyleProp(p2, "margin-top",
                                     Util.formatDouble(margin) + "pt");
                    }
                }
            }
        }
    }

    /**
     * Returns the first class token beginning with p-, or null when there is no class attribute or
     * no such token.
     */
    private static String getStyleName(Element p)
    {
        String sid = null;

        String class_ = p.getAttribute(Constants.CLASS_ATTR);
        if (class_ != null) {
            for (String cls : XMLText.splitList(class_)) {
                if (cls.startsWith("p-")) {
                    sid = cls;
                    break;
                }
            }
        }
                    
        return sid;
    }

    /**
     * Converts a style value to points: it uses defValue when Styles has none, strips a trailing
     * pt, and otherwise accepts only a plain number equal to zero. So 12pt gives 12 and 0 gives 0,
     * while 5, 1em and 0px give NaN (0px fails to parse because only pt is stripped).
     */
    private static double lookupPt(Styles styles, Element elem,
                                   String name, String defValue)
    {
        double result = Double.NaN; // unable to parse

        String value = styles.lookupStyle(elem, name);
        if (value == null) {
            value = defValue;
        }
                
        if (value != null) {
            boolean absoluteCSSLenght = false;

            if (value.endsWith("pt")) {
                value = value.substring(0, value.length()-2);
            } else {
                absoluteCSSLenght = true;
            }
                    
            try {
                result = Double.parseDouble(value);

                // Accept only "0" as a length not expressed in "pt".
                if (absoluteCSSLenght && result != 0) {
                    result = Double.NaN;
                }
            } catch (NumberFormatException ignored) {
                // ignored
            }
        }

        return result;
    }

    /**
     * Replaces a property in the element's inline style by removing it and then adding the new
     * value.
     */
    private static void putStyleProp(Element p, String name, String value)
    {
        Util.removeStyleProp(p, name);
        Util.addStyleProp(p, name, value);
    }
}
