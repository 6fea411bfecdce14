/*
 * Cleans a WordprocessingML tree in one recursive pass before conversion. The constructor resolves
 * the qualified names it needs into Name fields by reflection and binds element patterns to
 * handler methods in bindingMap. process(Element) then invokes the handler bound to each element,
 * or just walks its children. Handlers delete or unwrap elements, drop deleted content, merge
 * paragraphs whose mark was deleted, and replace smart tags and content controls with numbered
 * begin and end instructions. A handler returns the node where the walk resumes, or null to go on
 * with the sibling saved beforehand.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.util.Console;
import com.obdelio.w2x.docx.packaging.Part;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;

import java.lang.reflect.Method;
import java.util.IdentityHashMap;

// Removes revision marks and other annotations from the input
// WordprocessingML document.
final class RemoveAnnotations
{
    /**
     * Each QNAMES entry, such as w:pPr, is parsed with prefixes chosen for docxVersion and stored
     * in the field named the same way, name_w_pPr. Adding a name therefore needs both an entry and
     * a field. Each PROCESSING_SPEC pair is then bound to a method taking one Element. Any failure
     * is printed and ends the setup, so the names and bindings after it stay unset.
     */
    public RemoveAnnotations(int docxVersion, Console console)
    {
        this.docxVersion = docxVersion;
        this.console = console;
        this.bindingMap = new IdentityHashMap<Name, Binding[]>();

        PrefixPreferences prefs = Util.createPrefixPreferences(docxVersion);

        try
        {
            for (String qname : QNAMES)
            {
                Name name = Name.parse(qname, true, prefs);
                if (name == null)
                    throw new RuntimeException("'" + qname + "', not a Name");

                String fieldName = "name_" + qname.replace(':', '_');
                RemoveAnnotations.class.getDeclaredField(fieldName).set(
                    this, name);
            }

            for (int i = 0, n = PROCESSING_SPEC.length; i < n; i += 2)
            {
                String spec = PROCESSING_SPEC[i];
                String methodName = PROCESSING_SPEC[i+1];

                Binding.bind(BasicPattern.parse(spec, prefs),
                             RemoveAnnotations.class.getDeclaredMethod(
                                 methodName, Element.class),
                             this.bindingMap);
            }
        }
        catch (Exception e)
        {
            // e.printStackTrace prints more information than 
            // e.getMessage().

            e.printStackTrace();
        }
    }

    /**
     * Re-arms the once-per-document revision warning and records the document URI, or ??? when
     * there is none, for that warning's text.
     */
    public void process(Document document)
    {
        warnAboutRevisions = true;

        docSystemId = Part.getDocumentURI(document);
        if (docSystemId == null)
            docSystemId = "???";

        process(document.getRootElement());
    }

    /**
     * Any exception from the reflective call, including InvocationTargetException wrapping the
     * handler's own, is rethrown inside a RuntimeException. The returned node is where the
     * caller's walk resumes.
     */
    private Node process(Element elem)
    {
        Node result;
        Method handler = Binding.getMethod(this.bindingMap, elem);

        if (handler != null)
        {
            try
            {
                result = (Node) handler.invoke(this, elem);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        else
            result = traverse(elem);

        return result;
    }

    /**
     * Processes each element child of elem in turn and returns null, which tells the caller to
     * continue with its own saved next sibling.
     */
    private Node traverse(Element elem)
    {
        Node child = elem.getFirstChild();
        while (child != null)
        {
            Node node = child;
            // The next sibling is taken before processing because the handler may remove or unwrap
            // node.
            child = node.getNextSibling();

            // Processing instructions are left untouched, i.e., 
            // field-code, *-range and the like.

            if (node.getType() == Node.Type.ELEMENT)
            {
                Node r = process((Element) node);
                // A non-null result, such as the merged paragraph from process_w_p or the first
                // node moved out of mc:AlternateContent, is processed next instead of the saved
                // sibling.
                if (r != null)
                    child = r;
            }
        }

        return null;
    }

    /**
     * Warns once, then hands elem to Util.unwrapElement, whose result becomes the resume point.
     */
    private Node unwrapChange(Element elem)
    {
        warnAboutRevisions();
        return unwrap(elem);
    }

    /**
     * Shows the warning only for the first revision met since process(Document), and only when a
     * console was given.
     */
    private void warnAboutRevisions()
    {
        if (this.warnAboutRevisions)
        {
            this.warnAboutRevisions = false;

            if (this.console != null)
            {
                String msg = Msg.msg("containsRevisionInfo", this.docSystemId);
                this.console.showMessage(msg, Console.MessageType.WARNING);
            }
        }
    }

    private Node unwrap(Element elem)
    {
        return Util.unwrapElement(elem);
    }

    /**
     * Removes a revision element with all its content, after the one-time warning.
     */
    private Node deleteChange(Element elem)
    {
        warnAboutRevisions();
        return delete(elem);
    }

    /**
     * Returns null so the walk continues with the sibling saved before removal; an element without
     * a parent is left alone.
     */
    private Node delete(Element elem)
    {
        Tree parent = elem.getParent();
        if (parent != null)
            parent.removeChild(elem);
        return null;
    }

    /**
     * Names the smart tag by its w:element attribute, prefixed with {uri} when w:uri is present;
     * w:uri urn:x and w:element place give {urn:x}place. With neither attribute the name is null,
     * which delimit turns into an empty string.
     */
    private Node process_w_smartTag(Element elem)
    {
        String actualName;

        String uri = elem.getAttribute(this.name_w_uri);
        String element = elem.getAttribute(this.name_w_element);

        if (uri == null)
            actualName = element;
        else
        {
            StringBuilder buf = new StringBuilder();
            buf.append("{");
            buf.append(uri);
            buf.append("}");
            buf.append(element);

            actualName = buf.toString();
        }

        return delimit(elem, "smartTag", actualName);
    }

    /**
     * Names the content control after the first SDT_TYPES entry, in array order, found under
     * w:sdtPr. docPartList and docPartObj also get their gallery and category values. For example,
     * docPartObj with gallery Table of Contents and no category gives docPartObj/Table of
     * Contents, while category X without a gallery gives docPartObj/?/X.
     */
    private Node process_w_sdt(Element elem)
    {
        String actualName = null;

        Element sdtPr = Util.findDescendant(elem, this.name_w_sdtPr, false);
        if (sdtPr != null)
        {
            // docxVersion indexes WORDPROCESSINGML_NS to pick the namespace of the type names.
            Namespace ns = Constants.WORDPROCESSINGML_NS[this.docxVersion];

            for (String type : SDT_TYPES)
            {
                Element typeElem = Util.findDescendant(
                    sdtPr, Name.get(ns, type), false);
                if (typeElem != null)
                {
                    actualName = type;
                    if (!("docPartList".equals(type)) &&
                        !("docPartObj".equals(type)))
                    {
                        break;
                    }

                    StringBuilder buf = new StringBuilder(type);

                    String val = getVal(typeElem, this.name_w_docPartGallery);
                    if (val != null)
                    {
                        buf.append("/");
                        buf.append(val);
                    }

                    String category = 
                        getVal(typeElem, this.name_w_docPartCategory);
                    if (category != null)
                    {
                        // Placeholder for a missing docPartGallery.
                        if (val == null)
                            buf.append("/?");

                        buf.append("/");
                        buf.append(category);
                    }

                    actualName = buf.toString();
                    break;
                }
            }
        }

        if (actualName == null)
        {
            // Apparently, text content controls (w:sdt below a w:p) have
            // no w:richText in their w:sdtPr.
            actualName = "richText";
        }

        return delimit(elem, "sdt", actualName);
    }

    /**
     * Returns the w:val attribute of elem's childName element, or null when there is no such
     * element.
     */
    private String getVal(Element elem, Name childName)
    {
        String val = null;

        Element child = Util.findDescendant(elem, childName, false);
        if (child != null)
            val = child.getAttribute(this.name_w_val);

        return val;
    }

    /**
     * Replaces elem by its content framed with begin-delimiter and end-delimiter instructions that
     * share the text parameter#counter. The counter starts at 0 and rises with every call on this
     * instance, so pairs stay distinguishable. For example, the third call, for an sdt named
     * richText, gives begin-sdt and end-sdt both carrying richText#2.
     */
    private Node delimit(Element elem, String delimiter, String parameter)
    {
        if (parameter == null)
            parameter = "";

        String restOfPIText = parameter + "#" + 
            Integer.toString(this.delimitCounter++);

        ProcessingInstruction pi = new ProcessingInstruction(
            "begin-" + delimiter, restOfPIText);
        elem.insertChild(elem.getFirstChild(), pi);

        pi = new ProcessingInstruction("end-" + delimiter, restOfPIText);
        elem.appendChild(pi);

        return Util.unwrapElement(elem);
    }

    /**
     * A row whose w:trPr holds a w:del is removed with all its cells; other rows are walked.
     */
    private Node process_w_tr(Element elem)
    {
        Element child = Util.findDescendant(
            elem, new Name[] { this.name_w_trPr, this.name_w_del }); // order matters!
        if (child != null)
            return delete(elem);

        return traverse(elem);
    }

    /**
     * Same rule for cells, with w:tcPr and w:cellDel.
     */
    private Node process_w_tc(Element elem)
    {
        Element child = Util.findDescendant(
            elem, new Name[] { this.name_w_tcPr, this.name_w_cellDel }); // order matters!
        if (child != null)
            return delete(elem);

        return traverse(elem);
    }

    /**
     * A paragraph whose mark carries w:moveFrom is dropped. A paragraph whose mark carries w:del
     * is merged into the following sibling when that sibling is a w:p element. The merged
     * paragraph keeps this paragraph's w:pPr, without the w:del mark, because the next paragraph's
     * w:pPr is deleted and this paragraph's children go in front. In all other cases the paragraph
     * is walked as usual.
     */
    private Node process_w_p(Element elem)
    {
        Element child = Util.findDescendant(
            elem, this.name_w_pPr, this.name_w_rPr, this.name_w_moveFrom);
        if (child != null)
        {
            // The paragraph has been moved elsewhere.
            return delete(elem);
        }

        // If w:p/w:pPr/w:rPr/w:del exists, the paragraph mark has been
        // deleted: merge the contents of this w:p into the next w:p.

        child = Util.findDescendant(
            elem, this.name_w_pPr, this.name_w_rPr, this.name_w_del);

        if (child != null)
        {
            Node node = elem.getNextSibling();

            if (node != null && 
                node.getType() == Node.Type.ELEMENT &&
                ((Element) node).getName() == this.name_w_p)
            {
                Element nextElem = (Element) node;

                // Delete the deletion mark of the paragraph mark.
                delete(child);

                child = Util.findDescendant(nextElem, this.name_w_pPr, false);
                if (child != null)
                    delete(child);

                // ref is fixed before moving, so the moved children keep their order ahead of the
                // next paragraph's original content.
                Node ref = nextElem.getFirstChild();
                Node node_2 = elem.getFirstChild();

                while (node_2 != null)
                {
                    Node node_3 = node_2;
                    node_2 = node_3.getNextSibling();

                    elem.removeChild(node_3);
                    nextElem.insertChild(ref, node_3);
                }

                delete(elem);

                // Returning nextElem makes the walk process the merged paragraph next, so its
                // content is cleaned, and a deleted mark on it merges it onward in turn.
                return nextElem;
            }
        }

        return traverse(elem);
    }

    /**
     * Keeps one branch: the mc:Choice when its requires attribute is exactly v, otherwise the
     * mc:Fallback; with no branch the whole element is deleted. The branch's children take the
     * element's place, and the first of them is returned so the walk processes them. An element
     * without a parent yields null.
     */
    private Node process_mc_AlternateContent(Element elem)
    {
        Element child = Util.findDescendant(elem, this.name_mc_Choice);

        if (child == null || 
            !("v".equals(child.getAttribute(Constants.REQUIRES_ATTR))))
        {
            child = Util.findDescendant(elem, this.name_mc_Fallback);
        }

        // Paranoid!
        if (child == null)
            return delete(elem);

        Node firstMoved = null;
        Tree parent = elem.getParent();

        if (parent != null)
        {
            // The insertion point is taken before elem is removed, so the moved nodes land where
            // elem was, in order.
            Node ref = elem.getNextSibling();
            parent.removeChild(elem);

            Node node = child.getFirstChild();
            while (node != null)
            {
                Node node_2 = node;
                node = node_2.getNextSibling();

                child.removeChild(node_2);
                parent.insertChild(ref, node_2);

                if (firstMoved == null)
                    firstMoved = node_2;
            }
        }

        return firstMoved;
    }

    /**
     * Bound to both m:oMath and m:oMathPara: math directly inside a w:p is kept without walking
     * its content, and math anywhere else is deleted.
     */
    private Node process_m_oMath(Element elem)
    {
        Element parent = elem.getParentElement();
        if (parent != null && parent.getName() == this.name_w_p)
            return null;

        return delete(elem);
    }

    private final int docxVersion;
    private final Console console;
    /**
     * Lookups match Name objects by reference, not by equals.
     */
    private final IdentityHashMap<Name, Binding[]> bindingMap;
    /**
     * Set by process(Document) and cleared by the first revision warning.
     */
    private boolean warnAboutRevisions;
    private String docSystemId;
    /**
     * Never reset, so delimiter numbers keep rising across documents processed by one instance.
     */
    private int delimitCounter;

    /**
     * Searched in this order, so when several type elements are present the one listed first wins.
     */
    private static final String[] SDT_TYPES = 
    {
        "bibliography",
        "citation",
        "comboBox",
        "date",
        "docPartList",
        "docPartObj",
        "dropDownList",
        "equation",
        "group",
        "picture",
        "richText",
        "text"
    };

    /**
     * Each entry needs a matching name_prefix_local field below, which the constructor fills.
     */
    private static final String[] QNAMES =
    {
        "mc:AlternateContent",
        "mc:Choice",
        "mc:Fallback",

        "w:cellDel",
        "w:del",
        "w:docPartCategory",

        "w:docPartGallery",
        "w:element",
        "w:moveFrom",
        "w:p",
        "w:pPr",
        "w:rPr",
        "w:sdtPr",
        "w:tcPr",
        "w:trPr",
        "w:uri",
        "w:val"
    };

    private Name name_mc_AlternateContent;
    private Name name_mc_Choice;
    private Name name_mc_Fallback;

    private Name name_w_cellDel;
    private Name name_w_del;
    private Name name_w_docPartCategory;

    private Name name_w_docPartGallery;
    private Name name_w_element;
    private Name name_w_moveFrom;
    private Name name_w_p;
    private Name name_w_pPr;
    private Name name_w_rPr;
    private Name name_w_sdtPr;
    private Name name_w_tcPr;
    private Name name_w_trPr;
    private Name name_w_uri;
    private Name name_w_val;

    /**
     * Pairs of element pattern and handler method name; each method must take a single Element and
     * return a Node.
     */
    private static final String[] PROCESSING_SPEC =
    {
        "w:tr", "process_w_tr",
        "w:tc", "process_w_tc",
        "w:p", "process_w_p",

        "w:cellIns", "deleteChange",
        "w:cellMerge", "deleteChange",
        "w:ins", "unwrapChange",

        "w:del", "deleteChange",
        "w:moveFromRangeStart", "deleteChange",
        "w:moveFrom", "deleteChange",

        "w:moveFromRangeEnd", "deleteChange",
        "w:moveToRangeStart", "deleteChange",
        "w:moveTo", "unwrapChange",

        "w:moveToRangeEnd", "deleteChange",
        "w:customXmlDelRangeStart", "deleteChange",
        "w:customXmlDelRangeEnd", "deleteChange",

        "w:customXmlInsRangeStart", "deleteChange",
        "w:customXmlInsRangeEnd", "deleteChange",
        "w:customXmlMoveFromRangeStart", "deleteChange",

        "w:customXmlMoveFromRangeEnd", "deleteChange",
        "w:customXmlMoveToRangeEnd", "deleteChange",
        "w:customXmlMoveToRangeStart", "deleteChange",

        "w:pPrChange", "deleteChange",
        "w:rPrChange", "deleteChange",
        "w:sectPrChange", "deleteChange",

        "w:tblGridChange", "deleteChange",
        "w:tblPrChange", "deleteChange",
        "w:tblPrExChange", "deleteChange",

        "w:tcPrChange", "deleteChange",
        "w:trPrChange", "deleteChange",
        "w:numberingChange", "deleteChange",

        "w:commentRangeStart", "delete",
        "w:commentRangeEnd", "delete",

        "w:permStart", "delete",
        "w:permEnd", "delete",
        "w:proofErr", "delete",

        "mc:AlternateContent", "process_mc_AlternateContent",

        "w:customXml", "unwrap",
        "w:customXmlPr", "delete",
        "w:smartTag", "process_w_smartTag",
        "w:smartTagPr", "delete",

        "w:sdt", "process_w_sdt",
        "w:sdtPr", "delete",
        "w:sdtEndPr", "delete",

        "w:sdtContent", "unwrap",
        "m:oMathPara", "process_m_oMath",
        "m:oMath", "process_m_oMath"
    };
}
