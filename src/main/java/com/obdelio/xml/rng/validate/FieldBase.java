package com.obdelio.xml.rng.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.NameClass;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.ListType;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.datatype.Value;

// Abstract superclass of AttributeField & ElementField.

abstract class FieldBase extends Pattern implements Field
{
    // ---------------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------------

    public NameClassBase nameClass;

    // The pattern of this field.
    public Pattern pattern;

    // This field is created via pattern built by this builder.
    public Builder builder;

    // Either the type of this field (if this field's pattern is a 
    // simple pattern, i.e. a value or data pattern, or a list pattern
    // containing a simple pattern) or type ComplexDataType (if this
    // field's pattern is not a simple pattern).
    public DataType dataType;

    // Non-null when this field's pattern is a single <value/>.
    public Data fixedValue;

    // ---------------------------------------------------------------------
    // Constructors & finalizer
    // ---------------------------------------------------------------------

    protected FieldBase(NameClassBase nameClass, Pattern pattern,
                        Builder builder)
    {
        initialize(nameClass, pattern, builder);
    }

    protected FieldBase()
    {
    }

    // ---------------------------------------------------------------------
    // protected
    // ---------------------------------------------------------------------

    // Used by Field (non-abstract) subclasses. Initializes this field.

    protected void initialize(NameClassBase nameClass, Pattern pattern,
                              Builder builder)
    {
        // A field consumes an attribute or element, so it never matches nothing.
        nullable = false;

        this.nameClass = nameClass;
        this.pattern = pattern;
        this.builder = builder;
    }

    protected abstract void prepare();

    /**
     * Computes dataType (and fixedValue) from the data pattern found inside this field's pattern;
     * uses ComplexDataType (and no fixedValue) when there is none.
     */
    protected void initDataType()
    {
        Pattern dataPattern = pattern.findDataPattern();
        if (dataPattern == null) {
            dataType = new ComplexDataType(pattern, builder);
            fixedValue = null;
            return;
        }

        dataType = null;
        fixedValue = null;

        Pattern p = dataPattern;

        // The "normal" case: a DataPattern alone or wrapped by a ListPattern.
        int minLength = 1;
        int maxLength = 1;

        if (p instanceof ListPattern) {
            Occurrence x = Occurrence.which(((ListPattern) p).pattern);
            // Unwraps the list item pattern and records its repeat count as list length bounds,
            // e.g. zeroOrMore gives 0..MAX_VALUE.
            p = x.pattern;

            switch (x.occurrence) {
            case OPTIONAL:
                minLength = 0;
                maxLength = 1;
                break;
            case ZERO_OR_MORE:
                minLength = 0;
                maxLength = Integer.MAX_VALUE;
                break;
            case ONE_OR_MORE:
                minLength = 1;
                maxLength = Integer.MAX_VALUE;
                break;
            default:
                minLength = 1;
                maxLength = 1;
                break;
            }
        }

        if (p instanceof DataPattern) {
            dataType = ((DataPattern) p).dataType;

        } else if (p instanceof ValuePattern) {
            // A <value/>: its datatype restricted to this single value.

            ValuePattern valuePattern = (ValuePattern) p;

            Restriction restriction = new Restriction(
                (com.obdelio.xml.wxs.datatype.DataType) valuePattern.dataType);

            try {
                // A single <value/> becomes its datatype restricted by an enumeration holding just
                // that value.
                Value[] tokens = { (Value) valuePattern.value };
                restriction.setEnumeration(tokens);
                dataType = restriction.derive();
            } catch (InvalidTypeException ex) {
                // A value the datatype refuses leaves dataType null, so the field falls back to
                // ComplexDataType below.
                dataType = null;
            }

            if (dataType != null) {
                fixedValue = valuePattern.value;
            }

        } else if (p instanceof ChoicePattern) {
            // A <choice/> of <value/>'s having the same dataType.

            ChoicePattern choicePattern = (ChoicePattern) p;
            PatternList choices = new PatternList();
            choicePattern.getChoices(choices);

            // The datatype shared by all the values, if any.
            DataType sequenceDataType = null;

            // Any non-value choice, or values with differing datatypes, cancels the enumeration;
            // e.g. two string values give an enumeration of both, while a string and an int give
            // none.
            for (int i = 0; i < choices.size; ++i) {
                if (! (choices.list[i] instanceof ValuePattern)) {
                    sequenceDataType = null;
                    break;
                }

                ValuePattern valuePattern = (ValuePattern) choices.list[i];
                if (sequenceDataType == null) {
                    sequenceDataType = valuePattern.dataType;
                } else if (! valuePattern.dataType.equals(sequenceDataType)) {
                    sequenceDataType = null;
                    break;
                }
            }

            if (sequenceDataType != null) {
                Value[] tokens = new Value[choices.size];
                for (int i = 0; i < choices.size; ++i) {
                    tokens[i] = (Value) ((ValuePattern) choices.list[i]).value;
                }

                Restriction restriction = new Restriction(
                    (com.obdelio.xml.wxs.datatype.DataType) sequenceDataType);
                try {
                    restriction.setEnumeration(tokens);
                    dataType = restriction.derive();
                } catch (InvalidTypeException ex) {
                    dataType = null;
                }
            }
        }

        // Only a list with length bounds other than exactly 1 becomes a ListType; a list of
        // exactly one item keeps the item type.
        if ((dataType != null) && ((minLength != 1) || (maxLength != 1))) {
            // A list has no fixed value.
            fixedValue = null;

            dataType = new ListType(
                (com.obdelio.xml.wxs.datatype.DataType) dataType);

            // The unbounded 0..MAX_VALUE case needs no length facets; e.g. oneOrMore only sets
            // minLength 1.
            if ((minLength != 0) || (maxLength != Integer.MAX_VALUE)) {
                Restriction restriction = new Restriction(
                    (com.obdelio.xml.wxs.datatype.DataType) dataType);
                try {
                    if (minLength != 0) {
                        restriction.setMinLength(minLength, false);
                    }
                    if (maxLength != Integer.MAX_VALUE) {
                        restriction.setMaxLength(maxLength, false);
                    }
                    dataType = restriction.derive();
                } catch (InvalidTypeException ex) {}
            }
        }

        // Any pattern that is not a simple data pattern is typed by the whole pattern.
        if (dataType == null) {
            dataType = new ComplexDataType(pattern, builder);
        }
    }

    // ---------------------------------------------------------------------
    // implementing interface Field
    // ---------------------------------------------------------------------

    // Override Field. See Field.

    public Name getFieldName()
    {
        // Only a single-name name class has a field name; other classes are reported by
        // getFieldNameClass, so exactly one of the two is non-null.
        return ((nameClass instanceof SingleNameClass) ?
                ((SingleNameClass) nameClass).name : null);
    }

    public NameClass getFieldNameClass()
    {
        return ((nameClass instanceof SingleNameClass) ? null : nameClass);
    }

    public String getFieldLabel(boolean abbreviateUsingSystemNames,
                                NamespaceToPrefixes toPrefix)
    {
        if (nameClass instanceof SingleNameClass) {
            Name name = ((SingleNameClass) nameClass).name;

            return name.format(abbreviateUsingSystemNames, toPrefix);
        } else {
            StringBuilder result = new StringBuilder();

            nameClass.toLabel(abbreviateUsingSystemNames, toPrefix, result);

            // Labels of complex name classes are collapsed to single spaces.
            return XMLText.collapseWhiteSpace(result.toString());
        }
    }
}
