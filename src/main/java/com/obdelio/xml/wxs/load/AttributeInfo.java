package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.Value;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.AttributeUse;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.SimpleType;

import java.util.ArrayList;

// ( annotation?, simpleType? )
final class AttributeInfo extends Info
{
    public Name ref;
    public Name type;
    public SimpleTypeInfo typeInfo;
    public Use use;
    public String default_;
    public String fixed;

    /**
     * Cache of toAttributeDeclaration. A failed declaration is not cached.
     */
    private AttributeDeclaration attributeDecl;

    public AttributeInfo(Info parent)
    {
        super(parent);
        use = Use.OPTIONAL; // until init().
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext ctx, SchemaErrors errors,
                     SchemaErrors errors2)
    {
        super.init(element, schemaInfo, ctx, errors, errors2);

        // The name is qualified with this namespace, so it can be compared with ref as a Name.
        Namespace namespace = getTargetNamespace(element, true, schemaInfo);

        name = getNCNameAttribute(element, _NAME, namespace, null);

        // Each QName read is checked against the namespaces this schema imports.
        ref = getQNameAttribute(element, _REF, null);
        if (ref != null) {
            checkImportedNamespaces(ref, schemaInfo, errors2);
        }

        type = getQNameAttribute(element, _TYPE, null);
        if (type != null) {
            checkImportedNamespaces(type, schemaInfo, errors2);
        }

        use = getUseAttribute(element, _USE, Use.OPTIONAL);
        // null means absent throughout this class. An empty string is a value.
        default_ = element.getAttribute(_DEFAULT);
        fixed = element.getAttribute(_FIXED);

        Element child = getChild(element, XSD_SIMPLE_TYPE);
        if (child != null) {
            typeInfo = new SimpleTypeInfo(this);
            typeInfo.init(child, schemaInfo, ctx, errors, errors2);
        }

        // Both values are kept after this error; fixed wins in toAttributeDeclaration.
        if ((default_ != null) && (fixed != null)) {
            errors2.append(this, "src-attribute.1", "inconsistentFixed");
        }

        // default is allowed only with use="optional". With required or prohibited it is an error.
        if ((default_ != null) && (use != Use.OPTIONAL)) {
            errors2.append(this, "src-attribute.2", "defaultNotOptional");
        }

        // Checks for local (non top-level) attribute declarations.
        if (!(parent instanceof SchemaInfo) && !(parent instanceof RedefineInfo))
        {
            // A local declaration needs exactly one of name and ref.
            if (name == null) {
                if (ref == null) {
                    errors2.append(this, "src-attribute.3.1", "missingName");
                }
            } else {
                if (ref != null) {
                    errors2.append(this, "src-attribute.3.1", "inconsistentName");
                }
            }

            // A reference may only carry use, default and fixed.
            if ((ref != null) &&
                ((typeInfo != null) || (type != null) ||
                 element.hasAttribute(_FORM))) {
                errors2.append(this, "src-attribute.3.2", "inconsistentForm2");
            }
        }

        if ((type != null) && (typeInfo != null)) {
            errors2.append(this, "src-attribute.4", "inconsistentType2");
        }
    }

    /**
     * Builds the declaration of a named attribute once and caches it. Returns null after
     * reporting an error.
     */
    public AttributeDeclaration toAttributeDeclaration(LoadState state)
    {
        // Every later call returns this same object.
        if (attributeDecl != null) {
            return attributeDecl;
        }

        SimpleType simpleType;

        // The inline simpleType wins over the type attribute, even after the src-attribute.4
        // error. With neither, the type is SimpleType.ANY.
        if (typeInfo != null) {
            simpleType = (SimpleType) typeInfo.toType(state);
        } else if (type != null) {
            simpleType = state.getSimpleType(type, this, "a-props-correct.1");
        } else {
            simpleType = SimpleType.ANY;
        }

        // Nothing is cached here, so a later call tries again.
        if (simpleType == null) {
            return null;
        }

        DataType dataType = simpleType.getDataType();
        // An ID-typed attribute may carry neither default nor fixed.
        if (dataType instanceof IDType &&
            ((default_ != null) || (fixed != null))) {
            state.errors.append(this, "a-props-correct.3", "idWithDefault",
                                "attribute");
            return null;
        }

        // One-element out parameter. value[0] stays null when there is no value constraint.
        Value[] value = new Value[1];
        if (!parseValueConstraint(dataType, value, state)) {
            return null;
        }

        // The last argument is true only when the value came from fixed. A default gives false.
        attributeDecl = new AttributeDeclaration(name, dataType, value[0],
                                                 (fixed != null));
        return attributeDecl;
    }

    /**
     * Parses the fixed (preferred) or default value, if any, into value[0].
     */
    private boolean parseValueConstraint(DataType dataType, Value[] value,
                                         LoadState state)
    {
        // fixed takes precedence when both are present, which init() reported as src-attribute.1.
        String str = (fixed != null) ? fixed : default_;
        if (str == null) {
            return true;
        }

        try {
            value[0] = dataType.valueOf(str, this);
        } catch (InvalidDataException e) {
            // The error carries the raw string, the parser's message and the violated constraint.
            state.errors.append(this, "a-props-correct.2",
                                "invalidValueConstraint",
                                str, e.getMessage(), e.getConstraint());
            return false;
        }
        return true;
    }

    /**
     * Adds the attribute use of this local declaration or reference to fullSet, or its name to
     * prohibited. A local declaration is added to the complex type; a reference uses the global
     * declaration, or a local copy of it when the reference has its own value constraint.
     */
    public boolean toAttributeUse(ArrayList<AttributeUse> fullSet,
                                  ArrayList<Name> prohibited,
                                  ComplexType complexType, LoadState state)
    {
        // A reference is known by ref, a local declaration by name.
        Name attrName = (ref != null) ? ref : name;
        if (attrName == null) {
            // Error already reported by init().
            return false;
        }

        // A prohibited use adds only the name. No declaration is built and no type is resolved.
        if (use == Use.PROHIBITED) {
            prohibited.add(attrName);
            return true;
        }

        if (ref == null) {
            AttributeDeclaration decl = toAttributeDeclaration(state);
            if (decl == null) {
                return false;
            }
            // A local declaration is registered on the complex type itself.
            complexType.addAttributeDeclaration(decl);

        } else {
            AttributeDeclaration decl =
                state.getAttributeDeclaration(ref, this, "src-resolve");
            if (decl == null) {
                return false;
            }

            // A value constraint on the reference gives a local copy of the declaration, unless
            // the global value is fixed, which then applies as it is.
            if (((default_ != null) || (fixed != null)) && !decl.isFixedValue) {
                Value[] value = new Value[1];
                if (!parseValueConstraint(decl.dataType, value, state)) {
                    return false;
                }
                // The copy keeps the global type but takes the reference's own value and fixed
                // flag.
                complexType.addAttributeDeclaration(
                    new AttributeDeclaration(ref, decl.dataType, value[0],
                                             (fixed != null)));
            }
        }

        // Reached for both kinds. A reference without its own value, or to a fixed global
        // declaration, adds only this use.
        fullSet.add(new AttributeUse(attrName, use == Use.REQUIRED));
        return true;
    }
}
