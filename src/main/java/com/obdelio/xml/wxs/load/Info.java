/*
 * Abstract base for the loader objects that each stand for one element of an XML Schema document,
 * linked through parent references to a SchemaInfo at the root. Each object records its source
 * element through init(), and the prefix lookups and getLocation() read that element, so init()
 * has to run before them. Most of the code is helpers that turn raw schema attribute text into
 * typed values: names, namespaces, URLs, wildcards, occurrence bounds, flag sets and booleans.
 * Absent or unrecognised text makes them return the caller's default rather than report an error.
 * Static helpers load a schema through InfoLoader and move registered components from one
 * SchemaInfo into another, warning when a name arrives from a different schema file. The particle
 * conversion methods here only report an error, and subclasses can override them.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.NameWildcard;
import com.obdelio.xml.wxs.validate.Particle;
import com.obdelio.xml.wxs.validate.Wildcard;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.IdentityHashMap;
import java.util.Iterator;

import org.xml.sax.SAXException;

/**
 * Implements NamespacePrefixMap by delegating to the peer element, so an Info can be passed where
 * a prefix map is needed, as moveInfo does when it formats a name, and prefixes resolve as
 * declared in scope on the schema element.
 */
abstract class Info implements NamespacePrefixMap
{
    /**
     * Only the parent link is set here. peerElement and name stay null until init() or subclass
     * code assigns them.
     */
    protected Info(Info parent_)
    {
        parent = parent_;
    }

    // ------------------------------------------------------------------
    // Info
    // ------------------------------------------------------------------

    public Element peerElement;
    /*
     * The XML element used to create this Info object.
     */

    public Info parent;
    /*
     * The parent Info object or null. The root of the chain of parents is
     * the SchemaInfo.
     */

    public Name name;
    /*
     * The name of a "named" component. Used as the key when the component
     * is registered in a SchemaInfo.
     */

    public void init(Element schemaElement, SchemaInfo schema, LoadContext lc,
                     SchemaErrors warnings, SchemaErrors errors)
    {
        // getLocation, prefixToNamespace and namespaceToPrefixes all dereference peerElement, so
        // they throw NullPointerException if called before this assignment.
        peerElement = schemaElement;
    }
    /*
     * init() only records the peer element. In particular init() does not
     * recurse.
     */

    public final String getType()
    {
        // May be "schema", "element", "complexType", "all", "choice" etc.

        String fqcn = getClass().getName();

        // Strips the package and the trailing 4 characters of the simple class name, then
        // lowercases the first letter. Example: "com.obdelio.xml.wxs.load.ComplexTypeInfo" gives
        // pos at "C", c0 'c' and suffix "omplexType", so "complexType". This only works for
        // subclasses whose simple name ends with a 4-letter suffix such as "Info".
        int pos = fqcn.lastIndexOf('.') + 1;

        char c0 = Character.toLowerCase(fqcn.charAt(pos));
        String suffix = fqcn.substring(pos + 1, fqcn.length() - 4);
        // The leading empty string makes this string concatenation; without it, char plus String
        // would still concatenate, but the explicit form keeps c0 from being taken as a number.
        return "" + c0 + suffix;
    }

    /**
     * This can differ from getSchemaURL(), which reports the root SchemaInfo's element location
     * instead of this element's own source.
     */
    public final URL getLocation()
    {
        return peerElement.getSourceURL();
    }
    /*
     * Returns the URL of the actual file in which this Info object was
     * defined.
     */

    // ------------------------------------------------------------------
    // NamespacePrefixMap
    // ------------------------------------------------------------------

    public Namespace prefixToNamespace(String prefix)
    {
        // Resolution uses the namespace declarations in scope on the peer schema element, not
        // those of any instance document.
        return peerElement.prefixToNamespace(prefix);
    }

    /**
     * Same delegation as prefixToNamespace, in the reverse direction.
     */
    public String[] namespaceToPrefixes(Namespace namespace)
    {
        return peerElement.namespaceToPrefixes(namespace);
    }

    // ------------------------------------------------------------------

    public final SchemaInfo getSchema()
    {
        // Walks up parent links until one is null, so the loop runs once per ancestor, and an
        // object with no parent is returned as itself.
        Info info = this;

        while (true) {
            if (info.parent == null) {
                break;
            }
            info = info.parent;
        }

        // The cast assumes the root of every chain is a SchemaInfo; any other root type throws
        // ClassCastException here.
        return (SchemaInfo) info;
    }

    public final URL getSchemaURL()
    {
        // Because moveInfo does not change parent links, a component moved into another SchemaInfo
        // still reports the URL of the schema it was loaded from.
        return getSchema().getLocation();
    }

    // ------------------------------------------------------------------

