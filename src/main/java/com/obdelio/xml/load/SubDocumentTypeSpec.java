package com.obdelio.xml.load;

import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.SubDocumentType;

import java.net.URL;

/**
 * Information about the structure of an XML sub-document contained within
 * another XML document. SubDocumentTypeSpec specifies
 * which schema (DTD, W3C XML Schema, RELAX NG, etc.) describes the
 * sub-document type (i.e. the structure and markup) of an XML
 * sub-document.
*/
public final class SubDocumentTypeSpec
{
    /**
     * Set by every constructor; it tells which of the schema fields below are meaningful, and the
     * others stay null or false.
     */
    public final SchemaKind schemaKind;

    /**
     * DTD specification. Only used when schemaKind is DTD.
    */
    public final DTDSpec dtdSpec;

    /**
     * Id of the external DTD subset which applies to this sub-document.
     * Only used when schemaKind is DTD.
    */
    public final String dtdPublicId;
    /**
     * May be null when only the DTD is given.
     */
    public final URL dtdSystemId;

    /**
     * W3C XML Schema to which this sub-document must conform.
     * Only used when schemaKind is WXS.
    */
    public final URL wxsURL;

    /**
     * W3C XML Schema's to which this sub-document must conform.
     * Only used when schemaKind is WXS.
    */
    public final NamespaceURLPair[] wxsURLs;

    /**
     * RELAX NG to which the sub-document must conform.
     * Only used when schemaKind is RELAX NG.
    */
    public final URL rngURL;

    /**
     * Specifies whether the RELAX NG schema pointed to by rngURL is in
     * compact syntax. Only used when schemaKind is RELAX NG.
    */
    public final boolean isCompactSyntax;

    /**
     * The encoding of the RELAX NG schema pointed to by rngURL.
     * May be null.
     * Is only used when isCompactSyntax is true.
    */
    public final String compactSyntaxEncoding;


    // ----------------------------------------------------------------------
    // Additional items
    // ----------------------------------------------------------------------

    public ElementMatcher preserveSpaceElements;

    /**
     * XML inclusion schemes.
    */
    public XInclusionScheme[] xInclusionSchemes;

    // ----------------------------------------------------------------------
    // SubDocumentType
    // ----------------------------------------------------------------------

    /**
     * An already available SubDocumentType.
    */
    public final SubDocumentType subDocumentType;

    // ----------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------

    public SubDocumentTypeSpec(DTDSpec dtdSpec)
    {
        // Built from a DTDSpec: every other schema field stays null, so toString prints only the
        // DTDSpec part.
        schemaKind = SchemaKind.DTD;
        this.dtdSpec = dtdSpec;

        dtdPublicId = null;
        dtdSystemId = null;

        wxsURL = null;
        wxsURLs = null;

        rngURL = null;
        isCompactSyntax = false;
        compactSyntaxEncoding = null;

        subDocumentType = null;
    }

    /**
     * dtdPublicId may be null; toString then prints a SYSTEM identifier only, and it prints
     * nothing for the DTD when dtdSystemId is null.
     */
    public SubDocumentTypeSpec(String dtdPublicId, URL dtdSystemId)
    {
        schemaKind = SchemaKind.DTD;
        this.dtdPublicId = dtdPublicId;
        this.dtdSystemId = dtdSystemId;

        dtdSpec = null;

        wxsURL = null;
        wxsURLs = null;

        rngURL = null;
        isCompactSyntax = false;
        compactSyntaxEncoding = null;

        subDocumentType = null;
    }

    /**
     * Single-schema form; wxsURLs stays null, so exactly one of wxsURL and wxsURLs is set for WXS.
     */
    public SubDocumentTypeSpec(URL wxsURL)
    {
        schemaKind = SchemaKind.WXS;
        this.wxsURL = wxsURL;

        dtdSpec = null;

        dtdPublicId = null;
        dtdSystemId = null;

        this.wxsURLs = null;

        rngURL = null;
        isCompactSyntax = false;
        compactSyntaxEncoding = null;

        subDocumentType = null;
    }

    /**
     * Multi-schema form; each pair holds a namespace and a schema URL, with Namespace.NONE marking
     * a no-namespace schema.
     */
    public SubDocumentTypeSpec(NamespaceURLPair[] wxsURLs)
    {
        schemaKind = SchemaKind.WXS;
        this.wxsURLs = wxsURLs;

        dtdSpec = null;

        dtdPublicId = null;
        dtdSystemId = null;

        wxsURL = null;

        rngURL = null;
        isCompactSyntax = false;
        compactSyntaxEncoding = null;

        subDocumentType = null;
    }

