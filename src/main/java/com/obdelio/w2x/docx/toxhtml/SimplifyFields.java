/*
 * Turns Word complex fields, encoded as spans whose first significant child is a field-begin,
 * field-code, field-separate or field-end processing instruction, into simpler markup. simplify
 * scans the body in document order with a stack of open ComplexField records. Each field-end pops
 * its record and either simplifies it, or, when the field is nested in the code part of an
 * enclosing field, merges its code text into that field and deletes it. A field whose begin and
 * end share a parent becomes one role-field span holding a "field" instruction and the result
 * nodes. Otherwise, begin-field and end-field instructions paired by a number from a shared
 * counter mark its boundaries.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;

import java.util.Stack;

final class SimplifyFields
{
    public static void process(Document doc)
    {
        Element body = Util.findDescendant(doc.getRootElement(),
                                           Constants.BODY_ELEM, false);
        if (body == null) {
            return;
        }

        // The one-element array is a counter shared by the whole recursion, so cross-parent fields
        // are numbered 0, 1, 2 in the order their ends are met.
        simplify(body, new Stack<ComplexField>(), new int[] { 0 });
    }

    private static final class ComplexField
    {
        public final Element beginSpan;
        /**
         * Kept so the code spans can be removed individually when begin and end lie in different
         * parents.
         */
        public Element[] codeSpans;
        public StringBuilder fieldCode; // unnormalized (as found by us)
        public Element separateSpan;
        public Element endSpan;

        public ComplexField(Element beginSpan)
        {
            this.beginSpan = beginSpan;
            this.fieldCode = new StringBuilder();
        }

        public void addCodeSpan(Element codeSpan)
        {
            if (codeSpans == null) {
                codeSpans = new Element[] { codeSpan };
            } else {
                codeSpans = ArrayUtil.append(codeSpans, codeSpan);
            }
        }

        public void addFieldCode(String fieldCode)
        {
            if (fieldCode != null && fieldCode.length() > 0) {
                this.fieldCode.append(fieldCode);
            }
        }

        /**
         * Leaves every span untouched when no code span, no code text or no end span was recorded.
         */
        public void simplify(int fieldIdGenerator[])
        {
            if (beginSpan == null || codeSpans == null ||
                fieldCode.length() == 0 || endSpan == null) {
                // Reject malformed complex fields.
                return;
            }

            Element beginParent = beginSpan.getParentElement();
            Element endParent = endSpan.getParentElement();

            if (beginParent == endParent) {
                // The beginning and the ending of this complex field are
                // located in the same HTML parent.
                // 
                // NOTE: field code and result are going to be held by a new
                // span.

                Element span = new Element(Constants.SPAN_ELEM);

                String fieldCode = Util.normalizeFieldCode
                    (this.fieldCode.toString());
                // The class and instruction are added only when normalization leaves some code,
                // but the result nodes are moved into the span either way.
                if (fieldCode.length() > 0) {
                    String fieldCodeRef = Util.processFieldCodeIdref
                        (fieldCode, null);

                    span.putAttribute(Constants.CLASS_ATTR, "role-field");
                    span.appendChild(new ProcessingInstruction
                                     ("field",  fieldCodeRef));
                }

                if (separateSpan != null) {
                    // Nodes after the separator and before the end span are the field result.
                    // Moving them out first means delete() removes only the begin, code, separator
                    // and end spans. Without a separator no result is kept.
                    for (Node node = separateSpan.getNextSibling();
                         node != null && node != endSpan;) {
                        Node next = node.getNextSibling();
                        beginParent.removeChild(node);
                        span.appendChild(node);
                        node = next;
                    }
                }

                // insertChild puts the new span before beginSpan, which delete() then removes with
                // the rest of the field.
                beginParent.insertChild(beginSpan, span);

                delete();
            } else {
                // The beginning and the ending of this complex field are
                // located in different HTML parents.

                String fieldCode = Util.normalizeFieldCode
                    (this.fieldCode.toString());
                if (fieldCode.length() > 0) {
                    fieldCode = Util.processFieldCodeIdref(fieldCode, null);
                }

                // Example: the first cross-parent field gets "#0 " plus its code on begin-field
                // and "#0" on end-field, and the counter then holds 1.
                int fieldId = fieldIdGenerator[0]++;

                ProcessingInstruction pi;
                pi = new ProcessingInstruction("begin-field",
                                               "#"+fieldId+" "+fieldCode);
                beginParent.replaceChild(beginSpan, pi);

                // Result nodes are not moved; they stay between the two instructions.
                for (Element codeSpan : codeSpans) {
                    codeSpan.getParent().removeChild(codeSpan);
                }

                if (separateSpan != null) {
                    separateSpan.getParent().removeChild(separateSpan);
                }

                pi = new ProcessingInstruction("end-field", "#"+fieldId);
                endParent.replaceChild(endSpan, pi);
            }
        }

        /**
         * Removes beginSpan and its following siblings up to and including endSpan, all taken from
         * beginSpan's parent.
         */
        public void delete()
        {
            Element parent = beginSpan.getParentElement();
            for (Node node = beginSpan; node != null;) {
                Node next = node.getNextSibling();
                parent.removeChild(node);
                if (node == endSpan) {
                    break;
                }
                node = next;
            }
        }
    }

    /**
     * Only span children are tested as field markers, and spans are never descended into. Other
     * elements are searched recursively with the same stack, so a field may begin in one paragraph
     * and end in another.
     */
    private static void simplify(Element elem,
                                 Stack<ComplexField> complexFieldStack,
                                 int fieldIdGenerator[])
    {
        // NOTE: The next sibling is fetched first because the children of
        // elem may be changed while processing child.

        for (Node child = elem.getFirstChild();
             child != null;) {

            Node next = child.getNextSibling();

            if (child.getType() == Node.Type.ELEMENT) {
                Element span = (Element) child;
                if (span.getName() == Constants.SPAN_ELEM) {
                    Node first = getFirstChild(span);
                    if (first != null &&
                        first.getType() == Node.Type.PROCESSING_INSTRUCTION) {

                        ProcessingInstruction pi = (ProcessingInstruction) first;

                        String target = pi.getTarget();

                        if ("field-begin".equals(target)) {
                            ComplexField field = new ComplexField(span);
                            complexFieldStack.push(field);
                        } else if ("field-code".equals(target)) {
                            ComplexField field = top(complexFieldStack);
                            if (field == null) {
                                // Reject this unbalanced field-code span.
                                next = null;
                            } else {
                                field.addCodeSpan(span);
                                field.addFieldCode(pi.getText());
                            }
                        } else if ("field-separate".equals(target)) {
                            ComplexField field = top(complexFieldStack);
                            if (field == null) {
                                // Reject this unbalanced field-separate span.
                                next = null;
                            } else {
                                field.separateSpan = span;
                            }
                        } else if ("field-end".equals(target)) {
                            ComplexField field = top(complexFieldStack);
                            if (field == null) {
                                // Reject this unbalanced field-end span.
                                next = null;
                            } else {
                                field.endSpan = span;

                                // Every change made by simplify or delete touches this span or
                                // nodes before it, so the next sibling taken earlier is still
                                // attached.
                                complexFieldStack.pop();
                                ComplexField parentField = top(complexFieldStack);
                                if (parentField == null) {
                                    field.simplify(fieldIdGenerator);
                                } else {
                                    // Example: outer code "REF " followed by a nested field with
                                    // code "x" that ends before the outer separator makes the
                                    // outer code "REF x" and deletes the nested spans. A nested
                                    // field inside the outer result is simplified on its own.
                                    if (parentField.separateSpan == null) {
                                        parentField.addFieldCode
                                            (field.fieldCode.toString());
                                        field.delete();
                                    } else {
                                        field.simplify(fieldIdGenerator);
                                    }
                                }
                            }
                        }
                    }

                } else {
                    simplify(span, complexFieldStack, fieldIdGenerator);
                }
            }

            child = next;
        }
    }

    /**
     * Whitespace-only text is skipped so indentation before the instruction is ignored; comments
     * and other node types count as the first child.
     */
    static Node getFirstChild(Element elem)
    {
        for (Node child = elem.getFirstChild();
             child != null; child = child.getNextSibling()) {

            if (child.getType() != Node.Type.TEXT ||
                !((Text) child).isXMLSpace()) {
                return child;
            }
        }

        return null;
    }

    /**
     * A null result tells simplify that a marker has no open field.
     */
    private static ComplexField top(Stack<ComplexField> complexFieldStack)
    {
        return complexFieldStack.empty() ? null : complexFieldStack.peek();
    }
}
