package com.obdelio.xml.wxs.load;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.SimpleType;
import com.obdelio.xml.wxs.validate.Type;
import com.obdelio.xml.wxs.validate.WXSchema;
import com.obdelio.xml.wxs.validate.WXSchemaForWXSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Helper for creating a validated schema (i.e. a schema where all xsi:type
 * and ref attribute values are resolvable).
 *
 * @exclude
 */
final class LoadState {
    public static final String MISSING_COMPONENT = "missingComponent";
    public static final String CIRCULAR_COMPONENT = "circularComponent";
    public static final String INVALID_COMPONENT = "invalidComponent";

    public SchemaInfo schemaInfo;
    public WXSchema schema;
    public SchemaErrors errors;
    public SchemaErrors warnings;

    public ArrayList<Object> localComplexTypes;

    /**
     * Keyed by name identity across keys and keyrefs, so their names share one space.
     */
    public IdentityHashMap<Name,IdentityConstraintInfo> identityConstraints;

    // List of components in the graph exploration stack. Used to detect
    // circular components. The hashtable is indexed by a NamedComponent,
    // e.g. new NamedComponent(ELEMENT, name).
    private HashMap<NamedComponent,NamedComponent> circularComponents;

    // List of components that cannot be added to this schema.
    private HashMap<NamedComponent,NamedComponent> badComponents;

    /**
     * Mutable key reused for lookups so that no object is allocated per check. It is never stored
     * in a map, since changing it afterwards would corrupt the entry.
     */
    private NamedComponent namedComponentProbe;

    private HashMap<SubstitutionGroup,SubstitutionGroup> substitutionGroups;

    /**
     * Lookup key for substitutionGroups, set to a head before each use and never stored.
     */
    private SubstitutionGroup subGroupProbe;

    public LoadState(SchemaInfo schemaInfo) {
        this.schemaInfo = schemaInfo;

        // A schema whose target namespace is XSD becomes a WXSchemaForWXSchema rather than a plain
        // WXSchema.
        if (schemaInfo.targetNamespace == Namespace.XSD) {
            schema = new WXSchemaForWXSchema();
        } else {
            schema = new WXSchema(schemaInfo.targetNamespace);
        }
        errors = new SchemaErrors();
        warnings = new SchemaErrors();

        localComplexTypes = new ArrayList<Object>();
        identityConstraints = new IdentityHashMap<Name,IdentityConstraintInfo>();

        circularComponents = new HashMap<NamedComponent,NamedComponent>();
        badComponents = new HashMap<NamedComponent,NamedComponent>();
        namedComponentProbe = new NamedComponent();

        // Must run after errors and warnings exist, because resolving heads records missing
        // elements and blocked substitutions.
        initSubstitutionGroups();
    }

