/*
 * Builds HTML documentation for the element fields of one sub-document type: a page per element
 * field, an index page and a namespaces page. initSubDocumentType must run first; it walks the
 * element graph from the start field, records each field's parents, and gives each field a display
 * label and a unique page file name. The element page generators read that shared map and
 * translate each element's pattern into a tree of particles, which prints itself as a DTD-like
 * content model with links to child element pages and to attribute anchors. generateAll writes
 * every page through one reused PageInfo, saving each page before the next one overwrites it.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentationGeneratorBase;
import com.obdelio.xml.validate.SubDocumentType;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
   Generates HTML pages documenting the element types of a RELAX NG
   sub-document type: one page per element, an index page and a
   namespaces page.
*/
public final class DocumentationGenerator extends DocumentationGeneratorBase
{
    public DocumentationGenerator()
    {
        super();
    }

    public void initSubDocumentType(SubDocumentType subDocType)
    {
        // The cast requires the sub-document type to be the RELAX NG implementation; any other
        // implementation throws ClassCastException here.
        this.subDocType = (SubDocumentTypeImpl) subDocType;
        
        ElementField startElementField =
            this.subDocType.getStartField();

        ElementField[] startElementFields = 
            startElementField.childElementFields;

        // Keyed by identity, so two distinct fields stay separate even if they compare equal; the
        // page-generation methods that read this map need initSubDocumentType to have run first.
        elementFieldToInfo = new IdentityHashMap<ElementField,ElementFieldInfo>();
        // Collection starts below the start field, so the start field gets no info of its own
        // unless it is reachable from itself.
        collectInfo(startElementField);
            // also fills in "parents" field.

        for (int i = 0; i < startElementFields.length; ++i) {
            ElementField field = startElementFields[i];
            ElementFieldInfo info = elementFieldToInfo.get(field);
            // Each direct child of the start field is in the map because collectInfo iterated over
            // them, and collectInfo lists the start field exactly once among that child's parents,
            // which markAsStart relies on.
            info.markAsStart(startElementField);
        }

        // Groups fields that share the same unqualified label, so that duplicates can be told
        // apart by a numeric suffix.
        HashMap<String,ElementFieldInfo[]> labelToInfos = new HashMap<String,ElementFieldInfo[]>();

        for (ElementFieldInfo info : elementFieldToInfo.values()) {
            String label = info.field.getFieldLabel(false, this);
            ElementFieldInfo[] infos = labelToInfos.get(label);

            if (infos == null) {
                infos = new ElementFieldInfo[] {info};
            } else {
                // Grows the array by one for each duplicate; groups are small, so the quadratic
                // copying stays cheap.
                ElementFieldInfo[] t = new ElementFieldInfo[infos.length+1];
                System.arraycopy(infos, 0, t, 0, infos.length);
                t[infos.length] = info;
                infos = t;
            }

            labelToInfos.put(label, infos);
        }

        // Orders fields with more parents first, so the most widely used field keeps the plain
        // label; Arrays.sort on objects is stable, so fields with equal counts keep their order
        // from the identity map's iteration.
        Comparator<ElementFieldInfo> compareElementFieldInfo = new 
            Comparator<ElementFieldInfo>() 
        {
            public int compare(ElementFieldInfo info1, ElementFieldInfo info2)
            {
                return (info2.parents.length - info1.parents.length);
            }
        };

        // Shared by every label group, so the base-36 suffix keeps page names unique even when two
        // labels reduce to the same characters.
        int count = 0;
        
        for (Map.Entry<String,ElementFieldInfo[]> entry : labelToInfos.entrySet()) {        
            String label = entry.getKey();
            ElementFieldInfo[] infos = entry.getValue();

            if (infos.length > 1) {
                Arrays.sort(infos, compareElementFieldInfo);
            }

            for (int i = 0; i < infos.length; ++i) {
                ElementFieldInfo info = infos[i];

                if (i == 0) {
                    info.label = label;
                } else {
                    StringBuilder buf = new StringBuilder();
                    buf.append(label);
                    buf.append('#');
                    buf.append(Integer.toString(1 + i));
                    info.label = buf.toString();
                }

                StringBuilder buf = new StringBuilder();

                // A field with a name class (a wildcard) gets the fixed stem "__wc__" instead of a
                // stem built from its label.
                if (info.field.getFieldNameClass() != null) {
                    buf.append("__wc__");
                } else {
                    String t = info.label;
                    int n = t.length();
                    
                    for (int j = 0; j < n; ++j) {
                        char c = t.charAt(j);
                        
                        if (Character.isLetterOrDigit(c)) {
                            buf.append(c);
                        } else {
                            // Any character that is not a letter or digit becomes '_', so a label
                            // such as "a:b#2" gives the stem "a_b_2".
                            buf.append('_');
                        }
                    }
                }

                buf.append('_');
                // For example, with count 37 the suffix is "_11", so that stem becomes
                // "a_b_2_11.html".
                buf.append(Integer.toString(count, 36));
                ++count;

                buf.append(".html");

                info.pageName = buf.toString();
            }
        }

        // Reverse index used by getElementType to find the field shown on a given page.
        pageNameToElementField = new HashMap<String,ElementField>();

        for (ElementFieldInfo info : elementFieldToInfo.values()) {
            pageNameToElementField.put(info.pageName, (ElementField) info.field);
        }
    }

