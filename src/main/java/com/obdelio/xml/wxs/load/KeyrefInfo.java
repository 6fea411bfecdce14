/*
 * Keyref identity constraint, which also records the qualified name of the constraint it refers
 * to. Equality and duplicate-name reporting follow the same pattern as KeyInfo, with refer as an
 * extra field to compare.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.validate.IdentityConstraint;

/**
 * @exclude
 */
final class KeyrefInfo extends IdentityConstraintInfo {
    /**
     * Set in init from the refer attribute, with null as the fallback.
     */
    public Name refer = null;

    public KeyrefInfo(Info parent) {
        super(parent);
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext context,
                     SchemaErrors warnings, SchemaErrors errors) {
        super.init(element, schemaInfo, context, warnings, errors);

        // refer is required.
        refer = getQNameAttribute(element, _REFER, null);
        // XXX If refer is null, append error.
    }

    public boolean equals(Object other) {
        if (other != null && other instanceof KeyrefInfo) {
            KeyrefInfo otherKeyrefInfo = (KeyrefInfo) other;
            // refer is compared by reference, like the name, so two keyrefs that differ only in
            // their target are not equal.
            return (this.name == otherKeyrefInfo.name)
                && (this.refer == otherKeyrefInfo.refer)
                && sameXPaths(otherKeyrefInfo);
        }
        return false;
    }

    public IdentityConstraint toIdentityConstraint(LoadState ls) {
        IdentityConstraintInfo previous =
            ls.identityConstraints.put(this.name, this);
        // Both key and keyref entries share this map, so a key registered earlier under this name
        // makes previous.equals false and an error is added.
        if (previous != null && !previous.equals(this)) {
            ls.errors.append(this, "x-c-props-correct",
                             "duplicateIdentityConstraint",
                             name.format(false, this));
        }
        // refer is passed where KeyInfo passes null.
        return new IdentityConstraint(IdentityConstraint.Type.KEYREF, name,
                                      selector, fields, refer);
    }
}
