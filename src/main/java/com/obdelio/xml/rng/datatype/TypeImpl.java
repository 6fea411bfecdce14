/*
 * Adapts a schema DataType to the RELAX NG Datatype interface. Each check parses the literal with
 * DataType.valueOf and passes it the RELAX NG ValidationContext wrapped by wrap. A parse failure
 * becomes null in createValue and a DatatypeException in checkValid. Values are compared with
 * equals and hashCode, and ID handling is chosen from the class of the wrapped DataType.
 */
package com.obdelio.xml.rng.datatype;

import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.DatatypeStreamingValidator;
import org.relaxng.datatype.ValidationContext;
import org.relaxng.datatype.helpers.StreamingValidatorImpl;

/**
 * A RELAX NG datatype implemented by a W3C XML Schema datatype. Its values are the
 * {@link com.obdelio.xml.wxs.datatype.Value}s of this datatype.
 *
 * @exclude
 */
public final class TypeImpl implements Datatype {
    private final DataType dataType;

    public TypeImpl(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    // -----------------------------------------------------------------------
    // Datatype
    // -----------------------------------------------------------------------

    public boolean isValid(String literal, ValidationContext context) {
        // A literal is valid exactly when it parses; the parsed value is discarded.
        return (createValue(literal, context) != null);
    }

    public void checkValid(String literal, ValidationContext context)
        throws DatatypeException {
        try {
            // This is the same parse as createValue, but the InvalidDataException message is kept
            // for the error report.
            dataType.valueOf(literal, wrap(context), wrap(context));
        } catch (InvalidDataException e) {
            throw new DatatypeException(e.getMessage());
        }
    }

    public DatatypeStreamingValidator createStreamingValidator(
        ValidationContext context) {
        return new StreamingValidatorImpl(this, context);
    }

    /**
     * Returns null when the literal is not a valid value of this datatype.
     */
    public Object createValue(String literal, ValidationContext context) {
        ValidationContextWrapper wrapper = wrap(context);
        try {
            return dataType.valueOf(literal, wrapper, wrapper);
        } catch (InvalidDataException e) {
            return null;
        }
    }

    public boolean sameValue(Object value1, Object value2) {
        // Values come from createValue, so equality is that of the value classes; a null value1
        // throws NullPointerException.
        return value1.equals(value2);
    }

    public int valueHashCode(Object value) {
        return value.hashCode();
    }

    public int getIdType() {
        // Derived types keep the class of their base type.
        if (dataType instanceof IDType) {
            return ID_TYPE_ID;
        } else if (dataType instanceof IDREFType) {
            return ID_TYPE_IDREF;
        } else if (dataType instanceof IDREFSType) {
            return ID_TYPE_IDREFS;
        } else {
            return ID_TYPE_NULL;
        }
    }

    public boolean isContextDependent() {
        return dataType.isContextDependentDataType();
    }

    // -----------------------------------------------------------------------

    static ValidationContextWrapper wrap(ValidationContext context) {
        // Each call makes a fresh wrapper holding the RELAX NG context in its context field, so no
        // context carries over between literals.
        ValidationContextWrapper wrapper = new ValidationContextWrapper();
        wrapper.context = context;
        return wrapper;
    }
}