    /**
     * Depth-first walk over child element fields; the info is stored before recursing, so a field
     * reached again, including through a cycle, only gains another parent and the walk ends.
     */
    private void collectInfo(ElementField parent)
    {
        ElementField[] fields = parent.childElementFields;
        
        for (int i = 0; i < fields.length; ++i) {
            ElementField field = fields[i];

            ElementFieldInfo info =
                elementFieldToInfo.get(field);
            if (info == null) {
                info = new ElementFieldInfo(field, parent);
                elementFieldToInfo.put(field, info);
                collectInfo(field);
            } else {
                info.addParent(parent);
            }
        }
    }

    /**
     * Returns the value passed to initSubDocumentType, or null before that call.
     */
    public SubDocumentType getSubDocumentType()
    {
        return subDocType;
    }

    private SubDocumentTypeImpl subDocType;
    /**
     * When set, labels that the parent field reports as possibly ambiguous are highlighted, and a
     * legend is added to the content model section.
     */
    private boolean annotate = false;
    private IdentityHashMap<ElementField,ElementFieldInfo> elementFieldToInfo;
    private HashMap<String,ElementField> pageNameToElementField;

    public void setAnnotated(boolean flag)
    {
        annotate = flag;
    }
    
    public boolean isAnnotated()
    {
        return annotate;
    }

    /**
     * Writes each element page, then index.html, then the namespaces page into dir; each save must
     * happen before the next generator call, because all of them overwrite the same PageInfo.
     */
    public void generateAll(File dir)
        throws IOException
    {
        PageInfo pageInfo = new PageInfo();

        for (ElementFieldInfo info : elementFieldToInfo.values()) {
            generateElementPage(info, pageInfo);
            FileUtil.saveString(pageInfo.html, new File(dir, pageInfo.name), charset);
        }

        generateIndexPage(pageInfo);
        FileUtil.saveString(pageInfo.html, new File(dir, pageInfo.name), charset);

        generateNamespacesPage(pageInfo);
        FileUtil.saveString(pageInfo.html, new File(dir, pageInfo.name), charset);
    }

    public void generateIndexPage(PageInfo pageInfo)
    {
        ElementFieldInfo[] infos = new ElementFieldInfo[elementFieldToInfo.size()];
        elementFieldToInfo.values().toArray(infos);
        // Named fields are grouped by namespace and then by local part without regard to case, and
        // wildcards come last; headings below are emitted only where that order changes group.
        Arrays.sort(infos, compareFieldInfo);

        StringBuilder buf = new StringBuilder();

        appendPageStart(buf);
        
        buf.append("<title>");

        String title = indexPageTitle;
        XMLText.escapeXML(title, buf);

        buf.append("</title>\n");

        appendPageMiddle(false, true, buf);

        buf.append("<h1>");
        XMLText.escapeXML(title, buf);
        buf.append("</h1>\n");

        // The starting values act as a "previous entry", so the first named entry normally gets
        // namespace and letter headings.
        boolean lastIsWildcard = true;
        Namespace lastNamespace = Namespace.XML;
        String lastName = "\0";

        for (int i = 0; i < infos.length; i++) {
            ElementFieldInfo info = infos[i];
            Name name = info.field.getFieldName();

            if (name == null) {
                // The wildcard heading appears only when moving from a named entry to a wildcard,
                // because lastIsWildcard starts as true.
                if (! lastIsWildcard) {
                    buf.append("<h2>");
                    XMLText.escapeXML(Msg.msg("DG.wildcardsHead"), buf);
                    buf.append("</h2>\n");
                }
            } else {
                Namespace namespace = name.namespace;

                if (namespace != lastNamespace) {
                    buf.append("<h2>");

                    if (namespace == Namespace.NONE) {
                        XMLText.escapeXML(Msg.msg("DG.noNamespaceHead"), buf); 
                    } else {
                        XMLText.escapeXML(Msg.msg("DG.namespaceHead", namespace), buf);
                    }

                    buf.append("</h2>\n");
                }

                // Reads the first character of the local part, so the local part must not be
                // empty; a name such as "_id" lands under the '_' group, which prints a
                // non-breaking space as its heading.
                char c = Character.toUpperCase(name.localPart.charAt(0));
                char lastC = Character.toUpperCase(lastName.charAt(0));

                if (! Character.isLetter(c)) {
                    c = '_';
                }

                if (c != lastC) {
                    buf.append("<h3>");
                   
                    if (Character.isLetter(c)) {
                        XMLText.escapeXML(Character.toString(c), buf);
                    } else {
                        buf.append("&#160;");
                    }

                    buf.append("</h3>\n");
                }
            }

            appendLink(info, buf);

            if (info.isStart) {
                buf.append("&#160;&#160;&#160;&#160;<small");

                // With a style sheet the marker uses a CSS class; without one it carries an inline
                // background colour, so it still shows.
                if (css != null) {
                    buf.append(" class=\"startElement\"");
                } else {
                    buf.append(" style=\"background-color: #98FB98;\"");
                }

                buf.append(">(");
                XMLText.escapeXML(Msg.msg("DG.startAnnotation"), buf);
                buf.append(")</small>");
            }

            buf.append("<br>\n");

            // Remembers this entry so the next one can decide whether it starts a new wildcard,
            // namespace or letter group; wildcards reset the namespace and name to the starting
            // values.
            lastIsWildcard = (name == null);
            lastNamespace = (name == null) ? Namespace.XML : name.namespace;
            lastName = (name == null) ? "\0" : name.localPart;
        }
        
        appendPageEnd(false, true, buf);

        pageInfo.html = buf.toString();
        pageInfo.name = "index.html";
        pageInfo.title = title;
    }