    /**
     * Builds one group per head from the element declarations. When it finishes, each group lists
     * every direct and indirect member, and groups holding no non-abstract element are dropped.
     */
    private void initSubstitutionGroups() {
        substitutionGroups = new HashMap<SubstitutionGroup,SubstitutionGroup>();
        subGroupProbe = new SubstitutionGroup();

        // Iterate over x:element's in schemaInfo.elementInfo. Fill
        // substitutionGroups with elements such that
        // substitutionGroup != null, *and* the head element is found.

        for (ElementInfo elementInfo : schemaInfo.elementInfo.values()) {
            if (elementInfo.substitutionGroup != null) {
                ElementInfo headInfo =
                    getElementInfo(elementInfo.substitutionGroup, elementInfo,
                                   "e-props-correct.1");
                // The missing head is already recorded as a bad element with a warning. The member
                // simply joins no group.
                if (headInfo == null) {
                    continue;
                }
                // 4: substitution blocked by the head element.
                if ((headInfo.block & 4) != 0) {
                    errors.append(elementInfo,
                                  "cos-equiv-derived-ok-rec.1",
                                  "disallowedSubstitution",
                                  elementInfo.substitutionGroup.format(false, elementInfo));
                    continue;
                }

                // The first member of a head creates its group. The group is both key and value,
                // so a probe set to the head finds it.
                SubstitutionGroup substitutionGroup =
                    getSubstitutionGroup(headInfo);
                if (substitutionGroup == null) {
                    substitutionGroup = new SubstitutionGroup(headInfo);
                    substitutionGroups.put(substitutionGroup,
                                           substitutionGroup);
                }
                substitutionGroup.addMember(elementInfo);
            }
        }

        // Convert substitutionGroup's in substitutionGroups into a temporary
        // list, groups[]. Do this way only because Java does not allow us to
        // modify a hashtable while iterating over it.

        SubstitutionGroup[] groups =
            new SubstitutionGroup[substitutionGroups.size()];
        // addToSubstitutionGroups only adds members to existing groups and never creates one. The
        // map size stays fixed, so groups[] still fits the pruning pass below.
        int n = 0;
        for (SubstitutionGroup substitutionGroup : substitutionGroups.values()) {
            groups[n++] = new SubstitutionGroup(substitutionGroup);
        }

        // Parse groups[], list by list. For each substitutionGroup in
        // groups[], for each member of substitutionGroup, add all ancestors
        // in the substitution hierarchy (including head) of this member to
        // substitutionGroups itself.

        for (int g = 0; g < groups.length; ++g) {
            SubstitutionGroup src = groups[g];

            ElementInfo headInfo = src.head;
            ElementInfo[] members = src.members;
            for (int m = 0; m < members.length; ++m) {
                // Example: if C is in B's group and B is in A's, C is also added to A's group,
                // which then lists B and C.
                addToSubstitutionGroups(members[m], headInfo);
            }
        }

        // Remove substitutionGroups that contain no usable members, i.e. all
        // abstract.

        n = 0;
        for (SubstitutionGroup substitutionGroup : substitutionGroups.values()) {
            groups[n++] = substitutionGroup;
        }

        for (int g = 0; g < groups.length; ++g) {
            SubstitutionGroup src = groups[g];

            ElementInfo headInfo = src.head;
            ElementInfo[] members = src.members;
            int usableMembers = 0;

            // The head counts too, since a non-abstract head can itself appear where the group is
            // used.
            if (!headInfo.abstract_) {
                ++usableMembers;
            }

            for (int m = 0; m < members.length; ++m) {
                if (!members[m].abstract_) {
                    ++usableMembers;
                }
            }
            // Removal goes through the array rather than the map's iterator, so the map is never
            // changed while it is being iterated.
            if (usableMembers == 0) {
                subGroupProbe.head = headInfo;
                substitutionGroups.remove(subGroupProbe);
            }
        }
    }

    /**
     * Returns null when headInfo has no group, including one dropped because all its elements are
     * abstract.
     */
    public SubstitutionGroup getSubstitutionGroup(ElementInfo headInfo) {
        subGroupProbe.head = headInfo;
        return substitutionGroups.get(subGroupProbe);
    }

    private void addToSubstitutionGroups(ElementInfo memberInfo,
                                         ElementInfo headInfo) {
        // Walks up the chain of heads above headInfo, adding memberInfo to each ancestor's group.
        // It stops at a top head, at an unresolvable ancestor, at an ancestor that has no
        // group, or at an ancestor already visited.
        IdentityHashMap<ElementInfo,ElementInfo> visited =
            new IdentityHashMap<ElementInfo,ElementInfo>();
        while (headInfo.substitutionGroup != null) {
            ElementInfo parentInfo =
                schemaInfo.elementInfo.get(headInfo.substitutionGroup);

            // If the parent is missing, stop adding the current member. It
            // can never be added since its parent element cannot be added
            // because it is not resolvable.

            if (parentInfo == null) {
                return;
            }

            if (visited.put(parentInfo, parentInfo) != null) {
                return;
            }

            // Can this happen? Doing this test for symmetry. Just in
            // case...

            if (memberInfo == parentInfo) {
                // An element is never added to its own group.
                return;
            }

            SubstitutionGroup substitutionGroup =
                getSubstitutionGroup(parentInfo);
            if (substitutionGroup == null) {
                return;
            }

            substitutionGroup.addMember(memberInfo);
            headInfo = parentInfo;
        }
    }

    //--------------------------------------------------------------------

    public boolean isBadComponent(NamedComponent.Type type, Name name) {
        namedComponentProbe.type = type;
        namedComponentProbe.name = name;
        return badComponents.containsKey(namedComponentProbe);
    }

