/*
 * Simplifies spans in the document body in two passes. mergeSimilarSpans finds runs of sibling
 * spans whose attributes are identical and moves every later span's children into the first span
 * of the run. unwrapUselessSpans then replaces each span that has no attributes with its own
 * content. Spans whose class begins with "role-" are never merged, and the merge pass does not
 * descend into mergeable spans. Merging first means adjacent plain spans are combined before they
 * are unwrapped.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Tree;

import java.util.Iterator;

// Collapsing runs into spans.
final class SimplifySpans
{
    public static void process(Document document)
    {
        // There should be only one descendant of the root element called
        // body.
        Element body = Util.findDescendant(document.getRootElement(), 
            Constants.BODY_ELEM, false);
        if (body == null)
            return;

        //--

        mergeSimilarSpans(body);
        // Unwrapping runs after merging, on the already merged tree.
        unwrapUselessSpans(body);
    }

    //-----------------------------------------------------------------------
    // Merging together adjacent and "similar" spans.
    //-----------------------------------------------------------------------

    private static void mergeSimilarSpans(Element element)
    {
        // As we merge a span into another span we also copy nested spans.

        Element spanS = null; // Start of a sequence of mergeable spans.
        // spanS..spanE is a run of sibling spans that can all merge into spanS. Elements, text and
        // processing instructions end a run; other nodes between spans leave it open.
        Element spanE = null; // End of a sequence of mergeable spans.

        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            switch (n.getType()) {
            case PROCESSING_INSTRUCTION:
            case TEXT:
            case ELEMENT:
                if (n.getType() == Node.Type.ELEMENT) {
                    Element span = (Element) n;

                    if (span.getName() == Constants.SPAN_ELEM) {
                        boolean mergeable = isMergeableSpan(span);
                        // A span that cannot be merged does not open a run; it is simply passed
                        // over.
                        if (spanS == null) {
                            if (mergeable) {
                                spanS = span;
                                spanE = span;
                            }
                            break;
                        }
                        
                        // Each candidate is compared with the head of the run, spanS, not with the
                        // previous span. For identical attribute sets the result is the same.
                        if (mergeable && canMergeSpans(spanS, span)) {
                            spanE = span;
                            break;
                        }

                        // A run of one span needs no merge.
                        if (spanE != spanS)
                            mergeSpans(spanS, spanE);
                        if (mergeable)
                            spanS = spanE = span;
                        else
                            spanS = spanE = null;
                    } else {
                        // Any element other than a span ends the run.
                        if (spanS != null && spanE != spanS)
                            mergeSpans(spanS, spanE);
                        spanS = spanE = null;
                    }
                } else {
                    if (spanS != null && spanE != spanS)
                        mergeSpans(spanS, spanE);
                    spanS = spanE = null;
                }
                break;
            }
        }

        // Flushes a run still open when the child list ends.
        if (spanS != null && spanE != spanS)
            mergeSpans(spanS, spanE);

        //--

        // Process child elements.

        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() == Node.Type.ELEMENT) {
                Element e = (Element) n;
                // Mergeable spans are not recursed into, so spans nested inside them are never
                // merged by this pass.
                if (e.getName() == Constants.SPAN_ELEM && isMergeableSpan(e))
                    ;
                else
                    mergeSimilarSpans(e);
            }
        }
    }

    private static boolean isMergeableSpan(Element span)
    {
        // If span represents a field, for instance, <span class="role-field">,
        // then it should not be merged with other spans, i.e., its content
        // should kept unmodified; otherwise we are heading for trouble.

        String class_ = span.getAttribute(Constants.CLASS_ATTR);
        // For example, class "role-field" gives false, while no class or class "bold" gives true.
        return
          (class_ == null) || (class_.startsWith("role-") == false);
    }

    private static boolean canMergeSpans(Element span1, Element span2)
    {
        // Equal attribute counts, plus every attribute of span1 having an equal value in span2,
        // means the two attribute sets are identical, whatever their order.
        int n1 = span1.getAttributeCount();
        int n2 = span2.getAttributeCount();

        if (n1 != n2)
            return false;
        // Two spans with no attributes at all are always mergeable.
        if (n1 == 0)
            return true;

        for (Iterator iter = span1.getAttributes(false);
             iter.hasNext(); ) {
            Attribute a = (Attribute) iter.next();

            String v = span2.getAttribute(a.name);
            // A missing attribute gives null for v, and equals returns false.
            if (a.value.equals(v) == false)
                return false;
        }

        return true;
    }

    private static void mergeSpans(Element spanS, Element spanE)
    {
        Tree parent = spanS.getParent();

        // Every element between spanS and spanE is a span of the same run, because any other
        // element would have ended the run. Non-element nodes in between stay where they are.
        for (Node n = spanS.getNextSibling(); n != null; ) {
            // The next sibling is saved before e is detached.
            Node nn = n.getNextSibling();

            if (n.getType() == Node.Type.ELEMENT) {
                Element e = (Element) n;

                parent.removeChild(e);
                doMergeSpans(spanS, e);

                // Stops after the run's last span, so later siblings are untouched.
                if (e == spanE)
                    break;
            }

            n = nn;
        }
    }

    private static void doMergeSpans(Element spanS, Element spanE)
    {
        for (Node n = spanE.getFirstChild(); n != null; ) {
            Node nn = n.getNextSibling();

            spanE.removeChild(n);
            // Goes through appendChild so that adjacent text nodes are joined.
            appendChild(spanS, n);

            n = nn;
        }
    }

    private static void appendChild(Element parent, Node newChild)
    {
        boolean append = true;
        
        switch (newChild.getType()) {
        case TEXT:
            Node n = parent.getLastChild();
            // Example: if spanS ends with text "Hel" and the incoming node is text "lo", the
            // result is a single text node "Hello".
            if (n != null && n.getType() == Node.Type.TEXT) {
                Text t = (Text) n;
                t.appendText(((Text) newChild).getText());
                append = false;
            }
            break;
        }

        if (append)
            parent.appendChild(newChild);
    }
    
    //-----------------------------------------------------------------------
    // Unwrapping useless spans, i.e., spans with no attributes.
    //-----------------------------------------------------------------------

    private static void unwrapUselessSpans(Element element)
    {
        // Children are processed before their parent is tested, so unwrapping happens from the
        // bottom up.
        for (Node n = element.getFirstChild(); n != null; ) {
            Node nextChild = n.getNextSibling();

            if (n.getType() == Node.Type.ELEMENT) {
                Element e = (Element) n;

                unwrapUselessSpans(e);

                // The walk then continues from the node that Util.unwrapElement returns.
                if (e.getName() == Constants.SPAN_ELEM &&
                    e.getAttributeCount() == 0)
                    nextChild = Util.unwrapElement(e);
            }

            n = nextChild;
        }
    }
}