    /**
     * Writes an anchor to the field's page with its display label; both values come from
     * initSubDocumentType, so they are null before it runs.
     */
    private final static void appendLink(ElementFieldInfo info, StringBuilder buf)
    {
        buf.append("<a href='");
        XMLText.escapeXML(info.pageName, buf);
        buf.append("'>");
        XMLText.escapeXML(info.label, buf);
        buf.append("</a>");
    }

    public void generateNamespacesPage(PageInfo pageInfo)
    {
        generateNamespacesPage(null, pageInfo);
    }

    public com.obdelio.xml.validate.ElementType getElementType(String pageName)
    {
        // Returns null for any name not produced by initSubDocumentType, such as index.html.
        return pageNameToElementField.get(pageName);
    }

    public boolean generateElementPage(com.obdelio.xml.validate.ElementType elementType, 
                                       PageInfo pageInfo)
    {
        // The identity map compares the given object itself, so only the field objects of this
        // sub-document type are found, and any other element type returns false.
        ElementFieldInfo info =
            elementFieldToInfo.get(elementType);
        if (info == null) {
            return false;
        } else {
            generateElementPage(info, pageInfo);
            return true;
        }
    }

    private void generateElementPage(ElementFieldInfo info, PageInfo pageInfo)
    {
        StringBuilder buf = new StringBuilder();

        appendPageStart(buf);

        buf.append("<title>");

        String title = Msg.msg("DG.elementPageTitle", info.label);
        XMLText.escapeXML(title, buf);

        buf.append("</title>\n");

        appendPageMiddle(true, true, buf);

        buf.append("<h1>");
        XMLText.escapeXML(title, buf);
        buf.append("</h1>\n");

        ElementField field = (ElementField) info.field;
        AttributeField[] attributeFields = field.attributeFields;

        // Counts earlier attributes with the same label, so the second "id" becomes "id#2" and the
        // third "id#3", while the first keeps its plain label.
        HashMap<String,Integer> labelToCount = new HashMap<String,Integer>();
        IdentityHashMap<AttributeField,AttributeFieldInfo> attributeFieldToInfo =
            new IdentityHashMap<AttributeField,AttributeFieldInfo>();

        for (int i = 0; i < attributeFields.length; ++i) {
            AttributeField attributeField = attributeFields[i];
            String label = attributeField.getFieldLabel(true, this);

            Integer count = labelToCount.get(label);

            if (count == null) {
                count = 0;
            } else {
                count = 1 + count.intValue();
            }

            labelToCount.put(label, count);

            if (count.intValue() > 0) {
                label += ('#' + Integer.toString(1 + count.intValue()));
            }

            // The anchor id is the field's identity hash code in base 36 after a fixed prefix,
            // e.g. a hash of 1295 gives "__a__zz".
            String id = "__a__" + Integer.toString(
                System.identityHashCode(attributeField), 36);

            AttributeFieldInfo ainfo = new AttributeFieldInfo(
                attributeField, label, id);
            attributeFieldToInfo.put(attributeField, ainfo);
        }

        // The content model section runs first and links to the attribute anchors that the
        // attributes section emits below it on the same page, so both share one attribute info
        // map.
        appendContentModelSection(field, attributeFieldToInfo, buf);
        appendAttributesSection(field, attributeFieldToInfo, buf);
        appendParentsSection(info, buf);
        appendChildrenSection(info, buf);

        appendPageEnd(true, true, buf);

        pageInfo.html = buf.toString();
        pageInfo.name = info.pageName;
        pageInfo.title = title;
    }

    private void appendChildrenSection(ElementFieldInfo info, StringBuilder buf)
    {
        ElementField field = (ElementField) info.field;
        ElementField[] children = field.childElementFields;

        // Elements without child elements get no children section at all.
        if (children.length == 0) {
            return;
        }

        buf.append("<h2>");
        XMLText.escapeXML(Msg.msg("DG.childrenHead"), buf);
        buf.append("</h2>\n");

        buf.append("<p>");
        XMLText.escapeXML(Msg.msg("DG.childrenBlurb", info.label), buf);
        buf.append(": ");

        // Every child is in elementFieldToInfo because collectInfo visited all child fields, so no
        // entry of the sorted array is null.
        ElementFieldInfo[] cinfos = sortElementFieldInfo(children);

        for (int i = 0; i < cinfos.length; ++i) {
            if (i > 0) {
                buf.append(",\n");
            }

            appendLink(cinfos[i], buf);
        }

        buf.append(".</p>\n");
    }

