/*
 * Represents an xsd:unique identity constraint and turns it into an IdentityConstraint of type
 * UNIQUE, registering it by name in the load state on the way.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.wxs.validate.IdentityConstraint;

//uniqueRef/unique/(name-constraint*) ::= name(L), selector, (field+)

final class UniqueInfo extends IdentityConstraintInfo
{
    public UniqueInfo(Info context)
    {
        super(context);
    }

    // ---

    @Override public boolean equals(Object o)
    {
        // Names are compared as Name instances with ==, and sameXPaths must also hold for the
        // other constraint.
        if (o != null && o instanceof UniqueInfo) {
            UniqueInfo other = (UniqueInfo) o;
            return
                this.name == other.name &&
                sameXPaths(other);
        }
        return false;
    }

    // ---

    @Override public IdentityConstraint toIdentityConstraint(LoadState state)
    {
        // Only a compliance check.
        IdentityConstraintInfo ici =
            state.identityConstraints.put(this.name, this);
        // put replaces any earlier entry under the same name and returns it; an equal
        // redeclaration passes silently, while a different one is reported yet still yields a
        // constraint.
        if (ici != null && !ici.equals(this)) {
            state.errors.append(this, "x-c-props-correct",
                                "duplicateIdentityConstraint",
                                this.name.format(false, this));
        }

        return new IdentityConstraint(
            IdentityConstraint.Type.UNIQUE,
            this.name, this.selector, this.fields, null);
    }
}
