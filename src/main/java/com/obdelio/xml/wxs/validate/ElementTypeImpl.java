/*
 * Describes how one element declaration, paired with its effective schema type, constrains an
 * element, and builds new instances of it. Attribute and child-element fields are derived lazily
 * from the type and kept in arrays plus name-keyed tables. Structure checks turn attributes, child
 * nodes or fields into a shared list of names and items, match each name to a field, and then hand
 * the sequence of element names to the complex type's content model. Instance creation walks the
 * particle tree recursively and chooses light alternatives by a computed weight. It marks
 * generated elements with a private type property to stop recursive types, and rolls back partial
 * groups.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.CommentItem;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.IDDataType;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.ProcessingInstructionItem;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.TextItem;
import com.obdelio.xml.wxs.datatype.AnyURIType;
import com.obdelio.xml.wxs.datatype.BooleanType;
import com.obdelio.xml.wxs.datatype.ListType;
import com.obdelio.xml.wxs.datatype.QNameType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Views one element declaration together with its effective type. Global lookups go through
 * 'schema', and local declarations through 'type' when it is a ComplexType. The lazy tables live
 * in instance fields and the scratch lists are reused, so each instance carries mutable state from
 * one call to the next.
 */
final class ElementTypeImpl implements ElementType
{
    public final Schema schema;
    public final ElementDeclaration decl;
    /**
     * The local type passed to the constructor, or the declaration's own type when none was given.
     * Every content, attribute and child query below branches on whether it is a ComplexType.
     */
    public final Type type;

    // element's content-type
    private ContentType contentType = ContentType.OTHER;

    // element's attributes
    private FieldImpl[] attributeFields; // null if not yet computed

    // attributeFields[] is sorted like this:
    //   * array elements [0...n-1]: attribute uses, then XSI fields
    //   * firstAttributeWildcard: wildcard, if any

    private IdentityLinearHashtable<Name, FieldImpl> nameToAttributeField;

    /**
     * Index of the attribute wildcard field in attributeFields. It equals the count of named
     * fields, so when there is no wildcard it equals attributeFields.length and the bounds checks
     * in the lookups skip it. It is -1 only before initialization.
     */
    private int firstAttributeWildcard = -1;

    /**
     * Number of attribute uses marked required. checkAttributes succeeds only when exactly this
     * many required fields were matched. It is 0 for non-complex types.
     */
    private int requiredAttributeCount = -1;

    // element's child elements
    private FieldImpl[] childElementFields; // null if not yet computed

    // childElementFields[] is sorted like this:
    //   * array elements [0...n-1]: named element fields
    //   * firstChildElementWildcard...: wildcards, most specific first

    private IdentityLinearHashtable<Name, FieldImpl> nameToChildElementField;

    /**
     * Index of the first wildcard field in childElementFields. Wildcards occupy the tail of the
     * array, so wildcard scans run from here to the end.
     */
    private int firstChildElementWildcard = -1;

    // other state
    private SimpleList nameOrItemList = new SimpleList();
    /**
     * Scratch buffers refilled by each structure check. nameOrItemList holds attribute names, or
     * child names and items, in document order; nameList collects only the matched element names
     * for the content model. Each check clears them before use.
     */
    private NameList nameList = new NameList();

    /**
     * Result pair from the name lookups for ELEMENT and WILDCARD particles. 'type' is null when no
     * declaration was found for the name.
     */
    private static final class NameAndType
    {
        public Name name;
        public Type type;

