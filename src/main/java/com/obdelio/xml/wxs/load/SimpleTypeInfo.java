/*
 * Turns one xsd:simpleType element into a SimpleType in two phases. init reads the element and
 * records which derivation its first restriction, list or union child uses. It also records the
 * base, item or member types, each given as QName attributes or as nested SimpleTypeInfo objects,
 * together with any facets, and it only warns about inconsistencies. toType later resolves all of
 * this against a LoadState, recursing into the nested infos, builds the SimpleType and its
 * DataType, and reports derivation and prohibited-derivation errors through state.errors. A
 * successful result is cached in created, so repeated toType calls return the same instance.
 */
package com.obdelio.xml.wxs.load;

import java.lang.reflect.Field;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.ListType;
import com.obdelio.xml.wxs.datatype.NOTATIONType;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.datatype.UnionType;
import com.obdelio.xml.wxs.validate.SimpleType;
import com.obdelio.xml.wxs.validate.Type;

//simpleTypeRef/        ::= name | simpleTypeDef

final class SimpleTypeInfo extends TypeInfo
{
    /**
     * Bit set of EXTENSION, RESTRICTION, LIST and UNION, read in toSimpleType.
     */
    public int final_;

    // 2: restriction, 8: list, 16: union.
    public int derivation;

    /**
     * Named base from the restriction's base attribute; exactly one of base and baseTypeInfo is
     * expected to be set, which init checks only with a warning.
     */
    public Name base;                //nullable
    /**
     * Inline xsd:simpleType child of the restriction; when base is also set, toSimpleType uses
     * base and ignores this one.
     */
    public SimpleTypeInfo baseTypeInfo; //nullable

    /**
     * Facets in document order, grown one slot at a time by add(FacetInfo); stays null when the
     * restriction has no usable facet, which deriveByRestriction checks before applying them.
     */
    public FacetInfo[] facetInfo;    //nullable

    /**
     * From the list's itemType attribute; deriveByList prefers it over itemTypeInfo when both are
     * set.
     */
    public Name itemType;            //nullable
    public SimpleTypeInfo itemTypeInfo; //nullable

    // Combination of MemberTypesAttribute and simpleTypeDefs.
    public Name[] memberTypes;       //nullable
    /**
     * Inline member types, appended in document order by add(SimpleTypeInfo); deriveByUnion places
     * them after the resolved memberTypes.
     */
    public SimpleTypeInfo[] memberTypeInfo; //nullable

    /**
     * Cache for toType; stays null until a build succeeds.
     */
    private SimpleType created;

    public SimpleTypeInfo(Info context)
    {
        super(context);

        final_ = 0;

        base = null;
        baseTypeInfo = null;

        // Restriction is the default, so an xsd:simpleType with no restriction, list or union
        // child is treated as a restriction and then gets the missingBase warning.
        derivation = 2; //restriction
        facetInfo = null;

        itemType = null;
        itemTypeInfo = null;

        memberTypes = null;
        memberTypeInfo = null;

        created = null;
    }

    // ---

    public void add(FacetInfo fi)
    {
        // Each call copies into an array exactly one slot longer, so the array length always
        // equals the number of facets added.
        if (facetInfo == null) {
            facetInfo = new FacetInfo[] {fi};
        } else {
            FacetInfo[] a = new FacetInfo[facetInfo.length + 1];
            System.arraycopy(facetInfo, 0, a, 0, facetInfo.length);
            a[facetInfo.length] = fi;
            facetInfo = a;
        }
    }

    public void add(SimpleTypeInfo sti)
    {
        // Same grow-by-one copying as add(FacetInfo), keeping memberTypeInfo exactly as long as
        // its entry count.
        if (memberTypeInfo == null) {
            memberTypeInfo = new SimpleTypeInfo[] {sti};
        } else {
            SimpleTypeInfo[] a =
                new SimpleTypeInfo[memberTypeInfo.length + 1];
            System.arraycopy(memberTypeInfo, 0, a, 0, memberTypeInfo.length);
            a[memberTypeInfo.length] = sti;
            memberTypeInfo = a;
        }
    }