    protected static SchemaInfo loadSchema(URL locationURL,
                                           Namespace targetNamespace,
                                           LoadContext lc,
                                           SchemaErrors warnings,
                                           SchemaErrors errors)
        throws IOException, SAXException
    {
        // A new loader is created for each call, so warnings and errors from one load never carry
        // into another.
        InfoLoader loader = new InfoLoader();

        SchemaInfo result = null;

        // IOException or SAXException thrown by load propagate to the caller before anything is
        // appended to warnings or errors.
        result = loader.load(locationURL, targetNamespace, lc);

        SchemaError[] messages = loader.getWarnings();

        // Warnings are forwarded whether or not the load succeeded.
        for (int i = 0; i < messages.length; ++i) {
            warnings.append(messages[i]);
        }

        // Loader errors are copied only when load returns null; if a schema object is returned,
        // any errors the loader holds are not forwarded. A null return is how callers learn the
        // load failed.
        if (result == null) {
            messages = loader.getErrors();

            for (int i = 0; i < messages.length; ++i) {
                errors.append(messages[i]);
            }
        }

        return result;
    }

    protected static void moveInfo(SchemaInfo from, SchemaInfo to,
                                   SchemaErrors warnings)
    {
        // Prefix preferences from the source schema are merged into the destination before any
        // component is moved.
        to.declaredPrefixes =
            PrefixPreferences.merge(to.declaredPrefixes, from.declaredPrefixes);

        // Source URLs are combined without repeating any URL already in the destination's list.
        to.sourceURLs = mergeURLs(to.sourceURLs, from.sourceURLs);

        // May cause "sch-props-correct.2"

        // ElementInfo

        Iterator<ElementInfo> values = from.elementInfo.values().iterator();

        // The same steps are repeated below for each component kind: put into the destination map
        // keyed by name, warn if the put replaced an entry, then clear the source. Each kind has
        // its own map, so an element and a type with the same name do not collide.
        while (values.hasNext()) {
            ElementInfo oldInfo = values.next();

            // put returns the previous entry, so the incoming component always wins and the
            // earlier one is dropped from the map.
            ElementInfo x = to.elementInfo.put(oldInfo.name, oldInfo);

            if (x != null) {
                // A replaced entry only warns when the two came from different schema files. If
                // both come from the same file, for example because the same document was reached
                // twice, the replacement is silent.
                if (!x.getSchemaURL().equals(oldInfo.getSchemaURL())) {
                    // The warning is attached to the destination schema and names the duplicate
                    // through the incoming component, which also serves as its prefix map.
                    warnings.append(to, // XxxInfo of destination
                                    "sch-props-correct.2",
                                    "duplicateElement",
                                    oldInfo.name.format(false, oldInfo));
                }
            }
        }

        // Clearing the source keeps each component registered in one SchemaInfo only.
        from.elementInfo.clear();

        // AttributeInfo

        Iterator<AttributeInfo> values2 = from.attributeInfo.values().iterator();

        while (values2.hasNext()) {
            AttributeInfo oldInfo = values2.next();

            // Attribute declarations follow the same replace-and-warn rule as elements, in their
            // own name space.
            AttributeInfo x = to.attributeInfo.put(oldInfo.name, oldInfo);

            if (x != null) {
                if (!x.getSchemaURL().equals(oldInfo.getSchemaURL())) {
                    warnings.append(to, // XxxInfo of destination
                                    "sch-props-correct.2",
                                    "duplicateAttribute",
                                    oldInfo.name.format(false, oldInfo));
                }
            }
        }

        from.attributeInfo.clear();

        // TypeInfo

        Iterator<TypeInfo> values3 = from.typeInfo.values().iterator();

        while (values3.hasNext()) {
            TypeInfo oldInfo = values3.next();

            // Types are keyed by name alone, so a simple and a complex type with the same name
            // replace each other.
            TypeInfo x = to.typeInfo.put(oldInfo.name, oldInfo);

            if (x != null) {
                if (!x.getSchemaURL().equals(oldInfo.getSchemaURL())) {
                    warnings.append(to, // XxxInfo of destination
                                    "sch-props-correct.2",
                                    "duplicateType",
                                    oldInfo.name.format(false, oldInfo));
                }
            }
        }

        from.typeInfo.clear();

        // GroupInfo

        Iterator<GroupInfo> values4 = from.groupInfo.values().iterator();

        while (values4.hasNext()) {
            GroupInfo oldInfo = values4.next();

            // Model groups follow the same replace-and-warn rule.
            GroupInfo x = to.groupInfo.put(oldInfo.name, oldInfo);

            if (x != null) {
                if (!x.getSchemaURL().equals(oldInfo.getSchemaURL())) {
                    warnings.append(to, // XxxInfo of destination
                                    "sch-props-correct.2",
                                    "duplicateGroup",
                                    oldInfo.name.format(false, oldInfo));
                }
            }
        }

        from.groupInfo.clear();

        // AttributeGroupInfo

        Iterator<AttributeGroupInfo> values5 = from.attributeGroupInfo.values().iterator();

        while (values5.hasNext()) {
            AttributeGroupInfo oldInfo = values5.next();

            // Attribute groups follow the same replace-and-warn rule.
            AttributeGroupInfo x = to.attributeGroupInfo.put(oldInfo.name, oldInfo);

            if (x != null) {
                if (!x.getSchemaURL().equals(oldInfo.getSchemaURL())) {
                    warnings.append(to, // XxxInfo of destination
                                    "sch-props-correct.2",
                                    "duplicateAttributeGroup",
                                    oldInfo.name.format(false, oldInfo));
                }
            }
        }

        from.attributeGroupInfo.clear();

        // NotationInfo

        Iterator<NotationInfo> values6 = from.notationInfo.values().iterator();

        while (values6.hasNext()) {
            NotationInfo oldInfo = values6.next();

            // Notations follow the same replace-and-warn rule, and the clear below leaves all six
            // source maps empty.
            NotationInfo x = to.notationInfo.put(oldInfo.name, oldInfo);

            if (x != null) {
                if (!x.getSchemaURL().equals(oldInfo.getSchemaURL())) {
                    warnings.append(to, // XxxInfo of destination
                                    "sch-props-correct.2",
                                    "duplicateNotation",
                                    oldInfo.name.format(false, oldInfo));
                }
            }
        }

        from.notationInfo.clear();
    }

