/*
 * Turns field spans in the document body into links, then moves any link nested directly inside
 * another link out to follow it. process finds the body and calls refToLink, which walks the tree
 * recursively. For each span whose class begins with "role-field" and whose first child is a
 * "field" processing instruction, refToLink hands HYPERLINK codes to hyperlinkToLink and NOTEREF,
 * PAGEREF and REF codes to xrefToLink. Both of these rename the span to a and give it an href.
 * processNestedLinks runs last so that links created by the first pass are checked for nesting
 * too.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;

// References and cross-references.
final class SimplifyReferences
{
    public static void process(Document document, XHTMLVersion xhtmlVersion)
    {
        // There should be only one descendant of the root element called
        // body.
        Element body = Util.findDescendant(document.getRootElement(), 
            Constants.BODY_ELEM, false);
        // Without a body element the document is left untouched.
        if (body == null)
            return;

        //--

        refToLink(body, xhtmlVersion);

        // And then fix up nested links.
        processNestedLinks(body);
    }

    //-----------------------------------------------------------------------
    // Conversion of HYPERLINK fields and cross-reference fields to links.
    //-----------------------------------------------------------------------

    private static void refToLink(Element element, XHTMLVersion xhtmlVersion)
    {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() == Node.Type.ELEMENT) {
                Element e = (Element) n;
                if (e.getName() == Constants.SPAN_ELEM) {
                    String class_ = e.getAttribute(Constants.CLASS_ATTR);
                    // The prefix test is on the whole class attribute value, so "role-field" must
                    // come first in the attribute to be recognised.
                    if (class_ != null && class_.startsWith("role-field")) {
                        Node first = SimplifyFields.getFirstChild(e);
                        if (first != null && first.getType() == Node.Type.PROCESSING_INSTRUCTION) {
                            ProcessingInstruction pi = (ProcessingInstruction) first;
                            if ("field".equals(pi.getTarget())) {
                                String text = pi.getText();
                                // The keyword must begin the instruction text exactly, and the
                                // test is case-sensitive. Other field codes leave the span as it
                                // is.
                                if (text.startsWith("HYPERLINK"))
                                    hyperlinkToLink(e, pi, text, xhtmlVersion);
                                else if (text.startsWith("NOTEREF") ||
                                         text.startsWith("PAGEREF") ||
                                         text.startsWith("REF"))
                                    xrefToLink(e, pi, text);
                            }
                        } 
                    }
                }
                // The recursion runs for every element, including a span just converted to a link,
                // so fields nested inside a field's content are also converted.
                refToLink(e, xhtmlVersion);
            }
        }
    }

    private static void hyperlinkToLink(Element span, ProcessingInstruction pi,
        String fieldCode, XHTMLVersion xhtmlVersion)
    {
        // arg[0] is the field keyword. With no further argument there is no destination, so the
        // field is kept.
        String[] arg = StringUtil.splitArguments(fieldCode);
        int length = arg.length;
        if (length < 2)
            return;

        String url = null;
        String bookmarkName = null;
        String screenTip = null;
        String target = null;

        // Only the first argument may be the URL.
        int i = 1;
        // A destination given as a bare first argument is the URL. For example, with the arguments
        // HYPERLINK, \l, intro, the \l switch is read by the loop instead, and url stays null.
        if (!arg[i].startsWith("\\"))
            url = arg[i++];

        // Unknown switches are skipped. A switch that needs a value but is the last argument
        // abandons the conversion entirely, and the field span is left unchanged.
        for (; i < length; ++i) {
            String s = arg[i];
            if ("\\l".equals(s)) {
                if (i+1 >= length)
                    return;
                // The pre-increment consumes the value, so it is not re-examined as a switch on
                // the next pass of the loop.
                bookmarkName = arg[++i];
            } else if ("\\m".equals(s)) {
                // Ignored.
                ;
            } else if ("\\n".equals(s)) {
                // \n and \t both set target; whichever appears later in the code wins.
                target = "_blank";
            } else if ("\\o".equals(s)) {
                if (i+1 >= length)
                    return;
                screenTip = arg[++i];
            } else if ("\\t".equals(s)) {
                if (i+1 >= length)
                    return;
                target = arg[++i];
            }
        }

        // A link needs either a URL or a bookmark; with neither, the field is kept.
        if (url == null && bookmarkName == null)
            return;

        // Replace HYPERLINK field with a span/a link. Easy!

        span.setName(Constants.A_ELEM);
        Util.removeClass(span, "role-field");
        // Only the instruction node is removed; the span's remaining children become the link's
        // content.
        span.removeChild(pi);

        // When both are present the URL wins and the bookmark is dropped. With only \l intro, href
        // becomes "#intro".
        String href = (url != null) ? url : ('#' + bookmarkName);
        span.putAttribute(Constants.HREF_ATTR, href);

        if (screenTip != null)
            span.putAttribute(Constants.TITLE_ATTR, screenTip);

        // XHTML 1.0 Strict and 1.1 do not allow attribute target.
        if (xhtmlVersion != XHTMLVersion.V1_0_Strict &&
            xhtmlVersion != XHTMLVersion.V1_1) {
            // link supports attribute target.
            if (target != null)
                span.putAttribute(Constants.TARGET_ATTR, target);
        }
    }

    private static void xrefToLink(Element span, ProcessingInstruction pi,
        String fieldCode)
    {
        String[] arg = StringUtil.splitArguments(fieldCode);
        if (arg.length < 2)
            return;
        
        // Only the first argument can name the bookmark; a switch in that place means no target,
        // and the span stays a field.
        String bookmarkName = arg[1].startsWith("\\") ? null : arg[1];

        if (bookmarkName == null)
            return;

        // Promote span to link.

        span.setName(Constants.A_ELEM);
        Util.removeClass(span, "role-field");
        // The new class is derived from the keyword: PAGEREF yields "role-pageref-field", and REF
        // yields "role-ref-field".
        Util.addClass(span, "role-" + arg[0].toLowerCase()+ "-field", true);

        span.putAttribute(Constants.HREF_ATTR, "#" + bookmarkName);
    }

    //-----------------------------------------------------------------------
    // HTML (hence all XHTML 1.x specs) does not allow to nest a link within 
    // another link.
    //-----------------------------------------------------------------------

    private static void processNestedLinks(Element element)
    {
        Node nextChild;

        // nextChild is read before any moves, because hoisting nodes changes the sibling chain of
        // element.
        for (Node n = element.getFirstChild(); n != null; n = nextChild) {
            nextChild = n.getNextSibling();

            if (n.getType() == Node.Type.ELEMENT) {
                Element e = (Element) n;

                if (e.getName() == Constants.A_ELEM &&
                    e.hasAttribute(Constants.HREF_ATTR)) {
                    // Only direct children of e are searched. An a with an href is not recursed
                    // into here, so links deeper inside it are not unnested.
                    Node link = findFirstLink(e);
                    if (link != null) {
                        // Move the nested link and its following siblings
                        // after e, then continue with the moved link.

                        n = link;
                        while (n != null) {
                            Node nn = n.getNextSibling();
                            e.removeChild(n);
                            element.insertChild(nextChild, n);
                            n = nn;
                        }

                        // Setting nextChild to the moved link makes the loop visit it next, so a
                        // link nested inside it is hoisted as well. For example, a1[x, a2[y], z]
                        // becomes a1[x], a2[y], z, and then a2 is examined.
                        nextChild = link;
                    }
                } else
                    processNestedLinks(e);
            }
        }
    }

    /**
     * Returns the first child element that is an a with an href, or null. Grandchildren are not
     * examined.
     */
    private static Element findFirstLink(Element element)
    {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() == Node.Type.ELEMENT) {
                Element e = (Element) n;
                if (e.getName() == Constants.A_ELEM &&
                    e.hasAttribute(Constants.HREF_ATTR))
                    return e;
            }
        }

        return null;
    }
}