    /**
     * compactSyntaxEncoding is kept even when isCompactSyntax is false, but it is only used in
     * compact syntax.
     */
    public SubDocumentTypeSpec(URL rngURL,
                               boolean isCompactSyntax,
                               String compactSyntaxEncoding)
    {
        schemaKind = SchemaKind.RNG;
        this.rngURL = rngURL;
        this.isCompactSyntax = isCompactSyntax;
        this.compactSyntaxEncoding = compactSyntaxEncoding;

        dtdSpec = null;

        dtdPublicId = null;
        dtdSystemId = null;

        wxsURL = null;
        wxsURLs = null;

        subDocumentType = null;
    }

    /**
     * Constructs a SubDocumentTypeSpec from the specified SubDocumentType.
    */
    public SubDocumentTypeSpec(SubDocumentType subDocumentType)
    {
        this.subDocumentType = subDocumentType;
        // subDocumentType must not be null here, since its schema kind is read at once.
        schemaKind = subDocumentType.getSchemaKind();

        dtdSpec = null;

        dtdPublicId = null;
        dtdSystemId = null;

        wxsURL = null;
        wxsURLs = null;

        rngURL = null;
        isCompactSyntax = false;
        compactSyntaxEncoding = null;
    }

    // ----------------------------------------------------------------------
    // String form
    // ----------------------------------------------------------------------

    /**
     * Returns a string representation of this SubDocumentTypeSpec.
    */
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append(schemaKind);

        if (dtdSpec != null) {
            // A null external subset URL means the DTDSpec has only an internal subset.
            URL submitSystemId = dtdSpec.getExternalSubsetURL();

            if (submitSystemId != null) {
                if (dtdSpec.publicId != null) {
                    buffer.append(" PUBLIC \"");
                    buffer.append(dtdSpec.publicId);
                    buffer.append("\"");
                } else
                    buffer.append(" SYSTEM");

                buffer.append(" \"");
                buffer.append(submitSystemId);
                buffer.append('"');
            } else
                buffer.append(" internal subset");
        }

        if (dtdSystemId != null) {
            if (dtdPublicId != null) {
                buffer.append(" PUBLIC \"");
                buffer.append(dtdPublicId);
                buffer.append("\" \"");
                buffer.append(dtdSystemId);
                buffer.append('"');
            } else {
                buffer.append(" SYSTEM \"");
                buffer.append(dtdSystemId);
                buffer.append('"');
            }
        }

        if (wxsURL != null) {
            buffer.append(" \"");
            buffer.append(wxsURL);
            buffer.append('"');
        }

        // Namespaced pairs are printed first as one xsi:schemaLocation attribute, then
        // no-namespace pairs as one xsi:noNamespaceSchemaLocation attribute, whatever their order
        // in the array.
        if (wxsURLs != null) {
            // Not a standard representation.

            boolean hasNamespaces = false;

            for (int i = 0; i < wxsURLs.length; ++i) {
                NamespaceURLPair pair = wxsURLs[i];

                // Compared by identity, so only the Namespace.NONE instance itself counts as "no
                // namespace".
                if (pair.namespace != Namespace.NONE) {
                    if (!hasNamespaces) {
                        hasNamespaces = true;

                        buffer.append(" xsi:schemaLocation=\"");
                    } else
                        buffer.append(' ');

                    buffer.append(pair.namespace.uri);
                    buffer.append(' ');
                    buffer.append(pair.url);
                }
            }

            // Close the attribute value only if one was opened.
            if (hasNamespaces)
                buffer.append('"');

            boolean hasNoNamespace = false;

            for (int i = 0; i < wxsURLs.length; ++i) {
                NamespaceURLPair pair = wxsURLs[i];

                if (pair.namespace == Namespace.NONE) {
                    if (!hasNoNamespace) {
                        hasNoNamespace = true;

                        buffer.append(" xsi:noNamespaceSchemaLocation=\"");
                    } else
                        buffer.append(' ');

                    buffer.append(pair.url);
                }
            }

            if (hasNoNamespace)
                buffer.append('"');
        }

        if (rngURL != null) {
            buffer.append(" \"");
            buffer.append(rngURL);
            buffer.append('"');
        }

        // Specs built from a SubDocumentType list its schema URLs instead; a null array prints
        // nothing.
        if (subDocumentType != null) {
            URL[] schemaURLs = subDocumentType.getSchemaURLs();
            if (schemaURLs != null) {
                for (int i = 0; i < schemaURLs.length; ++i) {
                    buffer.append(" \"");
                    buffer.append(schemaURLs[i]);
                    buffer.append('"');
                }
            }
        }

        return buffer.toString();
    }

}