        public NameAndType(Name name, Type type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * A particle paired with its particleWeight value, used to order members or alternatives so
     * that the lightest one is tried or forced first.
     */
    private static final class ParticleWeight
    {
        public Particle particle;
        public double weight;
    }

    /**
     * Orders weights ascending, and equal weights compare as 0. Arrays.sort on objects is stable,
     * so ties keep their declaration order.
     */
    private static final class ParticleWeightCompare
            implements Comparator<ParticleWeight>
    {
        @Override
        public int compare(ParticleWeight p1, ParticleWeight p2) {
            double w1 = p1.weight;
            double w2 = p2.weight;

            return (w1 < w2) ? -1 : ((w1 > w2) ? 1 : 0);
        }
    }

    private static ParticleWeightCompare particleWeightCompare =
        new ParticleWeightCompare();

    /**
     * A null localType means no local type was given, so the declared type is used instead.
     */
    public ElementTypeImpl(Schema schema, ElementDeclaration elemDecl,
            Type localType)
    {
        this.schema = schema;
        this.decl = elemDecl;

        if (localType == null) {
            localType = elemDecl.type;
        }

        this.type = localType;
    }

    /**
     * OTHER serves as the not-yet-computed marker. If initContentType finds no mapping, the field
     * stays OTHER and the mapping is attempted again on the next call.
     */
    @Override
    public ContentType getElementContentType() {
        if (contentType == ContentType.OTHER) {
            initContentType();
        }

        return contentType;
    }

    /**
     * Maps the complex type's content kind onto the ContentType enum, and MIXED content starts as
     * MIXED1. Any non-complex type yields DATA.
     */
    private void initContentType() {
        if (type instanceof ComplexType) {
            ComplexType complexType = (ComplexType)type;

            switch (complexType.getContentType()) {
            case EMPTY:
                this.contentType = ContentType.EMPTY;
                break;

            case DATA:
                this.contentType = ContentType.DATA;
                break;

            case ELEMENT_ONLY:
                this.contentType = ContentType.ELEMENT_ONLY;
                break;

            case MIXED:
                this.contentType = ContentType.MIXED1;
                break;

            default:
                break;
            }

            // MIXED is refined to MIXED2 when the content model is absent, is an empty group, or
            // passes isUnconstrainedChoice, for example mixed content over a choice {0,unbounded}
            // of optional elements.
            if (contentType == ContentType.MIXED1 &&
                isMixed2(complexType.getParticle())) {
                this.contentType = ContentType.MIXED2;
            }
        } else {
            this.contentType = ContentType.DATA;
        }
    }

    private static final boolean isMixed2(Particle topParticle) {
        // Mixed content models considered mixed2:
        // - absent (ComplexType#getParticle() == null)
        // - empty <xs:choice>
        // - empty <xs:sequence>
        // - empty <xs:all>
        // - unconstrained <xs:choice>
        // - unconstrained <xs:sequence>
        // - unconstrained <xs:all>

        if (topParticle == null) {
            // Absent.
            return true;
        }

        // Only CHOICE, SEQUENCE and ALL particles are checked for emptiness here. An ELEMENT or
        // WILDCARD top particle falls straight through to isUnconstrainedChoice, which accepts it
        // only with occurs {0,unbounded}.
        switch (topParticle.getType()) {
        case CHOICE:
            if (((ChoiceParticle)topParticle).getParticles().length == 0) {
                // Empty <xs:choice>.
                return true;
            }
            break;

        case SEQUENCE:
            if (((SequenceParticle)topParticle).getParticles().length == 0) {
                // Empty <xs:sequence>.
                return true;
            }
            break;

        case ALL:
            if (((AllParticle)topParticle).getParticles().length == 0) {
                // Empty <xs:all>.
                return true;
            }
            break;

        default:
            break;
        }

        // 'topParticle' is not empty.

        if (isUnconstrainedChoice(topParticle)) {
            return true;
        } else {
            return false;
        }
    }

    // A maxOccurs of -1 means unbounded.
    private static final boolean isUnconstrainedChoice(Particle particle)
    {
        // Tests the outermost particle. Wrappers with occurs {1,1} are peeled off only when they
        // hold a single child, and the first {0,unbounded} group found must contain only particles
        // accepted by isUnconstrainedChoice2. Example: a sequence {1,1} holding a choice
        // {0,unbounded} of a {1,1} and b {0,1} gives true, while the same choice with
        // {1,unbounded} gives false.
        int minOccurs = particle.getMinOccurs();
        int maxOccurs = particle.getMaxOccurs();

        switch (particle.getType()) {
        case CHOICE:
        {
            Particle[] particles = ((ChoiceParticle)particle).getParticles();

            // A {1,1} choice is transparent only when it has a single alternative. With two or
            // more alternatives, exactly one of them must appear, and the result is false.
            if (minOccurs == 1 && maxOccurs == 1) {
                return particles.length == 1 &&
                    isUnconstrainedChoice(particles[0]);
            } else if (minOccurs == 0 && maxOccurs == -1) {
                // Every alternative must pass the inner check. An empty alternative list leaves
                // result true.
                boolean result = true;

                for (int i = 0; i < particles.length; ++i) {
                    if (!isUnconstrainedChoice2(particles[i])) {
                        result = false;
                        break;
                    }
                }

                return result;
            } else {
                return false;
            }
        }

        case SEQUENCE:
        {
            Particle[] particles = ((SequenceParticle)particle).getParticles();

            // A sequence or all group counts only when it wraps exactly one particle; any other
            // member count is rejected outright.
            if (particles.length != 1) {
                return false;
            }

            if (minOccurs == 1 && maxOccurs == 1) {
                return isUnconstrainedChoice(particles[0]);
            } else if (minOccurs == 0 && maxOccurs == -1) {
                return isUnconstrainedChoice2(particles[0]);
            } else {
                return false;
            }
        }

        case ALL:
        {
            Particle[] particles = ((AllParticle)particle).getParticles();

            if (particles.length != 1) {
                return false;
            }

            if (minOccurs == 1 && maxOccurs == 1) {
                return isUnconstrainedChoice(particles[0]);
            } else if (minOccurs == 0 && maxOccurs == -1) {
                return isUnconstrainedChoice2(particles[0]);
            } else {
                return false;
            }
        }

        default:
            // An ELEMENT or WILDCARD particle on its own counts as unconstrained only when it may
            // occur any number of times, including none.
            return minOccurs == 0 && maxOccurs == -1;
        }
    }

    // Recursive.
    private static final boolean isUnconstrainedChoice2(Particle particle)
    {
        // Inner check, used once an enclosing {0,unbounded} group has been found. Each particle's
        // minOccurs must be 0 or 1 and its maxOccurs 1 or unbounded, because the outer repetition
        // can then supply any count. A particle with minOccurs 2, or with maxOccurs 2, fails.
        int minOccurs = particle.getMinOccurs();
        int maxOccurs = particle.getMaxOccurs();

        if ((minOccurs != 0 && minOccurs != 1) ||
            (maxOccurs != 1 && maxOccurs != -1)) {
            return false;
        }

        // A choice needs every alternative to pass, and single-member sequences and all groups
        // defer to their member. Any other particle kind passes once its occurs range has been
        // accepted.
        switch (particle.getType()) {
        case CHOICE:
        {
            Particle[] particles = ((ChoiceParticle)particle).getParticles();
            boolean result = true;

            for (int i = 0; i < particles.length; ++i) {
                if (!isUnconstrainedChoice2(particles[i])) {
                    result = false;
                    break;
                }
            }

            return result;
        }

        case SEQUENCE:
        {
            Particle[] particles = ((SequenceParticle)particle).getParticles();

            if (particles.length == 1) {
                return isUnconstrainedChoice2(particles[0]);
            } else {
                return false;
            }
        }

        case ALL:
        {
            Particle[] particles = ((AllParticle)particle).getParticles();

            if (particles.length == 1) {
                return isUnconstrainedChoice2(particles[0]);
            } else {
                return false;
            }
        }

        default:
            return true;
        }
    }

    ///////////////////////////////////////////////////////////////////////

    @Override
    public DataType getElementDataType() {
        return type.getDataType();
    }

    @Override
    public Object getElementDefaultValue() {
        return decl.defaultValue;
    }

    @Override
    public Object getElementFixedValue() {
        // The declaration stores one value for both default and fixed. It is reported as fixed
        // only when isFixedValue is set; otherwise this returns null.
        return decl.isFixedValue ? decl.defaultValue : null;
    }

    ///////////////////////////////////////////////////////////////////////

    private static final FieldImpl[] NO_FIELDS = new FieldImpl[0];
    /**
     * Built by iterating the empty NO_FIELDS array, so the table has no entries and every lookup
     * in it yields null.
     */
    private static IdentityLinearHashtable<Name, FieldImpl> NO_FIELD_MAP;
    static {
    	NO_FIELD_MAP = new IdentityLinearHashtable<Name, FieldImpl>(); 
    	for (int i = 0; i < NO_FIELDS.length; i++) {
        	FieldImpl fieldImpl = NO_FIELDS[i];
			NO_FIELD_MAP.put(fieldImpl.name, fieldImpl);
		}
    }

    /**
     * Shared, non-required fields for the three XSI attributes offered on schema-validated
     * elements. They are static, so for non-complex types all instances return the same arrays and
     * maps.
     */
    private static final FieldImpl[] XSI_FIELDS1 = new FieldImpl[] {
        new FieldImpl(Name.XSI_TYPE, false),
        new FieldImpl(Name.XSI_SCHEMA_LOCATION, false),
        new FieldImpl(Name.XSI_NO_NAMESPACE_SCHEMA_LOCATION, false)
    };
    private static IdentityLinearHashtable<Name, FieldImpl> XSI_FIELD_MAP1;
    static {
    	XSI_FIELD_MAP1 = new IdentityLinearHashtable<Name, FieldImpl>(); 
    	for (int i = 0; i < XSI_FIELDS1.length; i++) {
        	FieldImpl fieldImpl = XSI_FIELDS1[i];
        	XSI_FIELD_MAP1.put(fieldImpl.name, fieldImpl);
		}
    }

    /**
     * Holds the same three field objects as XSI_FIELDS1 plus xsi:nil and is used for nillable
     * declarations. A given XSI field is therefore the identical object whichever array holds it.
     */
    private static final FieldImpl[] XSI_FIELDS2 = new FieldImpl[] {
        XSI_FIELDS1[0],
        XSI_FIELDS1[1],
        XSI_FIELDS1[2],
        new FieldImpl(Name.XSI_NIL, false)
    };
    private static IdentityLinearHashtable<Name, FieldImpl> XSI_FIELD_MAP2;
    static {
    	XSI_FIELD_MAP2 = new IdentityLinearHashtable<Name, FieldImpl>(); 
    	for (int i = 0; i < XSI_FIELDS2.length; i++) {
    		FieldImpl fieldImpl = XSI_FIELDS2[i];
    		XSI_FIELD_MAP2.put(fieldImpl.name, fieldImpl);
		}
    }

    /**
     * Fallback attribute types for the XSI attributes. getAttributeType uses them only when no
     * schema declaration covers the name.
     */
    private static final XSIAttributeType XSI_NIL_ATTRIBUTE =
            new XSIAttributeType(BooleanType.BASE);

    private static final XSIAttributeType XSI_TYPE_ATTRIBUTE =
            new XSIAttributeType(QNameType.BASE);

    private static final XSIAttributeType XSI_SCHEMA_LOCATION_ATTRIBUTE =
            new XSIAttributeType(new ListType(AnyURIType.BASE));

    private static final XSIAttributeType
        XSI_NO_NAMESPACE_SCHEMA_LOCATION_ATTRIBUTE =
            new XSIAttributeType(AnyURIType.BASE);

    /**
     * Minimal AttributeType that wraps a fixed data type and has neither a default nor a fixed
     * value.
     */
    private static final class XSIAttributeType implements AttributeType
    {
        private DataType dataType;

        public XSIAttributeType(DataType dataType) {
            this.dataType = dataType;
        }

        @Override
        public DataType getAttributeDataType() {
            return dataType;
        }

        @Override
        public Data getAttributeDefaultValue() {
            return null;
        }

        @Override
        public Data getAttributeFixedValue() {
            return null;
        }
    }

    //---

    @Override
    public Field[] getAttributeFields()
    {
        // A null array marks the fields as not yet computed. The internal array itself is
        // returned, and for non-complex types it is a static shared array.
        if (attributeFields == null) {
            initAttributeFields();
        }

        return attributeFields;
    }

    /**
     * Builds attributeFields, nameToAttributeField, firstAttributeWildcard and
     * requiredAttributeCount together. Each method that reads any of these first checks
     * attributeFields for null and calls this. DTD schemas get no XSI fields.
     */
    private void initAttributeFields()
    {
        boolean isDTD = (schema.getSchemaKind() == SchemaKind.DTD);

        if (type instanceof ComplexType) {
            ComplexType complexType = (ComplexType)type;
            AttributeUse[] attributeUses = complexType.getAttributeUses();
            Wildcard attributeWildcard = complexType.getAttributeWildcard();

            // Sizing example: 2 attribute uses, a nillable declaration and a wildcard give n = 2 +
            // 4 = 6, so firstAttributeWildcard = 6 and the array has 7 slots. Indices 0-1 hold the
            // uses, 2-5 the XSI fields and 6 the wildcard.
            int n = attributeUses.length;

            boolean nili = false;
            if (!isDTD) {
                nili = decl.isNillable;
                if (nili) {
                    n += XSI_FIELDS2.length;
                } else {
                    n += XSI_FIELDS1.length;
                }
            }

            this.firstAttributeWildcard = n;

            if (attributeWildcard != null) {
                ++n;
            }

            attributeFields = new FieldImpl[n];
            nameToAttributeField = new IdentityLinearHashtable<Name, FieldImpl>();
            // Counted while the uses are copied. The XSI fields are built as not required, so they
            // add nothing to this count.
            requiredAttributeCount = 0;

            int k = attributeUses.length;
            for (int i = 0; i < k; ++i) {
                AttributeUse attributeUse = attributeUses[i];
                Name name = attributeUse.name;
                boolean required = attributeUse.isRequired;

                FieldImpl field = new FieldImpl(name, required);
                attributeFields[i] = field;
                nameToAttributeField.put(name, field);
                if (required) {
                    ++requiredAttributeCount;
                }
            }

            // The XSI fields are copied in right after the attribute uses, starting at k. k is
            // then advanced, so the wildcard, if any, lands at firstAttributeWildcard.
            if (!isDTD) {
                FieldImpl[] xsiFields;
                if (nili) {
                    xsiFields = XSI_FIELDS2;
                } else {
                    xsiFields = XSI_FIELDS1;
                }

                System.arraycopy(xsiFields, 0, attributeFields, k,
                        xsiFields.length);
                k += xsiFields.length;

                for (int i = 0; i < xsiFields.length; ++i) {
                    FieldImpl field = xsiFields[i];
                    nameToAttributeField.put(field.name, field);
                }
            }

            // The wildcard field is built from the name wildcard rather than a name. It is not put
            // in the name table, so lookups reach it only through firstAttributeWildcard.
            if (attributeWildcard != null) {
                attributeFields[k] = new FieldImpl(
                    attributeWildcard.nameWildcard, false);
            }
        } else {
            // Non-complex types have no attribute uses and no wildcard, so the static arrays and
            // maps are shared instead of building new ones.
            if (isDTD) {
                attributeFields = NO_FIELDS;
                nameToAttributeField = NO_FIELD_MAP;
            } else {
                if (decl.isNillable) {
                    attributeFields = XSI_FIELDS2;
                    nameToAttributeField = XSI_FIELD_MAP2;
                } else {
                    attributeFields = XSI_FIELDS1;
                    nameToAttributeField = XSI_FIELD_MAP1;
                }
            }

            requiredAttributeCount = 0;
            // Setting this to the array length means no wildcard slot exists.
            firstAttributeWildcard = attributeFields.length;
        }
    }

    /**
     * Fills 'result' with up to two fields for the name: the field registered under that exact
     * name, then the wildcard field if it also matches. A declared name that the wildcard also
     * covers therefore yields both.
     */
    @Override
    public void getAttributeFields(Name name, List<Field> result)
    {
        result.clear();

        if (attributeFields == null) {
            initAttributeFields();
        }

        FieldImpl field = nameToAttributeField.get(name);
        if (field != null) {
            result.add(field);
        }

        if (firstAttributeWildcard < attributeFields.length) {
            if (attributeFields[firstAttributeWildcard].nameWildcard.match(name)) {
                result.add(attributeFields[firstAttributeWildcard]);
            }
        }
    }

    /**
     * Expects a field from this class's own tables; any other Field implementation fails the cast.
     */
    @Override
    public boolean isRequiredAttribute(Field field) {
        return ((FieldImpl)field).isRequired;
    }

    /**
     * Returns null unless the name has a field in the name table, so a name matched only by the
     * wildcard gets no default. For complex types the local attribute declaration is preferred
     * over the schema's global one; non-complex types always return null.
     */
    @Override
    public Data getAttributeDefaultValue(Name attributeName)
    {
        if (attributeFields == null) {
            initAttributeFields();
        }

        FieldImpl field = nameToAttributeField.get(attributeName);
        if (field == null) {
            return null;
        } else {
            if (type instanceof ComplexType) {
                ComplexType complexType = (ComplexType)type;
                AttributeDeclaration decl =
                        complexType.getAttributeDeclaration(attributeName);
                if (decl == null) {
                    // Try a global attribute declaration.
                    decl = schema.getAttributeDeclaration(attributeName);
                }

                return decl == null ? null : decl.defaultValue;
            } else {
                return null;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////

    @Override
    public Field[] getChildElementFields() {
        if (childElementFields == null) {
            initChildElementFields();
        }

        return childElementFields;
    }

    /**
     * Orders wildcard fields by descending specificity. thatSpecificity - thisSpecificity is
     * negative when 'this' is more specific, so specificities 1 and 3 sort as 3, then 1.
     */
    private static final class CompareWildcardFieldBySpecificity
            implements Comparator<FieldImpl>
    {
        @Override
        public int compare(FieldImpl thisField, FieldImpl thatField) {
            int thisSpecificity = thisField.nameWildcard.getSpecificity();
            int thatSpecificity = thatField.nameWildcard.getSpecificity();

            return thatSpecificity - thisSpecificity;
        }
    }

    private static final CompareWildcardFieldBySpecificity
        compareWildcardFieldBySpecificity =
            new CompareWildcardFieldBySpecificity();

    /**
     * Builds childElementFields, nameToChildElementField and firstChildElementWildcard in one
     * pass. Named fields come first and each is also keyed by name; then comes one field per
     * element wildcard.
     */
    private void initChildElementFields()
    {
        if (type instanceof ComplexType) {
            ComplexType complexType = (ComplexType)type;
            Name[] elementFields = complexType.getElementFields();
            Wildcard[] elementWildcards = complexType.getElementWildcards();

            int n = elementFields.length;

            childElementFields = new FieldImpl[n + elementWildcards.length];
            nameToChildElementField = new IdentityLinearHashtable<Name, FieldImpl>();
            firstChildElementWildcard = n;

            for (int i = 0; i < n; ++i) {
                Name name = elementFields[i];

                FieldImpl field = new FieldImpl(name);
                childElementFields[i] = field;
                nameToChildElementField.put(name, field);
            }

            for (int i = 0; i < elementWildcards.length; ++i) {
                childElementFields[n++] =
                    new FieldImpl(elementWildcards[i].nameWildcard);
            }

            // Only the wildcard tail is sorted. checkChildNodes takes the first wildcard that
            // matches, so sorting makes it pick the most specific one. A single wildcard needs no
            // sorting.
            if (elementWildcards.length > 1) {
                Arrays.sort(childElementFields, elementFields.length,
                    elementFields.length + elementWildcards.length,
                    compareWildcardFieldBySpecificity);
            }
        } else {
            // Non-complex types allow no child elements. They get the empty shared array and map,
            // and the wildcard start of 0 makes the wildcard scans do nothing.
            childElementFields = NO_FIELDS;
            nameToChildElementField = NO_FIELD_MAP;
            firstChildElementWildcard = NO_FIELDS.length;
        }
    }

    /**
     * Adds the exact-name field and every matching wildcard, most specific first. checkChildNodes,
     * by contrast, stops at the first matching wildcard.
     */
    @Override
    public void getChildElementFields(Name name, List<Field> result)
    {
        result.clear();

        if (childElementFields == null) {
            initChildElementFields();
        }

        FieldImpl field = nameToChildElementField.get(name);
        if (field != null) {
            result.add(field);
        }

        for (int i = firstChildElementWildcard;
            i < childElementFields.length; ++i) {
            if (childElementFields[i].nameWildcard.match(name)) {
                result.add(childElementFields[i]);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////

    @Override
    public boolean canCheckAttributeStructure() {
        return true;
    }

    /**
     * Runs the element check only if the attribute check passes. Both reuse nameOrItemList, so
     * they must run one after the other.
     */
    @Override
    public boolean checkStructure(Field[] fields, int fieldsCount,
            Item[] items, int itemsCount)
    {
        return checkAttributeStructure(fields, fieldsCount, items, itemsCount) &&
            checkElementStructure(fields, fieldsCount, items, itemsCount);
    }

    /**
     * Converts the given fields to names and checks them against the attribute fields, without
     * recording a structure.
     */
    @Override
    public boolean checkAttributeStructure(Field[] fields, int fieldsCount,
            Item[] items, int itemsCount)
    {
        fieldsToNames(fields, fieldsCount, nameOrItemList);
        return checkAttributes(nameOrItemList, null);
    }

    /**
     * Converts the child items to names, keeping items that are not fields, and checks them with
     * whitespace treated as text and no structure recorded.
     */
    @Override
    public boolean checkElementStructure(Field[] fields, int fieldsCount,
            Item[] items, int itemsCount)
    {
        fieldsToNames(items, itemsCount, nameOrItemList);
        return checkChildNodes(nameOrItemList, false, null);
    }

    // Append to 'result' the names of given fields. 'fields' can be an array
    // of fields representing attributes or child elements.
    private void fieldsToNames(Item[] fields, int fieldsCount,
            SimpleList result)
    {
        // A field with a name contributes that name. A wildcard field contributes its sample name,
        // which the later match step maps back to a wildcard field. Anything that is not a Field
        // is kept unchanged.
        result.clear();

        for (int i = 0; i < fieldsCount; ++i) {
            Item item = fields[i];

            if (item instanceof Field) {
                FieldImpl field = (FieldImpl)item;

                if (field.name != null) {
                    result.add(field.name);
                } else {
                    result.add(field.nameWildcard.getSampleName());
                }
            } else {
                // Not a field: added as is.
                result.add(item);
            }
        }
    }

    /**
     * Matches each name to a field, first by exact name and then by the attribute wildcard, and
     * fails on the first name that neither accepts. When 'structure' is given, each accepted name
     * is recorded in order. Example: with required uses a and b and an optional c, the names [a,
     * c] count one required match, and 1 != 2 gives false.
     */
    private boolean checkAttributes(SimpleList list, Structure structure)
    {
        if (attributeFields == null) {
            initAttributeFields();
        }

        int n = list.size;
        int required = 0;

        for (int i = 0; i < n; ++i) {
            // The list is expected to hold only Names at this point.
            Name name = (Name)list.list[i];

            FieldImpl field = nameToAttributeField.get(name);
            if (field == null) {
                if (firstAttributeWildcard < attributeFields.length) {
                    if (attributeFields[firstAttributeWildcard].
                            nameWildcard.match(name)) {
                        field = attributeFields[firstAttributeWildcard];
                    }
                }
            }

            if (field == null) {
                return false; // Failed.
            } else {
                // Success.
                if (field.isRequired) {
                    ++required;
                }

                if (structure != null) {
                    structure.addAttributeField(name, field);
                }
            }
        }

        // All required attributes must be present. The count is compared rather than the names, so
        // a required name listed twice counts twice.
        return required == requiredAttributeCount;
    }

    /**
     * Internal marker for whitespace-only text, kept apart from TextItem so that checkChildNodes
     * can ignore it when skipSpace is set. It is replaced by TextItem before it reaches a
     * Structure.
     */
    private static final class SpaceItem implements Item
    {
        public SpaceItem()
        {}
    }

    private static final SpaceItem SPACE_ITEM = new SpaceItem();

    /**
     * Classifies the list in order. Each Name must map to a child field, by exact name or else by
     * the first, most specific, matching wildcard, and is queued in nameList; items only mark
     * whether text is present. Then the type decides: non-complex types accept no element names,
     * content other than DATA and MIXED rejects text, and the names must satisfy the content
     * model.
     */
    private boolean checkChildNodes(SimpleList list, boolean skipSpace,
            Structure structure)
    {
        if (childElementFields == null) {
            initChildElementFields();
        }

        int n = list.size;
        boolean hasText = false;

        nameList.clear();

        for (int i = 0; i < n; ++i) {
            Object object = list.list[i];

            if (object instanceof Name) {
                Name name = (Name)object;

                FieldImpl field = nameToChildElementField.get(name);
                if (field == null) {
                    for (int j = firstChildElementWildcard;
                        j < childElementFields.length; ++j) {
                        if (childElementFields[j].nameWildcard.match(name)) {
                            field = childElementFields[j];
                            break;
                        }
                    }
                }

                if (field == null) {
                    return false; // Failed.
                }

                nameList.add(name);

                if (structure != null) {
                    structure.addChildNodeItem(field);
                }
            } else {
                Item item = (Item)object;

                // Comment and processing-instruction items neither count as text nor fail the
                // check; they are only passed on to the structure.
                if (item == TextItem.INSTANCE) {
                    hasText = true;
                } else if (item == SPACE_ITEM) {
                    // Whitespace counts as text unless skipSpace is set. Whitespace between
                    // elements in element-only content therefore fails the check only when
                    // skipSpace is false.
                    if (!skipSpace) {
                        hasText = true;
                    }
                    item = TextItem.INSTANCE;
                }

                if (structure != null) {
                    structure.addChildNodeItem(item);
                }
            }
        }

        // For a simple type any text is data, so only the absence of child elements matters.
        if (!(type instanceof ComplexType)) {
            return nameList.size == 0;
        }

        ComplexType complexType = (ComplexType)type;

        // Text is allowed only for DATA and MIXED content; any other content type, EMPTY included,
        // fails when text is present.
        switch (complexType.getContentType()) {
        case DATA:
        case MIXED:
            break;

        default:
            if (hasText) {
                return false;
            }
            break;
        }

        // Without a particle no child element may appear. Otherwise the collected names go to the
        // content model as one sequence.
        if (complexType.getParticle() == null) {
            return nameList.size == 0;
        } else {
            return complexType.checkNameSequence(nameList.list, nameList.size);
        }
    }

    /**
     * Clears 'structure' once, then fills it with attribute entries followed by child entries. If
     * the attribute check fails, the children are not examined and the structure keeps the partial
     * attribute entries.
     */
    @Override
    public boolean getStructure(Element element, boolean skipSpace,
            Structure structure)
    {
        structure.clear();

        return doGetAttributeStructure(element, structure) &&
            doGetElementStructure(element, skipSpace, structure);
    }

    @Override
    public boolean getAttributeStructure(Element element, boolean skipSpace,
            Structure structure)
    {
        structure.clear();

        return doGetAttributeStructure(element, structure);
    }

    @Override
    public boolean getElementStructure(Element element, boolean skipSpace,
            Structure structure)
    {
        structure.clear();

        return doGetElementStructure(element, skipSpace, structure);
    }

    /**
     * Reads the attribute names in the element's iteration order. When there are none, the empty
     * list still passes as long as no attribute is required.
     */
    private boolean doGetAttributeStructure(Element element,
            Structure structure)
    {
        nameOrItemList.clear();

        if (element.getAttributeCount() > 0) {
            Iterator<Attribute> iter = element.getAttributes();
            while (iter.hasNext()) {
                Attribute attr = iter.next();
                nameOrItemList.add(attr.name);
            }
        }

        return checkAttributes(nameOrItemList, structure);
    }

    /**
     * Turns each child node into a Name or an item, in document order. Whitespace-only text
     * becomes SPACE_ITEM, so the skipSpace decision is made later in checkChildNodes.
     */
    private boolean doGetElementStructure(Element element,
            boolean skipSpace, Structure structure)
    {
        nameOrItemList.clear();

        for (Node child = element.getFirstChild(); child != null;
            child = child.getNextSibling()) {
            switch (child.getType()) {
            case COMMENT:
                nameOrItemList.add(CommentItem.INSTANCE);
                break;

            case PROCESSING_INSTRUCTION:
                nameOrItemList.add(ProcessingInstructionItem.INSTANCE);
                break;

            case TEXT:
                if (((Text)child).isXMLSpace()) {
                    nameOrItemList.add(SPACE_ITEM);
                } else {
                    nameOrItemList.add(TextItem.INSTANCE);
                }
                break;

            // Every node type other than comment, processing instruction and text is cast to
            // Element.
            default:
                nameOrItemList.add( ((Element)child).getName() );
                break;
            }
        }

        return checkChildNodes(nameOrItemList, skipSpace, structure);
    }

    //---

    @Override
    public boolean getStructure(Attribute[] attrs, int attrsCount,
            Node[] children, int childrenCount, boolean skipSpace,
            Structure structure)
    {
        // Array-based variants of the three methods above. They read the first attrsCount and
        // childrenCount entries instead of walking an element, and otherwise behave the same.
        structure.clear();

        return doGetAttributeStructure(attrs, attrsCount, children,
                childrenCount, structure) &&
            doGetElementStructure(attrs, attrsCount, children,
                childrenCount, skipSpace, structure);
    }

    @Override
    public boolean getAttributeStructure(Attribute[] attrs, int attrsCount,
            Node[] children, int childrenCount, boolean skipSpace,
            Structure structure)
    {
        structure.clear();

        return doGetAttributeStructure(attrs, attrsCount, children,
                childrenCount, structure);
    }

    @Override
    public boolean getElementStructure(Attribute[] attrs, int attrsCount,
            Node[] children, int childrenCount, boolean skipSpace,
            Structure structure)
    {
        structure.clear();

        return doGetElementStructure(attrs, attrsCount, children,
                childrenCount, skipSpace, structure);
    }

    private boolean doGetAttributeStructure(Attribute[] attrs,
            int attrsCount, Node[] children, int childrenCount, Structure structure)
    {
        nameOrItemList.clear();

        for (int i = 0; i < attrsCount; ++i) {
            nameOrItemList.add(attrs[i].name);
        }

        return checkAttributes(nameOrItemList, structure);
    }

    private boolean doGetElementStructure(Attribute[] attrs,
            int attrsCount, Node[] children, int childrenCount, boolean skipSpace,
            Structure structure)
    {
        nameOrItemList.clear();

        for (int i = 0; i < childrenCount; ++i) {
            Node child = children[i];

            switch (child.getType()) {
            case COMMENT:
                nameOrItemList.add(CommentItem.INSTANCE);
                break;

            case PROCESSING_INSTRUCTION:
                nameOrItemList.add(ProcessingInstructionItem.INSTANCE);
                break;

            case TEXT:
                if (((Text)child).isXMLSpace()) {
                    nameOrItemList.add(SPACE_ITEM);
                } else {
                    nameOrItemList.add(TextItem.INSTANCE);
                }
                break;

            default:
                nameOrItemList.add( ((Element)child).getName() );
                break;
            }
        }

        return checkChildNodes(nameOrItemList, skipSpace, structure);
    }

    //---

    @Override
    public AttributeType getAttributeType(Field field, Name name) {
        // 'field' correspond to 'name'.

        AttributeType attributeType = null;

        // Lookup order: the complex type's local declaration, then the schema's global
        // declaration, then the built-in XSI types compared by name identity. Any other unknown
        // name yields null.
        if (type instanceof ComplexType) {
            ComplexType complexType = (ComplexType)type;

            attributeType = complexType.getAttributeDeclaration(name);
            if (attributeType == null) {
                // Try a global attribute declaration.
                attributeType = schema.getAttributeDeclaration(name);
            }
        }

        if (attributeType == null) {
            if (name == Name.XSI_NIL) {
                attributeType = XSI_NIL_ATTRIBUTE;
            } else if (name == Name.XSI_TYPE) {
                attributeType = XSI_TYPE_ATTRIBUTE;
            } else if (name == Name.XSI_SCHEMA_LOCATION) {
                attributeType = XSI_SCHEMA_LOCATION_ATTRIBUTE;
            } else if (name == Name.XSI_NO_NAMESPACE_SCHEMA_LOCATION) {
                attributeType = XSI_NO_NAMESPACE_SCHEMA_LOCATION_ATTRIBUTE;
            }
        }

        return attributeType;
    }

    @Override
    public ElementType getChildElementType(Field field, Name name) {
        return doGetChildElementType(field, name, null);
    }

    @Override
    public ElementType getChildElementType(Field field, Element child) {
        return doGetChildElementType(field, child.getName(), child);
    }

    /**
     * Finds the child's declaration locally, then globally; a non-complex type or an undeclared
     * name gives null. Each call creates a new ElementTypeImpl, so its lazy tables are built
     * afresh. When the child element is known, the schema may supply a local type for it, and a
     * null there falls back to the declared type in the constructor.
     */
    private ElementType doGetChildElementType(Field field, Name name,
        Element child)
    {
        // 'field' correspond to 'name'.

        if (type instanceof ComplexType) {
            ElementDeclaration elemDecl =
                ((ComplexType)type).getElementDeclaration(name);
            if (elemDecl == null) {
                // Try a global element declaration.
                elemDecl = schema.getElementDeclaration(name);
            }

            if (elemDecl == null) {
                return null;
            } else {
                return new ElementTypeImpl(schema, elemDecl,
                    (child == null) ? null : schema.getElementLocalType(child));
            }
        } else {
            return null;
        }
    }

    //---

    @Override
    public Element createInstance(Name name, int creationFlags)
    {
        // Creates an element named 'name'. With the 4 bit of creationFlags set, the content model
        // is generated; otherwise at most one empty text node is added. The 1 bit adds required
        // attributes to this element, and addChild applies the same bit to generated descendants.
        Element element = new Element(name);

        if ((creationFlags & 4) != 0) {
            addChildren(element, type, creationFlags);

            // The type markers set by addChildren are needed only while generating, so they are
            // removed before the element is returned.
            element.removeProperties(Node.ALL_PROPERTIES, true);
            // element has no properties at this point.
        } else {
            addChildText(element, type);
        }

        if ((creationFlags & 1) != 0) {
            addRequiredAttributes(element, type, creationFlags);
        }

        return element;
    }

    /**
     * Gives DATA and MIXED content, and any simple type, one empty text node as a placeholder. A
     * null type, EMPTY content or ELEMENT_ONLY content gets nothing.
     */
    private void addChildText(Element element, Type type)
    {
        if (type == null) {
            return;
        }

        if (type instanceof ComplexType) {
            ComplexType complexType = (ComplexType)type;

            switch (complexType.getContentType()) {
            case DATA:
            case MIXED:
                element.appendChild(new Text());
                break;

            default:
                break;
            }
        } else {
            element.appendChild(new Text());
        }
    }

    // Recursive algorithm.
    private boolean addChildren(Element element, Type type, int creationFlags)
    {
        // A null type means no declaration was found. The element is left bare and this counts as
        // a success.
        if (type == null) {
            return true;
        }

        // Marks the element with its type before descending. isRecursiveStructure, walking up from
        // a deeper element, can then see the mark and refuse to nest the same type again.
        element.putProperty(TYPE_PROPERTY, type);

        if (type instanceof ComplexType) {
            ComplexType complexType = (ComplexType)type;

            ComplexType.ContentType contentType =
                complexType.getContentType();

            // EMPTY content needs nothing, and DATA content gets one empty text node.
            switch (contentType) {
            case EMPTY:
                return true;

            case DATA:
                element.appendChild(new Text());
                return true;

            default:
                break;
            }

            // At this point contentType is MIXED or ELEMENT_ONLY.

            boolean flag = addChildren(element, complexType,
                complexType.getParticle(), creationFlags);

            // If generation succeeded but produced nothing, mixed content gets an empty text node.
            // Element-only content is retried with a forced particle only when the 0x40, 0x10, 8
            // and 4 bits are all set.
            if (flag && element.hasNoContent()) {
                if (contentType == ComplexType.ContentType.MIXED) {
                    element.appendChild(new Text());
                } else {
                    if ((creationFlags & 0x40) != 0 &&
                        (creationFlags & 0x10) != 0 &&
                        (creationFlags & 8) != 0 &&
                        (creationFlags & 4) != 0) {
                        // Nothing was added because the content model is
                        // emptiable. Try a second time with a non-emptiable
                        // copy of it.
                        Particle nonEmptiableParticle =
                            complexType.getParticle().copy();
                        // Forces content in the copy, then runs the particle walk again on the
                        // still-empty element.
                        makeNonEmptiable(nonEmptiableParticle, complexType);

                        flag = addChildren(element, complexType,
                            nonEmptiableParticle, creationFlags);
                    }
                }
            }

            return flag;
        } else {
            element.appendChild(new Text());
        }

        return true;
    }

    /**
     * Rewrites occurrence bounds in place so that at least one path must produce content; the
     * particle's own minOccurs 0 becomes 1 unless its maxOccurs is 0. A choice makes every
     * alternative non-emptiable, and a group with one member recurses into it. A group with
     * several members weighs each one and recurses only into the lightest, leaving the others
     * optional.
     */
    private void makeNonEmptiable(Particle particle, ComplexType complexType)
    {
        int minOccurs = particle.getMinOccurs();

        if (minOccurs == 0) {
            int maxOccurs = particle.getMaxOccurs();

            if (maxOccurs > 0 || maxOccurs == -1) {
                // Cannot have something like {0, 0}.
                particle.setOccurs(1, maxOccurs);
            }
        }

        Particle[] subparticles;

        switch (particle.getType()) {
        case CHOICE:
            subparticles = ((ChoiceParticle)particle).getParticles();
            for (int i = 0; i < subparticles.length; ++i) {
                makeNonEmptiable(subparticles[i], complexType);
            }
            break;

        case SEQUENCE:
        case ALL:
            if (particle.getType() == Particle.Type.SEQUENCE) {
                subparticles = ((SequenceParticle)particle).getParticles();
            } else {
                subparticles = ((AllParticle)particle).getParticles();
            }

            if (subparticles.length == 1) {
                makeNonEmptiable(subparticles[0], complexType);
            } else if (subparticles.length > 1) {
                // Each member is weighed as if required, because particleWeight returns 0 for
                // minOccurs 0; the original bounds are restored right after. Example: members x
                // {0,1} and y {0,unbounded} are weighed as {1,1} and {1,unbounded}.
                ParticleWeight[] weights =
                    new ParticleWeight[subparticles.length];
                for (int i = 0; i < subparticles.length; ++i) {
                    Particle subparticle = subparticles[i];
                    int min = subparticle.getMinOccurs();
                    int max = subparticle.getMaxOccurs();
                    subparticle.setOccurs(1, (max > 0 || max == -1) ?
                        max : 1);

                    ParticleWeight weight = new ParticleWeight();
                    weight.particle = subparticle;
                    weight.weight = particleWeight(complexType, subparticle);

                    weights[i] = weight;

                    subparticle.setOccurs(min, max);
                }

                // The ascending sort puts the lightest member first, and only that member is
                // forced to appear.
                Arrays.sort(weights, particleWeightCompare);

                makeNonEmptiable(weights[0].particle, complexType);
            } else {
                // Seems like an empty emptiable.
            }
            break;

        default:
            break;
        }
    }

    /**
     * Private property name under which addChildren stores an element's Type during generation;
     * isRecursiveStructure reads it on ancestors.
     */
    private static final Name TYPE_PROPERTY =
        Name.get(Namespace.get("http://www.obdelio.com/xmleditor/namespace/private"), "type");

    /**
     * Adds the minimal content for one particle to 'element' and reports whether it succeeded. A
     * particle with minOccurs 0 adds nothing and succeeds. Otherwise one occurrence is built
     * according to the particle kind, then copied until minOccurs occurrences exist.
     */
    private boolean addChildren(Element element, ComplexType complexType,
            Particle particle, int creationFlags)
    {
        boolean flag = true;
        int minOccurs = particle.getMinOccurs();

        if (minOccurs > 0) {
            // Child count before this particle adds anything. It is used both to roll back a
            // failed group and to find the nodes to replicate.
            int n = element.getChildCount();

            // Append exactly once!

            switch (particle.getType()) {
            case CHOICE:
            {
                Particle[] subparticles = ((ChoiceParticle)particle).getParticles();
                if (subparticles.length == 0) {
                    // Seems like an empty emptiable.
                    flag = true;
                    break;
                }

                // With several alternatives and the 8 bit clear, the choice is left unfilled and
                // counted as a success. A single alternative is always filled.
                if (subparticles.length != 1 &&
                    (creationFlags & 8) == 0) {
                    flag = true;
                    break;
                }

                // With the 0x10 bit set, the alternatives are weighed first. A weight of 0 means
                // an optional or empty alternative, so the choice is satisfied without adding
                // children. Otherwise they are tried lightest first, and if all fail, the
                // declaration-order pass below tries them again.
                flag = false; // Failed.

                // First try "good effort" creation.
                if ((creationFlags & 0x10) != 0) {
                    // Sort particles by ascending weight.

                    ParticleWeight[] weights =
                        new ParticleWeight[subparticles.length];
                    for (int i = 0; i < subparticles.length; ++i) {
                        Particle subparticle = subparticles[i];

                        ParticleWeight weight = new ParticleWeight();
                        weight.particle = subparticle;
                        weight.weight = particleWeight(complexType, subparticle);

                        if (weight.weight == 0) {
                            // Seems like an empty emptiable.
                            flag = true;
                            break;
                        }

                        weights[i] = weight;
                    }

                    if (!flag) { // don't start over
                        if (subparticles.length > 1) {
                            Arrays.sort(weights, particleWeightCompare);
                        }

                        for (int i = 0; i < subparticles.length; ++i) {
                            Particle subparticle = weights[i].particle;
                            if (addChildren(element, complexType, subparticle, creationFlags)) {
                                flag = true;
                                break;
                            }
                        }
                    }
                }

                // Then try the particles in declaration order.
                if (!flag) {
                    // A failed addChildren attempt removes what it appended, through addChild or
                    // restoreChildren, so each alternative starts from the same child count.
                    for (int i = 0; i < subparticles.length; ++i) {
                        Particle subparticle = subparticles[i];
                        if (addChildren(element, complexType, subparticle, creationFlags)) {
                            flag = true;
                            break;
                        }
                    }
                }

                break;
            }

            case SEQUENCE:
            case ALL:
            {
                Particle[] subparticles;

                if (particle.getType() == Particle.Type.SEQUENCE) {
                    subparticles = ((SequenceParticle)particle).getParticles();
                } else {
                    subparticles = ((AllParticle)particle).getParticles();
                }

                // Every member must succeed, in order, and an empty group succeeds trivially. ALL
                // groups are filled in declaration order, the same as sequences.
                flag = true;

                for (int i = 0; i < subparticles.length; ++i) {
                    Particle subparticle = subparticles[i];
                    if (!addChildren(element, complexType, subparticle, creationFlags)) {
                        flag = false; // Failed.
                        break;
                    }
                }

                // Atomicity. Restore document.
                if (!flag) {
                    // Removes whatever the earlier members appended, so a failed group leaves the
                    // element as it was.
                    restoreChildren(element, n);
                }

                break;
            }

            // Resolves the element's declaration locally or globally. addChild fails when that
            // type already occurs among the generated ancestors.
            case ELEMENT:
            {
                NameAndType nt = getElementNameAndType(complexType,
                        (ElementParticle)particle);
                flag = addChild(element, nt.name, nt.type, creationFlags);
                break;
            }

            // A wildcard becomes a concrete child: the first matching local declaration, else the
            // first matching global one, else the wildcard's sample name with no type.
            case WILDCARD:
            {
                NameAndType nt = getElementNameAndType(complexType,
                        (WildcardParticle)particle);
                flag = addChild(element, nt.name, nt.type, creationFlags);
                break;
            }

            default:
                break;
            }

            // Replicate.
            if (flag && minOccurs > 1) {
                // Copies the nodes that this one occurrence appended until minOccurs occurrences
                // exist. Example: with minOccurs 3, if one occurrence added elements a and b, the
                // pair is copied twice, giving a b a b a b. When nothing was appended, no copies
                // are made.
                int n2 = element.getChildCount();
                int k = n2 - n;

                if (k > 0) {
                    Node[] nodes = new Node[k];
                    k = 0;
                    for (int i = n; i < n2; ++i) {
                        nodes[k++] = element.getChild(i);
                    }

                    while (minOccurs > 1) {
                        for (int i = 0; i < k; ++i) {
                            Node child = nodes[i].copy();
                            element.appendChild(child);
                        }
                        --minOccurs;
                    }
                }
            }
        }

        return flag;
    }

    /**
     * Looks up the particle's element name in the complex type first, then globally. The type
     * stays null when neither knows the name.
     */
    private NameAndType getElementNameAndType(ComplexType complexType,
            ElementParticle particle)
    {
        Name name = particle.elementName;

        ElementDeclaration elemDecl = complexType.getElementDeclaration(name);
        if (elemDecl == null) {
            // Try a global element declaration.
            elemDecl = schema.getElementDeclaration(name);
        }

        Type type = (elemDecl == null) ? null : elemDecl.type;

        return new NameAndType(name, type);
    }

    private NameAndType getElementNameAndType(ComplexType complexType,
            WildcardParticle particle)
    {
        NameWildcard wildcard = particle.wildcard.nameWildcard;

        Name name = null;
        Type type = null;

        // Scans the complex type's declarations in iteration order and takes the first name the
        // wildcard accepts.
        Iterator<ElementDeclaration> iter =
            complexType.getElementDeclarations();
        while (iter.hasNext()) {
            ElementDeclaration elemDecl = iter.next();
            if (wildcard.match(elemDecl.name)) {
                name = elemDecl.name;
                type = elemDecl.type;
                break;
            }
        }

        if (name == null) {
            iter = schema.getElementDeclarations();
            while (iter.hasNext()) {
                ElementDeclaration elemDecl = iter.next();
                if (wildcard.match(elemDecl.name)) {
                    name = elemDecl.name;
                    type = elemDecl.type;
                    break;
                }
            }
        }

        if (name == null) {
            // No declared element matches the wildcard.
            name = wildcard.getSampleName();
        }

        return new NameAndType(name, type);
    }

    // "Bigger" means more complex.
    private double particleWeight(ComplexType complexType, Particle particle)
    {
        // Estimates how much content a particle forces. An optional particle weighs 0, a choice
        // weighs as its lightest alternative, a sequence or all group as the sum of its members,
        // and an element or wildcard by typeWeight. Example: a sequence of required elements
        // weighing 20005 and 40204 weighs 60209.
        if (particle.getMinOccurs() == 0) {
            return 0;
        }

        double w = 0;

        switch (particle.getType()) {
        case CHOICE:
        {
            Particle[] subparticles = ((ChoiceParticle)particle).getParticles();
            if (subparticles.length == 0) {
                // Seems like an empty emptiable.
                w = 0;
            } else {
                // -1 marks that no alternative has been seen yet. The first weight replaces it,
                // and later weights replace the current value only when smaller.
                w = -1;
                for (int i = 0; i < subparticles.length; ++i) {
                    double sw = particleWeight(complexType, subparticles[i]);
                    if (w < 0 || sw < w) {
                        w = sw;
                    }
                }
                if (w < 0) {
                    w = 0;
                }
            }
            break;
        }

        case SEQUENCE:
        case ALL:
        {
            Particle[] subparticles;

            if (particle.getType() == Particle.Type.SEQUENCE) {
                subparticles = ((SequenceParticle)particle).getParticles();
            } else {
                subparticles = ((AllParticle)particle).getParticles();
            }

            if (subparticles.length == 0) {
                w = 0;
            } else {
                for (int i = 0; i < subparticles.length; ++i) {
                    w += particleWeight(complexType, subparticles[i]);
                }
            }
            break;
        }

        case ELEMENT:
        {
            NameAndType nt = getElementNameAndType(complexType,
                    (ElementParticle)particle);
            w = typeWeight(nt.type, nt.name);
            break;
        }

        case WILDCARD:
        {
            NameAndType nt = getElementNameAndType(complexType,
                    (WildcardParticle)particle);
            w = typeWeight(nt.type, nt.name);
            break;
        }

        default:
            break;
        }

        return w;
    }

    // "Bigger" means "more complex".

    private static int typeWeight(Type type, Name name)
    {
        // Ranks a type into bands by its basic kind (w from 1 to 8), then within a band by
        // required attribute count and by name length. Each of these is capped so it cannot spill
        // into the next band: 10000*w + 100*nattr + localSize. Example: a simple type named
        // 'title' gives 20005, DATA content with 2 required attributes named 'item' gives 40204,
        // and an undeclared element weighs at least 80000.
        int w;
        int nattr = 0;

        if (type == null) {
            w = 8;
        } else if (type instanceof SimpleType) {
            w = 2;
        } else {
            ComplexType complexType = (ComplexType)type;

            switch (complexType.getContentType()) {
            case EMPTY:
                w = 3;
                break;
            case DATA:
                w = 4;
                break;
            case ELEMENT_ONLY:
                // ELEMENT_ONLY and MIXED types are expected to have a particle here. Emptiable
                // models weigh less because they can be generated with no children, and emptiable
                // mixed content is the lightest of all.
                if (complexType.getParticle().isEmptiable()) {
                    w = 5;
                } else {
                    w = 7;
                }
                break;
            case MIXED:
                if (complexType.getParticle().isEmptiable()) {
                    w = 1;
                } else {
                    w = 6;
                }
                break;
            default:
                w = 3;
                break;
            }

            AttributeUse[] attributeUses = complexType.getAttributeUses();
            for (int i = 0; i < attributeUses.length; ++i) {
                if (attributeUses[i].isRequired) {
                    ++nattr;
                }
            }

            if (nattr > 9) {
                nattr = 9;
            }
        }

        int localSize = name.localPart.length();
        if (localSize > 99) {
            localSize = 99;
        }

        return 10000*w + 100*nattr + localSize;
    }

    /**
     * Appends a new child and fills it; on success it adds the child's required attributes when
     * the 1 bit is set. On failure the child is removed again, so the parent is unchanged. A type
     * already found on the ancestor chain is refused before anything is appended.
     */
    private boolean addChild(Element parent, Name name, Type type,
            int creationFlags)
    {
        if (type != null && isRecursiveStructure(parent, type)) {
            // Avoid infinite recursion.
            return false;
        }

        Element child = new Element(name);
        parent.appendChild(child);

        if (addChildren(child, type, creationFlags)) {
            if ((creationFlags & 1) != 0) {
                addRequiredAttributes(child, type, creationFlags);
            }

            return true;
        } else {
            parent.removeChild(child);
            return false;
        }
    }

    /**
     * Walks up from 'element', comparing each ancestor's TYPE_PROPERTY with 'type' by identity.
     * The walk stops at the first ancestor without the property, such as one whose type was null
     * or one outside the generated tree.
     */
    private static final boolean isRecursiveStructure(Element element, Type type)
    {
        boolean recursive = false;

        Element ancestor = element;
        while (ancestor != null) {
            Object prop = ancestor.getProperty(TYPE_PROPERTY);
            if (prop == null) {
                break;
            }

            if (prop == type) {
                recursive = true;
                break;
            }

            ancestor = ancestor.getParentElement();
        }

        return recursive;
    }

    /**
     * Counts down from the current child count, removing the last child each time until exactly n
     * remain. When the count is already n or less, nothing happens.
     */
    private static final void restoreChildren(Element element, int n)
    {
        // Remove trailing children until element has n children again.

        for (int m = element.getChildCount(); m > n; --m) {
            Node child = element.getLastChild();
            element.removeChild(child);
        }
    }

    /**
     * Adds every required attribute use of a complex type; simple or null types get none. The
     * placeholder value is '???', or an empty string with the 0x20 bit. With the 2 bit, an
     * attribute whose declaration (local, then global) has an IDDataType gets a generated unique
     * id instead.
     */
    private void addRequiredAttributes(Element element, Type type,
            int creationFlags)
    {
        if (type == null) {
            return;
        }

        if (type instanceof ComplexType) {
            ComplexType complexType = (ComplexType)type;

            AttributeUse[] attributeUses = complexType.getAttributeUses();

            boolean generateId = (creationFlags & 2) != 0;
            boolean emptyValue = (creationFlags & 0x20) != 0;

            for (int i = 0; i < attributeUses.length; ++i) {
                AttributeUse attributeUse = attributeUses[i];
                if (attributeUse.isRequired) {
                    Name name = attributeUse.name;
                    String value = emptyValue ? "" : "???";

                    if (generateId) {
                        AttributeDeclaration attributeDecl =
                                complexType.getAttributeDeclaration(name);
                        if (attributeDecl == null) {
                            // Try a global attribute declaration.
                            attributeDecl = schema.getAttributeDeclaration(name);
                        }

                        if (attributeDecl != null &&
                            attributeDecl.dataType instanceof IDDataType) {
                            value = DocumentTypeUtil.generateUniqueId();
                        }
                    }

                    element.putAttribute(name, value);
                }
            }
        }
    }
}
