/*
 * Abstract base for content-model particles that keeps the occurrence bounds shared by every kind
 * and leaves the kind, inner range, copying and body text to subclasses. Subclasses report their
 * kind through getType, whose Type value prints as the lowercase schema keyword. The constructor
 * and setOccurs store bounds without any range check, and UNBOUNDED marks an open maximum.
 * toString has the subclass write its body first, then appends a regex-like suffix for the bounds.
 */
package com.obdelio.xml.wxs.validate;

import java.io.Serializable;

/**
 * XML Schema content model particle.  An instance of this class
 * represents a "particle" as defined by
 * <a href="http://www.w3.org/TR/xmlschema-1/">XML Schema structures</a>.
 */
public abstract class Particle implements Serializable, Cloneable {
    public enum Type {
        SEQUENCE,
        CHOICE,
        ALL,
        ELEMENT,
        WILDCARD;

        @Override
        public String toString() {
            switch (this) {
                case SEQUENCE:
                    return "sequence";
                case CHOICE:
                    return "choice";
                case ALL:
                    return "all";
                case ELEMENT:
                    return "element";
                case WILDCARD:
                    return "any";
                default:
                    return "???";
            }
        }
    }

    protected Particle(int a_minOccurs, int a_maxOccurs) {
        setOccurs(a_minOccurs, a_maxOccurs);
    }

    public final void setOccurs(int a_minOccurs, int a_maxOccurs) {
        minOccurs = a_minOccurs;
        maxOccurs = a_maxOccurs;
    }

    public abstract Type getType();

    public final int getMinOccurs() {
        return minOccurs;
    }

    public final int getMaxOccurs() {
        return maxOccurs;
    }

    /**
     * True when the particle itself may be left out, or when its own content can match zero times
     * as reported by the subclass's rangeMin.
     */
    public final boolean isEmptiable() {
        return minOccurs == 0 || rangeMin() == 0;
    }

    public abstract int rangeMin();

    public abstract int rangeMax();

    // Returns null if this particle may not occur at all.
    public Particle simplify() {
        return (minOccurs == 0 && maxOccurs == 0) ? null : this;
    }

    public abstract Particle copy();

    public String toString() {
        StringBuilder sb = new StringBuilder();

        toString(sb);

        // Example: min 0 max 1 gives '?', min 2 max UNBOUNDED gives '{2,}', min 3 max 3 gives
        // '{3}', and min 1 max 1 adds nothing.
        if (maxOccurs == 1) {
            if (minOccurs == 0) {
                sb.append('?');
            }
        } else if (maxOccurs == UNBOUNDED) {
            if (minOccurs == 0) {
                sb.append('*');
            } else if (minOccurs == 1) {
                sb.append('+');
            } else {
                sb.append('{');
                sb.append(minOccurs);
                sb.append(",}");
            }
        } else {
            sb.append('{');
            sb.append(minOccurs);
            if (maxOccurs != minOccurs) {
                sb.append(',');
                sb.append(maxOccurs);
            }
            sb.append('}');
        }

        return sb.toString();
    }

    protected abstract void toString(StringBuilder a_sb);

    /**
     * Marks a maxOccurs with no upper limit; toString tests for it by equality only.
     */
    public static final int UNBOUNDED = -1;

    protected int minOccurs;
    protected int maxOccurs;
}
