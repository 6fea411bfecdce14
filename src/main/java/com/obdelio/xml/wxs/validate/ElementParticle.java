/*
 * Particle that refers to an element by name, with occurrence bounds passed to Particle; its range
 * is exactly those bounds.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;

/** An element particle, i.e. a particle which is a reference to an
 * element declaration. */
public final class ElementParticle extends Particle {
    /** The element name. */
    public final Name elementName;

    public ElementParticle(Name elementName, int minOccurs, int maxOccurs) {
        super(minOccurs, maxOccurs);
        this.elementName = elementName;
    }

    public Type getType() {
        return Type.ELEMENT;
    }

    public int rangeMin() {
        return this.minOccurs;
    }

    public int rangeMax() {
        return this.maxOccurs;
    }

    /**
     * Appends the unqualified element name.
     */
    protected void toString(StringBuilder builder) {
        builder.append(elementName.format(false, null));
    }

    public Particle copy() {
        Particle particle;

        // If cloning is refused, the stack trace is printed and null is returned, so callers must
        // handle a null copy.
        try {
            particle = (ElementParticle) clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            particle = null;
        }

        return particle;
    }
}