    /**
     * Looks up the info for each field and orders them as the index page does; a field missing
     * from the map would leave a null entry that the comparator cannot handle.
     */
    private ElementFieldInfo[] sortElementFieldInfo(ElementField[] fields)
    {
        ElementFieldInfo[] infos = new ElementFieldInfo[fields.length];

        for (int i = 0; i < fields.length; ++i) {
            infos[i] = elementFieldToInfo.get(fields[i]);
        }

        if (infos.length > 1) {
            Arrays.sort(infos, compareFieldInfo);
        }

        return infos;
    }

    private void appendParentsSection(ElementFieldInfo info, StringBuilder buf)
    {
        // For a child of the start field the start field itself has been removed by markAsStart,
        // so an element reachable only from the start shows no parents section.
        ElementField[] parents = info.parents;

        if (parents.length == 0) {
            return;
        }

        buf.append("<h2>");
        XMLText.escapeXML(Msg.msg("DG.parentsHead"), buf);
        buf.append("</h2>\n");
                
        buf.append("<p>");
        XMLText.escapeXML(Msg.msg("DG.parentsBlurb", info.label), buf);
        buf.append(": ");

        ElementFieldInfo[] cinfos = sortElementFieldInfo(parents);

        for (int i = 0; i < cinfos.length; ++i) {
            if (i > 0) {
                buf.append(",\n");
            }

            appendLink(cinfos[i], buf);
        }

        buf.append(".</p>\n");
    }

    private void appendAttributesSection(ElementField field, 
                                         IdentityHashMap<AttributeField,AttributeFieldInfo> attributeFieldToInfo,
                                         StringBuilder buf)
    {
        if (attributeFieldToInfo.size() == 0) {
            return;
        }

        buf.append("<h2>");
        XMLText.escapeXML(Msg.msg("DG.attributesHead"), buf);
        buf.append("</h2>\n");

        buf.append("<table border='1'>\n");
        buf.append("<tr align='center'>\n");

        buf.append("<th>");
        XMLText.escapeXML(Msg.msg("DG.attributeName"), buf);
        buf.append("</th>\n");

        buf.append("<th>");
        XMLText.escapeXML(Msg.msg("DG.attributeDataType"), buf);
        buf.append("</th>\n");

        buf.append("<th>");
        XMLText.escapeXML(Msg.msg("DG.attributeValue"), buf);
        buf.append("</th>\n");

        buf.append("</tr>\n");

        // Sorted as the index is, so named attributes come first and wildcard attributes come
        // last.
        AttributeFieldInfo[] infos = new AttributeFieldInfo[
            attributeFieldToInfo.size()];
        attributeFieldToInfo.values().toArray(infos);
                        
        if (infos.length > 1) {
            Arrays.sort(infos, compareFieldInfo);
        }

        for (int i = 0; i < infos.length; ++i) {
            AttributeFieldInfo cinfo = infos[i];
            AttributeField afiled = (AttributeField) cinfo.field;                 

            DataType dataType = afiled.getAttributeDataType();
            Data fixedValue = afiled.getAttributeFixedValue();
            Data defaultValue = afiled.getAttributeDefaultValue();
            boolean required = field.isRequiredAttribute(afiled);

            buf.append("<tr valign='top'>\n");

            buf.append("<td>");

            // Required attributes are shown in bold, those with a fixed value in italics, and
            // attributes that are both in bold italics; the closing tags below mirror this opening
            // order.
            if (required) {
                if (fixedValue != null) {
                    buf.append("<b><i>");
                } else {
                    buf.append("<b>");
                }
            } else if (fixedValue != null) {
                buf.append("<i>");
            }

            buf.append("<a name='");
            XMLText.escapeXML(cinfo.id, buf);
            buf.append("' id='");
            XMLText.escapeXML(cinfo.id, buf);
            buf.append("'>");
            appendFieldLabel(cinfo, field, buf);
            buf.append("</a>");

            if (required) {
                if (fixedValue != null) {
                    buf.append("</i></b>");
                } else {
                    buf.append("</b>");
                }
            } else if (fixedValue != null) {
                buf.append("</i>");
            }

            buf.append("</td>\n");

            buf.append("<td>");
            appendDataType(dataType, buf);
            buf.append("</td>\n");

            buf.append("<td>");

            // A fixed value takes precedence over a default value in the last column, while both
            // flags are still passed so each matching word is printed.
            appendValue(((fixedValue == null) ? defaultValue : fixedValue),
                        fixedValue != null,
                        defaultValue != null,
                        required, buf);

            buf.append("</td>\n");

            buf.append("</tr>\n");
        }

        buf.append("</table>\n");
    }

