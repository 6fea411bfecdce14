/*
 * Holds the fixed names this package needs to read a DOCX package and write XHTML: relationship
 * type URIs and namespaces as two-entry arrays, single namespaces where no pair is kept, qualified
 * element and attribute names built once through Name.get, and two conversion values. Nothing here
 * is computed beyond building these objects when the class is initialized. JoinParagraphs compares
 * element names against these fields with ==, so a match needs the element's Name to be the very
 * object held here.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Declared final with a private constructor, so it serves only as a holder of static fields and
 * can be neither subclassed nor instantiated from outside.
 */
public final class Constants
{
    /**
     * Never called; declaring it stops the compiler from adding a public default constructor.
     */
    private Constants()
    {
    }

    // ---------------------------------------------------------------------
    // Relationships
    // ---------------------------------------------------------------------

    // Note: For each relationship (and namespace) two values are given,
    // resp. corresponding to transitional and strict variants.
    //
    // E.g. The relationship for word/document.xml and the wordprocessingML
    // namespace are:
    // - strict     http://purl.oclc.org/ooxml/officeDocument/relationships/officeDocument
    //              http://purl.oclc.org/ooxml/wordprocessingml/main
    // - transitional http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument
    //              http://schemas.openxmlformats.org/wordprocessingml/2006/main

    public final static String[] OFFICE_DOCUMENT_REL = {
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument",
        "http://purl.oclc.org/ooxml/officeDocument/relationships/officeDocument" // strict
    };

    /**
     * Both entries hold the same URI because the core-properties relationship belongs to the
     * package (OPC) layer, which has one URI for both variants, so testing either entry gives the
     * same answer.
     */
    public final static String[] CORE_PROPERTIES_REL = {
        "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties",
        "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties" // same
    };

    /**
     * Besides the base URI, the strict form changes the last segment from hyphenated to camel case
     * (extended-properties becomes extendedProperties), so it cannot be derived from the
     * transitional string by swapping the prefix alone.
     */
    public final static String[] EXTENDED_PROPERTIES_REL = {
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties",
        "http://purl.oclc.org/ooxml/officeDocument/relationships/extendedProperties" // strict
    };

    /**
     * Same hyphen-to-camel-case change as above: custom-properties against customProperties.
     */
    public final static String[] CUSTOM_PROPERTIES_REL = {
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/custom-properties",
        "http://purl.oclc.org/ooxml/officeDocument/relationships/customProperties" // strict
    };

    /**
     * For this and each following part relationship down to ENDNOTES_REL, the two URIs share the
     * final segment (settings, theme, numbering, styles, footnotes, endnotes) and differ only in
     * the base before it.
     */
    public final static String[] SETTINGS_REL = {
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/settings",
        "http://purl.oclc.org/ooxml/officeDocument/relationships/settings" // strict
    };

    public final static String[] THEME_REL = {
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme",
        "http://purl.oclc.org/ooxml/officeDocument/relationships/theme" // strict
    };

    public final static String[] NUMBERING_REL = {
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/numbering",
        "http://purl.oclc.org/ooxml/officeDocument/relationships/numbering" // strict
    };

    public final static String[] STYLES_REL = {
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles",
        "http://purl.oclc.org/ooxml/officeDocument/relationships/styles" // strict
    };

    public final static String[] FOOTNOTES_REL = {
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/footnotes",
        "http://purl.oclc.org/ooxml/officeDocument/relationships/footnotes" // strict
    };

    public final static String[] ENDNOTES_REL = {
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/endnotes",
        "http://purl.oclc.org/ooxml/officeDocument/relationships/endnotes" // strict
    };

    // ---------------------------------------------------------------------
    // Namespaces
    // ---------------------------------------------------------------------

    public final static Namespace[] WORDPROCESSINGML_NS = {
        Namespace.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main"),
        Namespace.get("http://purl.oclc.org/ooxml/wordprocessingml/main") // strict
    };

