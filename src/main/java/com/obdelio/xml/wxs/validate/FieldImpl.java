/*
 * Field that matches either one exact name or a name wildcard, together with a required flag. Each
 * constructor sets exactly one of name and nameWildcard, and the one-argument constructors make
 * the field optional.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.NameClass;

final class FieldImpl implements Field {
    public final Name name;
    public final NameWildcard nameWildcard;
    public final boolean isRequired;

    public FieldImpl(Name name) {
        this.name = name;
        this.nameWildcard = null;
        this.isRequired = false;
    }

    public FieldImpl(NameWildcard nameWildcard) {
        this.name = null;
        this.nameWildcard = nameWildcard;
        this.isRequired = false;
    }

    public FieldImpl(Name name, boolean isRequired) {
        this.name = name;
        this.nameWildcard = null;
        this.isRequired = isRequired;
    }

    public FieldImpl(NameWildcard nameWildcard, boolean isRequired) {
        this.name = null;
        this.nameWildcard = nameWildcard;
        this.isRequired = isRequired;
    }
    
    public Name getFieldName() {
        return this.name;
    }

    /**
     * Returns null for a field built from a name.
     */
    public NameClass getFieldNameClass() {
        return this.nameWildcard;
    }

    public String getFieldLabel(boolean qualified, NamespaceToPrefixes prefixes)
    {
        String label;

        // Uses the exact name when present; otherwise it uses the wildcard's label, which ignores
        // the qualified flag.
        if (this.name != null) {
            label = name.format(qualified, prefixes);
        } else {
            label = this.nameWildcard.getLabel(prefixes);
        }

        return label;
    }
}
