/*
 * Tuple of field values selected by an identity constraint, compared by value so it can serve as a
 * hash map key. The selected element is used only for messages and value formatting and takes no
 * part in equality.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.wxs.datatype.Value;

final class KeySequence {
    public final Element selected; // only used for error messages.
    public final Value[] fieldValues;

    public KeySequence(Element selected, Value[] fieldValues) {
        this.selected = selected;
        this.fieldValues = fieldValues;
    }

    /**
     * A sequence with zero fields counts as complete.
     */
    public boolean isComplete() {
        for (int i = 0; i < this.fieldValues.length; i++) {
            if (this.fieldValues[i] == null) {
                return false;
            }
        }

        return true;
    }
    
    public String toString() {
        // Formats as braces around semicolon-separated values, with null fields left empty; for
        // example, {a;} when the second field is missing.
        StringBuilder sb = new StringBuilder();
        sb.append('{');

        for (int i = 0; i < this.fieldValues.length; i++) {
            Value fieldValue = this.fieldValues[i];
            
            if (i > 0) {
                sb.append(';');
            }

            if (fieldValue != null) {
                sb.append(fieldValue.toString(this.selected));
            }
        }

        sb.append('}');

        return sb.toString();
    }

    public int hashCode() {
        // XOR of the value hashes, with null fields adding nothing; XOR ignores order, so {a;b}
        // and {b;a} hash alike while equals still tells them apart.
        int hash = 0;

        for (int i = 0; i < this.fieldValues.length; i++) {
            Value fieldValue = this.fieldValues[i];
            if (fieldValue != null) {
                hash ^= fieldValue.hashCode();
            } else {
                hash ^= 0;
            }
        }

        return hash;
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof KeySequence)) {
            return false;
        }

        KeySequence keySequence = (KeySequence) obj;
        if (this.fieldValues.length != keySequence.fieldValues.length) {
            return false;
        }

        for (int i = 0; i < this.fieldValues.length; i++) {
            Value fieldValue = this.fieldValues[i];
            Value otherFieldValue = keySequence.fieldValues[i];
            
            // Fields are compared by position: two nulls match, and a non-null value is compared
            // with its equals.
            if ((fieldValue == null && otherFieldValue != null)
                || (fieldValue != null && !fieldValue.equals(otherFieldValue)))
            {
                return false;
            }
        }

        return true;
    }
}