    private void appendDataType(DataType dataType, StringBuilder buf)
    {
        // W3C XML Schema datatypes get the detailed rendering from DocGenUtil; any other datatype
        // is shown only by its escaped label.
        if (dataType instanceof com.obdelio.xml.wxs.datatype.DataType) {
            com.obdelio.xml.wxs.datatype.DataType wxsDataType = 
                (com.obdelio.xml.wxs.datatype.DataType) dataType;

            DocGenUtil.appendDataType(wxsDataType, this, buf);
        } else {
            XMLText.escapeXML(dataType.getDataTypeLabel(this), buf);
        }
    }

    private void appendValue(Data value,
                             boolean fixed, boolean def, boolean required,
                             StringBuilder buf)
    {
        // Spaces are inserted only between words written by this call, measured from this length,
        // so text already in buf never causes a leading space; e.g. required plus a fixed value
        // "x" gives the required word, a space, the fixed word, a space, then "x" in quotes.
        int lengthBefore = buf.length();

        if (required) {
            XMLText.escapeXML(Msg.msg("DG.requiredValue"), buf);
        }

        if (fixed) {
            if (buf.length() > lengthBefore) {
                buf.append(' ');
            }

            XMLText.escapeXML(Msg.msg("DG.fixedValue"), buf);
        }

        if (def) {
            if (buf.length() > lengthBefore) {
                buf.append(' ');
            }

            XMLText.escapeXML(Msg.msg("DG.defaultValue"), buf);
        }

        if (value != null) {
            if (buf.length() > lengthBefore) {
                buf.append(' ');
            }

            buf.append('\"');
            DocGenUtil.appendLongLine(value.formatData(this), buf);
            buf.append('\"');
        } else {
            // With no value a non-breaking space is written, so the table cell is never empty.
            buf.append("&#160;");
        }
    }

    private void appendFieldLabel(FieldInfo info, ElementField parentField, 
                                  StringBuilder buf)
    {
        if (! annotate) {
            XMLText.escapeXML(info.label, buf);
        } else {
            // Ambiguity is asked of the parent element field, so the same attribute or child can
            // be highlighted on one page and not on another.
            boolean b = parentField.isAmbiguousField(info.field);
            
            if (b) {
                buf.append("<span");
                appendMayBeAmbiguousAttribute(buf);
                buf.append('>');
            }

            XMLText.escapeXML(info.label, buf);
            
            if (b) {
                buf.append("</span>");
            }
        }
    }

    private void appendMayBeAmbiguousAttribute(StringBuilder buf)
    {
        // Mirrors the start-element marker: a CSS class when a style sheet is set, an inline
        // background colour otherwise.
        if (css != null) {
            buf.append(" class=\"mayBeAmbiguousField\"");
        } else {
            buf.append(" style=\"background-color: #FFFF00;\"");
        }
    }

    private void appendContentModelSection(ElementField field, 
                                           IdentityHashMap<AttributeField,AttributeFieldInfo> attributeFieldToInfo,
                                           StringBuilder buf)
    {
        buf.append("<h2>");
        XMLText.escapeXML(Msg.msg("DG.contentModelHead"), buf);
        buf.append("</h2>\n");

        ContentType contentType = field.getElementContentType();
        
        // OTHER content gets no summary line; the switch covers the remaining content types, and a
        // constant it does not list would leave an empty small paragraph.
        if (contentType != ContentType.OTHER) {
            buf.append("<p><small>");

            switch (contentType) {
            case EMPTY:
                XMLText.escapeXML(Msg.msg("DG.emptyContentBlurb"), buf);
                break;

            case DATA:
                XMLText.escapeXML(Msg.msg("DG.dataContentBlurb"), buf);
                break;

            case ELEMENT_ONLY:
                XMLText.escapeXML(Msg.msg("DG.elementOnlyContentBlurb"), buf);
                break;

            case MIXED1:
                XMLText.escapeXML(Msg.msg("DG.mixed1ContentBlurb"), buf);
                break;

            case MIXED2:
                XMLText.escapeXML(Msg.msg("DG.mixed2ContentBlurb"), buf);
                break;
            }

            buf.append("</small></p>\n");
        }

        // The pattern is turned into a particle tree, whose root prints the whole content model
        // inside the preformatted block, so its line breaks and spaces are kept.
        Particle particle = translatePattern(field.pattern);

        buf.append("<pre>");

        final int INDENT = 0;
        particle.append(INDENT, attributeFieldToInfo, field, buf);

        buf.append("</pre>\n");

        // The legend explaining the highlight colour appears only when highlighting is on and this
        // element has a field that may be ambiguous.
        if (annotate && field.hasAmbiguousFields()) {
            buf.append("<p>&#160;</p>\n<hr align='left' width='10%'>\n");

            buf.append("<table border='0' cellspacing='0' width='80%'>\n");
            buf.append("<tr>\n");
            buf.append("<th valign='top'><small");

            appendMayBeAmbiguousAttribute(buf);

            buf.append(">&#160;&#160;&#160;&#160;</small></th>\n");

            buf.append("<td><small>\n");
            XMLText.escapeXML(Msg.msg("DG.mayBeAmbiguousBlurb"), buf);
            buf.append("</small></td>\n");
            
            buf.append("</tr>\n");
            buf.append("</table>\n");
        }
    }

