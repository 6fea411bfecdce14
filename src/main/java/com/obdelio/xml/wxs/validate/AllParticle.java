/*
 * Models an "all" model group: an unordered set of child particles with its own minOccurs and
 * maxOccurs. rangeMin and rangeMax sum the children's occurrence bounds and scale the sum by the
 * group's bounds. Element and wildcard children count at their own occurrence values, and other
 * children are asked recursively. simplify returns a reduced tree: it drops groups that cannot
 * occur, flattens nested groups that occur exactly once, and collapses a single-child group. copy
 * deep-copies the child array.
 */
package com.obdelio.xml.wxs.validate;

import java.util.ArrayList;

/**
 * @exclude
 */
public final class AllParticle extends Particle
{
    private Particle[] particles;

    public AllParticle(Particle[] particles, int minOccurs, int maxOccurs)
    {
        super(minOccurs, maxOccurs);

        this.particles = particles;
    }

    @Override
    public Particle.Type getType()
    {
        return Particle.Type.ALL;
    }

    public Particle[] getParticles()
    {
        return particles;
    }

    // ----------------------------------------------------------------------
    // Range
    // ----------------------------------------------------------------------

    @Override
    public int rangeMin()
    {
        // Sums the child minimums and then scales by this group's minOccurs. For example, children
        // with minimums 1 and 2 under minOccurs 2 give (1+2)*2 = 6, and an empty array gives 0.
        int min = 0;
        for (int i = 0; i < particles.length; ++i) {
            Particle particle = particles[i];

            int pmin;
            // Element and wildcard children contribute their own minOccurs directly; any other
            // type is a group, so its own rangeMin is used.
            switch (particle.getType()) {
            case ELEMENT:
            case WILDCARD:
                pmin = particle.minOccurs;
                break;
            default:
                pmin = particle.rangeMin();
                break;
            }
            min += pmin;
        }

        min *= minOccurs;
        return min;
    }

    @Override
    public int rangeMax()
    {
        int max = 0;
        for (int i = 0; i < particles.length; ++i) {
            Particle particle = particles[i];

            int pmax;
            switch (particle.getType()) {
            case ELEMENT:
            case WILDCARD:
                pmax = particle.maxOccurs;
                break;
            default:
                pmax = particle.rangeMax();
                break;
            }

            // -1 means unbounded.
            if (pmax == -1 ||
                (pmax > 0 && maxOccurs == -1)) {
                // The whole group is unbounded if any child is unbounded, or if this group is
                // unbounded and the child can occur at least once. A child whose maximum is 0 adds
                // nothing, even under an unbounded maxOccurs.
                return -1;
            }

            max += pmax;
        }

        // For example, child maxima 1 and 3 under maxOccurs 2 give (1+3)*2 = 8. With maxOccurs -1,
        // this line is reached only when every child maximum is 0, giving 0.
        max *= maxOccurs;
        return max;
    }

    // ----------------------------------------------------------------------
    // Simplification
    // ----------------------------------------------------------------------

    @Override
    public Particle simplify()
    {
        // A group that can occur at most zero times, or that has no children, contributes nothing
        // and is removed by returning null.
        if ((minOccurs == 0 && maxOccurs == 0) ||
            particles.length == 0) {
            return null;
        }

        ArrayList particleList = new ArrayList();

        for (int i = 0; i < particles.length; ++i) {
            // Each child is simplified first, and children whose result is null are dropped.
            Particle particle = particles[i].simplify();
            if (particle != null) {
                // One level of nested "all" model groups can be removed.
                if (particle instanceof AllParticle &&
                    particle.minOccurs == 1 &&
                    particle.maxOccurs == 1) {
                    // Only a nested all group that occurs exactly once is inlined. Its children
                    // have already been simplified by its own simplify, so one level of inlining
                    // is enough.
                    Particle[] nsps = ((AllParticle) particle).particles;
                    for (int j = 0; j < nsps.length; ++j) {
                        particleList.add(nsps[j]);
                    }
                } else {
                    particleList.add(particle);
                }
            }
        }

        int num = particleList.size();
        if (num == 0) {
            return null;
        } else if (num == 1 &&
                   minOccurs == 1 &&
                   maxOccurs == 1) {
            // The "all" group disappears.
            return (Particle) particleList.get(0);
        } else {
            // Otherwise a new group holds the remaining children with this group's occurrence
            // bounds; this instance is not modified.
            Particle[] simplified = new Particle[num];
            particleList.toArray(simplified);
            return new AllParticle(simplified, minOccurs, maxOccurs);
        }
    }

    // ----------------------------------------------------------------------

    @Override
    protected void toString(StringBuilder sb)
    {
        // Renders the children between parentheses separated by '&', using each child's own string
        // form, e.g. (a&b&c).
        sb.append('(');

        for (int i = 0; i < particles.length; ++i) {
            if (i > 0) {
                sb.append('&');
            }

            Particle p = particles[i];
            sb.append(p);
        }

        sb.append(')');
    }

    @Override
    public Particle copy()
    {
        AllParticle copy;
        try {
            // The clone shares the particles array with this instance. The array is therefore
            // cloned and each child deep-copied, so changes to the copy do not reach this
            // instance.
            copy = (AllParticle) this.clone();
        } catch (CloneNotSupportedException ex) {
            // Should not happen.
            ex.printStackTrace();
            return null;
        }
        
        copy.particles = this.particles.clone();
        for (int i = 0; i < particles.length; ++i) {
            copy.particles[i] = this.particles[i].copy();
        }

        return copy;
    }
}