    /**
     * Namespace of relationship-reference attributes such as r:id and r:embed, whose values are
     * relationship IDs to be resolved against the relationships of the part that contains them.
     */
    public final static Namespace[] RELATIONSHIPS_NS = {
        Namespace.get("http://schemas.openxmlformats.org/officeDocument/2006/relationships"),
        Namespace.get("http://purl.oclc.org/ooxml/officeDocument/relationships") // strict
    };

    /**
     * Namespace of the wp: drawing elements, such as inline and anchor, that place a DrawingML
     * object in a run of text.
     */
    public final static Namespace[] DRAWINGML_WORDPROCESSING_NS = {
        Namespace.get("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing"),
        Namespace.get("") // strict
    };

    /**
     * Namespace of the core DrawingML elements, written with the a: prefix by convention.
     */
    public final static Namespace[] DRAWINGML_MAIN_NS = {
        Namespace.get("http://schemas.openxmlformats.org/drawingml/2006/main"),
        Namespace.get("http://purl.oclc.org/ooxml/drawingml/main") // strict
    };

    /**
     * Namespace of the pic: elements that describe a picture inside DrawingML graphic data.
     */
    public final static Namespace[] DRAWINGML_PICTURE_NS = {
        Namespace.get("http://schemas.openxmlformats.org/drawingml/2006/picture"),
        Namespace.get("http://purl.oclc.org/ooxml/drawingml/picture") // strict        
    };

    // Extension allowing SVG ...
    
    public final static Namespace[] DRAWINGML_SVG_NS = {
        Namespace.get("http://schemas.microsoft.com/office/drawing/2016/SVG/main"),
        Namespace.get("http://schemas.microsoft.com/office/drawing/2016/SVG/main")
    };    

    // OPC Core Properties

    public final static Namespace[] CORE_PROPERTIES_NS = {
        Namespace.get("http://schemas.openxmlformats.org/package/2006/metadata/core-properties"),
        Namespace.get("http://schemas.openxmlformats.org/package/2006/metadata/core-properties") // same
    };

    /**
     * The strict URI differs here by the same hyphen-to-camel-case change as in
     * EXTENDED_PROPERTIES_REL, and CUSTOM_PROPERTIES_NS below follows the same pattern.
     */
    public final static Namespace[] EXTENDED_PROPERTIES_NS = {
        Namespace.get("http://schemas.openxmlformats.org/officeDocument/2006/extended-properties"),
        Namespace.get("http://purl.oclc.org/ooxml/officeDocument/extendedProperties") // strict
    };

    public final static Namespace[] CUSTOM_PROPERTIES_NS = {
        Namespace.get("http://schemas.openxmlformats.org/officeDocument/2006/custom-properties"),
        Namespace.get("http://purl.oclc.org/ooxml/officeDocument/customProperties") // strict
    };

    // Omml

    public final static Namespace[] MATH_NS = {
        Namespace.get("http://schemas.openxmlformats.org/officeDocument/2006/math"),
        Namespace.get("http://purl.oclc.org/ooxml/officeDocument/math") // strict
    };

    // ---------------------------------------------------------------------
    // Other Namespaces
    // ---------------------------------------------------------------------

    public final static Namespace[] MARKUP_COMPATIBILITY_NS = {
        Namespace.get("http://schemas.openxmlformats.org/markup-compatibility/2006"),
        Namespace.get("http://schemas.openxmlformats.org/markup-compatibility/2006") // same
    };

    /**
     * Held as one Namespace rather than a two-entry array, so no transitional/strict distinction
     * is made for VML content; OFFICE_NS below is single-valued in the same way.
     */
    public final static Namespace VML_NS =
        Namespace.get("urn:schemas-microsoft-com:vml");

    public final static Namespace OFFICE_NS =
        Namespace.get("urn:schemas-microsoft-com:office:office");

    /**
     * Dublin Core element namespace; the DC_*_ELEM names below are built on it and match the dc:
     * elements of the OPC core-properties part.
     */
    public final static Namespace DC_NS =
        Namespace.get("http://purl.org/dc/elements/1.1/");

    /**
     * Kept separate from DC_NS because properties such as dcterms:created and dcterms:modified
     * live in this namespace rather than in dc:.
     */
    public final static Namespace DCTERMS_NS = 
        Namespace.get("http://purl.org/dc/terms/");

