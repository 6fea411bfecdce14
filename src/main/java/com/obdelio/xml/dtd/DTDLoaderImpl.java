package com.obdelio.xml.dtd;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.load.AttributeDecl;
import com.obdelio.xml.load.DTDLoader;
import com.obdelio.xml.load.DTDSpec;
import com.obdelio.xml.load.Decl;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.ElementDecl;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.load.NotationDecl;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntries;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.validate.UncheckedUnparsedEntities;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.datatype.Value;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.AttributeUse;
import com.obdelio.xml.wxs.validate.BuiltInType;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.Notation;
import com.obdelio.xml.wxs.validate.Particle;
import com.obdelio.xml.wxs.validate.ParticleParser;
import com.obdelio.xml.wxs.validate.SequenceParticle;
import com.obdelio.xml.wxs.validate.SimpleType;
import com.obdelio.xml.wxs.validate.Type;
import com.obdelio.xml.wxs.validate.Wildcard;
import com.obdelio.xml.wxs.validate.WildcardParticle;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Builds a {@link DTD} from the declarations of a {@link DTDSpec}, or from a DTD file.
 * <p>
 * Element and attribute names are resolved with the namespace declarations that the DTD gives as
 * attribute defaults (e.g. <code>xmlns CDATA #FIXED "..."</code>). Internal subset declarations
 * come before those of the external subset, so the first declaration of an attribute wins.
 * <p>
 * A load with errors gives no DTD; the errors and warnings of the last load are kept in this
 * instance.
 */
public final class DTDLoaderImpl implements DTDLoader
{
    /**
     * Off by default, so ANY accepts only declared elements.
     */
    private boolean lenientAny;

    /**
     * Starting with NO_ERRORS means these getters return an empty array, not null, before any
     * load.
     */
    private LoadError[] errors = LoadErrorImpl.NO_ERRORS;
    private LoadError[] warnings = LoadErrorImpl.NO_ERRORS;

    // State of the load in progress.
    private ArrayList<LoadError> errorList;
    /**
     * These fields are set only during loadSubDocumentType(DTDSpec), so an instance serves one
     * load at a time.
     */
    private ArrayList<LoadError> warningList;
    private PrefixEntries prefixes;

    public DTDLoaderImpl()
    {
    }

    // ------------------------------------------------------------------
    // DTDLoader
    // ------------------------------------------------------------------

    /**
     * With lenient ANY, the content of an element declared ANY may contain elements that this DTD
     * does not declare (e.g. elements of other grammars); otherwise only declared elements.
     */
    @Override
    public void setLenientAny(boolean b)
    {
        lenientAny = b;
    }

    @Override
    public boolean getLenientAny()
    {
        return lenientAny;
    }

    /**
     * Parses the DTD file through a two-line document whose DOCTYPE names it, then builds the DTD
     * from the declarations that the parse collected.
     */
    @Override
    public SubDocumentType loadSubDocumentType(URL url)
        throws IOException
    {
        String systemId = url.toExternalForm();

        // The root element x only makes the document well formed. The declarations come from the
        // DTD that the DOCTYPE names.
        StringBuilder buf = new StringBuilder("<!DOCTYPE x ");
        Decl.appendExternalId(null, systemId, buf);
        buf.append(">\n<x/>");

        InputSource input = new InputSource(new StringReader(buf.toString()));
        // With the system id set, relative references inside the DTD resolve against its URL.
        input.setSystemId(systemId);

        DocumentLoader loader = new DocumentLoader();
        try {
            loader.load(input);
        } catch (SAXParseException e) {
            // Both kinds of SAX failure become IOException, the only checked exception this method
            // declares.
            throw new IOException(DocumentLoader.format(e));
        } catch (SAXException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }

        // Errors in the declarations are not thrown. They give a null result and are read through
        // getLoadErrors.
        return loadSubDocumentType(loader.getDTDSpec());
    }

    @Override
    public SubDocumentType loadSubDocumentType(DTDSpec dtdSpec)
    {
        errorList = new ArrayList<LoadError>();
        warningList = new ArrayList<LoadError>();

        DTD dtd = new DTD(dtdSpec.publicId, dtdSpec.systemId, dtdSpec.baseURL);

        URL externalURL = dtdSpec.getExternalSubsetURL();
        if (externalURL != null) {
            // URLs are set only when there is an external subset.
            dtd.setURLs(new URL[] { externalURL });
        }

        Decl[] internal = dtdSpec.getInternalSubsetDecls();
        Decl[] external = dtdSpec.getExternalSubsetDecls();

        // Names are resolved with the prefixes found in the whole DTD, so these come first.
        ArrayList<PrefixEntry> entries = new ArrayList<PrefixEntry>();
        // The internal subset is scanned first, so its binding of a prefix wins over the external
        // one.
        addPrefixes(internal, entries);
        addPrefixes(external, entries);

        PrefixEntry[] declared = new PrefixEntry[entries.size()];
        entries.toArray(declared);
        prefixes = new PrefixEntries(declared);
        dtd.setDeclaredPrefixes(declared);

        // Attribute lists may come before the declaration of their element.
        addElements(internal, dtdSpec.baseURL, dtd);
        // The URL passed in only locates the errors and warnings.
        addElements(external, externalURL, dtd);
        addAttributes(internal, dtdSpec.baseURL, dtd);
        addAttributes(external, externalURL, dtd);

        errors = toArray(errorList);
        warnings = toArray(warningList);
        // The lists are cleared so they are not kept between loads. Calling error or warning after
        // this point would fail.
        errorList = null;
        warningList = null;
        prefixes = null;

        // Warnings alone do not stop the DTD from being returned.
        return (errors.length > 0) ? null : dtd;
    }

    @Override
    public LoadError[] getLoadErrors()
    {
        return errors;
    }

    @Override
    public LoadError[] getLoadWarnings()
    {
        return warnings;
    }

    // ------------------------------------------------------------------
    // Declarations
    // ------------------------------------------------------------------

    /**
     * Default values of xmlns and xmlns:<i>prefix</i> attributes give the prefixes. The first
     * binding of a prefix wins.
     */
    private static void addPrefixes(Decl[] decls, ArrayList<PrefixEntry> entries)
    {
        for (Decl decl : decls) {
            if (decl.declType != Decl.Type.ATTRIBUTE) {
                continue;
            }

            AttributeDecl attr = (AttributeDecl) decl;
            String prefix = getDeclaredPrefix(attr.aName);
            // An xmlns attribute without a default value, e.g. #IMPLIED, binds nothing.
            if (prefix == null || attr.value == null) {
                continue;
            }

            boolean found = false;
            for (PrefixEntry entry : entries) {
                if (entry.prefix.equals(prefix)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                // For example, <!ATTLIST x xmlns:m CDATA #FIXED "urn:m"> binds m to urn:m. Plain
                // xmlns binds the prefix "".
                entries.add(new PrefixEntry(prefix, Namespace.get(attr.value)));
            }
        }
    }

    /**
     * Returns "" for xmlns, <i>prefix</i> for xmlns:<i>prefix</i>, null for any other attribute.
     */
    private static String getDeclaredPrefix(String attrName)
    {
        if (attrName.equals("xmlns")) {
            return "";
        } else if (attrName.startsWith("xmlns:")) {
            // 6 is the length of "xmlns:". A bare "xmlns:" gives "", the same prefix as xmlns.
            return attrName.substring(6);
        } else {
            return null;
        }
    }

    private void addElements(Decl[] decls, URL url, DTD dtd)
    {
        ParticleParser parser = new ParticleParser(true, prefixes);

        for (Decl decl : decls) {
            switch (decl.declType) {
            case ELEMENT:
                {
                    ElementDecl elem = (ElementDecl) decl;
                    Name name = toName(elem.name, false);

                    // A repeated element declaration is an error and the first one is kept. Any
                    // error makes the whole load return null.
                    if (dtd.getElementDeclaration(name) != null) {
                        error(url, Msg.msg("duplicateElementDecl", elem.name));
                        break;
                    }

                    // The type starts with no content. setContentType fills it for every model
                    // except EMPTY.
                    ComplexType type = new ComplexType(null, ComplexType.ANY,
                                                       Type.RESTRICTION, false, 0, 0);
                    if (!setContentType(type, elem, parser, url)) {
                        // An element with an invalid model is not declared, so addAttributes later
                        // skips its attribute lists.
                        break;
                    }

                    dtd.addElementDeclaration(
                        new ElementDeclaration(name, type, null, false, false, 0, false));
                }
                break;
            case NOTATION:
                {
                    NotationDecl notation = (NotationDecl) decl;
                    // Repeated notation declarations are not checked here.
                    dtd.addNotation(new Notation(toName(notation.name, true),
                                                 notation.publicId, notation.systemId,
                                                 notation.baseURL));
                }
                break;
            default:
                // Attribute declarations wait for addAttributes. Other kinds of declaration are
                // not used.
                break;
            }
        }
    }

    /**
     * EMPTY leaves the content type empty, ANY is mixed content made of any declared element
     * (any element at all when lenient), and the other models go through the ParticleParser.
     */
    private boolean setContentType(ComplexType type, ElementDecl elem,
                                   ParticleParser parser, URL url)
    {
        String model = elem.model;

        if (model.equals("EMPTY")) {
            return true;
        }

        if (model.equals("ANY")) {
            Wildcard wildcard = lenientAny ? Wildcard.ANY_LAX : Wildcard.ANY_STRICT;
            // The second argument of setContentType marks the content as mixed. It is true for ANY
            // and (#PCDATA...) models and false for element content.
            type.setContentType(new SequenceParticle(new Particle[] {
                new WildcardParticle(wildcard, 1, 1)
            }, 0, -1), true);
            return true;
        }

        try {
            // This relies on the model text starting exactly with "(#PCDATA".
            if (model.startsWith("(#PCDATA")) {
                type.setContentType(parser.parseMixedContent(model), true);
            } else {
                type.setContentType(parser.parseElementContent(model), false);
            }
        } catch (ParticleParser.ParseException e) {
            error(url, Msg.msg("invalidContentModel", elem.name, e.getMessage()));
            return false;
        }

        return true;
    }

    private void addAttributes(Decl[] decls, URL url, DTD dtd)
    {
        for (Decl decl : decls) {
            if (decl.declType != Decl.Type.ATTRIBUTE) {
                continue;
            }

            AttributeDecl attr = (AttributeDecl) decl;
            // xmlns attributes have already been used by addPrefixes.
            if (getDeclaredPrefix(attr.aName) != null) {
                // A namespace declaration, not an attribute.
                continue;
            }

            // The attributes of an undeclared element are not kept: such an element is invalid
            // anyway.
            ElementDeclaration elem = dtd.getElementDeclaration(toName(attr.eName, false));
            if (elem == null) {
                continue;
            }

            ComplexType type = (ComplexType) elem.type;
            Name name = toName(attr.aName, true);

            // A repeated attribute declaration is only a warning, and the first one wins. Internal
            // declarations come first, so they win.
            if (type.getAttributeDeclaration(name) != null) {
                warning(url, Msg.msg("duplicateAttributeDecl", attr.aName, attr.eName));
                continue;
            }

            DataType dataType;
            Value defaultValue = null;
            try {
                dataType = toDataType(attr.type);
                if (attr.value != null) {
                    // The default value is checked against the type, with the DTD's prefixes. An
                    // invalid default is an error and the load gives no DTD.
                    defaultValue = dataType.valueOf(attr.value, prefixes);
                }
            } catch (InvalidDataException | InvalidTypeException e) {
                error(url, Msg.msg("invalidAttributeDecl", attr.aName, attr.eName,
                                   e.getMessage()));
                continue;
            }

            type.addAttributeDeclaration(
                new AttributeDeclaration(name, dataType, defaultValue,
                                         "#FIXED".equals(attr.mode)));

            // The uses array is rebuilt one longer for each attribute, which keeps the declaration
            // order.
            AttributeUse[] uses = type.getAttributeUses();
            AttributeUse[] uses2 = new AttributeUse[uses.length + 1];
            System.arraycopy(uses, 0, uses2, 0, uses.length);
            uses2[uses.length] = new AttributeUse(name, "#REQUIRED".equals(attr.mode));
            type.setAttributeUses(uses2);
        }
    }

    /**
     * CDATA is a string; the tokenized types are the XSD types of the same name; an enumeration,
     * with or without NOTATION before it, restricts NMTOKEN. The parser gives enumerations without
     * white space, e.g. "(a|b)" or "NOTATION (gif|png)".
     */
    private DataType toDataType(String type)
        throws InvalidDataException, InvalidTypeException
    {
        int open = type.indexOf('(');
        if (open < 0) {
            // Apart from CDATA, the DTD type names serve as XSD local names as they stand, e.g.
            // ID, IDREFS or NMTOKEN.
            return getBuiltInDataType(type.equals("CDATA") ? "string" : type);
        }

        // For example, "NOTATION (gif|png)" has open = 9 and gives {"gif", "png"}. The last
        // character must be ')'.
        String[] tokens = type.substring(open + 1, type.length() - 1).split("\\|");

        // NOTATION enumerations are also treated as restrictions of NMTOKEN.
        Restriction restriction = new Restriction(getBuiltInDataType("NMTOKEN"));
        restriction.setEnumeration(tokens, prefixes, UncheckedUnparsedEntities.INSTANCE);
        return restriction.derive();
    }

    private static DataType getBuiltInDataType(String localName)
    {
        SimpleType type = (SimpleType) BuiltInType.get(Name.get(Namespace.XSD, localName));
        return type.getDataType();
    }

    /**
     * Like ParticleParser: a name whose prefix is not declared is kept whole, in no namespace.
     */
    private Name toName(String qName, boolean attrLike)
    {
        // For example, "svg:rect" with no binding for svg becomes the local name "svg:rect" in no
        // namespace.
        Name name = Name.parse(qName, attrLike, prefixes);
        if (name == null) {
            name = Name.get(Namespace.NONE, qName);
        }
        return name;
    }

    // ------------------------------------------------------------------
    // Errors
    // ------------------------------------------------------------------

    private void error(URL url, String message)
    {
        // The declarations carry no position, so line and column are -1.
        errorList.add(new LoadErrorImpl(LoadError.Type.DOCUMENT_TYPE, url, -1, -1, message));
    }

    private void warning(URL url, String message)
    {
        warningList.add(new LoadErrorImpl(LoadError.Type.DOCUMENT_TYPE, url, -1, -1, message));
    }

    private static LoadError[] toArray(ArrayList<LoadError> list)
    {
        if (list.isEmpty()) {
            // Empty lists share the NO_ERRORS constant.
            return LoadErrorImpl.NO_ERRORS;
        }

        LoadError[] array = new LoadError[list.size()];
        list.toArray(array);
        return array;
    }
}