    // ---

    @Override public void init(Element e, SchemaInfo root, LoadContext lc,
                               SchemaErrors errorHandler,
                               SchemaErrors warningHandler)
    {
        super.init(e, root, lc, errorHandler, warningHandler);

        // name: NCName.
        name = getNCNameAttribute(e, _NAME, root.targetNamespace, null);

        // final: defaults to the schema's finalDefault.
        final_ = getFinalAttribute(e, _FINAL, root.finalDefault);

        // Only the first restriction, list or union child is processed; the break leaves any later
        // one, such as a second restriction, unread, while other elements before it, such as an
        // annotation, are skipped over.
        for (Node child = e.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;
                Name elemName = elem.getName();

                if (elemName == XSD_RESTRICTION) {
                    derivation = 2;
                    initRestriction(elem, root, lc, errorHandler,
                                    warningHandler);
                    break; //!

                } else if (elemName == XSD_LIST) {
                    derivation = 8;
                    initList(elem, root, lc, errorHandler, warningHandler);
                    break; //!

                } else if (elemName == XSD_UNION) {
                    derivation = 16;
                    initUnion(elem, root, lc, errorHandler, warningHandler);
                    break; //!
                }
            }
        }

        // Restriction and list each need their type from exactly one source, attribute or nested
        // child; union only needs at least one, since both may be combined. For example, a list
        // with itemType="xs:int" and an inline simpleType gives inconsistentItemType. These are
        // only warnings, so loading continues and toSimpleType still meets these cases.
        switch (derivation) {
        case 2: //restriction
            if (base == null && baseTypeInfo == null) {
                warningHandler.append(this, "src-simple-type.2",
                                      "missingBase");
            } else if (base != null && baseTypeInfo != null) {
                warningHandler.append(this, "src-simple-type.2",
                                      "inconsistentBase");
            }
            //else OK
            break;
        case 8: //list
            if (itemType == null && itemTypeInfo == null) {
                warningHandler.append(this, "src-simple-type.3",
                                      "missingItemType");
            } else if (itemType != null && itemTypeInfo != null) {
                warningHandler.append(this, "src-simple-type.3",
                                      "inconsistentItemType");
            }
            //else OK
            break;
        case 16: //union
            if (memberTypes == null && memberTypeInfo == null) {
                warningHandler.append(this, "x-src-simple-type",
                                      "missingMemberTypes");
            }
            //else OK
            break;
        }
    }

    //restriction
    //           ::= Annotation? (simpleType?, facet*)

    private void initRestriction(Element e, SchemaInfo root, LoadContext lc,
                                 SchemaErrors errorHandler,
                                 SchemaErrors warningHandler)
    {
        // ri is the context handed to the inline base type and to each facet created below.
        RestrictionInfo ri = new RestrictionInfo(this);
        ri.init(e, root, lc, errorHandler, warningHandler);

        base = getQNameAttribute(e, _BASE, null);
        if (base != null) {
            checkImportedNamespaces(base, root, warningHandler);
        }

        // Every xsd:simpleType child replaces baseTypeInfo, so with several the last one wins;
        // elements not found in nameToFacet are skipped.
        for (Node child = e.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;
                Name elemName = elem.getName();

                if (elemName == XSD_SIMPLE_TYPE) {
                    baseTypeInfo = new SimpleTypeInfo(ri);
                    baseTypeInfo.init(elem, root, lc, errorHandler,
                                      warningHandler);
                } else {
                    NameToFacetEntry entry = nameToFacet.get(elemName);
                    if (entry != null) {
                        String value = elem.getAttribute(_VALUE);
                        // A facet element without a value attribute is dropped without any
                        // warning; fixed defaults to false.
                        if (value != null) {
                            boolean fixed = getBooleanAttribute(
                                elem, _FIXED, false);

                            FacetInfo fi = new FacetInfo(ri, entry.facet, value,
                                                         fixed);
                            fi.init(elem, root, lc, errorHandler,
                                    warningHandler);
                            add(fi);
                        }
                    }
                }
            }
        }
    }

    //list          ::= Annotation? (simpleType?)

    private void initList(Element e, SchemaInfo root, LoadContext lc,
                          SchemaErrors errorHandler,
                          SchemaErrors warningHandler)
    {
        // li is the context handed to the inline item type.
        ListInfo li = new ListInfo(this);
        li.init(e, root, lc, errorHandler, warningHandler);

        itemType = getQNameAttribute(e, _ITEM_TYPE, null);
        if (itemType != null) {
            checkImportedNamespaces(itemType, root, warningHandler);
        }

        Element child = getChild(e, XSD_SIMPLE_TYPE);
        if (child != null) {
            itemTypeInfo = new SimpleTypeInfo(li);
            itemTypeInfo.init(child, root, lc, errorHandler, warningHandler);
        }
    }

    //union         ::= Annotation? (simpleType*)

    private void initUnion(Element e, SchemaInfo root, LoadContext lc,
                           SchemaErrors errorHandler,
                           SchemaErrors warningHandler)
    {
        UnionInfo ui = new UnionInfo(this);
        ui.init(e, root, lc, errorHandler, warningHandler);

        // Named member types are kept apart from the inline ones; the loop below appends every
        // xsd:simpleType child, so a union may combine both sources.
        memberTypes = getQNamesAttribute(e, _MEMBER_TYPES, null);
        if (memberTypes != null) {
            checkImportedNamespaces(memberTypes, root, warningHandler);
        }

        for (Node child = e.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;
                Name elemName = elem.getName();

                if (elemName == XSD_SIMPLE_TYPE) {
                    SimpleTypeInfo sti = new SimpleTypeInfo(ui);
                    sti.init(elem, root, lc, errorHandler, warningHandler);
                    add(sti);
                }
            }
        }
    }

    // ---

    @Override public Type toType(LoadState state)
    {
        // A null result is not cached, so a failed build is attempted again on the next call.
        if (created == null) {
            created = toSimpleType(state);
        }
        return created;
    }

    /**
     * Resolves the base, builds a SimpleType shell, derives its DataType from it, then checks
     * prohibited derivations; the first failure returns null.
     */
    private SimpleType toSimpleType(LoadState state)
    {
        SimpleType baseType;
        if (derivation == 2) { //restriction
            if (base != null) {
                baseType = state.getSimpleType(base, this,
                                               "st-props-correct.1");
            } else if (baseTypeInfo != null) {
                baseType = (SimpleType) baseTypeInfo.toType(state);
            } else {
                // WARNING. This should have been reported by init().
                // See above.
                baseType = SimpleType.ANY;
            }
        } else { //list or union
            // List and union types take ANY as their base, so the restriction-prohibited check
            // below tests ANY's flags for them.
            baseType = SimpleType.ANY;
        }

        // A named base that state.getSimpleType could not resolve, or a nested base whose own
        // build failed, ends the build here.
        if (baseType == null) {
            return null;
        }

        int variety;
        switch (derivation) {
        case 8: //list
            variety = 4;
            break;
        case 16: //union
            variety = 8;
            break;
        default: //restriction
            variety = 2;
            break;
        }

        // Repacks final_ into the compact bits SimpleType uses. For example, final_ = 0x19
        // (extension, list, union) gives 1|4|8 = 13.
        int finalBits = 0;
        if ((final_ & EXTENSION) != 0) {
            finalBits |= Type.EXTENSION;
        }
        if ((final_ & RESTRICTION) != 0) {
            finalBits |= Type.RESTRICTION;
        }
        if ((final_ & LIST) != 0) {
            finalBits |= Type.LIST;
        }
        if ((final_ & UNION) != 0) {
            finalBits |= Type.UNION;
        }

        // Important: set data type later.
        SimpleType type = new SimpleType(
            name, baseType, variety, false, finalBits, 0);

        DataType dt;
        // Each branch passes the shell type to Restriction.derive, which is why the shell must
        // exist before its DataType is set.
        switch (derivation) {
        case 8: //list
            dt = deriveByList(type, state);
            break;
        case 16: //union
            dt = deriveByUnion(type, state);
            break;
        default: //restriction
            dt = deriveByRestriction(baseType.getDataType(), type, state);
            // Only the restriction branch checks NOTATION types; every enumerated notation must be
            // declared in state.schema or the type is dropped.
            if (dt != null && dt instanceof NOTATIONType) {
                if (!checkNotations(dt, this, "st-props-correct.1", state))
                    dt = null;
            }
            break;
        }

        if (dt == null) {
            return null;
        }

        // These checks run only after a successful derivation, so a type that fails both is
        // reported only for the derivation.
        if ((baseType.prohibitedDerivations & Type.RESTRICTION) != 0) {
            //Type not derivable by restriction.
            state.errors.append(this, "st-props-correct.3",
                                "prohibitedRestriction");
            return null;
        }

        // Item and member SimpleTypes are recovered from their DataTypes through getProperties;
        // the union loop checks members in order and stops at the first one that prohibits union
        // derivation.
        if (dt instanceof ListType) {
            DataType itemDataType = ((ListType) dt).getItemType();
            SimpleType itemType = (SimpleType) itemDataType.getProperties();
            if ((itemType.prohibitedDerivations & 4) != 0) {
                //Type cannot be used by list derivation.
                state.errors.append(this, "st-props-correct.4.2.1",
                                    "prohibitedDerivationByList");
                return null;
            }
        } else if (dt instanceof UnionType) {
            DataType[] memberDataType = ((UnionType) dt).getMemberTypes();
            for (int i = 0; i < memberDataType.length; ++i) {
                SimpleType memberType =
                    (SimpleType) memberDataType[i].getProperties();
                if ((memberType.prohibitedDerivations & 8) != 0) {
                    //Type cannot be used by union derivation.
                    state.errors.append(this, "st-props-correct.4.2.2",
                                        "prohibitedDerivationByUnion");
                    return null;
                }
            }
        }

        // The editor's custom DataType replaces the standard one only after all the checks above
        // have passed on the standard derivation.
        DataType customDT = createCustomDataType(type);
        if (customDT != null) {
            dt = customDT;
        }

        type.setDataType(dt);
        return type;
    }

    // ---

    private DataType deriveByRestriction(
        DataType baseDT, SimpleType derived, LoadState state)
    {
        // Applies the facets to a Restriction of the base DataType and derives from it; every
        // exception from facet parsing or derivation is reported under st-props-correct.1 and
        // yields null. An IllegalArgumentException can come from parseNonNegativeInt,
        // parseWhiteSpace or an invalid combined pattern in applyFacets.
        Restriction restriction = new Restriction(baseDT);

        try {
            if (facetInfo != null) {
                applyFacets(restriction, facetInfo);
            }

            return restriction.derive(derived);

        } catch (IllegalArgumentException x) {
            state.errors.append(this, "st-props-correct.1",
                                "cannotDeriveByRestriction",
                                x.getMessage());
        } catch (InvalidDataException x) {
            state.errors.append(this, "st-props-correct.1",
                                "cannotDeriveByRestriction2",
                                x.getMessage(), x.getConstraint());
        } catch (InvalidTypeException x) {
            state.errors.append(this, "st-props-correct.1",
                                "cannotDeriveByRestriction2",
                                x.getMessage(), x.getConstraint());
        }

        return null;
    }

    private DataType deriveByList(SimpleType derived,
                                  LoadState state)
    {
        SimpleType baseItemType;
        // Requires itemType or itemTypeInfo to be set; the named item type wins when both are.
        if (itemType != null) {
            baseItemType = state.getSimpleType(itemType, this,
                                               "st-props-correct.1");
        } else {
            baseItemType = (SimpleType) itemTypeInfo.toType(state);
        }

        if (baseItemType == null) {
            return null;
        }

        // The list DataType is wrapped in a Restriction with no facets, so derive only binds it to
        // the derived shell.
        ListType listType = new ListType(baseItemType.getDataType());
        Restriction restriction = new Restriction(listType);

        try {
            return restriction.derive(derived);

        } catch (InvalidTypeException x) {
            state.errors.append(this, "st-props-correct.1",
                                "cannotDeriveByList",
                                x.getMessage(), x.getConstraint());
            return null;
        }
    }

    private DataType deriveByUnion(SimpleType derived,
                                   LoadState state)
    {
        // The array is sized for both sources; for example, two names in memberTypes and one
        // inline type give a length of 3.
        int length = 0;
        if (memberTypes != null) {
            length += memberTypes.length;
        }
        if (memberTypeInfo != null) {
            length += memberTypeInfo.length;
        }

        SimpleType[] baseMemberType = new SimpleType[length];
        int count = 0;

        if (memberTypes != null) {
            for (int i = 0; i < memberTypes.length; ++i) {
                SimpleType sti = state.getSimpleType(
                    memberTypes[i], this, "st-props-correct.1");
                // Unresolved members are skipped rather than stored as null, so count falls behind
                // the length; in the example, one unknown name leaves count at 2 against 3 and the
                // method returns null below.
                if (sti != null) baseMemberType[count++] = sti;
            }
        }

        if (memberTypeInfo != null) {
            for (int i = 0; i < memberTypeInfo.length; ++i) {
                SimpleType sti = (SimpleType) memberTypeInfo[i].toType(state);
                if (sti != null) baseMemberType[count++] = sti;
            }
        }

        // Some member type could not be resolved.
        if (count != baseMemberType.length) {
            return null;
        }

        // With neither source set, both length and count are 0 and a UnionType with no members is
        // built.
        DataType[] memberDataTypes = new DataType[count];
        for (int i = 0; i < count; ++i) {
            memberDataTypes[i] = baseMemberType[i].getDataType();
        }

        // Member order is the named types first, then the inline ones, each in document order.
        UnionType unionType = new UnionType(memberDataTypes);
        Restriction restriction = new Restriction(unionType);

        try {
            return restriction.derive(derived);

        } catch (InvalidTypeException x) {
            state.errors.append(this, "st-props-correct.1",
                                "cannotDeriveByUnion",
                                x.getMessage(), x.getConstraint());
            return null;
        }
    }

    // ---

    private static final Name DATA_TYPE_ATTR = Name.get(
        Namespace.get("http://www.obdelio.com/xmleditor/namespace/extension"),
        "DataType");

    /**
     * Looks only at the first child element of peerElement. If that child is xsd:annotation, the
     * first xsd:appinfo carrying DATA_TYPE_ATTR names a class, and the static BASE field of that
     * class holds the DataType to restrict. The method returns at that first appinfo, so later
     * appinfo elements are never examined. Any failure there, such as an unknown class, no BASE
     * field, or a BASE that is not a DataType, gives null. In that case, or with no such appinfo,
     * the standard DataType is kept.
     */
    private DataType createCustomDataType(SimpleType type)
    {
        // Editor extension.
        // This simpleType - thanks to its 'type' argument - behaves as
        // a primitive or derived built-in datatype, i.e. gets its
        // semantic from a built-in datatype and it exposes some
        // extension facets.

        Element child = peerElement.getChildElement(0);
        if (child != null && child.getName() == XSD_ANNOTATION) {
            for (Node node = child.getFirstChild(); node != null;
                 node = node.getNextSibling()) {
                if (node.getType() == Node.Type.ELEMENT) {
                    Element elem = (Element) node;
                    if (elem.getName() == XSD_APPINFO) {
                        String className =
                            elem.getAttribute(DATA_TYPE_ATTR);
                        if (className != null) {
                            DataType customDT = null;
                            try {
                                Class<?> customType =
                                    Class.forName(className);
                                Field field =
                                    customType.getDeclaredField("BASE");

                                // get(null) works only on a static field; an instance field makes
                                // it throw, which the catch turns into null.
                                DataType baseDT = (DataType) field.get(null);

                                // No need to check field modifiers.

                                customDT = new Restriction(baseDT).derive(type);
                            } catch (Exception x) {
                                // Silently ignored.
                                customDT = null;
                            }

                            return customDT;
                        }
                    }
                }
            }
        }

        // Default.
        return null;
    }
}
