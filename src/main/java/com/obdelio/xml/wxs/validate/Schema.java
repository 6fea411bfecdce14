/*
 * Holds a W3C XML Schema's global element, attribute, type and notation definitions, and checks
 * document subtrees against them. Validation resolves the top element's type, lets that type check
 * the subtree, then runs identity-constraint and ID/IDREF checks, with all errors gathered in one
 * ValidationErrors. Most lookups find an element's type the same way: walk up from the element to
 * a given top element, then walk back down through complex-type element fields, where an xsi:type
 * attribute on the path overrides the declared type. The SubDocumentType methods build on these
 * lookups to report candidate types for an element name, attribute values with schema defaults,
 * and IDs.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.validate.AttributeDefaultValue;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.IDDataType;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xml.validate.IdRefItem;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.datatype.DataType;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Schema implements Serializable, SubDocumentType {
    /**
     * All four maps compare keys by reference, so a lookup succeeds only with the same Name object
     * that was used when adding; an equal but distinct Name misses.
     */
    private IdentityHashMap<Name, ElementDeclaration>   elementDeclarations;
    private IdentityHashMap<Name, AttributeDeclaration> attributeDeclarations;
    private IdentityHashMap<Name, Type>                 types;
    private IdentityHashMap<Name, Notation>             notations;
    /**
     * Stays null until setDeclaredPrefixes is called, and getSchemaDeclaredPrefixes returns it as
     * is.
     */
    private PrefixEntry[]                               declaredPrefixes;
    /**
     * Never null: both the constructor and setURLs substitute an empty array.
     */
    private URL[]                                       urls;

    public Schema() {
        elementDeclarations   = new IdentityHashMap<Name, ElementDeclaration>();
        attributeDeclarations = new IdentityHashMap<Name, AttributeDeclaration>();
        types                 = new IdentityHashMap<Name, Type>();
        notations             = new IdentityHashMap<Name, Notation>();

        declaredPrefixes = null;
        urls = new URL[0];
    }

    public ElementDeclaration addElementDeclaration(
                                 ElementDeclaration decl) {
        // A declaration with the same Name replaces the old one, which is returned (null if there
        // was none), so a caller can detect duplicates.
        return elementDeclarations.put(decl.name, decl);
    }

    public AttributeDeclaration addAttributeDeclaration(
                                    AttributeDeclaration decl) {
        return attributeDeclarations.put(decl.name, decl);
    }

    public Type addType(Type type) {
        return types.put(type.name, type);
    }

    public Notation addNotation(Notation notation) {
        return notations.put(notation.name, notation);
    }

    public void setDeclaredPrefixes(PrefixEntry[] prefixes) {
        this.declaredPrefixes = prefixes;
    }

    public void setURLs(URL[] urls) {
        if (urls == null) {
            this.urls = new URL[0];
        } else {
            this.urls = urls;
        }
    }

    public ElementDeclaration getElementDeclaration(Name name) {
        return elementDeclarations.get(name);
    }

    public int getElementDeclarationCount() {
        return elementDeclarations.size();
    }

    public Iterator<ElementDeclaration> getElementDeclarations() {
        return elementDeclarations.values().iterator();
    }

    public AttributeDeclaration getAttributeDeclaration(Name name) {
        return attributeDeclarations.get(name);
    }

    public int getAttributeDeclarationCount() {
        return attributeDeclarations.size();
    }

    public Iterator<AttributeDeclaration> getAttributeDeclarations() {
        return attributeDeclarations.values().iterator();
    }

    public Type findType(Name name) {
        // Built-in types are checked first, so a schema type added under the same Name is never
        // returned here; getType looks only at this schema's types.
        Type type = BuiltInType.get(name);
        if (type != null) {
            return type;
        }
        return types.get(name);
    }

    public Type getType(Name name) {
        return types.get(name);
    }

    public int getTypeCount() {
        return types.size();
    }

    public Iterator<Type> getTypes() {
        return types.values().iterator();
    }

    public Notation getNotation(Name name) {
        return notations.get(name);
    }

    public int getNotationCount() {
        return notations.size();
    }

    public Iterator<Notation> getNotations() {
        return notations.values().iterator();
    }

    public ValidationError[] validate(Document doc) {
        ValidationErrors errors = new ValidationErrors();
        // The root element is both the element to check and the top of the walk.
        validate(doc.getRootElement(), errors);
        return errors.toArray();
    }

    /**
     * Returns the value from the type's own validation, or null when no type is found, that
     * validation fails, or either global check fails.
     */
    protected Object validate(Element top, ValidationErrors errors) {
        Object value = null;

        Type type = findElementType(top, top);

        if (type == null) {
            errors.append(top, "cvc-type.1", Msg.msg("elementTypeNotFound"));
        } else {
            value = type.validate(top, true, this, errors);

            // The global ID and identity checks run only once the subtree's structure has
            // validated.
            if (value != null) {
                // Both checks are always run so that all errors get reported.
                boolean a = checkIdentityConstraints(top, top, errors);
                boolean b = checkIds(top, top, errors);

                if (!(a && b)) {
                    value = null;
                }
            }
        }

        return value;
    }

    /**
     * Collects every ID and IDREF item under top, then reports each repeated ID occurrence after
     * the first and each referenced token with no matching ID. For example, three elements with ID
     * "a" give two cvc-id.2 errors, each pointing back to the first.
     */
    protected boolean checkIds(Element root,
                               Element top,
                               ValidationErrors errors)
    {
        HashMap<String, IdEntry> ids = new HashMap<String, IdEntry>();
        ArrayList<IdRefItem> idRefs = new ArrayList<IdRefItem>();

        IdCollector idCollector = new IdCollector(this);
        idCollector.collect(root, top, ids, idRefs);

        boolean ok = true;

        // Duplicate IDs.
        Iterator<IdEntry> iter = ids.values().iterator();

        while (iter.hasNext()) {
            IdEntry id = iter.next();

            // elements holds one entry per element carrying this ID, so a length above one means
            // the ID is repeated.
            if (id.elements.length > 1) {
                Element[] elements = id.elements;
                int n = elements.length;

                Element first = elements[0];

                for (int i = 1; i < n; ++i) {
                    ValidationError error = errors.append(
                                                elements[i], "cvc-id.2",
                                                Msg.msg("multiplyDefinedID", id.id));

                    error.detailId = "DUPLICATE_ID";
                    // The first occurrence is kept in the detail so a handler can point to the
                    // original definition.
                    error.detailValues = new Object[] {id.id, first};

                    ok = false;
                }
            }
        }

        // Broken IDREFs.
        int n = idRefs.size();

        if (n > 0) {
            for (int i = 0; i < n; ++i) {
                IdRefItem item = idRefs.get(i);

                // One item may hold several referenced tokens, and each is checked separately, so
                // one element can yield several errors.
                for (String ref : item.idRefs) {
                    if (!ids.containsKey(ref)) {
                        ValidationError error = errors.append(
                                                    item.element, "cvc-id.1",
                                                    Msg.msg("referenceToUndefinedID", ref));

                        error.detailId = "BROKEN_IDREF";
                        error.detailValues = new Object[] {ref};

                        ok = false;
                    }
                }
            }
        }

        return ok;
    }

    protected boolean checkIdentityConstraints(Element root,
                                               Element top,
                                               ValidationErrors errors)
    {
        IdentityConstraintChecker checker = new IdentityConstraintChecker(this);
        return checker.check(root, top, errors);
    }

    public Type findElementType(Element element, Element top) {
        // Passing null turns off wildcard tracking.
        return findElementType(element, top, null);
    }

    /**
     * Two passes: the first counts the path from element up to top, and the second records it,
     * stopping at the lowest element that has an xsi:type. From that start type it walks down,
     * looking up each child's name among the current complex type's element fields, first as a
     * local declaration and then as a global one. Returns null as soon as a step finds no
     * declaration. viaUnprocessedWildcard[0] becomes true when such a failing step names a field
     * that matches one of the type's element wildcards.
     */
    Type findElementType(Element element, Element top,
                         boolean[] viaUnprocessedWildcard)
    {
        Type type = null;

        if (viaUnprocessedWildcard != null) {
            // Reset first, so callers read false unless the wildcard case is reached.
            viaUnprocessedWildcard[0] = false;
        }

        // Counts element through top inclusive; a grandchild of top gives 3. If top is not an
        // ancestor, it counts every node up to the tree root, so the array is always large enough
        // for the second pass.
        int pathLength = 0;
        Tree node = element;
        do {
            ++pathLength;
            if (node == top) {
                break;
            }
            node = node.getParent();
        } while (node != null);

        Element[] path = new Element[pathLength];
        int last = 0;

        node = element;
        // Stops at the first element with an xsi:type, at top, or at a non-Element parent such as
        // the Document; path[last - 1] is then where the downward walk starts.
        do {
            Element e = (Element) node;
            path[last++] = e;

            type = getElementLocalType(e);
            if (type != null) {
                break;
            }

            if (node == top) {
                break;
            }

            node = node.getParent();
        } while (node != null && node instanceof Element);

        if (type == null) {
            // If the previous loop stopped because of
            // (node == top). Note that (node == top) could have never
            // become true if top was not an ancestor of element.

            if (path[last - 1] != top) {
                throw new IllegalArgumentException(
                    Msg.msg("notAnAncestor",
                        top.getLabel(), element.getLabel()));
            }

            // With no xsi:type on the path, the top's global declaration supplies the start type;
            // a top without one makes the whole lookup null.
            ElementDeclaration decl = getElementDeclaration(top.getName());
            if (decl == null) {
                return null;
            }

            type = decl.type;
        }

        // path[i] has the current type and path[i - 1] is its child. For path [c, b, a] with a as
        // top, i=2 finds b in a's type and i=1 finds c in b's type. Elements below the start point
        // were already checked for xsi:type on the way up, so declared types are enough here.
        for (int i = last - 1; i >= 1; --i) {
            ElementDeclaration decl = null;

            // A simple type has no child elements, so decl stays null and the method returns null.
            if (type instanceof ComplexType) {
                ComplexType ctype = (ComplexType) type;
                Name name = path[i - 1].getName();

                if (ctype.containsElementField(name)) {
                    decl = ctype.getElementDeclaration(name);

                    // A field with no local declaration refers to a global one.
                    if (decl == null) {
                        decl = getElementDeclaration(name);

                        // Only the flag is set; decl stays null, so this path still returns null.
                        if (decl == null && viaUnprocessedWildcard != null) {
                            Wildcard[] wildcards = ctype.getElementWildcards();

                            if (wildcards != null) {
                                for (Wildcard wc : wildcards) {
                                    if (wc.match(name)) {
                                        viaUnprocessedWildcard[0] = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (decl == null) {
                return null;
            } else {
                type = decl.type;
            }
        }

        return type;
    }

    public Type getElementLocalType(Element element) {
        String value = element.getAttribute(Name.XSI_TYPE);
        if (value == null) {
            return null;
        }

        // Returns null when the attribute is missing, cannot be parsed, or names no type known to
        // findType.
        Name name = Name.parse(value, false, element);

        Type type = null;
        if (name != null) {
            type = findType(name);
        }
        return type;
    }

    /**
     * A top element or a child of the Document gets its global declaration; any other element is
     * looked up among its parent's complex-type element fields, local declaration first and then
     * global. The element's own xsi:type is not consulted.
     */
    public ElementDeclaration findElementDeclaration(Element element,
                                                     Element top)
    {
        Name name = element.getName();

        if (element == top) {
            return getElementDeclaration(name);
        }

        Tree parent = element.getParent();
        if (parent == null) {
            return null;
        }

        if (parent instanceof Document) {
            return getElementDeclaration(name);
        }

        // Can throw IllegalArgumentException through findElementType when top is not an ancestor.
        Type ptype = findElementType((Element) parent, top);
        if (ptype == null || ptype instanceof SimpleType) {
            // Invalid wrt. schema.
            return null;
        }

        ComplexType pctype = (ComplexType) ptype;
        ElementDeclaration decl = null;

        if (pctype.containsElementField(name)) {
            decl = pctype.getElementDeclaration(name);
            if (decl == null) {
                decl = getElementDeclaration(name);
            }
        }
        return decl;
    }

    public AttributeDeclaration findAttributeDeclaration(Element element,
                                                         Element top,
                                                         Name name)
    {
        // Uses the element's resolved type, including an xsi:type override, and looks up the
        // attribute among its attribute fields, local first and then global.
        Type type = findElementType(element, top);
        if (type == null || type instanceof SimpleType) {
            // Invalid wrt. schema.
            return null;
        }

        ComplexType ctype = (ComplexType) type;
        AttributeDeclaration decl = null;

        if (ctype.containsAttributeField(name)) {
            decl = ctype.getAttributeDeclaration(name);
            if (decl == null) {
                decl = getAttributeDeclaration(name);
            }
        }
        return decl;
    }

    // SubDocumentType
    //--------------------------------------------------------------------------

    public SchemaKind getSchemaKind() {
        return SchemaKind.WXS;
    }

    public URL[] getSchemaURLs() {
        return urls;
    }

    public PrefixEntry[] getSchemaDeclaredPrefixes() {
        return declaredPrefixes;
    }

    public Diagnostic[] checkDocument(Element top) {
        // Same steps as validate(Document), but for any subtree top.
        ValidationErrors errors = new ValidationErrors();
        validate(top, errors);

        return errors.toArray();
    }

    /**
     * Compares element declarations by the identity of their name and type.
     */
    private static final class ElementDeclEntry {
        public final ElementDeclaration decl;

        public ElementDeclEntry(ElementDeclaration decl) {
            this.decl = decl;
        }

        public int hashCode() {
            // XOR of identity hashes, matching equals, which compares name and type by reference.
            return System.identityHashCode(decl.name) ^
                   System.identityHashCode(decl.type);
        }

        public boolean equals(Object other) {
            if (other != null && other instanceof ElementDeclEntry) {
                ElementDeclEntry otherEntry = (ElementDeclEntry) other;
                return (decl.name == otherEntry.decl.name &&
                        decl.type == otherEntry.decl.type);
            }

            return false;
        }
    }

    public Name[] getRootElementNames() {
        // Returns one Name per global element declaration, in the map's unspecified order.
        Name[] names = new Name[elementDeclarations.size()];
        elementDeclarations.keySet().toArray(names);
        return names;
    }

    /**
     * Depth-first search from every global declaration through complex-type element fields,
     * collecting each distinct declaration named name, where distinct means a different name and
     * type pair. If global a holds a local b of type T1 and global c holds a local b of type T2,
     * two results come back; if both refer to the same global b, one does. Returns null rather
     * than an empty array when nothing matches.
     */
    public ElementType[] getElementType(Name name) {
        HashSet<ElementDeclEntry> assessed = new HashSet<ElementDeclEntry>();
        HashSet<ElementDeclEntry> accepted = new HashSet<ElementDeclEntry>();

        Iterator<ElementDeclaration> iter = getElementDeclarations();
        while (iter.hasNext()) {
            doGetElementType(name, iter.next(), assessed, accepted);
        }

        int n = accepted.size();
        if (n == 0) {
            return null;
        }

        ElementType[] types = new ElementType[n];

        int i = 0;
        for (ElementDeclEntry entry : accepted) {
            // null for the local type, since no actual element exists to carry an xsi:type.
            types[i++] = new ElementTypeImpl(this, entry.decl, null);
        }

        return types;
    }

    private void doGetElementType(Name name, ElementDeclaration decl,
                                  Set<ElementDeclEntry> assessed,
                                  Set<ElementDeclEntry> accepted)
    {
        ElementDeclEntry entry = new ElementDeclEntry(decl);
        // add returns false for an already assessed entry, which keeps recursive content models
        // from looping forever.
        if (!assessed.add(entry)) {
            return;
        }

        // Names are compared by reference, as in the maps.
        if (decl.name == name) {
            accepted.add(entry);
            // A matching declaration is not searched further, so a same-named element nested
            // inside it is found only through some other route.
            return;
        }

        if (decl.type instanceof ComplexType) {
            ComplexType ctype = (ComplexType) decl.type;
            Name[] names = ctype.getElementFields();

            for (Name n : names) {
                ElementDeclaration edecl = ctype.getElementDeclaration(n);
                if (edecl == null) {
                    edecl = getElementDeclaration(n);
                }

                if (edecl != null) {
                    doGetElementType(name, edecl, assessed, accepted);
                }
            }
        }
    }

    public ElementType getElementType(Element element, Element top) {
        ElementDeclaration decl = findElementDeclaration(element, top);
        if (decl == null) {
            return null;
        }

        // Pairs the declaration with the element's xsi:type override, if it has one.
        return new ElementTypeImpl(this, decl, getElementLocalType(element));
    }

    /**
     * Precedence: the attribute actually present, then the callback's value, then the default from
     * the schema's attribute declaration.
     */
    public String getElementAttribute(Element element, Element top,
                                      Name name,
                                      AttributeDefaultValue callback)
    {
        String value = element.getAttribute(name);

        if (value == null && callback != null) {
            value = callback.getAttributeDefaultValue(element, name);
        }

        if (value == null) {
            AttributeDeclaration adecl = findAttributeDeclaration(element, top,
                                                                  name);
            if (adecl != null && adecl.defaultValue != null) {
                value = adecl.defaultValue.toString(element);
            }
        }

        return value;
    }

    /**
     * Returns the element's own value, or its callback value, if either exists. Otherwise it walks
     * from top down to the element and keeps the value of the nearest ancestor that has the
     * attribute, a callback value or a schema default; a default on the element's own type beats
     * all of them. For example, with top a lang="en", child b and element c both without it and no
     * defaults: path [c, b, a]; a gives "en", b keeps it, c adds nothing, and the result is "en".
     */
    public String lookupElementAttribute(Element element, Element top,
                                         Name name,
                                         AttributeDefaultValue callback)
    {
        String value = element.getAttribute(name);
        if (value == null && callback != null) {
            value = callback.getAttributeDefaultValue(element, name);
        }
        if (value != null) {
            return value;
        }

        int pathLength = 0;
        Tree node = element;
        do {
            ++pathLength;
            if (node == top) {
                break;
            }
            node = node.getParent();
        } while (node != null);

        Element[] path = new Element[pathLength];
        int last = 0;

        node = element;
        do {
            Element e = (Element) node;
            path[last++] = e;

            if (node == top) {
                break;
            }

            node = node.getParent();
        } while (node != null && node instanceof Element);

        // Unlike findElementType, the path loop here never stops early, so this ancestor check
        // always runs.
        if (path[last - 1] != top) {
            throw new IllegalArgumentException(
                Msg.msg("notAnAncestor",
                    top.getLabel(), element.getLabel()));
        }

        Type type = getElementLocalType(top);
        if (type == null) {
            ElementDeclaration decl = getElementDeclaration(top.getName());

            if (decl != null) {
                type = decl.type;
            } else {
                // Unresolved types fall back to ComplexType.ANY rather than null, so the walk
                // never aborts.
                type = ComplexType.ANY;
            }
        }

        // Walk down from top to element, tracking the type of each element.
        for (int i = last - 1; i >= 1; --i) {
            // Later iterations are nearer the element, so their values overwrite those found
            // higher up.
            String str = getAttributeDefaulted(path[i], name, callback, type);
            if (str != null) {
                value = str;
            }

            Type ltype = getElementLocalType(path[i - 1]);

            if (ltype == null) {
                // A simple type cannot have element children; switching to ANY also keeps the cast
                // below from failing.
                if (type instanceof SimpleType) {
                    type = ComplexType.ANY;
                }

                ComplexType ctype = (ComplexType) type;
                Name fname = path[i - 1].getName();

                ElementDeclaration decl = null;
                if (ctype.containsElementField(fname)) {
                    decl = ctype.getElementDeclaration(fname);

                    if (decl == null) {
                        decl = getElementDeclaration(fname);
                    }
                }

                if (decl != null) {
                    ltype = decl.type;
                } else {
                    ltype = ComplexType.ANY;
                }
            }

            type = ltype;
        }

        // The element's attribute and callback were already found empty at the start, so only a
        // default from its own type can apply here, and it takes precedence over any ancestor's
        // value.
        String str = getAttributeDefaulted(element, name, callback, type);
        if (str != null) {
            value = str;
        }

        return value;
    }

    /**
     * Tries the attribute, then the callback, then the default of an attribute use on the given
     * complex type, taking the declaration from the type first and then globally. A simple type
     * yields no default.
     */
    private final String getAttributeDefaulted(Element element,
                                               Name name,
                                               AttributeDefaultValue callback,
                                               Type type)
    {
        String value = element.getAttribute(name);
        if (value == null && callback != null) {
            value = callback.getAttributeDefaultValue(element, name);
        }

        if (value == null && type instanceof ComplexType) {
            ComplexType ctype = (ComplexType) type;

            AttributeDeclaration adecl = null;
            if (ctype.getAttributeUse(name) != null) {
                adecl = ctype.getAttributeDeclaration(name);
                if (adecl == null) {
                    adecl = getAttributeDeclaration(name);
                }
            }

            if (adecl != null && adecl.defaultValue != null) {
                value = adecl.defaultValue.toString(element);
            }
        }

        return value;
    }

    public Element[] findElementById(Element root, Element top, String id,
            boolean first)
    {
        // Only values whose data type is an IDDataType count as IDs; first is passed through
        // unchanged.
        return new IdFinder(this) {
            protected boolean isIDType(DataType type) {
                return type instanceof IDDataType;
            }
        }.find(root, top, id, first);
    }

    public void collectIds(Element root, Element top,
                           Map<String, IdEntry> ids)
    {
        // The caller's map is emptied and refilled; passing null for IDREFs makes the collector
        // gather IDs only.
        if (!ids.isEmpty()) {
            ids.clear();
        }

        new IdCollector(this) {
            protected boolean isIDType(DataType type) {
                return type instanceof IDDataType;
            }
        }.collect(root, top, ids, null);
    }

    public void collectIdRefs(Element root, Element top,
                              List<IdRefItem> idRefs)
    {
        if (!idRefs.isEmpty()) {
            idRefs.clear();
        }

        // null for the ID map, so only IDREF items are gathered into the cleared list.
        new IdCollector(this).collect(root, top, null, idRefs);
    }
}
