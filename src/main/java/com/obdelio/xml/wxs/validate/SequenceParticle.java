/*
 * Represents a sequence group in a content model: child particles that occur in order, with the
 * whole group repeated between minOccurs and maxOccurs times, where -1 means an unbounded maximum.
 * It computes how many leaf particles a match may hold, flattens and prunes nested groups, prints
 * the group, and deep-copies it.
 */
package com.obdelio.xml.wxs.validate;

import java.util.ArrayList;

public final class SequenceParticle extends Particle {
    private Particle[] particles;

    public SequenceParticle(Particle[] particles, int min, int max) {
        super(min, max);
        this.particles = particles;
    }

    public Type getType() {
        return Type.SEQUENCE;
    }

    public Particle[] getParticles() {
        return particles;
    }

    /**
     * Sums each child's minimum (minOccurs for elements and wildcards, and rangeMin for nested
     * groups) and scales the sum by this group's minOccurs. Children a{1}, b{0} and a nested
     * sequence (c,d) with minOccurs 2 give 1 + 0 + 4 = 5.
     */
    public int rangeMin() {
        int min = 0;
        for (int i = 0; i < particles.length; ++i) {
            Particle particle = particles[i];

            switch(particle.getType()) {
            case ELEMENT:
            case WILDCARD:
                min += particle.minOccurs;
                break;
            default: // SEQUENCE/CHOICE
                min += particle.rangeMin();
                break;
            }
        }

        return (minOccurs * min);
    }

    public int rangeMax() {
        int max = 0;
        for (int i = 0; i < particles.length; ++i) {
            Particle particle = particles[i];
            int m;

            switch(particle.getType()) {
            case ELEMENT:
            case WILDCARD:
                m = particle.maxOccurs;
                break;
            default: // SEQUENCE/CHOICE
                m = particle.rangeMax();
                break;
            }

            // Unbounded if a child is unbounded, or if this group is unbounded and the child can
            // occur at all; children with a maximum of 0 never trigger this. With maxOccurs -1 and
            // every child at 0, the product -1 × 0 yields 0.
            if (m == -1 || (m > 0 && maxOccurs == -1)) {
                return -1;
            }

            max += m;
        }

        // Example: maxOccurs 3 with children of maximum 1 and 2 gives 3 × 3 = 9.
        return (maxOccurs * max);
    }

    // Particle
    //--------------------------------------------------------------------------

    public Particle simplify() {
        // A group that cannot occur or has no children simplifies to null, meaning the caller
        // should drop it.
        if ((minOccurs == 0 && maxOccurs == 0) ||
            particles.length == 0) {
            return null;
        }

        ArrayList<Particle> list = new ArrayList<Particle>();

        for (int i = 0; i < particles.length; ++i) {
            Particle p = particles[i].simplify();
            if (p == null) {
                continue;
            }

            if (p instanceof SequenceParticle) {
                // A nested sequence that occurs exactly once is spliced in, since (a,(b,c))
                // matches the same as (a,b,c); a repeated one must stay a unit.
                if (p.minOccurs == 1 && p.maxOccurs == 1) {
                    Particle[] pp = ((SequenceParticle) p).particles;

                    for (int j = 0; j < pp.length; ++j) {
                        list.add(pp[j]);
                    }
                } else {
                    list.add(p);
                }
            } else {
                list.add(p);
            }
        }

        int n = list.size();
        if (n == 0) {
            return null;
        } else if (n == 1 && minOccurs == 1 && maxOccurs == 1) {
            return list.get(0);
        } else {
            Particle[] pp = new Particle[n];
            list.toArray(pp);

            // Builds a new sequence, so this one is left unchanged.
            return new SequenceParticle(pp, minOccurs, maxOccurs);
        }
    }

    protected void toString(StringBuilder out) {
        out.append('(');

        for (int i = 0; i < particles.length; ++i) {
            if (i > 0) {
                out.append(',');
            }
            out.append(particles[i]);
        }

        out.append(')');
    }

    public Particle copy() {
        SequenceParticle p;

        try {
            // clone gives a shallow copy that still shares the particles array; it fails with a
            // printed stack trace and a null result when cloning is not supported.
            p = (SequenceParticle) clone();
        } catch(CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }

        // Gives the copy its own array and deep copies of every child, so changing the copy's tree
        // leaves the original intact.
        p.particles = particles.clone();
        for (int i = 0; i < particles.length; ++i) {
            p.particles[i] = particles[i].copy();
        }

        return p;
    }
}
