/*
 * Removes paragraphs emptied by the conversion and moves a leading page or column break
 * instruction in front of its paragraph. processParagraphs descends through non-paragraph elements
 * and handles each paragraph without looking inside it.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.name.Name;

final class SimplifyParagraphs
{
    public static void process(Document doc)
    {
        Element body = Util.findDescendant(doc.getRootElement(),
                                           Constants.BODY_ELEM, false);
        if (body == null) {
            return;
        }

        processParagraphs(body);
    }

    private static void processParagraphs(Element elem)
    {
        Name name = elem.getName();

        if (name == Constants.P_ELEM) {
            boolean delete = false;

            Node first = elem.getFirstChild();
            // A childless paragraph is dropped only right after an hr or a div whose class is
            // exactly "role-text-box"; an intervening whitespace text node prevents this.
            if (first == null) {
                Node prev = elem.getPreviousSibling();
                if (prev != null && prev.getType() == Node.Type.ELEMENT) {
                    Element prev2 = (Element) prev;
                    name = prev2.getName();

                    if (name == Constants.HR_ELEM ||
                        (name == Constants.DIV_ELEM &&
                         "role-text-box".equals(prev2.getAttribute(Constants.CLASS_ATTR)))) {
                        delete = true;
                    }
                }
            } else if (first.getType() == Node.Type.PROCESSING_INSTRUCTION) {
                ProcessingInstruction pi = (ProcessingInstruction) first;

                String target = pi.getTarget();

                if ("break-page".equals(target) ||
                    "break-column".equals(target)) {

                    // Move the leading break out of the paragraph, just
                    // before it.

                    elem.removeChild(first);

                    elem.getParent().insertChild(elem, pi);

                    delete = true;
                }
            }

            // The break is still moved out, but a paragraph with an id is never deleted, even when
            // now empty.
            if (delete && elem.hasAttribute(Constants.ID_ATTR)) {
                delete = false;
            }

            // A paragraph that keeps other content after losing its break is kept.
            if (delete && elem.getFirstChild() == null) {
                elem.getParent().removeChild(elem);
            }

        } else {
            // NOTE: The next sibling is fetched first because
            // processParagraphs(child) may remove child.

            for (Node child = elem.getFirstChild();
                 child != null;) {

                Node next = child.getNextSibling();

                if (child.getType() == Node.Type.ELEMENT) {
                    processParagraphs((Element) child);
                }

                child = next;
            }
        }
    }
}
