package com.obdelio.xml.wxs.datatype;

/**
 * Signals that a parsed value is incompatible with the data type being
 * checked.
 */
public class InvalidDataException extends Exception {
    private String constraint;

    /**
     * The constraint is the schema constraint code, e.g. "cvc-datatype-valid.1.2.1", kept apart
     * from the localized message.
     */
    public InvalidDataException(String constraint, String message) {
        super(message);
        this.constraint = constraint;
    }

    public String getConstraint() {
        return constraint;
    }
}