    /**
     * One node of the printed content model; each subclass writes its own text and then the
     * occurrence operator, which translatePattern sets after construction.
     */
    private abstract class Particle
    {
        public abstract void append(int indent, IdentityHashMap<AttributeField,AttributeFieldInfo> attributeFieldToInfo,
                                    ElementField parentField, StringBuilder buf);

        public Occurrence.Op occurrence;
    }

    private abstract class BinaryParticle extends Particle
    {
        /**
         * Operands of the same class with occurrence ONE are spliced in, so nested groups such as
         * ((a,b),c) become one list a,b,c; an operand carrying another occurrence operator stays
         * nested so its operator is not lost.
         */
        protected BinaryParticle(char op, Particle p1, Particle p2)
        {
            this.op = op;

            // The array size is counted first so both operands can be copied in with one
            // allocation.
            int n = (p1.getClass() == this.getClass() && 
                     p1.occurrence == Occurrence.Op.ONE) ?
                ((BinaryParticle) p1).particles.length : 1;
            n += (p2.getClass() == this.getClass() && 
                  p2.occurrence == Occurrence.Op.ONE) ? 
                ((BinaryParticle) p2).particles.length : 1;

            particles = new Particle[n];

            int k = 0;

            if (p1.getClass() == this.getClass() && p1.occurrence == Occurrence.Op.ONE) {
                System.arraycopy(
                    ((BinaryParticle) p1).particles, 0,
                    particles, k, ((BinaryParticle) p1).particles.length);
                k += ((BinaryParticle) p1).particles.length;
            } else {
                particles[k++] = p1;
            }

            if (p2.getClass() == this.getClass() && p2.occurrence == Occurrence.Op.ONE) {
                System.arraycopy(
                    ((BinaryParticle) p2).particles, 0,
                    particles, k, ((BinaryParticle) p2).particles.length);
                k += ((BinaryParticle) p2).particles.length;
            } else {
                particles[k++] = p2;
            }
        }

        public void append(int indent, IdentityHashMap<AttributeField,AttributeFieldInfo> attributeFieldToInfo,
                           ElementField parentField, StringBuilder buf)
        {
            // A list is flat when none of its items is itself a binary particle; only then are
            // several items printed on the same line.
            boolean flat = true;

            for (int i = 0; i < particles.length; i++) {
                if (particles[i] instanceof BinaryParticle) {
                    flat = false;
                    break;
                }
            }
            
            buf.append('(');

            for (int i = 0; i < particles.length; i++) {
                if (i > 0) {
                    buf.append(' ');
                    buf.append(op);
                    buf.append(' ');
 
                    // A flat list breaks the line before every fifth item, so seven items print
                    // items 0 to 4 on the first line and 5 and 6 on the next; a nested list breaks
                    // before every item after the first.
                    if ((flat && (i % 5) == 0) || !flat) {
                        buf.append('\n');
                        appendIndent(indent + 1, buf);
                    }
                }

                particles[i].append(indent+1, attributeFieldToInfo, 
                                    parentField, buf);
            }

            buf.append(')');
            // The closing parenthesis carries this group's own occurrence operator, e.g. ")*".
            buf.append(occurrence.toString());
        }

        protected void appendIndent(int indent, StringBuilder buf)
        {
            while (indent > 0) {
                buf.append(' ');
                --indent;
            }
        }
        
        /**
         * The separator printed between items; each subclass passes its own character to the
         * constructor.
         */
        public char op; // ',' or '|' or '&'
        public Particle[] particles;
    }

    private final class GroupParticle extends BinaryParticle
    {
        public GroupParticle(Particle p1, Particle p2)
        {
            super(',', p1, p2);
        }
    }

    private final class ChoiceParticle extends BinaryParticle
    {
        public ChoiceParticle(Particle p1, Particle p2)
        {
            super('|', p1, p2);
        }

        public void append(int indent, IdentityHashMap<AttributeField,AttributeFieldInfo> attributeFieldToInfo,
                           ElementField parentField, StringBuilder buf)
        {
            // The check applies only when the parent element has a datatype, because only then can
            // the replacement particle print it.
            if (parentField.dataType != null) {
                // A choice made only of data patterns is shown as the
                // datatype of the parent element.
                boolean b = true;

                for (int i = 0; i < particles.length; i++) {
                    if (! (particles[i] instanceof AnyDataParticle)) {
                        b = false;
                        break;
                    }
                }

                if (b) {
                    // The null pattern is never read, since AnyDataParticle takes its datatype
                    // branch whenever the parent's datatype is set, which was just checked.
                    AnyDataParticle particleD = new
                        AnyDataParticle(null);
                    particleD.occurrence = this.occurrence;
                    particleD.append(indent, attributeFieldToInfo,
                                     parentField, buf);
                    return;
                }
            }

            super.append(indent, attributeFieldToInfo,
                         parentField, buf);
        }
    }

    private final class InterleaveParticle extends BinaryParticle
    {
        public InterleaveParticle(Particle p1, Particle p2)
        {
            super('&', p1, p2);
        }
    }

