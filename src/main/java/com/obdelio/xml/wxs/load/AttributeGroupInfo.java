package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.validate.AttributeUse;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.Wildcard;

import java.util.ArrayList;

/**
 * Either a named definition holding attributes, attribute group references and an anyAttribute,
 * or an unnamed reference carrying ref.
 */
// ( annotation?, ( ( attribute | attributeGroup )*, anyAttribute? ) )
final class AttributeGroupInfo extends Info
{
    // null if this group doesn't reference another group.
    public Name ref;

    // Content of a definition; all null for a reference.
    public AttributeInfo[] attributeInfo;
    public AttributeGroupInfo[] attributeGroupInfo;
    public AnyAttributeInfo anyAttributeInfo;

    public AttributeGroupInfo(Info parent)
    {
        super(parent);
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext ctx, SchemaErrors errors,
                     SchemaErrors errors2)
    {
        super.init(element, schemaInfo, ctx, errors, errors2);

        // The presence of a name decides between a definition and a reference.
        this.name = getNCNameAttribute(element, _NAME, schemaInfo.targetNamespace, null);

        if (this.name == null) { // reference
            // A group with neither name nor ref is reported and keeps all its fields null. Both
            // toAttributeUse and toAttributeWildcard then add nothing and return true.
            this.ref = getQNameAttribute(element, _REF, null);
            if (this.ref != null) {
                checkImportedNamespaces(ref, schemaInfo, errors2);
            } else {
                errors2.append(this, "src-attribute_group", "missingName");
            }
        } else {
            // The children are collected exactly as those of a complex type.
            ComplexTypeInfo content = new ComplexTypeInfo(this);
            content.initAttributeUse(this, element, schemaInfo, ctx, errors, errors2);

            this.attributeInfo = content.attributeInfo;
            this.attributeGroupInfo = content.attributeGroupInfo;
            this.anyAttributeInfo = content.anyAttributeInfo;
        }
    }

    /**
     * Returns the definition of a reference after marking it as being expanded, or null after
     * reporting an error. The caller must then call undetectCircularComponent.
     */
    private AttributeGroupInfo getReferencedGroup(LoadState state)
    {
        // A ref that does not resolve gives null under src-resolve.
        AttributeGroupInfo g = state.getAttributeGroupInfo(ref, this, "src-resolve");
        if (g == null) {
            return null;
        }

        // A group that reaches itself fails instead of recursing without end.
        if (state.detectCircularComponent(NamedComponent.Type.ATTRIBUTE_GROUP, ref,
                                          this, "src-attribute_group.3")) {
            return null;
        }
        return g;
    }

    /**
     * Adds the attribute uses of this group, including those of the groups it references, to
     * fullSet and the names of its prohibited attributes to prohibited.
     */
    public boolean toAttributeUse(ArrayList<AttributeUse> fullSet,
                                  ArrayList<Name> prohibited,
                                  ComplexType complexType, LoadState state)
    {
        if (ref != null) {
            AttributeGroupInfo g = getReferencedGroup(state);
            if (g == null) {
                return false;
            }

            boolean success = g.toAttributeUse(fullSet, prohibited, complexType, state);
            // Released whether or not the expansion succeeded, so the same group can be referenced
            // again by a sibling or by another type.
            state.undetectCircularComponent(NamedComponent.Type.ATTRIBUTE_GROUP, ref);
            return success;
        }

        // Stops at the first failure. Uses already added before it stay in fullSet.
        if (attributeInfo != null) {
            for (int i = 0; i < attributeInfo.length; ++i) {
                if (!attributeInfo[i].toAttributeUse(fullSet, prohibited,
                                                     complexType, state)) {
                    return false;
                }
            }
        }

        // Uses from referenced groups follow the group's own attributes in fullSet.
        if (attributeGroupInfo != null) {
            for (int i = 0; i < attributeGroupInfo.length; ++i) {
                if (!attributeGroupInfo[i].toAttributeUse(fullSet, prohibited,
                                                          complexType, state)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Adds the attribute wildcards of this group and of the groups it references to wildcards.
     * The caller intersects them.
     */
    public boolean toAttributeWildcard(ArrayList<Wildcard> wildcards, LoadState state)
    {
        if (ref != null) {
            AttributeGroupInfo g = getReferencedGroup(state);
            if (g == null) {
                return false;
            }

            boolean success = g.toAttributeWildcard(wildcards, state);
            state.undetectCircularComponent(NamedComponent.Type.ATTRIBUTE_GROUP, ref);
            return success;
        }

        // Attributes play no part here. The group's own wildcard comes first, then those of the
        // groups it references, in declaration order.
        if (anyAttributeInfo != null) {
            wildcards.add(anyAttributeInfo.wildcard);
        }

        if (attributeGroupInfo != null) {
            for (int i = 0; i < attributeGroupInfo.length; ++i) {
                if (!attributeGroupInfo[i].toAttributeWildcard(wildcards, state)) {
                    return false;
                }
            }
        }

        return true;
    }
}