    // ---------------------------------------------------------------------
    // Element names
    // ---------------------------------------------------------------------

    // Dublin Core

    public final static Name DC_TITLE_ELEM =
        Name.get(DC_NS, "title");

    public final static Name DC_CREATOR_ELEM =
        Name.get(DC_NS, "creator");

    public final static Name DC_DESCRIPTION_ELEM =
        Name.get(DC_NS, "description");

    // ----

    public final static Name A_ELEM =
        Name.get(Namespace.XHTML, "a");

    public final static Name BLOCKQUOTE_ELEM =
        Name.get(Namespace.XHTML, "blockquote");

    /**
     * JoinParagraphs searches down from the root element for this name and leaves the document
     * untouched when none is found.
     */
    public final static Name BODY_ELEM =
        Name.get(Namespace.XHTML, "body");

    public final static Name BR_ELEM =
        Name.get(Namespace.XHTML, "br");

    public final static Name COLGROUP_ELEM =
        Name.get(Namespace.XHTML, "colgroup");

    public final static Name DIV_ELEM =
        Name.get(Namespace.XHTML, "div");

    public final static Name H1_ELEM =
        Name.get(Namespace.XHTML, "h1");

    public final static Name H2_ELEM =
        Name.get(Namespace.XHTML, "h2");

    public final static Name H3_ELEM =
        Name.get(Namespace.XHTML, "h3");

    public final static Name H4_ELEM =
        Name.get(Namespace.XHTML, "h4");

    public final static Name H5_ELEM =
        Name.get(Namespace.XHTML, "h5");

    public final static Name H6_ELEM =
        Name.get(Namespace.XHTML, "h6");

    public final static Name HEAD_ELEM =
        Name.get(Namespace.XHTML, "head");

    public final static Name HR_ELEM =
        Name.get(Namespace.XHTML, "hr");

    /**
     * Taken from the library's predefined Name.HTML instead of being built with Name.get like its
     * neighbours, so it is that shared instance.
     */
    public final static Name HTML_ELEM =
        Name.HTML;

    public final static Name IMG_ELEM =
        Name.get(Namespace.XHTML, "img");

    public final static Name LI_ELEM =
        Name.get(Namespace.XHTML, "li");

    public final static Name LINK_ELEM =
        Name.get(Namespace.XHTML, "link");

    public final static Name META_ELEM =
        Name.get(Namespace.XHTML, "meta");

    public final static Name OBJECT_ELEM =
        Name.get(Namespace.XHTML, "object");

    /**
     * JoinParagraphs tests elements against this field with == to find a p followed directly by
     * another p.
     */
    public final static Name P_ELEM =
        Name.get(Namespace.XHTML, "p");

    public final static Name SCRIPT_ELEM =
        Name.get(Namespace.XHTML, "script");

    public final static Name SPAN_ELEM =
        Name.get(Namespace.XHTML, "span");

    public final static Name STYLE_ELEM =
        Name.get(Namespace.XHTML, "style");

    public final static Name TABLE_ELEM =
        Name.get(Namespace.XHTML, "table");

    public final static Name TBODY_ELEM =
        Name.get(Namespace.XHTML, "tbody");

    public final static Name TD_ELEM =
        Name.get(Namespace.XHTML, "td");

    public final static Name THEAD_ELEM =
        Name.get(Namespace.XHTML, "thead");

    public final static Name TITLE_ELEM =
        Name.get(Namespace.XHTML, "title");

    public final static Name TR_ELEM =
        Name.get(Namespace.XHTML, "tr");

    // Attribute names

    public final static Name ALT_ATTR =
        Name.get(Namespace.NONE, "alt");

    public final static Name BORDER_ATTR =
        Name.get(Namespace.NONE, "border");

    public final static Name CHARSET_ATTR =
        Name.get(Namespace.NONE, "charset");        

    /**
     * JoinParagraphs reads this attribute and takes its first token that starts with p- as the
     * paragraph's style class.
     */
    public final static Name CLASS_ATTR =
        Name.get(Namespace.NONE, "class");