    private final class ElementParticle extends Particle
    {
        public ElementParticle(ElementField field)
        {
            this.field = field;
        }

        public void append(int indent, IdentityHashMap<AttributeField,AttributeFieldInfo> attributeFieldToInfo,
                           ElementField parentField, StringBuilder buf)
        {
            // The info exists because every child element field was registered by collectInfo; the
            // link goes to the child's own page.
            ElementFieldInfo cinfo = elementFieldToInfo.get(field);

            buf.append("<a href='");
            XMLText.escapeXML(cinfo.pageName, buf);
            buf.append("'>");

            appendFieldLabel(cinfo, parentField, buf);

            buf.append("</a>");
            buf.append(occurrence.toString());
        }

        public ElementField field;
    }

    private final class AttributeParticle extends Particle
    {
        public AttributeParticle(AttributeField field)
        {
            this.field = field;
        }

        public void append(int indent, IdentityHashMap<AttributeField,AttributeFieldInfo> attributeFieldToInfo,
                           ElementField parentField, StringBuilder buf)
        {
            // Links to the anchor that the attributes table writes with the same id on this page;
            // the attribute must be one of the parent's attributeFields or the lookup yields null.
            AttributeFieldInfo ainfo = attributeFieldToInfo.get(field);

            buf.append("@");
            buf.append("<a href='#");
            XMLText.escapeXML(ainfo.id, buf);
            buf.append("'>");
            appendFieldLabel(ainfo, parentField, buf);
            buf.append("</a>");

            buf.append(occurrence.toString());
        }
        
        public AttributeField field;
    }
    
    private final class AnyDataParticle extends Particle
    {
        public AnyDataParticle(AnyDataPattern pattern)
        {
            this.pattern = pattern;
        }

        public void append(int indent, IdentityHashMap<AttributeField,AttributeFieldInfo> attributeFieldToInfo,
                           ElementField parentField, StringBuilder buf)
        {
            StringBuilder dataBuf = new StringBuilder();

            String string;

            // With a datatype on the parent element, its formatted datatype and any fixed value
            // are shown, and that text is already HTML; otherwise the pattern's own text is
            // escaped here.
            if (parentField.dataType != null) {
                appendDataType(parentField.dataType, dataBuf);

                if (parentField.fixedValue != null) {
                    dataBuf.append(' ');
                    appendValue(parentField.fixedValue, true, false, false,
                                dataBuf);
                }

                string = dataBuf.toString();
            } else {
                pattern.toString(-1, DocumentationGenerator.this, dataBuf);
  
                string = XMLText.escapeXML(dataBuf.toString());
            }

            // Line breaks from the datatype rendering are turned into spaces and runs of white
            // space collapsed, so the data item stays on one line of the preformatted block.
            string = StringUtil.replaceAll(string, "<br>", " ");
            string = XMLText.collapseWhiteSpace(string);

            buf.append("<b><i>");

            // Wraps the text only when it neither starts with "(" nor ends with ")", e.g. "string"
            // becomes "(string)" while "(a | b)" is left as it is.
            boolean parentheses = (! string.startsWith("(") &&
                                   ! string.endsWith(")"));

            if (parentheses) {
                buf.append('(');
            }

            buf.append(string);

            if (parentheses) {
                buf.append(')');
            }

            buf.append("</i></b>");

            buf.append(occurrence.toString());
        }

        public AnyDataPattern pattern;
    }
    
    private final class TextParticle extends Particle
    {
        public void append(int indent, IdentityHashMap<AttributeField,AttributeFieldInfo> attributeFieldToInfo,
                           ElementField parentField, StringBuilder buf)
        {
            buf.append("<b><i>text</i></b>");
            buf.append(occurrence.toString());
        }
    }
    
    private final class EmptyParticle extends Particle
    {
        public void append(int indent, IdentityHashMap<AttributeField,AttributeFieldInfo> attributeFieldToInfo,
                           ElementField parentField, StringBuilder buf)
        {
            buf.append("<b>empty</b>");
            buf.append(occurrence.toString());
        }
    }

    private final class NotAllowedParticle extends Particle
    {
        public void append(int indent, IdentityHashMap<AttributeField,AttributeFieldInfo> attributeFieldToInfo,
                           ElementField parentField, StringBuilder buf)
        {
            buf.append("<b>notAllowed</b>");
            buf.append(occurrence.toString());
        }
    }