    /**
     * Each type and name is recorded only once, so a missing type referenced ten times gives one
     * warning. A missing component is a warning. An invalid one stays silent. Any other reason,
     * such as circular, is an error that uses reason as its message key.
     */
    public void addBadComponent(NamedComponent.Type type, Name name,
                                String reason, Info info, String constraint) {
        if (isBadComponent(type, name)) {
            return;
        }

        NamedComponent namedComponent = new NamedComponent(type, name);
        badComponents.put(namedComponent, namedComponent);

        // reason is compared by identity, so callers must pass these constants, not equal strings.
        if (reason == MISSING_COMPONENT) {
            warnings.append(info, constraint, "missingComponent", type,
                            name.format(false, info));
        } else if (reason == INVALID_COMPONENT) {
            // No report for invalid components.
        } else {
            errors.append(info, constraint, reason, type, name.format(false, info));
        }
    }

    // 'Graph exploration stack' methods.
    // ----------------------------------

    public boolean isCircularComponent(NamedComponent.Type type, Name name) {
        namedComponentProbe.type = type;
        namedComponentProbe.name = name;
        return circularComponents.containsKey(namedComponentProbe);
    }

    /**
     * If the component is already on the exploration stack, it is marked bad and true is returned.
     * Otherwise it is pushed and false is returned, and the caller must call
     * undetectCircularComponent after converting it.
     */
    public boolean detectCircularComponent(NamedComponent.Type type, Name name,
                                           Info info, String constraint) {
        if (isCircularComponent(type, name)) {
            addBadComponent(type, name, CIRCULAR_COMPONENT, info, constraint);
            return true;
        } else {
            NamedComponent namedComponent = new NamedComponent(type, name);
            circularComponents.put(namedComponent, namedComponent);
            // No error.
            return false;
        }
    }

    public void undetectCircularComponent(NamedComponent.Type type,
                                          Name name) {
        namedComponentProbe.type = type;
        namedComponentProbe.name = name;
        circularComponents.remove(namedComponentProbe);
    }

    // 'Special-purpose' get*() methods that simplify the load*() methods.
    // No use for getXXX() methods simply returning this.XXX.
    // -------------------------------------------------------------------

    public SimpleType getSimpleType(Name name, Info info, String constraint) {
        Type type = getType(name, info, constraint);

        // A complex type where a simple one is required is an error. The type itself stays in the
        // schema.
        if (type != null && !(type instanceof SimpleType)) {
            errors.append(info, constraint, "unexpectedComplexType",
                          name.format(false, info));
            return null;
        }
        return (SimpleType) type;
    }

    // Generic get*() methods. These methods handle the fact that a valid
    // schema component can be missing or corrupt.

    public Type getType(Name name, Info info, String constraint) {
        // Early (re)cycle check.
        if (isBadComponent(NamedComponent.Type.TYPE, name)) {
            // A component that failed once is neither retried nor reported again.
            return null;
        }

        // Type 'typeDefinition' of an attribute or element information item
        // in the post-schema-validation infoset has a value which is either a
        // simple type definition or complex type definition.

        Type type = schema.findType(name);
        if (type != null) {
            // Types already converted come from schema, so each type is converted at most once.
            return type;
        }

        TypeInfo typeInfo = schemaInfo.typeInfo.get(name);
        if (typeInfo == null) {
            addBadComponent(NamedComponent.Type.TYPE, name, MISSING_COMPONENT,
                            info, constraint);
            return null;
        }

        if (detectCircularComponent(NamedComponent.Type.TYPE, name, info,
                                    constraint)) {
            return null;
        }

        Type newType;
        if (typeInfo instanceof ComplexTypeInfo) {
            newType = ((ComplexTypeInfo) typeInfo).toComplexType(this);
        } else {
            newType = typeInfo.toType(this);
        }
        // Popped before the null check, so a failed conversion ends up only in badComponents.
        undetectCircularComponent(NamedComponent.Type.TYPE, name);

        if (newType == null) {
            // Marked bad so that later references return null at once.
            addBadComponent(NamedComponent.Type.TYPE, name, INVALID_COMPONENT,
                            info, constraint);
            return null;
        }

        // Added only after conversion. During conversion, a reference back to this name still
        // finds it on the stack and is treated as circular.
        schema.addType(newType);
        return newType;
    }

