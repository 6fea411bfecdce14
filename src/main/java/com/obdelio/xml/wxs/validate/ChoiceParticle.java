/*
 * Models a "choice" model group: alternatives with the group's own minOccurs and maxOccurs.
 * rangeMin takes the smallest child minimum and rangeMax the largest child maximum, each scaled by
 * the group's bounds, with -1 meaning unbounded. Element and wildcard children count at their own
 * occurrence values, and nested groups are asked recursively. simplify removes groups that cannot
 * occur, flattens nested choices that occur once, and collapses a single alternative. copy
 * produces a deep copy of the child array.
 */
package com.obdelio.xml.wxs.validate;

import java.util.ArrayList;

/**
 * @exclude
 */
public final class ChoiceParticle extends Particle
{
    private Particle[] particles;

    public ChoiceParticle(Particle[] particles, int minOccurs, int maxOccurs)
    {
        super(minOccurs, maxOccurs);

        this.particles = particles;
    }

    @Override
    public Particle.Type getType()
    {
        return Particle.Type.CHOICE;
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
        // Starts at Integer.MAX_VALUE so that the first child sets the minimum. With no children
        // the value stays there and is reset to 0 below.
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < particles.length; ++i) {
            Particle particle = particles[i];

            int pmin;
            // Element and wildcard children contribute their own minOccurs; any other type is a
            // group, so its rangeMin is used.
            switch (particle.getType()) {
            case ELEMENT:
            case WILDCARD:
                pmin = particle.minOccurs;
                break;
            default:
                pmin = particle.rangeMin();
                break;
            }
            if (pmin < min) {
                min = pmin;
            }
        }
        if (min == Integer.MAX_VALUE) {
            min = 0;
        }

        // Scales the smallest child minimum by minOccurs. For example, alternatives with minimums
        // 2 and 1 under minOccurs 3 give 1*3 = 3.
        min *= minOccurs;
        return min;
    }

    @Override
    public int rangeMax()
    {
        // Starts at Integer.MIN_VALUE so that any child maximum replaces it. An empty array is
        // reset to 0 below.
        int max = Integer.MIN_VALUE;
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
                // The group is unbounded if any alternative is unbounded, or if this group is
                // unbounded and some alternative can occur at least once.
                return -1;
            }

            if (pmax > max) {
                max = pmax;
            }
        }
        if (max == Integer.MIN_VALUE) {
            max = 0;
        }

        // For example, alternative maxima 1 and 4 under maxOccurs 2 give 4*2 = 8. With maxOccurs
        // -1, this line is reached only when every maximum is 0 or there are no children, giving
        // 0.
        max *= maxOccurs;
        return max;
    }

    // ----------------------------------------------------------------------
    // Simplification
    // ----------------------------------------------------------------------

    @Override
    public Particle simplify()
    {
        // A choice that can occur at most zero times, or that has no alternatives, contributes
        // nothing and is removed by returning null.
        if ((minOccurs == 0 && maxOccurs == 0) ||
            particles.length == 0) {
            return null;
        }

        ArrayList particleList = new ArrayList();

        for (int i = 0; i < particles.length; ++i) {
            // Each alternative is simplified first, and alternatives whose result is null are
            // dropped.
            Particle particle = particles[i].simplify();
            if (particle != null) {
                // One level of nested "choice" model groups can be removed.
                if (particle instanceof ChoiceParticle &&
                    particle.minOccurs == 1 &&
                    particle.maxOccurs == 1) {
                    // Only a nested choice that occurs exactly once is inlined, because its
                    // alternatives can then stand directly in this group. A nested choice with
                    // other bounds is kept as a unit.
                    Particle[] nsps = ((ChoiceParticle) particle).particles;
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
            // The "choice" group disappears.
            return (Particle) particleList.get(0);
        } else {
            // Otherwise a new choice holds the remaining alternatives with this group's bounds;
            // this instance is not modified.
            Particle[] simplified = new Particle[num];
            particleList.toArray(simplified);
            return new ChoiceParticle(simplified, minOccurs, maxOccurs);
        }
    }

    // ----------------------------------------------------------------------
    // Misc.
    // ----------------------------------------------------------------------

    @Override
    protected void toString(StringBuilder sb)
    {
        // Renders the alternatives between parentheses separated by '|', e.g. (a|b|c).
        sb.append('(');

        for (int i = 0; i < particles.length; ++i) {
            if (i > 0) {
                sb.append('|');
            }

            Particle nspi = particles[i];
            sb.append(nspi);
        }

        sb.append(')');
    }

    @Override
    public Particle copy()
    {
        ChoiceParticle copy;
        try {
            // The clone shares the particles array with this instance. The array is therefore
            // cloned and each alternative deep-copied, so changes to the copy do not reach this
            // instance.
            copy = (ChoiceParticle) this.clone();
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
