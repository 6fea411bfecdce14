/*
 * Replaces id-bearing anchor elements inside the body with ids on nearby block or table elements,
 * then rewrites references to the ids that moved. anchorToId removes each such anchor and calls
 * addId to pick a holder; setId records in idMap any anchor id that had to be mapped onto an id
 * the holder already had, and updateIdrefs reads that map to redirect "#id" hrefs and field
 * instructions. When a pattern is given, a first pass places only anchors whose ids do not match
 * it, so those get first claim on holders without ids and the matching ones are placed in a second
 * pass.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SimplifyAnchors
{
    public static void process(Document doc, Pattern dodgyHrefIds)
    {
        Element body = Util.findDescendant(doc.getRootElement(),
                                           Constants.BODY_ELEM, false);
        if (body == null) {
            return;
        }

        // Maps a removed anchor id to the id already present on its holder; an id that landed on a
        // holder without an id keeps its value and needs no entry.
        HashMap<String,String> idMap = new HashMap<String,String>();

        if (dodgyHrefIds != null) {
            // The matcher starts on an empty input and is reset to each anchor id in anchorToId,
            // so one instance serves the whole pass.
            anchorToId(body, dodgyHrefIds.matcher(""), idMap);
        }

        // With no pattern this pass places every anchor still present, including those deferred by
        // the first pass.
        anchorToId(body, null, idMap);
        updateIdrefs(body, idMap);
    }

    private static void anchorToId(Element elem, Matcher dodgyHrefIds,
                                   Map<String,String> idMap)
    {
        // An anchor with an id ends the descent: it is removed with its children, which are never
        // visited.
        if (elem.getName() == Constants.A_ELEM) {
            String id = elem.getAttribute(Constants.ID_ATTR);
            if (id != null) {
                boolean add = false;
                if (dodgyHrefIds != null) {
                    dodgyHrefIds.reset(id);
                    // find() defers the anchor when the pattern matches anywhere in the id, not
                    // only the whole id.
                    if (dodgyHrefIds.find()) {
                        // Matching anchors are left for the next pass.
                        add = true;
                    }
                }

                if (!add) {
                    // addId runs while the anchor is still attached, because it searches the
                    // anchor's siblings and ancestors for a holder.
                    addId(id, elem, idMap);
                    elem.getParent().removeChild(elem);
                }

                return;
            }
        }

        // NOTE: The next sibling is fetched first because
        // anchorToId(child,...) may remove child.

        for (Node child = elem.getFirstChild();
             child != null;) {

            Node next = child.getNextSibling();

            if (child.getType() == Node.Type.ELEMENT) {
                anchorToId((Element) child, dodgyHrefIds, idMap);
            }

            child = next;
        }
    }

    /**
     * Looks for a holder at elem's level and otherwise retries one level up, returning false when
     * the ancestor chain ends. At each level the parent is chosen only when no holder precedes
     * elem; otherwise the nearest following holder wins, then the nearest preceding one. Example:
     * an anchor between two non-empty paragraphs of the body goes to the second paragraph, while
     * an anchor that is the first child of a non-empty paragraph goes to that paragraph.
     */
    private static boolean addId(String id, Element elem,
                                 Map<String,String> idMap)
    {
        for (;;) {
            if (elem == null) {
                // Not added.
                return false;
            }

            Element parent = elem.getParentElement();

            Element idHolder = precedingIdHolder(elem);
            if (idHolder == null) {
                if (parent != null && isIdHolder(parent)) {
                    // No preceding id holder: put the id on the parent.
                    setId(parent, id, idMap);
                    return true;
                }
            }

            idHolder = followingIdHolder(elem);
            if (idHolder != null) {
                setId(idHolder, id, idMap);
                return true;
            }

            // Reached only when no holder follows elem, so the anchor falls back to the closest
            // earlier holder.
            idHolder = precedingIdHolder(elem);
            if (idHolder != null) {
                setId(idHolder, id, idMap);
                return true;
            }

            elem = parent;
        }
    }

    /**
     * The class test is a substring search, so any class value containing "role-footnotes" or
     * "role-endnotes" excludes the div.
     */
    private static boolean isIdHolder(Element elem)
    {
        Name name = elem.getName();
        if (name == Constants.P_ELEM) {
            // Only paragraphs having contents.
            return hasContents(elem);
        } else if (name == Constants.TD_ELEM || name == Constants.TR_ELEM ||
                   name == Constants.TBODY_ELEM || name == Constants.THEAD_ELEM ||
                   name == Constants.TABLE_ELEM) {
            return true;
        } else if (name == Constants.BODY_ELEM) {
            return true;
        } else if (name == Constants.DIV_ELEM) {
            // Footnotes and endnotes containers are not id holders.
            String klass = elem.getAttribute(Constants.CLASS_ATTR);
            return klass == null ||
                (
                    klass.indexOf("role-footnotes") < 0 &&
                    klass.indexOf("role-endnotes") < 0
                );
        } else {
            return false;
        }
    }

    /**
     * Searches all depths and stops at the first img element or text for which isXMLSpace is
     * false. Comments, processing instructions and whitespace-only text leave the result false, so
     * a paragraph holding only a break instruction is not an id holder.
     */
    private static boolean hasContents(Element elem)
    {
        boolean hasContents = false;

        for (Node child = elem.getFirstChild();
             child != null; child = child.getNextSibling()) {

            switch (child.getType()) {
            case ELEMENT:
                if (((Element) child).getName() == Constants.IMG_ELEM) {
                    return true;
                }

                hasContents = hasContents((Element) child);
                if (hasContents) {
                    return hasContents;
                }

                break;
            case TEXT:
                hasContents = !((Text) child).isXMLSpace();
                if (hasContents) {
                    return hasContents;
                }

                break;
            }
        }

        return hasContents;
    }

    /**
     * Scans backwards and skips text and elements that are not holders.
     */
    private static Element precedingIdHolder(Element elem)
    {
        for (Node prev = elem.getPreviousSibling();
             prev != null; prev = prev.getPreviousSibling()) {

            if (prev.getType() == Node.Type.ELEMENT &&
                isIdHolder((Element) prev)) {
                return (Element) prev;
            }
        }

        return null;
    }

    private static Element followingIdHolder(Element elem)
    {
        for (Node next = elem.getNextSibling();
             next != null; next = next.getNextSibling()) {

            if (next.getType() == Node.Type.ELEMENT &&
                isIdHolder((Element) next)) {
                return (Element) next;
            }
        }

        return null;
    }

    /**
     * The first id placed on a holder is kept and later ones are mapped to it. Example: anchors
     * "a1" then "a2" placed on a paragraph without id give it id="a1" and put a2→a1 in idMap.
     */
    private static void setId(Element elem, String id, Map<String,String> idMap)
    {
        String currentId = elem.getAttribute(Constants.ID_ATTR);
        if (currentId == null) {
            elem.putAttribute(Constants.ID_ATTR, id);
        } else {
            idMap.put(id, currentId);
        }
    }

    /**
     * Uses one idMap lookup per reference. Hrefs not starting with "#" and ids without an entry
     * are left alone. Example: href="#a2" with a2→a1 becomes "#a1".
     */
    private static void updateIdrefs(Element elem, Map<String,String> idMap)
    {
        if (elem.getName() == Constants.A_ELEM) {
            String href = elem.getAttribute(Constants.HREF_ATTR);
            if (href != null && href.startsWith("#")) {
                String idref = href.substring(1);

                String currentIdref = idMap.get(idref);
                if (currentIdref != null && !currentIdref.equals(idref)) {
                    elem.putAttribute(Constants.HREF_ATTR, "#"+currentIdref);
                }
            }
        }

        for (Node child = elem.getFirstChild();
             child != null; child = child.getNextSibling()) {

            switch (child.getType()) {
            case ELEMENT:
                updateIdrefs((Element) child, idMap);
                break;
            // The text of "field-code" and "field" instructions goes with idMap through
            // Util.processFieldCodeIdref, and the instruction is updated only when the result is
            // non-null and differs.
            case PROCESSING_INSTRUCTION:
                ProcessingInstruction pi = (ProcessingInstruction) child;
                String target = pi.getTarget();
                if ("field-code".equals(target) ||
                    "field".equals(target)) {

                    String fieldCode = pi.getText();
                    if (fieldCode != null) {
                        String idref = Util.processFieldCodeIdref(fieldCode,
                                                                  idMap);
                        if (idref != null && !idref.equals(fieldCode)) {
                            pi.setText(idref);
                        }
                    }
                }

                break;
            }
        }
    }
}