    public AttributeDeclaration getAttributeDeclaration(Name name, Info info,
                                                        String constraint) {
        // Early (re)cycle check.
        if (isBadComponent(NamedComponent.Type.ATTRIBUTE, name)) {
            return null;
        }

        AttributeDeclaration decl = schema.getAttributeDeclaration(name);
        if (decl != null) {
            return decl;
        }

        AttributeInfo attrInfo = schemaInfo.attributeInfo.get(name);
        if (attrInfo == null) {
            addBadComponent(NamedComponent.Type.ATTRIBUTE, name,
                            MISSING_COMPONENT, info, constraint);
            return null;
        }

        // Unlike types, attribute declarations get no cycle check.
        AttributeDeclaration newDecl = attrInfo.toAttributeDeclaration(this);

        if (newDecl == null) {
            addBadComponent(NamedComponent.Type.ATTRIBUTE, name,
                            INVALID_COMPONENT, info, constraint);
            return null;
        }

        schema.addAttributeDeclaration(newDecl);
        return newDecl;
    }

    public ElementDeclaration getElementDeclaration(Name name, Info info,
                                                    String constraint) {
        // Early (re)cycle check.
        if (isBadComponent(NamedComponent.Type.ELEMENT, name)) {
            return null;
        }

        ElementDeclaration decl = schema.getElementDeclaration(name);
        if (decl != null) {
            return decl;
        }

        ElementInfo elemInfo = schemaInfo.elementInfo.get(name);
        if (elemInfo == null) {
            addBadComponent(NamedComponent.Type.ELEMENT, name, MISSING_COMPONENT,
                            info, constraint);
            return null;
        }
        // XXX No detection of "circular" element because it can contain a
        // component that redefines its root. Need to modify "exploration
        // stack methods" so that they return more than a boolean to deal
        // with the many possibilities.

        ElementDeclaration newDecl = elemInfo.toElementDeclaration(this);

        // No real error check. If rules are respected, error has already
        // been appended (e.g. not in substitution group, missing element,
        // missing type...).

        if (newDecl == null) {
            addBadComponent(NamedComponent.Type.ELEMENT, name, INVALID_COMPONENT,
                            info, constraint);
            return null;
        }

        schema.addElementDeclaration(newDecl);
        return newDecl;
    }

    // Special-purpose getter method: returns the element info without
    // converting it.

    public ElementInfo getElementInfo(Name name, Info info, String constraint) {
        // Early (re)cycle check.
        if (isBadComponent(NamedComponent.Type.ELEMENT, name)) {
            return null;
        }

        ElementInfo elemInfo = schemaInfo.elementInfo.get(name);
        if (elemInfo == null) {
            addBadComponent(NamedComponent.Type.ELEMENT, name, MISSING_COMPONENT,
                            info, constraint);
            return null;
        }
        return elemInfo;
    }

    /**
     * Returns the raw info unconverted. Only a missing name is marked bad.
     */
    public GroupInfo getGroupInfo(Name name, Info info, String constraint) {
        // Early (re)cycle check.
        if (isBadComponent(NamedComponent.Type.GROUP, name)) {
            return null;
        }

        GroupInfo groupInfo = schemaInfo.groupInfo.get(name);
        if (groupInfo == null) {
            addBadComponent(NamedComponent.Type.GROUP, name, MISSING_COMPONENT,
                            info, constraint);
            return null;
        }
        return groupInfo;
    }

    public AttributeGroupInfo getAttributeGroupInfo(Name name, Info info,
                                                    String constraint) {
        // Early (re)cycle check.
        if (isBadComponent(NamedComponent.Type.ATTRIBUTE_GROUP, name)) {
            return null;
        }

        AttributeGroupInfo groupInfo = schemaInfo.attributeGroupInfo.get(name);
        if (groupInfo == null) {
            addBadComponent(NamedComponent.Type.ATTRIBUTE_GROUP, name,
                            MISSING_COMPONENT, info, constraint);
            return null;
        }
        return groupInfo;
    }

    public TypeInfo getTypeInfo(Name name, Info info, String constraint) {
        // Early (re)cycle check.
        if (isBadComponent(NamedComponent.Type.TYPE, name)) {
            return null;
        }

        TypeInfo typeInfo = schemaInfo.typeInfo.get(name);
        if (typeInfo == null) {
            addBadComponent(NamedComponent.Type.TYPE, name, MISSING_COMPONENT,
                            info, constraint);
            return null;
        }
        return typeInfo;
    }
}
