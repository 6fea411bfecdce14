/*
 * Holds a schema attribute declaration (name, data type and an optional default or fixed value)
 * and checks attribute text against it. The four-argument validate parses the string with the data
 * type and then compares it with the fixed value. On failure it appends a cvc-attribute error and
 * returns null. The three-argument form wraps that call and returns only the resulting error. The
 * AttributeType methods expose the same data and report a fixed value only when isFixedValue is
 * set.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.Serializable;

/**
 * @exclude
 */
public final class AttributeDeclaration
    implements Serializable, AttributeType
{
    public final Name name;

    public final DataType dataType;

    public final Value defaultValue;

    /**
     * When true, defaultValue is the fixed value that every occurrence of the attribute must
     * equal.
     */
    public final boolean isFixedValue;

    public AttributeDeclaration(Name name, DataType dataType,
                                Value defaultValue, boolean isFixedValue)
    {
        this.name = name;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
        this.isFixedValue = isFixedValue;
    }

    public ValidationError validate(String value, Element context, Schema schema)
    {
        // A fresh error list is used, so the error returned is the one this call produced; a null
        // result means the value is valid.
        ValidationErrors errors = new ValidationErrors();
        if (validate(value, context, schema, errors) == null) {
            return errors.getLast();
        } else {
            return null;
        }
    }

    public Value validate(String value, Element context, Schema schema,
                          ValidationErrors errors)
    {
        Value valueValue;
        try {
            // The context element is passed to the data type's parser. A parse failure is reported
            // as cvc-attribute.3 with the exception's message and constraint.
            valueValue = dataType.valueOf(value, context);
        } catch (InvalidDataException ex) {
            errors.append(null,
                          "cvc-attribute.3",
                          Msg.msg("attributeHasInvalidValue",
                                  name.format(true, context), value,
                                  ex.getMessage(), ex.getConstraint()));
            return null;
        }

        // The comparison uses parsed values, not raw strings, so differing lexical forms pass
        // whenever their parsed values are equal.
        if (isFixedValue && !(defaultValue.equals(valueValue))) {
            errors.append(null,
                          "cvc-attribute.4",
                          Msg.msg("attributeDifferentFromFixedValue",
                                  name.format(true, context), valueValue,
                                  defaultValue));
            return null;
        }

        return valueValue;
    }

    // ----------------------------------------------------------------------
    // com.obdelio.xml.validate.AttributeType
    // ----------------------------------------------------------------------

    @Override
    public com.obdelio.xml.validate.DataType getAttributeDataType()
    {
        return dataType;
    }

    @Override
    public Data getAttributeDefaultValue()
    {
        return defaultValue;
    }

    @Override
    public Data getAttributeFixedValue()
    {
        // Only a fixed value is reported here; a plain default value yields null from this getter.
        return isFixedValue ? defaultValue : null;
    }
}
