/*
 * Immutable description of a unique, key or keyref constraint: a selector path, one path per field
 * and, for a keyref, the name of the referenced constraint.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.XPath;

import java.io.Serializable;

/** XML Schema 1.0 - Identity constraint. */
public final class IdentityConstraint implements Serializable {
    public static enum Type {
        UNIQUE, KEY, KEYREF;
    }

    public final Type type;
    public final Name name;
    public final XPath selector;
    public final XPath[] fields;
    public final Name referencedKey;

    public IdentityConstraint(Type type, Name name, XPath selector,
                              XPath[] fields, Name referencedKey) {
        this.type = type;
        this.name = name;
        this.selector = selector;
        this.fields = fields;
        this.referencedKey = referencedKey;
    }

    /**
     * Equality and hash both use the identity of name, so two constraints are equal only when they
     * hold the same Name object.
     */
    public int hashCode() {
        return System.identityHashCode(this.name);
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof IdentityConstraint)) {
            return false;
        }

        return (this.name == ((IdentityConstraint) obj).name);
    }
}
