package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

// Tables.
final class SimplifyTables
{
    public static void process(Document document, Styles styles)
    {
        // There should be only one descendant of the root element called
        // body.
        Element body = Util.findDescendant(document.getRootElement(), 
            Constants.BODY_ELEM, false);
        if (body == null)
            return;

        //--

        processCells(body, false, styles);
    }

    /**
     * colWidthSet is passed down to the cells and recomputed at each nested table.
     */
    private static void processCells(Element element, boolean colWidthSet, 
        Styles styles)
    {
        Name tag = element.getName();

        if (tag == Constants.TD_ELEM) {
            processCell(element, colWidthSet, styles);
        } else if (tag == Constants.TABLE_ELEM) {
            // A table with no td anywhere below it is removed, and its children are not visited.
            if (Util.findDescendant(element, Constants.TD_ELEM, true) == null) {
                // No more table cells => reduce table to nothing.

                element.getParent().removeChild(element);
                return;
            }

            Element colgroup =
                Util.findDescendant(element, Constants.COLGROUP_ELEM, false);
            // Only a colgroup carrying a width style counts.
            colWidthSet = 
                (colgroup != null) && (Util.getStyleProp(colgroup, "width") != null);
        }

        // nextChild is saved first because recursion may remove n, a nested table.
        for (Node n = element.getFirstChild(); n != null; ) {
            Node nextChild = n.getNextSibling();

            if (n.getType() == Node.Type.ELEMENT)
                processCells((Element) n, colWidthSet, styles);

            n = nextChild;
        }
    }

    private static void processCell(Element cell, boolean colWidthSet, 
        Styles styles)
    {
        if (colWidthSet) {
            // Column widths are given by the colgroup, so remove the cell
            // width.

            Util.removeStyleProp(cell, "width");
        }

        //--
        
        // Optimize horizontal alignment. If the content of a table-cell is
        // made of paragraphs with the same alignement value, then move this
        // alignment value to the table-cell.

        String align = null;

        // Only p children are considered. A cell without any p keeps align null and is left
        // unchanged.
        for (Node n = cell.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() == Node.Type.ELEMENT) {
                Element p = (Element) n;

                if (p.getName() != Constants.P_ELEM)
                    continue;
                
                String pAlign = Util.getStyleProp(p, "text-align");
                // A single p without text-align cancels the optimization.
                if (pAlign == null) {
                    align = null;
                    break;
                }

                if (align == null)
                    align = pAlign;
                else if (!pAlign.equals(align)) {
                    align = null;
                    break;
                }

                // Additionally, if paragraph style indicates another
                // different alignment, then keep naturally the paragraph
                // alignment.

                String pStyleAlign = styles.getStyleProperty(p, "text-align");
                if (pStyleAlign == null)
                    ;
                else {
                    // If the paragraph style gives another value, removing the inline value would
                    // let the style's value apply, so the alignment stays on the paragraphs.
                    if (!pStyleAlign.equals(align)) {
                        align = null;
                        break;
                    }
                }
            }
        }

        if (align != null) {
            for (Node n = cell.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getType() == Node.Type.ELEMENT) {
                    Element e = (Element) n;
                    if (e.getName() != Constants.P_ELEM)
                        continue;

                    Util.removeStyleProp(e, "text-align");
                }
            }
            
            // Reached only when every p shares align; it is removed from each of them and set once
            // on the cell.
            Util.addStyleProp(cell, "text-align", align);
        }
    }
}
