/*
 * Key identity constraint. Two of them are equal when their names match by reference and
 * sameXPaths holds. Converting one registers it by name in LoadState.identityConstraints, so that
 * a different constraint with the same name is reported.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.wxs.validate.IdentityConstraint;

/**
 * @exclude
 */
final class KeyInfo extends IdentityConstraintInfo {
    public KeyInfo(Info parent) {
        super(parent);
    }

    public boolean equals(Object other) {
        if (other != null && other instanceof KeyInfo) {
            KeyInfo otherKeyInfo = (KeyInfo) other;
            return (this.name == otherKeyInfo.name)
                && sameXPaths(otherKeyInfo);
        }
        return false;
    }

    public IdentityConstraint toIdentityConstraint(LoadState ls) {
        IdentityConstraintInfo previous =
            ls.identityConstraints.put(this.name, this);
        // An equal earlier entry is a harmless repeat. The check calls previous.equals, so an
        // earlier keyref with the same name fails it and is reported. The constraint is still
        // returned after the error.
        if (previous != null && !previous.equals(this)) {
            ls.errors.append(this, "x-c-props-correct",
                             "duplicateIdentityConstraint",
                             name.format(false, this));
        }
        return new IdentityConstraint(IdentityConstraint.Type.KEY, name,
                                      selector, fields, null);
    }
}
