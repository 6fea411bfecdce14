/*
 * Range pairs a named range with start-range and end-range processing instructions that mark its
 * bounds in the converted document. simplifyAll works under the body element. Unless range
 * references are kept, it first rewrites the \r switch of XE field instructions and removes the
 * markers of every range that no XE field names. It then gathers the remaining range markers and
 * moves each one lying outside a paragraph into the nearest paragraph before or after it, or drops
 * it when no paragraph is found. The paragraph finders answer Boolean.FALSE at footnote and
 * endnote divs, and the find methods report that as no paragraph.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Range
{
    /**
     * Both markers carry the range name as their text and are not yet in any tree when returned.
     */
    public static Range create(int id, String name)
    {
        ProcessingInstruction startPI = new ProcessingInstruction(
            "start-range", name);
        ProcessingInstruction endPI = new ProcessingInstruction(
            "end-range", name);

        return new Range(id, name, startPI, endPI);
    }

    private Range(int id, String name, ProcessingInstruction startPI,
        ProcessingInstruction endPI)
    {
        this.id = id;
        this.name = name;
        this.startPI = startPI;
        this.endPI = endPI;
    }

    /**
     * n starts at the number of ranges and drops by the number discarded, so the relocation pass
     * runs only while some range is left. For example, 3 ranges with 2 unreferenced leave n = 1.
     * An empty map or a document without a body element returns at once. With keepRangeRefs true,
     * XE fields are left untouched and no range is discarded.
     */
    public static void simplifyAll(Document document, 
        Map<Integer, Range> rangeMap, boolean keepRangeRefs)
    {
        int n = rangeMap.size();
        if (n == 0)
            return;

        Element bodyElem = Util.findDescendant(
            document.getRootElement(), Constants.BODY_ELEM, false);
        if (bodyElem == null)
            return;

        if (!keepRangeRefs)
        {
            // Keyed by name because XE fields refer to ranges by name; after processRangeRefs only
            // the unreferenced ranges remain in this map.
            Map<String, Range> ranges = new HashMap<String, Range>();

            for (Range range : rangeMap.values())
                ranges.put(range.name, range);

            processRangeRefs(bodyElem, ranges);

            // Ranges not referenced by any XE field are discarded.
            for (Range range : ranges.values())
            {
                // Markers not attached to any tree are skipped.
                Tree parent = range.startPI.getParent();
                if (parent != null)
                    parent.removeChild(range.startPI);

                parent = range.endPI.getParent();
                if (parent != null)
                    parent.removeChild(range.endPI);
            }

            n -= ranges.size();
        }

        if (n > 0)
        {
            // Markers are collected first and moved afterwards, so the recursive walk never runs
            // over a tree that is being changed.
            ArrayList<ProcessingInstruction> pis = 
                new ArrayList<ProcessingInstruction>();
            collectPIs(bodyElem, pis);

            for (ProcessingInstruction pi : pis)
            {
                // Markers already inside a p element are left as they are.
                if (hasParaAncestor(pi))
                    continue;

                // End markers preferably go to the end of the preceding paragraph, and start
                // markers to the start of the following one.
                boolean endPI = "end-range".equals(pi.getTarget());
                if (movePIToPara(pi, endPI))
                    continue;

                // No paragraph was found in either direction, so the marker is dropped.
                pi.getParent().removeChild(pi);
            }
        }
    }

    /**
     * Walks elem's subtree depth first and hands each field-code or field instruction to
     * processRangeRef. The range it names is removed from ranges, so the map ends up holding only
     * ranges that no XE field refers to.
     */
    private static void processRangeRefs(Element elem, 
        Map<String, Range> ranges)
    {
        Node child;
        for (child = elem.getFirstChild();
             child != null;
             child = child.getNextSibling())
        {
            switch (child.getType())
            {
                case ELEMENT:
                {
                    processRangeRefs((Element) child, ranges);
                    break;
                }

                case PROCESSING_INSTRUCTION:
                {
                    ProcessingInstruction pi = (ProcessingInstruction) child;
                    String target = pi.getTarget();

                    if ("field-code".equals(target) || ("field".equals(target)))
                    {
                        String name = processRangeRef(pi);
                        if (name != null)
                            ranges.remove(name);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns the range name given by the \r switch of an XE field instruction. It returns null if
     * the text is null, is not an XE field or has no \r switch. The name is passed through
     * XMLText.checkId, and the switch argument in the text is replaced by that name in double
     * quotes. For example, XE "Term" \r bm1 yields bm1 when checkId returns it unchanged, and the
     * text becomes XE "Term" \r "bm1".
     */
    private static String processRangeRef(ProcessingInstruction pi)
    {
        String name = null;

        String text = pi.getText();

        if (text != null)
        {
            text = text.trim();

            if (text.startsWith("XE"))
            {
                Matcher matcher = RANGE_RE.matcher(text);
                // Searching from index 2 skips the leading XE.
                if (matcher.find(2))
                {
                    // Group 1 spans the whole argument, including its quotes when it is quoted.
                    int start = matcher.start(1);
                    int end = matcher.end(1);

                    // Well, not really an *id* but we apply the same
                    // transformation anyway.
                    if (text.charAt(start) == '"')
                        name = text.substring(start + 1, end - 1);
                    else
                        name = text.substring(start, end);

                    name = XMLText.checkId(name);

                    StringBuilder buf = new StringBuilder();
                    buf.append(text.substring(0, start));
                    buf.append('"');
                    buf.append(name);
                    buf.append('"');
                    buf.append(text.substring(end));

                    // The text is replaced only when the rewrite changed it; XE "Term" \r "bm1" is
                    // left as is when checkId keeps bm1.
                    String modified = buf.toString();
                    if (modified.equals(text))
                        modified = null;

                    if (modified != null)
                        pi.setText(modified);
                }
            }
        }

        return name;
    }

    /**
     * Appends every start-range and end-range instruction under elem to pis, in document order.
     */
    private static void collectPIs(Element elem, List<ProcessingInstruction> pis)
    {
        Node child;
        for (child = elem.getFirstChild();
             child != null;
             child = child.getNextSibling())
        {
            switch (child.getType())
            {
                case ELEMENT:
                {
                    collectPIs((Element) child, pis);
                    break;
                }

                case PROCESSING_INSTRUCTION:
                {
                    ProcessingInstruction pi = (ProcessingInstruction) child;
                    String target = pi.getTarget();

                    if ("start-range".equals(target) || 
                        "end-range".equals(target))
                    {
                        pis.add(pi);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Tests whether any ancestor element of node is a p element; names are compared by reference,
     * as elsewhere in this class.
     */
    private static boolean hasParaAncestor(Node node)
    {
        Element e;

        while ((e = node.getParentElement()) != null)
        {
            if (e.getName() == Constants.P_ELEM)
                return true;

            node = e;
        }

        return false;
    }

    /**
     * Moves node into a paragraph found by document position. With movePreferablyAtEnd, the
     * preceding paragraph is tried first and node becomes its last child. Otherwise the following
     * paragraph is tried first and node goes before its first child. The insert position follows
     * movePreferablyAtEnd even when the other direction supplied the paragraph. Returns false and
     * leaves node in place when no paragraph is found.
     */
    private static boolean movePIToPara(Node node, boolean movePreferablyAtEnd)
    {
        Element newParent = null;

        if (movePreferablyAtEnd)
        {
            newParent = findPrecedingPara(node);
            if (newParent == null)
                newParent = findFollowingPara(node);
        }
        else
        {
            newParent = findFollowingPara(node);
            if (newParent == null)
                newParent = findPrecedingPara(node);
        }

        if (newParent == null)
            return false;

        Tree parent = node.getParent();
        // Nodes come from collectPIs as children of an element, so a parent exists.
        assert(parent != null);

        parent.removeChild(node);

        if (movePreferablyAtEnd)
            newParent.appendChild(node);
        else
        {
            // Skips leading start-range markers already moved here, so start markers keep their
            // document order: of two start markers moved into one paragraph, the second lands
            // after the first.
            Node sibling = newParent.getFirstChild();

            while (sibling != null && 
                   sibling.getType() == Node.Type.PROCESSING_INSTRUCTION &&
                   "start-range".equals(
                        ((ProcessingInstruction) sibling).getTarget()))
            {
                sibling = sibling.getNextSibling();
            }

            newParent.insertChild(sibling, node);
        }

        return true;
    }

    /**
     * True only for a div whose class attribute is exactly role-footnote or role-endnote; a class
     * list with other tokens does not match.
     */
    private static boolean isFootnote(Element elem)
    {
        boolean footnote = false;

        if (elem.getName() == Constants.DIV_ELEM)
        {
            String value = elem.getAttribute(Constants.CLASS_ATTR);
            if (value != null)
            {
                if ("role-footnote".equals(value) || 
                    "role-endnote".equals(value))
                {
                    footnote = true;
                }
            }
        }

        return footnote;
    }

    /**
     * Handler for the backward search: it answers a p element on leaving it, Boolean.FALSE at a
     * footnote or endnote div, and null otherwise. It holds no state, so one shared instance
     * serves every call.
     */
    private static class PrecedingParaFinder extends Traversal.HandlerBase
    {
        public PrecedingParaFinder()
        {
        }

        @Override public Object leaveElement(Element elem)
        {
            if (elem.getName() == Constants.P_ELEM)
                return elem;
            else if (Range.isFootnote(elem))
                return Boolean.FALSE;
            else
                return null;
        }
    }

    private static final PrecedingParaFinder PRECEDING_PARA_FINDER =
        new PrecedingParaFinder();

    /**
     * Returns the paragraph that traverseBeforeEx reports for start, or null for any non-Element
     * result, such as the Boolean.FALSE given at footnote and endnote divs.
     */
    private static Element findPrecedingPara(Node start)
    {
        Object result = Traversal.traverseBeforeEx(
            start, PRECEDING_PARA_FINDER);

        return (result != null && (result instanceof Element)) ? 
                (Element) result : null;
    }

    /**
     * Forward counterpart of PrecedingParaFinder, answering on entering elements instead of
     * leaving them.
     */
    private static class FollowingParaFinder extends Traversal.HandlerBase
    {
        public FollowingParaFinder()
        {
        }

        @Override public Object enterElement(Element elem)
        {
            if (elem.getName() == Constants.P_ELEM)
                return elem;
            else if (Range.isFootnote(elem))
                return Boolean.FALSE;
            else
                return null;
        }
    }

    private static final FollowingParaFinder FOLLOWING_PARA_FINDER =
        new FollowingParaFinder();

    /**
     * Maps results the same way as findPrecedingPara, using traverseAfter.
     */
    private static Element findFollowingPara(Node start)
    {
        Object result = Traversal.traverseAfter(
            start, FOLLOWING_PARA_FINDER);

        return (result != null && (result instanceof Element)) ? 
                (Element) result : null;
    }

    public final int id;
    public final String name;
    /**
     * Markers built by create; simplifyAll detaches both when no XE field names the range.
     */
    public final ProcessingInstruction startPI;
    public final ProcessingInstruction endPI;

    // The \r switch of an XE field.
    private static final Pattern RANGE_RE =
        Pattern.compile("\\\\r\\s+((\"[^\"]+\")|(\\S+))");
 }
