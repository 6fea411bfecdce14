/*
 * Reads an xs:element schema element into attribute fields, an optional nested anonymous type and
 * a list of identity-constraint infos, reporting src-element rule violations to errors2. init must
 * run first, because every conversion method reads the fields it sets. toElementDeclaration then
 * builds a cached ElementDeclaration. It takes the type from the nested type, the type attribute
 * or the substitution group head, and checks any default or fixed value against that type.
 * toElementDeclaration2 checks this element's type against its head's type. toParticle builds the
 * content-model particle, and toParticle2 records declarations by name, using checkConsistent to
 * reject clashes.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.ElementParticle;
import com.obdelio.xml.wxs.validate.IdentityConstraint;
import com.obdelio.xml.wxs.validate.Particle;
import com.obdelio.xml.wxs.validate.Type;

import java.util.IdentityHashMap;

// ( annotation?, ( ( simpleType | complexType)?,
//     ( unique | key | keyref)* )? )
final class ElementInfo extends Info
{
    /**
     * Defaults to false; a reference to an abstract element that heads no substitution group gets
     * no particle in toParticle.
     */
    public boolean abstract_;
    /**
     * Bit set that falls back to the schema's blockDefault; only bits 1 and 2 are copied into the
     * declaration's disallowedSubstitutions.
     */
    public int block;
    /**
     * Falls back to the schema's finalDefault; when this element is a head, bits 1 and 2 restrict
     * derivation in toElementDeclaration2.
     */
    public int final_;
    /**
     * Raw attribute text, or null when absent; init reports src-element.1 when both default_ and
     * fixed are set.
     */
    public String default_;
    public String fixed;
    public int minOccurs;
    public int maxOccurs = 1;
    public boolean nillable;
    /**
     * Name of the referenced global element, or null when this element is itself a declaration.
     */
    public Name ref;
    /**
     * Name of the head element, or null when absent or when it names this element itself.
     */
    public Name substitutionGroup;
    /**
     * Value of the type attribute; init reports src-element.3 if a nested typeInfo is also
     * present.
     */
    public Name type;
    /**
     * Nested simpleType or complexType; if several are present, the last child read wins.
     */
    public TypeInfo typeInfo;

    // { key | keyref | unique }
    // IdentityConstraintInfo objects.
    public IdentityConstraintInfo[] identityConstraintInfo;

    /**
     * Set to a placeholder at the start of toElementDeclaration, so a call made while resolution
     * is still running returns the placeholder instead of starting again; reset to null on every
     * failure so that a later call retries.
     */
    private ElementDeclaration elementDecl; // cache.

    public ElementInfo(Info parent)
    {
        super(parent);
        minOccurs = 1; // until init().
    }

    /**
     * Grows the array by one and copies the old entries, keeping document order; the array stays
     * null until the first call, and callers test for null to mean no constraints.
     */
    public void add(IdentityConstraintInfo info)
    {
        if (identityConstraintInfo == null) {
            identityConstraintInfo = new IdentityConstraintInfo[] {info};
        } else {
            IdentityConstraintInfo[] tmp =
                new IdentityConstraintInfo[identityConstraintInfo.length + 1];
            System.arraycopy(identityConstraintInfo, 0,
                             tmp, 0, identityConstraintInfo.length);
            tmp[identityConstraintInfo.length] = info;
            identityConstraintInfo = tmp;
        }
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext ctx, SchemaErrors errors,
                     SchemaErrors errors2)
    {
        super.init(element, schemaInfo, ctx, errors, errors2);

        // Namespace used to qualify the name attribute read on the next line.
        Namespace namespce = getTargetNamespace(element, false, schemaInfo);

        name = getNCNameAttribute(element, _NAME, namespce, null);
        abstract_ = getBooleanAttribute(element, _ABSTRACT, false);
        block = getBlockAttribute(element, _BLOCK, schemaInfo.blockDefault);
        final_ = getFinalAttribute(element, _FINAL, schemaInfo.finalDefault);

        default_ = element.getAttribute(_DEFAULT);
        fixed = element.getAttribute(_FIXED);

        minOccurs = getNonNegativeIntAttribute(element, _MIN_OCCURS, 1);
        maxOccurs = getMaxOccursAttribute(element, _MAX_OCCURS, 1);

        nillable = getBooleanAttribute(element, _NILLABLE, false);

        ref = getQNameAttribute(element, _REF, null);
        if (ref != null) {
            checkImportedNamespaces(ref, schemaInfo, errors2);
        }

        substitutionGroup =
            getQNameAttribute(element, _SUBSTITUTION_GROUP, null);

        // Names are compared by reference, as elsewhere in this code; a self-naming head is
        // dropped, so the head lookups in toElementDeclaration and toElementDeclaration2 never
        // start from this element.
        if (substitutionGroup == name) {
            // Replace with another equivalent value.
            substitutionGroup = null;
        }

        if (substitutionGroup != null) {
            checkImportedNamespaces(substitutionGroup, schemaInfo, errors2);
        }

        type = getQNameAttribute(element, _TYPE, null);
        if (type != null) {
            checkImportedNamespaces(type, schemaInfo, errors2);
        }

        // Only element children are examined, and unrecognised ones such as annotation are
        // ignored; each child info gets this as its parent and is initialised at once with the
        // same context and error lists.
        for (Node i = element.getFirstChild(); i != null; i = i.getNextSibling())
        {
            if (i.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child = (Element) i;
            Name name2 = child.getName();

            if (name2 == XSD_COMPLEX_TYPE) {
                ComplexTypeInfo complexTypeInfo = new ComplexTypeInfo(this);
                complexTypeInfo.init(child, schemaInfo, ctx, errors, errors2);
                this.typeInfo = complexTypeInfo;

            } else if (name2 == XSD_SIMPLE_TYPE) {
                SimpleTypeInfo simpleTypeInfo = new SimpleTypeInfo(this);
                simpleTypeInfo.init(child, schemaInfo, ctx, errors, errors2);
                this.typeInfo = simpleTypeInfo;

            } else if (name2 == XSD_UNIQUE) {
                UniqueInfo constraintInfo = new UniqueInfo(this);
                constraintInfo.init(child, schemaInfo, ctx, errors, errors2);
                add(constraintInfo);

            } else if (name2 == XSD_KEY) {
                KeyInfo constraintInfo = new KeyInfo(this);
                constraintInfo.init(child, schemaInfo, ctx, errors, errors2);
                add(constraintInfo);

            } else if (name2 == XSD_KEYREF) {
                KeyrefInfo constraintInfo = new KeyrefInfo(this);
                constraintInfo.init(child, schemaInfo, ctx, errors, errors2);
                add(constraintInfo);
            }
        }

        if ((default_ != null) && (fixed != null)) {
            errors2.append(this, "src-element.1", "inconsistentFixed");
        }

        // Checks for local (non top-level) element declarations.
        if (!(parent instanceof SchemaInfo) && !(parent instanceof RedefineInfo))
        {
            // Exactly one of name and ref must be present: both missing gives missingName, both
            // present gives inconsistentName.
            if (this.name == null) {
                if (this.ref == null) {
                    errors2.append(this, "src-element.2.1", "missingName");
                }
            } else {
                if (this.ref != null) {
                    errors2.append(this, "src-element.2.1", "inconsistentName");
                }
            }

            // A reference may carry occurrence bounds, but not a type, constraints, a value
            // constraint, or the nillable, form, block or final attributes.
            if (this.ref != null) {
                if ((this.typeInfo != null) ||
                    (this.identityConstraintInfo != null) ||
                    (element.hasAttribute(_NILLABLE)) ||
                    (this.default_ != null) ||
                    (this.fixed != null) ||
                    (element.hasAttribute(_FORM)) ||
                    (element.hasAttribute(_BLOCK)) ||
                    (element.hasAttribute(_FINAL)) ||
                    (this.type != null))
                {
                    errors2.append(this, "src-element.2.2", "inconsistentForm2");
                }
            }
        }

        if ((this.type != null) && (this.typeInfo != null)) {
            errors2.append(this, "src-element.3",
                           "inconsistentType2");
        }
    }

    /**
     * Returns null on failure and clears the cache; when several type sources exist, the nested
     * type is preferred, then the type attribute, then the substitution group head.
     */
    public ElementDeclaration toElementDeclaration(LoadState state)
    {
        if (this.elementDecl != null) {
            return this.elementDecl;
        }

        // Placeholder with type ANY and no value constraint; its real fields are filled in only
        // after every check below passes.
        this.elementDecl = new ElementDeclaration(this.name, ComplexType.ANY,
                                                  null, false, false, 0, false);

        // ---

        Type elemType = null;

        if (this.typeInfo != null) {
            elemType = this.typeInfo.toType(state);

        } else if (this.type != null) {
            // A null result means the name did not resolve, and the method fails below.
            elemType = state.getType(this.type, this, "e-props-correct.1");

        } else {
            // Looking for a name which is part of the same substitution group.

            elemType = ComplexType.ANY; // default.

            // Walks up the heads until one declares a type of its own, and takes that head's
            // resolved type. If the chain ends or returns to this element or to a head already
            // visited, the type stays ANY; a head that cannot be found gives null.
            if (this.substitutionGroup != null)
            {
                Name name = this.substitutionGroup;
                // Heads are tracked by identity. For example, with this -> B -> C -> B and no type
                // declared on B or C, the walk visits B and C, meets B again, and the type stays
                // ANY.
                IdentityHashMap<ElementInfo, ElementInfo> seen =
                    new IdentityHashMap<ElementInfo, ElementInfo>();

                while (name != null) {
                    ElementInfo g = state.getElementInfo(name, this,
                                                         "e-props-correct.1");
                    if (g == null) {
                        elemType = null;
                        break; // while
                    }

                    if (g == this) {
                        break; // while
                    }

                    if (seen.put(g, g) != null) {
                        break; // while
                    }

                    // A head with no type of its own is passed over in favour of its own head; for
                    // example, this -> B (untyped) -> C (type T) yields C's resolved type T.
                    if ((g.typeInfo == null) && (g.type == null)) {
                        // Loop.
                        name = g.substitutionGroup;
                        continue; // while
                    }

                    // Resolves the head currently being examined into its declaration, and uses
                    // that declaration's resolved type.
                    ElementDeclaration gDecl =
                        state.getElementDeclaration(name, this,
                                                    "e-props-correct.1");
                    if (gDecl == null) {
                        elemType = null;
                        break; // while
                    }

                    elemType = gDecl.type;
                    break; // while
                }
            }
        }

        // A null type means one of the branches failed; the placeholder is dropped so that later
        // callers do not receive it.
        if (elemType == null) {
            this.elementDecl = null;
            return null;
        }

        // ---

        Object elemDefault = null;
        boolean elemFixed = false;

        if ((this.default_ != null) || (this.fixed != null)) {
            String str;

            // A fixed value takes precedence over a default when both are set; init has already
            // reported that combination.
            if (this.fixed != null) {
                elemFixed = true;
                str = this.fixed;
            } else { // this.default_ != null
                str = this.default_;
            }

            DataType dataType = elemType.getDataType();

            // A null data type marks a complex type; the value is then kept as the raw string only
            // if the content is mixed and the particle can be empty, and any other content type is
            // rejected.
            if (dataType == null) { // complexType
                ComplexType complexType = (ComplexType) elemType;

                if (complexType.getContentType() ==
                    ComplexType.ContentType.MIXED)
                {
                    // Ok.
                    if (!complexType.getParticle().isEmptiable()) {
                        state.errors.append(this, "cos-valid-default.2.2.2",
                                            "mixedNotEmptiable");
                        this.elementDecl = null;
                        return null;
                    }

                    elemDefault = str;

                } else {
                    state.errors.append(this, "cos-valid-default.2.1",
                                        "cannotHaveAValueConstraint");
                    this.elementDecl = null;
                    return null;
                }

            } else {
                // A simple type parses the string into a typed value; a parse failure reports the
                // message and the violated constraint. Parsing comes first, and an ID-typed
                // element is then rejected even when its value parsed.
                try {
                    elemDefault = dataType.valueOf(str, this);

                } catch (InvalidDataException e) {
                    state.errors.append(this, "e-props-correct.2",
                                        "invalidValueConstraint",
                                        str, e.getMessage(), e.getConstraint());
                    this.elementDecl = null;
                    return null;
                }

                // e-props-correct.4

                if (dataType instanceof IDType) {
                    // ID is invalid.
                    state.errors.append(this, "e-props-correct.4",
                                        "idWithDefault", "element");
                    this.elementDecl = null;
                    return null;
                }
            }
        }

        // ---

        int disallowed = 0;

        // Copies only bits 1 and 2 of block; for example, block 7 gives 7&1=1 and 7&2=2, so
        // disallowed is 3.
        if ((this.block & 1) != 0) {
            disallowed |= 1;
        }
        if ((this.block & 2) != 0) {
            disallowed |= 2;
        }

        // Reached only after the type and value checks pass, so a failed conversion never leaves
        // partially filled fields in the cache.
        this.elementDecl.type = elemType;
        this.elementDecl.defaultValue = elemDefault;
        this.elementDecl.isFixedValue = elemFixed;
        this.elementDecl.isNillable = this.nillable;
        this.elementDecl.disallowedSubstitutions = disallowed;
        this.elementDecl.isAbstract = this.abstract_;

        // Each constraint is converted in order; if any one fails, the whole declaration is
        // discarded.
        if (this.identityConstraintInfo != null)
        {
            for (int i = 0; i < this.identityConstraintInfo.length; ++i)
            {
                IdentityConstraint constraint =
                    this.identityConstraintInfo[i].
                    toIdentityConstraint(state);
                if (constraint == null) {
                    this.elementDecl = null;
                    return null;
                } else {
                    this.elementDecl.addIdentityConstraint(constraint);
                }
            }
        }

        return this.elementDecl;
    }

    /**
     * Returns true when there is no head. Returns false when the head declaration cannot be
     * resolved, or when this declaration's type is not validly derived from the head's type given
     * the head's final.
     */
    public boolean toElementDeclaration2(ElementDeclaration elementDecl,
                                         LoadState state)
    {
        if (this.substitutionGroup == null) {
            return true;
        }

        ElementDeclaration headDecl =
            state.getElementDeclaration(this.substitutionGroup, this,
                                        "e-props-correct.1");
        if (headDecl == null) {
            return false;
        }

        // The type of this declaration must be validly derived from the
        // type of the head declaration, honoring the head's final.

        ElementInfo headInfo =
            state.schemaInfo.elementInfo.get(this.substitutionGroup);

        int disallowed = 0;
        // As with block, only bits 1 and 2 of the head's final_ take part; for example, final_ 2
        // gives disallowed 2.
        if ((headInfo.final_ & 1) != 0) {
            disallowed |= 1;
        }
        if ((headInfo.final_ & 2) != 0) {
            disallowed |= 2;
        }

        if (!elementDecl.type.isValidDerivation(headDecl.type, disallowed)) {
            state.errors.append(this, "e-props-correct.3",
                                "excludedFromSubstitutionGroup",
                                this.substitutionGroup.
                                format(false, this));
            return false;
        }

        return true;
    }

    /**
     * Writes into particles[particleIndex] and returns false on an occurrence error or an
     * unresolved reference.
     */
    public boolean toParticle(Particle[] particles, int particleIndex,
                              LoadState state)
    {
        if (!checkOccurs(minOccurs, maxOccurs, state)) {
            return false;
        }
        // Bounds of 0..0 contribute nothing, so the slot is set to null and the call counts as a
        // success.
        if ((minOccurs == 0) && (maxOccurs == 0)) {
            particles[particleIndex] = null;
            return true;
        }

        if (this.ref == null)
        {
            particles[particleIndex] =
                new ElementParticle(this.name, minOccurs, maxOccurs);

        } else {
            ElementInfo g = state.getElementInfo(this.ref, this,
                                                 "p-props-correct.1");
            if (g == null) {
                // Error already reported.
                return false;
            }

            // A referenced element that heads a substitution group becomes that group's particle
            // with these bounds. Otherwise a plain reference particle is written, unless the
            // element is abstract, in which case the slot is left as it was.
            SubstitutionGroup psg = state.getSubstitutionGroup(g);
            if (psg != null) {
                particles[particleIndex] = psg.toParticle(minOccurs, maxOccurs);

            } else {
                if (!g.abstract_) {
                    particles[particleIndex] =
                        new ElementParticle(this.ref, minOccurs, maxOccurs);
                }
            }
        }

        return true;
    }

    /**
     * Records, by element name, the declaration each local element contributes, and fails when an
     * entry already recorded for that name is not consistent with it.
     */
    public boolean toParticle2(IdentityHashMap<Name, ElementDeclaration> table,
                               LoadState state)
    {
        if ((minOccurs == 0) && (maxOccurs == 0)) {
            return true;
        }

        if (this.ref == null)
        {
            ElementDeclaration decl = toElementDeclaration(state);
            if (decl == null) {
                return false;
            }

            ElementDeclaration decl2 = table.get(this.name);
            if (decl2 != null) {
                if (!checkConsistent(this, decl2, decl, state)) {
                    return false;
                }
            }

            // The newest declaration replaces any earlier entry for the same name, once it has
            // passed the consistency check.
            table.put(this.name, decl);

        } else {
            // A dummy, invalid, declaration having only its name set.

            ElementDeclaration decl =
                new ElementDeclaration(this.ref, null, null,
                                       false, false, 0, false);

            ElementDeclaration decl2 = table.get(this.ref);
            if (decl2 != null) {
                if (!checkConsistent(this, decl2, decl, state)) {
                    return false;
                }
            }

            table.put(this.ref, decl);
        }

        return true;
    }

    /**
     * Reports a clash and returns false when the names or the non-null types differ
     * (cos-element-consistent), or when the declarations are merely unequal
     * (x-cos-element-consistent); otherwise returns true.
     */
    public static boolean checkConsistent(Info info,
                                          ElementDeclaration decl1,
                                          ElementDeclaration decl2,
                                          LoadState state)
    {
        boolean inconsistent = inconsistent(decl1, decl2);
        boolean differ = !decl1.equals(decl2);

        if (inconsistent || differ) {
            if (inconsistent) {
                state.errors.
                   append(info, "cos-element-consistent",
                          "elementDeclarationInconsistent",
                          decl2.name.format(false, info));
            } else {
                state.errors.
                   append(info, "x-cos-element-consistent",
                          "elementDeclarationInconsistent2",
                          decl2.name.format(false, info));
            }

            return false;
        }

        return true;
    }

    /**
     * Different name references always count as inconsistent. With the same name, identical or
     * missing types pass; for example, types T1 and T2, both non-null and distinct, give true.
     */
    private static final boolean inconsistent(ElementDeclaration decl1,
                                              ElementDeclaration decl2)
    {
        if (decl1.name != decl2.name) {
            return true;
        }

        Type type1 = decl1.type;
        Type type2 = decl2.type;

        if (type1 == type2) {
            return false;
        }

        if ((type1 == null) || (type2 == null)) {
            return false;
        }

        return true;
    }
}