    private final static URL[] mergeURLs(URL[] some, URL[] more)
    {
        // When either side is null or empty, the other array is returned as it is, with no new
        // array built, so the result may be the same array object as an argument.
        if (some == null || some.length == 0) {
            return more;
        }

        if (more == null || more.length == 0) {
            return some;
        }

        // ---

        URL[] result = new URL[some.length + more.length];
        // The result starts with every entry of some, in order, and has room for all of more.
        System.arraycopy(some, 0, result, 0, some.length);
        int count = some.length;

        for (int i = 0; i < more.length; ++i) {
            URL morei = more[i];
            boolean add = true;

            // Each URL of more is tested only against the entries of some, using URL.equals.
            for (int j = 0; j < some.length; ++j) {
                if (some[j].equals(morei)) {
                    add = false;
                    break;
                }
            }

            if (add == true) {
                result[count++] = morei;
            }
        }

        // The array is trimmed when duplicates were skipped. Example: some [a, b] and more [b, c]
        // give a 4-slot array holding a, b, c, so count 3 and a trimmed copy of length 3.
        if (count != result.length) {
            URL[] result2 = new URL[count];
            System.arraycopy(result, 0, result2, 0, count);
            result = result2;
        }

        return result;
    }

    /**
     * Returns the first direct child element with the given name, or null. Text and other node
     * types are skipped, and grandchildren are never searched.
     */
    protected static Element getChild(Element parent, Name name)
    {
        for (Node child = parent.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element element = (Element) child;

                // Names are compared by reference, so the caller must pass the same Name object
                // the element carries, such as one of the constants below.
                if (element.getName() == name) {
                    return element;
                }
            }
        }