    public final static Name COLSPAN_ATTR =
        Name.get(Namespace.NONE, "colspan");

    public final static Name CONTENT_ATTR =
        Name.get(Namespace.NONE, "content");        

    /**
     * The data attribute of an XHTML object element, which gives the URL of the embedded resource.
     */
    public final static Name DATA_ATTR =
        Name.get(Namespace.NONE, "data");

    public final static Name HEADERS_ATTR =
        Name.get(Namespace.NONE, "headers");
    
    public final static Name HEIGHT_ATTR =
        Name.get(Namespace.NONE, "height");
    
    public final static Name HREF_ATTR =
        Name.get(Namespace.NONE, "href");

    /**
     * The hyphen is part of the name, so the local name is exactly http-equiv.
     */
    public final static Name HTTP_EQUIV_ATTR =
        Name.get(Namespace.NONE, "http-equiv");

    public final static Name ID_ATTR =
        Name.get(Namespace.NONE, "id");
    
    public final static Name NAME_ATTR =
        Name.get(Namespace.NONE, "name");

    public final static Name REL_ATTR =
        Name.get(Namespace.NONE, "rel");
    
    public final static Name ROWSPAN_ATTR =
        Name.get(Namespace.NONE, "rowspan");

    /**
     * Not the same as SPAN_ELEM: this is the span attribute, which in HTML sets how many columns a
     * col or colgroup covers.
     */
    public final static Name SPAN_ATTR =
        Name.get(Namespace.NONE, "span");

    public final static Name SRC_ATTR =
        Name.get(Namespace.NONE, "src");

    public final static Name STYLE_ATTR =
        Name.get(Namespace.NONE, "style");

    public final static Name SUMMARY_ATTR =
        Name.get(Namespace.NONE, "summary");

    public final static Name TARGET_ATTR =
        Name.get(Namespace.NONE, "target");

    /**
     * Shares its local name with TITLE_ELEM but sits in Namespace.NONE rather than the XHTML
     * namespace, so the two Name objects are different.
     */
    public final static Name TITLE_ATTR =
        Name.get(Namespace.NONE, "title");

    public final static Name TYPE_ATTR =
        Name.get(Namespace.NONE, "type");

    public final static Name WIDTH_ATTR =
        Name.get(Namespace.NONE, "width");

    /**
     * Like every attribute name in this file, these use Namespace.NONE, so they match only
     * attributes written without a prefix.
     */
    public final static Name CX_ATTR =
        Name.get(Namespace.NONE, "cx");

    public final static Name CY_ATTR =
        Name.get(Namespace.NONE, "cy");

    public final static Name DESCR_ATTR =
        Name.get(Namespace.NONE, "descr");

    /**
     * Spelled with a capital R; XML names are case-sensitive, so an attribute named requires would
     * not match.
     */
    public final static Name REQUIRES_ATTR =
        Name.get(Namespace.NONE, "Requires");

    public final static Name T_ATTR =
        Name.get(Namespace.NONE, "t");

    public final static Name R_ATTR =
        Name.get(Namespace.NONE, "r");

    public final static Name B_ATTR =
        Name.get(Namespace.NONE, "b");

    public final static Name L_ATTR =
        Name.get(Namespace.NONE, "l");

    public final static Name TYPEFACE_ATTR =
        Name.get(Namespace.NONE, "typeface");        

    /**
     * An attribute written w:val lies in the WordprocessingML namespace and does not equal this
     * unprefixed name; matching it takes a Name built on one of the WORDPROCESSINGML_NS entries.
     */
    public final static Name VAL_ATTR =
        Name.get(Namespace.NONE, "val");
    
    // ---------------------------------------------------------------------
    // Misc
    // ---------------------------------------------------------------------

    public final static String AUTO_COLOR = "#000000";

    /**
     * CSS fixes 96 reference pixels per inch, and an inch is 72 points, so one point is 96/72 =
     * 4/3 px; for example 72pt becomes 96px.
     */
    public final static int CSS_DPI = 96;
}