    /**
     * Splits the pattern into its occurrence operator and inner pattern, translates the inner
     * pattern recursively into a particle, and then attaches the operator; binary patterns recurse
     * into both operands before their constructor flattens them.
     */
    private Particle translatePattern(Pattern pattern)
    {
        Occurrence wh = Occurrence.which(pattern);
        Occurrence.Op occurrence = wh.occurrence;
        pattern = wh.pattern;

        Particle p;

        if (pattern instanceof GroupPattern) {
            GroupPattern t = (GroupPattern) pattern;
            Particle p1 = translatePattern(t.pattern1);
            Particle p2 = translatePattern(t.pattern2);

            p = new GroupParticle(p1, p2);
        } else if (pattern instanceof ChoicePattern) {
            ChoicePattern t = (ChoicePattern) pattern;
            Particle p1 = translatePattern(t.pattern1);
            Particle p2 = translatePattern(t.pattern2);

            p = new ChoiceParticle(p1, p2);
        } else if (pattern instanceof InterleavePattern) {
            InterleavePattern t = (InterleavePattern) pattern;
            Particle p1 = translatePattern(t.pattern1);
            Particle p2 = translatePattern(t.pattern2);

            p = new InterleaveParticle(p1, p2);
        } else if (pattern instanceof ElementField) {
            p = new ElementParticle((ElementField) pattern);
        } else if (pattern instanceof AttributeField) {
            p = new AttributeParticle((AttributeField) pattern);
        } else if (pattern instanceof AnyDataPattern) {
            p = new AnyDataParticle((AnyDataPattern) pattern);
        } else if (pattern == TextPattern.INSTANCE) {
            p = new TextParticle();
        } else if (pattern == EmptyPattern.INSTANCE) {
            p = new EmptyParticle();
        } else if (pattern == NotAllowedPattern.INSTANCE) {
            p = new NotAllowedParticle();
        } else {
            // Any other pattern kind has no particle, and the whole page generation fails with
            // this exception.
            throw new RuntimeException("unexpected pattern " + pattern.getClass().getName());
        }

        p.occurrence = occurrence;
 
        return p;
    }

    /**
     * Pairs a field with the label shown for it; element labels start as null and are assigned in
     * initSubDocumentType.
     */
    private static class FieldInfo
    {
        protected FieldInfo(FieldBase field, String label)
        {
            this.field = field;
            this.label = label;
        }

        public FieldBase field;
        public String label;
    }

    private static final class ElementFieldInfo extends FieldInfo
    {
        /**
         * The first parent is the one through which collectInfo first reached the field.
         */
        public ElementFieldInfo(ElementField field, ElementField parent)
        {
            super(field, null);
            parents = new ElementField[] {parent};
        }

        /**
         * Ignores a parent already recorded, comparing by reference, so each parent appears once
         * however often it lists this field as a child.
         */
        public void addParent(ElementField parent)
        {
            int n = parents.length;
           
            for (int i = 0; i < n; ++i) {
                if (parents[i] == parent) {
                    return;
                }
            }
        
            ElementField[] nparents = new ElementField[n+1];
            System.arraycopy(parents, 0, nparents, 0, n);
            nparents[n] = parent;
            parents = nparents;
        }

        /**
         * Assumes startElementField occurs exactly once in parents, as collectInfo ensures for
         * direct children of the start field; the new array is one shorter and holds all other
         * parents in their order.
         */
        public void markAsStart(ElementField startElementField)
        {
            isStart = true;

            ElementField[] nparents = new ElementField[parents.length-1];
            int k = 0;

            for (int i = 0; i < parents.length; ++i) {
                if (parents[i] != startElementField) {
                    nparents[k++] = parents[i];
                }
            }

            parents = nparents;
        }

        public ElementField[] parents;
        public boolean isStart;

        /**
         * The HTML file name assigned in initSubDocumentType, unique across all element fields.
         */
        public String pageName;
    }

    private static final class AttributeFieldInfo extends FieldInfo
    {
        public AttributeFieldInfo(AttributeField field, String label, 
                                  String id)
        {
            super(field, label);
            this.id = id;
        }

        /**
         * The anchor name used both in the attributes table and in the links from the content
         * model.
         */
        public String id;
    }

    private static final class FieldInfoComparator implements 
        Comparator<FieldInfo>
    {
        public FieldInfoComparator()
        {
            super();
        }

        /**
         * Named fields sort before wildcards; the extreme return values matter only for their
         * sign, and two wildcards compare by label.
         */
        public int compare(FieldInfo info1, FieldInfo info2)
        {
            Name name1 = info1.field.getFieldName();
            Name name2 = info2.field.getFieldName();

            if (name1 == null) {
                if (name2 == null) {
                    return info1.label.compareTo(info2.label);
                } else {
                    return Integer.MAX_VALUE;
                }
            } else if (name2 == null) {
                return Integer.MIN_VALUE;
            } else if (name1.namespace != name2.namespace) {
                // Different namespaces sort by the namespace's own ordering before local parts are
                // compared.
                return name1.namespace.compareTo(name2.namespace);
            } else {
                int d = name1.localPart.toUpperCase().
                    compareTo(name2.localPart.toUpperCase());

                // Element fields with the same name are ordered with more parents first, matching
                // the order in which initSubDocumentType handed out the plain label and the "#2"
                // suffixes.
                if (d == 0 && info1 instanceof ElementFieldInfo &&
                    info2 instanceof ElementFieldInfo) {
                    d = ((ElementFieldInfo) info2).parents.length -
                        ((ElementFieldInfo) info1).parents.length;
                }

                return d;
            }
        }
    }

    /**
     * Stateless, so one shared instance serves every sort in this class.
     */
    private final static FieldInfoComparator compareFieldInfo = 
        new FieldInfoComparator();
}