        return null;
    }

    /**
     * Decides the namespace of a declared element or attribute name from its form attribute, its
     * position and the schema's form defaults.
     */
    protected Namespace getTargetNamespace(Element targetElement,
                                           boolean attribute,
                                           SchemaInfo schemaInfo)
    {
        boolean form = false;
        boolean fromForm = false;

        // form is read only when present; an unrecognised value falls back to false, which still
        // counts as an explicit form and so yields no namespace.
        if (targetElement.getAttribute(_FORM) != null) {
            form = getFormAttribute(targetElement, _FORM, false);
            fromForm = true;
        }

        Namespace result;

        // Declarations whose parent is the schema or a redefine, and ref declarations, always take
        // the schema's target namespace; form is not consulted for them.
        if (parent instanceof SchemaInfo ||
            parent instanceof RedefineInfo ||
            targetElement.hasAttribute(_REF)) {

            result = schemaInfo.targetNamespace;

        } else if ((fromForm && form) ||
                   (!fromForm && !attribute && schemaInfo.elementFormQualified) ||
                   (!fromForm && attribute && schemaInfo.attributeFormQualified)) {

            result = schemaInfo.targetNamespace;
        } else {
            result = Namespace.NONE;
        }

        return result;
    }

    /**
     * The value is trimmed and must be a valid NCName, so a value containing a colon such as "a:b"
     * yields the default. A valid value is paired with the given namespace.
     */
    protected static Name getNCNameAttribute(Element element,
                                             Name attr, Namespace namespace,
                                             Name defaultValue)
    {
        String value = element.getAttribute(attr);

        if (value == null) {
            return defaultValue;
        } else {
            value = value.trim();

            if (XMLText.isNCName(value)) {
                return Name.get(namespace, value);
            } else {
                return defaultValue;
            }
        }
    }

    protected static String getNamespaceURIAttribute(Element element,
                                                     Name attr,
                                                     String defaultValue)
    {
        // A present but empty value is treated the same as an absent one and yields the default.
        String value = element.getAnyURIAttribute(attr, null);

        if (value == null || value.length() == 0) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * Resolves the attribute value against base through XMLCatalogs. A malformed value or a null
     * result from the resolver yields the default, and an absent attribute yields it without any
     * resolution.
     */
    protected static URL getResolvedURLAttribute(Element el, Name attr,
                                                 URL base,
                                                 URL defaultValue)
    {
        String value = el.getAnyURIAttribute(attr, null);

        if (value == null) {
            return defaultValue;
        }

        URL resolved = null;

        try {
            resolved = XMLCatalogs.resolveURI(value, base);
        } catch (MalformedURLException ignored) {
            resolved = null;
        }

        return (resolved != null) ? resolved : defaultValue;
    }

    protected static NameWildcard getNameWildcardAttribute(Element element,
                                                           Name attr,
                                                           Namespace targetNamespace,
                                                           NameWildcard defaultValue)
    {
        // A custom wildcard declared in the element's annotation takes precedence, even when the
        // attribute is also present.
        NameWildcard custom = createCustomNameWildcard(element);

        if (custom != null) {
            return custom;
        }

        // ---

        String value = element.getAttribute(attr);

        if (value == null) {
            return defaultValue;
        } else {
            String[] split = XMLText.splitList(value);

            // A value with no tokens, such as one made only of spaces, yields the default.
            if (split.length == 0) {
                return defaultValue;

            } else if (split.length == 1 && "##any".equals(split[0])) {
                // "##any" and "##other" are special only as the sole token. Inside a longer list
                // "##any" is not recognised and is passed to Namespace.get like any other string.
                return NameWildcard.ANY;

            } else if (split.length == 1 && "##other".equals(split[0])) {
                return new NameWildcard(targetNamespace);

            } else {
                // The identity table drops repeated namespaces. Example: with target namespace T,
                // "##targetNamespace ##local T" gives {T, NONE} when the literal T resolves to the
                // same Namespace object as the target.
                IdentityLinearHashtable<Namespace, Namespace> nsSet =
                    new IdentityLinearHashtable<Namespace, Namespace>();

                for (int i = 0; i < split.length; ++i) {
                    String item = split[i];
                    Namespace ns;

                    if ("##targetNamespace".equals(item)) {
                        ns = targetNamespace;
                    } else if ("##local".equals(item)) {
                        ns = Namespace.NONE;
                    } else {
                        ns = Namespace.get(item);
                    }

                    nsSet.put(ns, ns);
                }

                Namespace[] namespaces = new Namespace[nsSet.size()];
                nsSet.copyElementsInto(namespaces);

                return new NameWildcard(namespaces);
            }
        }
    }

    /**
     * Extension attribute looked up on xsd:appinfo; it is in its own namespace, not the XSD
     * namespace.
     */
    private static final Name NAME_WILDCARD_ATTR =
        Name.get(Namespace.get("http://www.obdelio.com/xmleditor/namespace/extension"),
                 "NameWildcard");

    /**
     * Only the first child element is examined, so the annotation must come before any other child
     * element. The first appinfo carrying the attribute decides the result, and any later appinfo
     * elements are not read.
     */
    private static NameWildcard createCustomNameWildcard(Element element)
    {
        Element annotation = element.getChildElement(0);

        if (annotation != null && annotation.getName() == XSD_ANNOTATION) {
            Node child = annotation.getFirstChild();

            while (child != null) {
                if (child.getType() == Node.Type.ELEMENT) {
                    Element appinfo = (Element) child;

                    if (appinfo.getName() == XSD_APPINFO) {
                        // Look for an xsd:appinfo having a NameWildcard
                        // extension attribute whose value is the fully
                        // qualified name of a NameWildcard subclass.

                        String fqcn = appinfo.getAttribute(NAME_WILDCARD_ATTR);

                        if (fqcn != null) {
                            NameWildcard nameWildcard = null;

                            try {
                                // The class is loaded through this class's loader without running
                                // its static initialisers yet, and is instantiated through its
                                // no-argument constructor.
                                Class<?> clazz =
                                    Class.forName(fqcn, false,
                                                  Info.class.getClassLoader());
                                if (NameWildcard.class.isAssignableFrom(clazz)) {
                                    nameWildcard =
                                        clazz.asSubclass(NameWildcard.class)
                                        .getDeclaredConstructor().newInstance();
                                }

                            } catch (Exception ignored) {
                                // A missing class, a class that is not a NameWildcard, or a failed
                                // constructor all give null, which the caller treats as no custom
                                // wildcard and falls back to the attribute.
                                nameWildcard = null;
                            }

                            return nameWildcard;
                        }
                    }
                }

                child = child.getNextSibling();
            }
        }

        return null; // Unspecified
    }

    protected static Wildcard.ProcessContents getProcessContentsAttribute(Element element,
                                                                          Name attribute,
                                                                          Wildcard.ProcessContents defaultValue)
    {
        // The trimmed value must match one of the three keywords exactly, case included; anything
        // else yields the default.
        String value = element.getAttribute(attribute);

        if (value == null) {
            return defaultValue;
        } else {
            value = value.trim();

            if ("skip".equals(value)) {
                return Wildcard.ProcessContents.SKIP;
            } else if ("lax".equals(value)) {
                return Wildcard.ProcessContents.LAX;
            } else if ("strict".equals(value)) {
                return Wildcard.ProcessContents.STRICT;
            } else {
                return defaultValue;
            }
        }
    }

    /**
     * Negative numbers and unparsable text both yield the default. Parse failures are first mapped
     * to -1 so they go through the same check. Example: "07" gives 7, while "-3", "abc" and values
     * beyond the int range give the default.
     */
    protected static int getNonNegativeIntAttribute(Element element,
                                                    Name attribute,
                                                    int defaultValue)
    {
        String value = element.getAttribute(attribute);

        if (value == null) {
            return defaultValue;
        } else {
            value = value.trim();
            int result = 0;

            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
                result = -1;
            }

            return (result >= 0) ? result : defaultValue;
        }
    }

    protected static int getMaxOccursAttribute(Element element,
                                               Name attribute,
                                               int defaultValue)
    {
        String value = element.getAttribute(attribute);

        if (value == null) {
            return defaultValue;
        } else {
            value = value.trim();

            // -1 encodes "unbounded", matching the check at the top of checkOccurs. Any other text
            // goes through the same rules as getNonNegativeIntAttribute.
            if ("unbounded".equals(value)) {
                return -1;
            } else {
                int result = 0;

                try {
                    result = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                    result = -1;
                }

                return (result >= 0) ? result : defaultValue;
            }
        }
    }

    protected Name getQNameAttribute(Element element, Name attribute,
                                     Name defaultValue)
    {
        String value = element.getAttribute(attribute);

        if (value == null) {
            return defaultValue;
        }

        // The value is parsed as a QName with prefixes resolved against the attribute's own
        // element. An unparsable value yields the default.
        Name result = Name.parse(value.trim(), false, element);

        if (result == null) {
            return defaultValue;
        }

        // When the root schema's inheritsTargetNamespace flag is set, a name with no namespace is
        // moved into that schema's targetNamespace, keeping its local part.
        if (result.namespace == Namespace.NONE) {
            SchemaInfo schemaInfo = getSchema();

            if (schemaInfo.inheritsTargetNamespace) {
                result = Name.get(schemaInfo.targetNamespace, result.localPart);
            }
        }

        return result;
    }

    protected Name[] getQNamesAttribute(Element element, Name attribute,
                                        Name[] defaultValue)
    {
        String value = element.getAttribute(attribute);

        if (value == null) {
            return defaultValue;
        }

        // Each whitespace-separated token is parsed as a QName; the same no-namespace rewrite as
        // getQNameAttribute applies to each one.
        String[] split = XMLText.splitList(value);

        if (split.length == 0) {
            return defaultValue;
        }

        // ---

        Name[] result = new Name[split.length];
        // The schema is looked up lazily, at most once, and only if some token has no namespace.
        SchemaInfo schemaInfo = null;

        for (int i = 0; i < split.length; ++i) {
            Name name = Name.parse(split[i], false, element);

            // One unparsable token makes the whole list yield the default, not a partial array.
            if (name == null) {
                return defaultValue;
            }

            if (name.namespace == Namespace.NONE) {
                if (schemaInfo == null) {
                    schemaInfo = getSchema();
                }

                if (schemaInfo.inheritsTargetNamespace) {
                    name = Name.get(schemaInfo.targetNamespace, name.localPart);
                }
            }

            result[i] = name;
        }

        return result;
    }

    protected boolean checkImportedNamespaces(Name[] name, SchemaInfo schemaInfo,
                                              SchemaErrors errors)
    {
        boolean ok = true;

        // Every name is checked even after a failure, so each unresolvable name adds its own
        // error.
        for (int i = 0; i < name.length; ++i) {
            if (!checkImportedNamespaces(name[i], schemaInfo, errors)) {
                ok = false;
            }
        }

        return ok;
    }

    protected boolean checkImportedNamespaces(Name name,
                                              SchemaInfo schemaInfo,
                                              SchemaErrors errors)
    {
        Namespace ns = name.namespace;

        // A name is accepted if its namespace is the XSD namespace, the schema's target namespace,
        // or one the schema imports. Example: an unprefixed reference in no namespace, inside a
        // schema with a target namespace that does not import the absent namespace, is rejected.
        if (ns != Namespace.XSD &&
            ns != schemaInfo.targetNamespace &&
            !schemaInfo.isImportedNamespace(ns)) {

            // The error carries the formatted name, its namespace and its local part.
            errors.append(this,
                          "src-resolve.4",
                          "cannotResolveQNameToComponent",
                          name.format(false, this),
                          ns,
                          name.localPart);

            return false;
        }

        return true;
    }

    protected static Use getUseAttribute(Element element, Name attribute,
                                         Use defaultValue)
    {
        // The trimmed keyword must match exactly; any other value, including a different case,
        // yields the default.
        String value = element.getAttribute(attribute);

        if (value == null) {
            return defaultValue;
        } else {
            value = value.trim();

            if ("optional".equals(value)) {
                return Use.OPTIONAL;
            } else if ("required".equals(value)) {
                return Use.REQUIRED;
            } else if ("prohibited".equals(value)) {
                return Use.PROHIBITED;
            } else {
                return defaultValue;
            }
        }
    }

    protected static boolean getFormAttribute(Element element, Name attribute,
                                              boolean defaultValue)
    {
        // "qualified" maps to true and "unqualified" to false; anything else yields the default.
        String value = element.getAttribute(attribute);

        if (value == null) {
            return defaultValue;
        } else {
            value = value.trim();

            if ("qualified".equals(value)) {
                return true;
            } else if ("unqualified".equals(value)) {
                return false;
            } else {
                return defaultValue;
            }
        }
    }

    protected static int getBlockAttribute(Element element, Name attribute,
                                           int defaultValue)
    {
        String value = element.getAttribute(attribute);

        if (value == null) {
            return defaultValue;
        }

        // Tokens are combined with bitwise OR, so repeats are harmless. Example: "extension
        // restriction" gives 1 | 2 = 3.
        String[] split = XMLText.splitList(value);

        if (split.length == 0) {
            return defaultValue;
        } else if (split.length == 1 && "#all".equals(split[0])) {
            // "#all" gives 1 + 2 + 4 = 7. It is recognised only as the sole token; mixed with
            // other tokens it counts as unknown and yields the default.
            return (EXTENSION + RESTRICTION + SUBSTITUTION);
        }

        int result = 0;

        for (int i = 0; i < split.length; ++i) {
            String item = split[i];

            if ("extension".equals(item)) {
                result = result|EXTENSION;
            } else if ("restriction".equals(item)) {
                result = result|RESTRICTION;
            } else if ("substitution".equals(item)) {
                result = result|SUBSTITUTION;
            } else {
                // Any unknown token discards the flags gathered so far and returns the default.
                return defaultValue;
            }
        }

        return result;
    }

    protected static int getFinalAttribute(Element element, Name attribute,
                                           int defaultValue)
    {
        String value = element.getAttribute(attribute);

        if (value == null) {
            return defaultValue;
        }

        String[] split = XMLText.splitList(value);

        if (split.length == 0) {
            return defaultValue;
        } else if (split.length == 1 && "#all".equals(split[0])) {
            // For final, "#all" covers the derivation flags but not SUBSTITUTION: 1 + 2 + 8 + 16 =
            // 27. Example: "list union" gives 8 | 16 = 24.
            return (EXTENSION + RESTRICTION + LIST + UNION);
        }

        int result = 0;

        for (int i = 0; i < split.length; ++i) {
            String item = split[i];

            if ("extension".equals(item)) {
                result = result|EXTENSION;
            } else if ("restriction".equals(item)) {
                result = result|RESTRICTION;
            } else if ("list".equals(item)) {
                result = result|LIST;
            } else if ("union".equals(item)) {
                result = result|UNION;
            } else {
                // As in getBlockAttribute, one unknown token makes the whole value yield the
                // default.
                return defaultValue;
            }
        }

        return result;
    }

    protected static boolean getBooleanAttribute(Element element,
                                                 Name attribute,
                                                 boolean defaultValue)
    {
        String value = element.getAttribute(attribute);

        if (value == null) {
            return defaultValue;
        } else {
            value = value.trim();

            // Accepts the four lexical forms of the XML Schema boolean type after trimming; any
            // other text, such as "yes", yields the default.
            if ("true".equals(value)) {
                return true;
            } else if ("false".equals(value)) {
                return false;
            } else if ("1".equals(value)) {
                return true;
            } else if ("0".equals(value)) {
                return false;
            } else {
                return defaultValue;
            }
        }
    }

    // ------------------------------------------------------------------

    /*
     * Flags used by the block and final attributes.
     */
    public static final int EXTENSION = 1; // derivation method
    /**
     * Each flag is a distinct power of two, so sums of flags equal their bitwise OR and any set
     * fits in one int.
     */
    public static final int RESTRICTION = 2; // derivation method
    public static final int SUBSTITUTION = 4; // element declaration block
    public static final int LIST = 8; // derivation method (simple type)
    public static final int UNION = 16; // derivation method (simple type)

    /**
     * Element names in the XSD namespace, used with the reference comparisons in getChild and
     * createCustomNameWildcard.
     */
    public static final Name XSD_ALL =
        Name.get(Namespace.XSD, "all");
    public static final Name XSD_ANNOTATION =
        Name.get(Namespace.XSD, "annotation");
    public static final Name XSD_APPINFO =
        Name.get(Namespace.XSD, "appinfo");
    public static final Name XSD_ANY_ATTRIBUTE =
        Name.get(Namespace.XSD, "anyAttribute");
    public static final Name XSD_ATTRIBUTE =
        Name.get(Namespace.XSD, "attribute");
    public static final Name XSD_ATTRIBUTE_GROUP =
        Name.get(Namespace.XSD, "attributeGroup");
    public static final Name XSD_CHOICE =
        Name.get(Namespace.XSD, "choice");
    public static final Name XSD_COMPLEX_TYPE =
        Name.get(Namespace.XSD, "complexType");
    public static final Name XSD_ELEMENT =
        Name.get(Namespace.XSD, "element");
    public static final Name XSD_GROUP =
        Name.get(Namespace.XSD, "group");
    public static final Name XSD_IMPORT =
        Name.get(Namespace.XSD, "import");
    public static final Name XSD_INCLUDE =
        Name.get(Namespace.XSD, "include");
    public static final Name XSD_NOTATION =
        Name.get(Namespace.XSD, "notation");
    public static final Name XSD_REDEFINE =
        Name.get(Namespace.XSD, "redefine");
    public static final Name XSD_SCHEMA =
        Name.get(Namespace.XSD, "schema");
    public static final Name XSD_SEQUENCE =
        Name.get(Namespace.XSD, "sequence");
    public static final Name XSD_SIMPLE_TYPE =
        Name.get(Namespace.XSD, "simpleType");
    public static final Name XSD_UNIQUE =
        Name.get(Namespace.XSD, "unique");
    public static final Name XSD_KEY =
        Name.get(Namespace.XSD, "key");
    public static final Name XSD_KEYREF =
        Name.get(Namespace.XSD, "keyref");
    public static final Name XSD_SELECTOR =
        Name.get(Namespace.XSD, "selector");
    public static final Name XSD_FIELD =
        Name.get(Namespace.XSD, "field");

    public static final Name XSD_COMPLEX_CONTENT =
        Name.get(Namespace.XSD, "complexContent");
    public static final Name XSD_SIMPLE_CONTENT =
        Name.get(Namespace.XSD, "simpleContent");
    public static final Name XSD_RESTRICTION =
        Name.get(Namespace.XSD, "restriction");
    public static final Name XSD_EXTENSION =
        Name.get(Namespace.XSD, "extension");

    public static final Name XSD_LIST =
        Name.get(Namespace.XSD, "list");
    public static final Name XSD_UNION =
        Name.get(Namespace.XSD, "union");

    public static final Name XSD_LENGTH =
        Name.get(Namespace.XSD, "length");
    public static final Name XSD_MIN_LENGTH =
        Name.get(Namespace.XSD, "minLength");
    public static final Name XSD_MAX_LENGTH =
        Name.get(Namespace.XSD, "maxLength");
    public static final Name XSD_PATTERN =
        Name.get(Namespace.XSD, "pattern");
    public static final Name XSD_ENUMERATION =
        Name.get(Namespace.XSD, "enumeration");
    public static final Name XSD_WHITE_SPACE =
        Name.get(Namespace.XSD, "whiteSpace");
    public static final Name XSD_MAX_INCLUSIVE =
        Name.get(Namespace.XSD, "maxInclusive");
    public static final Name XSD_MAX_EXCLUSIVE =
        Name.get(Namespace.XSD, "maxExclusive");
    public static final Name XSD_MIN_EXCLUSIVE =
        Name.get(Namespace.XSD, "minExclusive");
    public static final Name XSD_MIN_INCLUSIVE =
        Name.get(Namespace.XSD, "minInclusive");
    public static final Name XSD_TOTAL_DIGITS =
        Name.get(Namespace.XSD, "totalDigits");
    public static final Name XSD_FRACTION_DIGITS =
        Name.get(Namespace.XSD, "fractionDigits");

    public static final Name XSD_ANY =
        Name.get(Namespace.XSD, "any");
    public static final Name XSD_ANY_TYPE =
        Name.get(Namespace.XSD, "anyType");

    // ---

    public static final Name _ATTRIBUTE_FORM_DEFAULT =
        Name.get(Namespace.NONE, "attributeFormDefault");
    /**
     * Unprefixed schema attributes have no namespace, so these attribute names are all built in
     * Namespace.NONE.
     */
    public static final Name _BLOCK_DEFAULT =
        Name.get(Namespace.NONE, "blockDefault");
    public static final Name _DEFAULT =
        Name.get(Namespace.NONE, "default");
    public static final Name _ELEMENT_FORM_DEFAULT =
        Name.get(Namespace.NONE, "elementFormDefault");
    public static final Name _FINAL_DEFAULT =
        Name.get(Namespace.NONE, "finalDefault");
    public static final Name _FIXED =
        Name.get(Namespace.NONE, "fixed");
    public static final Name _FORM =
        Name.get(Namespace.NONE, "form");
    public static final Name _MAX_OCCURS =
        Name.get(Namespace.NONE, "maxOccurs");
    public static final Name _MIN_OCCURS =
        Name.get(Namespace.NONE, "minOccurs");
    public static final Name _NAME =
        Name.get(Namespace.NONE, "name");
    public static final Name _NAMESPACE =
        Name.get(Namespace.NONE, "namespace");
    public static final Name _PROCESS_CONTENTS =
        Name.get(Namespace.NONE, "processContents");
    public static final Name _PUBLIC =
        Name.get(Namespace.NONE, "public");
    public static final Name _REF =
        Name.get(Namespace.NONE, "ref");
    public static final Name _SCHEMA_LOCATION =
        Name.get(Namespace.NONE, "schemaLocation");
    public static final Name _SYSTEM =
        Name.get(Namespace.NONE, "system");
    public static final Name _TARGET_NAMESPACE =
        Name.get(Namespace.NONE, "targetNamespace");
    public static final Name _TYPE =
        Name.get(Namespace.NONE, "type");
    public static final Name _USE =
        Name.get(Namespace.NONE, "use");

    public static final Name _REFER =
        Name.get(Namespace.NONE, "refer");
    public static final Name _XPATH =
        Name.get(Namespace.NONE, "xpath");

    public static final Name _ABSTRACT =
        Name.get(Namespace.NONE, "abstract");
    public static final Name _BLOCK =
        Name.get(Namespace.NONE, "block");
    public static final Name _FINAL =
        Name.get(Namespace.NONE, "final");
    public static final Name _NILLABLE =
        Name.get(Namespace.NONE, "nillable");
    public static final Name _SUBSTITUTION_GROUP =
        Name.get(Namespace.NONE, "substitutionGroup");

    public static final Name _BASE =
        Name.get(Namespace.NONE, "base");
    public static final Name _ITEM_TYPE =
        Name.get(Namespace.NONE, "itemType");
    public static final Name _MEMBER_TYPES =
        Name.get(Namespace.NONE, "memberTypes");
    public static final Name _VALUE =
        Name.get(Namespace.NONE, "value");

    public static final Name _MIXED =
        Name.get(Namespace.NONE, "mixed");

    // ---

    protected static class NameToFacetEntry
    {
        /**
         * The facet name is always built in the XSD namespace from the given local part.
         */
        public NameToFacetEntry(String localPart, int facet_)
        {
            name = Name.get(Namespace.XSD, localPart);
            facet = facet_;
        }

        public final Name name;
        public final int facet;
    }

    /**
     * Maps the Name of a facet element to its entry. Lookups go by Name identity, so a key must be
     * the same Name object.
     */
    protected static IdentityLinearHashtable<Name, NameToFacetEntry> nameToFacet =
        new IdentityLinearHashtable<Name, NameToFacetEntry>();

    static {
        // Index i of facetNames is paired with index i of facetMasks, so the two arrays must list
        // facets in the same order.
        String[] names = DataType.facetNames;
        int[] masks = DataType.facetMasks;

        for (int i = 0; i < names.length; ++i) {
            NameToFacetEntry entry = new NameToFacetEntry(names[i], masks[i]);
            nameToFacet.put(entry.name, entry);
        }
    }

    // ------------------------------------------------------------------
    // Implementation
    // ------------------------------------------------------------------

    public boolean toParticle(Particle[] rv, int pos, LoadState loadState)
    {
        // This base version never writes into rv and always reports the component kind from
        // getType(). Example: an object whose class is AttributeInfo reports "attribute".
        loadState.errors.append(this, null,
                                "notAParticleInfo", getType());
        return false;
    }

    protected boolean checkOccurs(int minOccurs, int maxOccurs,
                                  LoadState loadState)
    {
        // maxOccurs -1 stands for unbounded and passes for any minOccurs.
        if (maxOccurs == -1) { // unbounded
            return true;
        }

        // Only an inverted range is rejected. Example: minOccurs 3 with maxOccurs 2 reports
        // p-props-correct.2.1, while 0 and 0 passes.
        if (minOccurs > maxOccurs) {
            loadState.errors.append(this,
                                    "p-props-correct.2.1",
                                    "minOccursGTMaxOccurs",
                                    minOccurs, maxOccurs);

            return false;
        }

        return true;
    }

    public boolean toParticle2(IdentityHashMap<Name, ElementDeclaration> particleSymbols,
                               LoadState loadState)
    {
        // Like toParticle, this reports the component kind as an error and returns false without
        // touching particleSymbols.
        loadState.errors.append(this, null,
                                "notAParticleInfo", getType());
        return false;
    }
}
