/*
 * Validates an element tree against a RELAX NG schema and answers schema questions about that
 * tree: element types, attribute defaults and IDs. The constructor wires a validator that reports
 * back through this object's ErrorHandler methods, and a SAXTraversal that feeds it. It also
 * translates the same schema into a pattern digest rooted at startField. checkDocument clears the
 * shared error list, traverses, resets the validator and returns what addError collected; addError
 * classifies each message through the static entries table, which findSeverity fills once from the
 * validator's message bundle. The query methods descend the startField digest along the ancestor
 * chain and reuse instance scratch fields, so one instance serves one call at a time.
 */
package com.obdelio.xml.rng.validate;

import com.thaiopensource.relaxng.impl.RngProperty;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.Validator;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.validate.AttributeDefaultValue;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xml.validate.IdRefItem;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.SubDocumentType;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Contains all schema digest information stored for a XML document.
 */ 
public class SubDocumentTypeImpl 
    implements SubDocumentType, ErrorHandler
{
    /**
     * Schema the validator and the pattern digest are both built from.
     */
    private Schema schema;
    /**
     * Stays null when the constructor got no URL, otherwise a one-element array.
     */
    private URL[] schemaURLs;

    /**
     * Built once and reset after every check so it can be reused across documents.
     */
    private Validator validator;
    /**
     * Turns an element tree into SAX events for the validator and maps reported line numbers back
     * to elements.
     */
    private SAXTraversal traversal;
    /**
     * Filled by the ErrorHandler callbacks during checkDocument and cleared at the start of each
     * check.
     */
    private ArrayList<DiagnosticImpl> errors;

    private Builder builder;
    /**
     * Synthetic root field whose child element fields are the elements allowed at document root.
     */
    private ElementField startField;

    private PrefixEntry[] declaredPrefixes;
    /**
     * Computed lazily by getTargetNamespaces and cached.
     */
    private Namespace[] targetNamespaces;

    /**
     * Scratch list reused by getElementType and lookupElementAttribute, holding the element first
     * and the topmost ancestor last.
     */
    private ArrayList<Element> ancestorList = new ArrayList<Element>();
    /**
     * Scratch result of getStructure calls, overwritten at each level of a descent.
     */
    private Structure structure = new Structure();
    /**
     * One-slot node array used to match the topmost ancestor as the sole child of startField.
     */
    private Node[] nodes = new Node[1];

    private static final Attribute[] NO_ATTRIBUTES = new Attribute[0];

    public SubDocumentTypeImpl(Schema schema, URL schemaURL) 
        throws TranslatorException
    {
        this.schema = schema;

        schemaURLs = null;
        if (schemaURL != null) {
            schemaURLs = new URL[] {schemaURL};
        }

        // -----------------------------------------------------------------
        // Validator.
        // -----------------------------------------------------------------

        PropertyMapBuilder pb = new PropertyMapBuilder();
        // Registers this object so that validation problems arrive at warning, error and
        // fatalError instead of being thrown.
        ValidateProperty.ERROR_HANDLER.put(pb, this);

        // Check ID/IDREF attributes.
        RngProperty.CHECK_ID_IDREF.add(pb);

        // The validator is created after the ID/IDREF check is added, so ID errors are reported
        // through the same handler.
        validator = schema.createValidator(pb.toPropertyMap());

        traversal = new SAXTraversal();
        // Every event the traversal emits goes straight to the validator.
        traversal.setContentHandler(validator.getContentHandler());

        // -----------------------------------------------------------------

        errors = new ArrayList<DiagnosticImpl>();

        // -----------------------------------------------------------------
        // Derivative-based digest of document schema.
        // -----------------------------------------------------------------

        builder = new Builder();
        Translator translator = new Translator();
        // The translator returns the start pattern and also records the prefixes declared in the
        // schema, read again below.
        Pattern start = translator.translate(schema, builder);

        // Wrapping the start pattern as the content of a dummy element lets root lookups reuse the
        // same child-field machinery as any other element.
        startField = new ElementField(
            new SingleNameClass(Name.get("__start__")),
            start, builder
        );

        declaredPrefixes = translator.getDeclaredPrefixes();
        targetNamespaces = null;
    }

    public Schema getSchema()
    {
        return schema;
    }

    public ElementField getStartField()
    {
        return startField;
    }

    //------------------------------------------------------------------------
    // com.obdelio.xml.validate.SubDocumentType.
    //------------------------------------------------------------------------

    public SchemaKind getSchemaKind()
    {
        return SchemaKind.RNG;
    }

    public Namespace[] getTargetNamespaces()
    {
        // Namespaces come from the names of root candidates in first-seen order, without
        // duplicates; candidates with no field name are skipped.
        if (targetNamespaces == null) {
            ArrayList<Namespace> array = new ArrayList<Namespace>();

            ElementField[] children = startField.childElementFields;
            for (int i = 0; i < children.length; ++i) {
                Name name = children[i].getFieldName();
                if (name != null) {
                    Namespace ns = name.namespace;
                    if (!array.contains(ns)) {
                        array.add(ns);
                    }
                }
            }

            targetNamespaces = new Namespace[array.size()];
            array.toArray(targetNamespaces);
        }

        return targetNamespaces;
    }

    public URL[] getSchemaURLs()
    {
        return schemaURLs;
    }

    public PrefixEntry[] getSchemaDeclaredPrefixes()
    {
        return declaredPrefixes;
    }

    public Diagnostic[] checkDocument(Element root)
    {
        // Cleared first so the returned array holds only this call's problems.
        errors.clear();

        try {
            traversal.traverse(root, null);
        } catch (SAXTraversalException e) {
            // A traversal failure carries a line number; it becomes a diagnostic only if that line
            // maps back to an element.
            Element culprit = traversal.getElementAt(e.getLineNumber());
            if (culprit != null) {
                errors.add(
                    new DiagnosticImpl(
                        culprit, e.getMessage(), 
                        Diagnostic.Severity.SEMANTIC_ERROR
                    )
                );
            }
        } catch (SAXException e) {
            // Nothing.
        } finally {
            // Reset in finally so that a fatal error does not leave the validator mid-document for
            // the next call.
            validator.reset();
        }

        Diagnostic[] result = new Diagnostic[errors.size()];
        errors.toArray(result);
        return result;
    }

    public Name[] getRootElementNames()
    {
        // Only root candidates with a single fixed name can be listed; other name classes are
        // skipped.
        ElementField[] children = startField.childElementFields;

        Name[] result = new Name[children.length];

        int index = 0;
        for (ElementField child : children) {
            NameClassBase nc = child.nameClass;
            if (nc instanceof SingleNameClass) {
                result[index++] = ((SingleNameClass) nc).name;
            }
        }
        // Example: three candidates, one not a SingleNameClass, gives index 2, so the array is
        // trimmed to two names.
        if (index != result.length) {
            result = ArrayUtil.trimToSize(result, index);
        }
        return result;
    }

    public ElementType[] getElementType(Name name)
    {
        // Identity maps are used because the field graph can revisit the same field; visited stops
        // the recursion there, and found keeps each match once.
        IdentityHashMap<ElementField,ElementField> visited = 
            new IdentityHashMap<ElementField,ElementField>();

        IdentityHashMap<ElementField,ElementField> found = 
            new IdentityHashMap<ElementField,ElementField>();

        doGetElementType(name, startField, visited, found);

        int numElements = found.size();
        if (numElements == 0) {
            // Returns null rather than an empty array when no field accepts the name.
            return null;
        }

        ElementType[] result = new ElementType[numElements];
        found.values().toArray(result);
        return result;
    }

    private static final void doGetElementType(
        Name name, ElementField field,
        Map<ElementField,ElementField> visited, 
        Map<ElementField,ElementField> found) 
    {
        // Depth-first walk that marks a field before visiting its children, so a field reachable
        // from itself is processed once.
        if (visited.containsKey(field)) {
            return;
        }
        visited.put(field, field);

        // A field matches when its name class accepts the name; its children are searched whether
        // or not it matched.
        if (field.nameClass.containsName(name)) {
            found.put(field, field);
        }

        ElementField[] children = field.childElementFields;
        for (ElementField child : children) {
            doGetElementType(name, child, visited, found);
        }
    }

    public ElementType getElementType(
        Element element, Element context)
    {
        // Collects the element and its ancestors up to and including context, or up to the top if
        // context is not an ancestor.
        ancestorList.clear();
        for (Element e = element; e != null; e = e.getParentElement()) {
            ancestorList.add(e);
            if (e == context) {
                break;
            }
        }

        int i = ancestorList.size()-1;
        Element e = ancestorList.get(i);
        
        // The topmost collected element is matched as the only child of startField, with no
        // attributes, which yields its field at index 0.
        nodes[0] = e;
        if (!startField.getStructure(
                NO_ATTRIBUTES, 0, nodes, 1, false, structure)) {
            return null;
        }
        // assert structure.childNodeItems[0] is an ElementField
        ElementField parent = (ElementField) structure.childNodeItems[0];
        
        // Example with list [grandchild, child, top]: i starts at 2; top's children are matched
        // and child's field is picked by its index; then child's children are matched and
        // grandchild's field is returned. Any level that fails to match gives null.
        for (; i >= 1; --i) {
            if (!parent.getStructure(e, true, structure)) {
                return null;
            }
            // assert structure.childNodeItems[j] is an ElementField
            Element child = ancestorList.get(i-1);
            int j = e.indexOfChild(child);
            parent = (ElementField) structure.childNodeItems[j];            
            e = child;
        }
        return parent;
    }

    public String getElementAttribute(
        Element element, Element context, 
        Name name, AttributeDefaultValue attrDefault)
    {
        // An attribute present on the element wins; the schema default is consulted only when it
        // is absent.
        String result = AttributeUtil.getAttribute(
            element, name, attrDefault
        );
        if (result == null) {
            ElementType elementType = getElementType(element, context);
            if (elementType != null) {
                Data value = elementType.getAttributeDefaultValue(name);
                if (value != null) {
                    // The default data is formatted in the element's own context.
                    result = value.formatData(element);
                }
            }
        }
        return result;
    }

    public String lookupElementAttribute(
        Element element, Element context, Name name,
        AttributeDefaultValue attrDefault)
    {
        // An attribute present on the element itself ends the lookup at once.
        String result = AttributeUtil.getAttribute(
            element, name, attrDefault
        );
        if (result != null) {
            return result;
        }

        ancestorList.clear();
        for (Element e = element; e != null; e = e.getParentElement()) {
            ancestorList.add(e);
            if (e == context) {
                break;
            }
        }

        int i = ancestorList.size()-1;
        Element e = ancestorList.get(i);

        // Stays null when the top element does not match; the walk then uses only attributes
        // present on the elements.
        ElementField parent = null;
        nodes[0] = e;
        if (startField.getStructure(
                NO_ATTRIBUTES, 0, nodes, 1, false, structure)) {
            // assert structure.childNodeItems[0] is an ElementField
            parent = (ElementField) structure.childNodeItems[0];
        }
        
        // Walks from the top down; each non-null value overwrites the last, so the deepest element
        // that has or defaults the attribute decides the result.
        for (; i >= 1; --i) {
            String s = getAttributeDefaulted(e, name, attrDefault, parent);
            if (s != null) {
                result = s;                    
            }

            Element child = ancestorList.get(i-1);
            if (parent != null) {
                if (parent.getStructure(e, true, structure)) {
                    // assert structure.childNodeItems[j] is an ElementField
                    int j = e.indexOfChild(child);
                    parent = (ElementField) structure.childNodeItems[j];            
                } else {
                    // Once a level fails to match, no deeper element gets schema defaults.
                    parent = null;
                }
            }
            e = child;
        }

        // After the loop e is the element itself, checked last so that its own value has priority.
        String s = getAttributeDefaulted(e, name, attrDefault, parent);
        if (s != null) {
            result = s;                    
        }

        return result;
    }

    /**
     * Same lookup as getElementAttribute, but against an element type already found, which may be
     * null.
     */
    private static final String getAttributeDefaulted(
        Element element, Name name, AttributeDefaultValue attrDefault, 
        ElementType elementType)
    {
        String result = AttributeUtil.getAttribute(
            element, name, attrDefault
        );
        if (result == null) {
            if (elementType != null) {
                Data value = elementType.getAttributeDefaultValue(name);
                if (value != null) {
                    result = value.formatData(element);
                }
            }
        }
        return result;
    }

    public Element[] findElementById(
        Element root, Element context, String id, boolean ignoreNamespaces)
    {
        IdFinder finder = new IdFinder(this);
        return finder.find(root, context, id);
    }

    public void collectIds(
        Element root, Element context, Map<String,IdEntry> ids)
    {
        // The map is emptied first, so it ends up holding only this tree's IDs; the collector gets
        // no idref list.
        if (!ids.isEmpty()) {
            ids.clear();
        }

        IdCollector collector = new IdCollector(this);
        collector.collect(root, context, ids, null);
    }

    public void collectIdRefs(
        Element root, Element context, List<IdRefItem> idrefs)
    {
        // Same pattern as collectIds: the list is emptied first and the collector gets no id map.
        if (!idrefs.isEmpty()) {
            idrefs.clear();
        }

        IdCollector collector = new IdCollector(this);
        collector.collect(root, context, null, idrefs);
    }

    //------------------------------------------------------------------------
    // org.xml.sax.ErrorHandler.
    //------------------------------------------------------------------------

    public void warning(SAXParseException e)
        throws SAXException
    {
        // Warnings and errors are recorded alike; their severity comes from the message text, not
        // from the callback used.
        addError(e);
    }

    public void error(SAXParseException e)
        throws SAXException
    {
        addError(e);
    }

    public void fatalError(SAXParseException e)
        throws SAXException
    {
        addError(e);
        // Rethrown after recording so that the traversal stops.
        throw e;
    }

    private void addError(SAXParseException e)
    {
        // The exception's line number is the key that the traversal maps back to an element; a
        // problem with no element is dropped.
        Element culprit = traversal.getElementAt(e.getLineNumber());
        if (culprit != null) {
            String description = e.getMessage();

            // Slot 0 receives the detail id and slot 1 an optional name argument, both set by
            // findSeverity.
            String[] details = new String[2];
            Diagnostic.Severity severity = 
                findSeverity(description, culprit, details);

            // Arguments are passed only when findSeverity extracted a quoted name.
            Object[] args = null;
            if (details[1] != null) {
                args = new Object[] {details[1]};
            }

            errors.add(
                new DiagnosticImpl(
                    culprit, description, severity, details[0], args
                )
            );
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    static private final class Entry
    {
        /**
         * Key of the message in the validator's resource bundle.
         */
        public final String id;
        public final Diagnostic.Severity severity;
        /**
         * Detail id given to the diagnostic; null means no name is extracted from the message.
         */
        public final String detailId;

        /**
         * Formatted bundle message and the distinguishing prefix or suffix, all filled once by
         * findSeverity.
         */
        public String format;
        public String prefix;
        public String suffix;

        public Entry(String id, Diagnostic.Severity severity, String detailId)
        {
            this.id = id;
            this.severity = severity;
            this.detailId = detailId;
        }
    }

    /**
     * Order matters: findSeverity returns the first entry whose prefix or suffix matches.
     */
    static private Entry[] entries = 
    {
        new Entry(
            "missing_id", 
            Diagnostic.Severity.INVALID_REFERENCE,
            "BROKEN_IDREF"
        ),
        new Entry(
            "duplicate_id", 
            Diagnostic.Severity.INVALID_REFERENCE,
            "DUPLICATE_ID"
        ),
        new Entry(
            "first_id", 
            Diagnostic.Severity.INVALID_REFERENCE,
            "ORIGINAL_ID"
        ),
        new Entry(
            "bad_attribute_value",
            Diagnostic.Severity.INVALID_DATA,
            "BAD_ATTRIBUTE_NAME"
        ),

        new Entry(
            "string_not_allowed", Diagnostic.Severity.INVALID_DATA, null
        ),
        
        new Entry(
            "id_no_tokens", Diagnostic.Severity.INVALID_DATA, null
        ),            
        new Entry(
            "id_multiple_tokens", Diagnostic.Severity.INVALID_DATA, null
        ),
        new Entry(
            "idref_no_tokens", Diagnostic.Severity.INVALID_DATA, null
        ),
        new Entry(
            "idref_multiple_tokens", Diagnostic.Severity.INVALID_DATA, null
        ), 
        new Entry(
            "idrefs_no_tokens", Diagnostic.Severity.INVALID_DATA, null
        ),
    };

    /**
     * Set before the bundle is read, so a missing bundle is not retried; no entry then gets a
     * prefix or suffix and every message falls to INVALID_STRUCTURE.
     */
    static private boolean initialized = false;

    static private Diagnostic.Severity findSeverity(
        String description, Element culprit, String[] details)
    {
        final String RNG_MESSAGES = 
            "com.thaiopensource.relaxng.impl.resources.Messages";

        if (!initialized) {
            initialized = true;

            ResourceBundle rb = null;
            try {
                rb = ResourceBundle.getBundle(RNG_MESSAGES);
            } catch (MissingResourceException e) {}

            if (rb != null) {
                // assert: tiny hashtable
                HashMap<String,Entry> idToEntry = new HashMap<String,Entry>();

                for (int i = 0; i < entries.length; ++i) {
                    Entry entry = entries[i];
                    idToEntry.put(entry.id, entry);
                }

                // Every argument is formatted as this character, so the spots where variable text
                // goes are marked in each formatted message; ten arguments cover indices 0 to 9.
                int placeholder = 0xeeee;
                Object[] args = new Object[] 
                {
                    // Enough 
                    Character.valueOf((char) placeholder),
                    Character.valueOf((char) placeholder),
                    Character.valueOf((char) placeholder),
                    Character.valueOf((char) placeholder),
                    Character.valueOf((char) placeholder),
                    Character.valueOf((char) placeholder),
                    Character.valueOf((char) placeholder),
                    Character.valueOf((char) placeholder),
                    Character.valueOf((char) placeholder),
                    Character.valueOf((char) placeholder),
                };

                ArrayList<String> formats = new ArrayList<String>();                
                
                for (Enumeration<String> e=rb.getKeys(); 
                     e.hasMoreElements();) {
                    String key = e.nextElement();

                    // Every message in the bundle is formatted, not just the tabled ones, so that
                    // prefixes are tested for uniqueness against all of them.
                    String format = MessageFormat.format(rb.getString(key), args);
                    // Messages that format to nothing are left out of the candidate list.
                    if (format.length() == 0) {
                        format = null;
                    }
                    if (format != null) {
                        // Interning makes two keys with identical text share one object, so the
                        // identity tests below treat them as the same format.
                        format = format.intern();
                        formats.add(format);

                        Entry entry = idToEntry.get(key);
                        if (entry != null) {
                            entry.format = format;
                        }
                    }
                }
                idToEntry = null;
                
                // -----------------------------------------------------------

                String[] allFormats = new String[formats.size()];
                formats.toArray(allFormats);
                formats = null;

                // For each entry having a format, find a prefix (resp. 
                // suffix) that guarantees a unique match.
                //
                // Strategy:
                //
                // (1) Try a prefix of increasing length (resp. a suffix of 
                // increasing length) and stop as soon as the prefix (resp. 
                // suffix) contains a placeholder (since placeholders more 
                // or less replace variable parts of the messages).
                //
                // (2) If the prefix (resp. suffix) is unique, the entry
                // has been found.

                for (int e = 0; e < entries.length; ++e) {
                    Entry entry = entries[e];
                    if (entry.format == null) {
                        continue;
                    }

                    boolean found;
                    int length = entry.format.length();

                    // -------------------------------------------------------

                    for (int prefixEnd = 1; prefixEnd <= length; ++prefixEnd) {
                        String prefix = entry.format.substring(0, prefixEnd);
                        if (prefix.indexOf(placeholder) >= 0) {
                            break;
                        }

                        found = false;
                        for (int i = 0; i < allFormats.length; ++i) {
                            String format = allFormats[i];
                            if (format != entry.format && 
                                // Or if two entries contain the same message
                                // they would be both found for their most
                                // specific prefix.
                                format.startsWith(prefix)) {
                                
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            entry.prefix = prefix;
                            break;
                        }
                    }

                    // A suffix is searched only when no unique prefix exists; an entry with
                    // neither is never matched.
                    if (entry.prefix != null) {
                        continue;
                    }

                    // -------------------------------------------------------

                    for (int suffixStart = length-1; 
                         suffixStart >= 0; --suffixStart) {
                        String suffix = entry.format.substring(suffixStart);
                        if (suffix.indexOf(placeholder) >= 0) {
                            break;
                        }

                        found = false;
                        for (int i = 0; i < allFormats.length; ++i) {
                            String format = allFormats[i];
                            if (format != entry.format && 
                                format.endsWith(suffix)) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            entry.suffix = suffix;
                            break;
                        }
                    }
                }
            }
        }

        for (int e = 0, len = entries.length; e < len; ++e) {
            Entry entry = entries[e];

            // Descriptions are matched against the precomputed prefix or suffix because the
            // message arguments make exact comparison impossible.
            if ((entry.prefix != null && description.startsWith(entry.prefix)) ||
                (entry.suffix != null && description.endsWith(entry.suffix))) {

                // Name extraction happens only for entries with a detail id and when the caller
                // passed a details array.
                if (entry.detailId != null && details != null) {
                    details[0] = entry.detailId;
                    details[1] = null;

                    // Parse something like:
                    //
                    // missing_id = "xyz" from namespace "urn:abc"

                    int start = description.indexOf('"');
                    // The text between the first pair of quotes becomes the argument; an empty
                    // quoted string leaves details[1] null.
                    if (start >= 0) {
                        int end = description.indexOf('"', start+1);
                        if (end > start+1) {
                            details[1] = description.substring(start+1, end);
                            
                            String prefix = " from namespace \"";

                            start = description.indexOf(prefix, end+1);
                            // The namespace clause counts only if it starts right after the
                            // closing quote.
                            if (start == end+1) {
                                int end2 = description.indexOf(
                                    '"', start+prefix.length()
                                );
                                if (end2 > start+prefix.length()) {
                                    String namespace = 
                                        description.substring(
                                            start+prefix.length(), end2
                                        );
                                    try {
                                        // With a namespace, the argument is replaced by the
                                        // qualified name formatted for the culprit; if that fails,
                                        // the plain local name stays.
                                        details[1] = 
                                            Name.get(namespace, details[1])
                                                .format(true, culprit);
                                    } catch (Exception ignored) {}
                                }
                            }
                        }
                    }
                }
                
                return entry.severity;
            }                
        }

        // Any message that matches no entry is classed as a structure error.
        return Diagnostic.Severity.INVALID_STRUCTURE;
    }
}
