/*
 * Holds the head element of a substitution group and its members, and turns them into a
 * ChoiceParticle over the elements that are not abstract. Two groups are equal when their heads'
 * names are the same Name instance, and hashCode follows the same identity.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.wxs.validate.ChoiceParticle;
import com.obdelio.xml.wxs.validate.ElementParticle;
import com.obdelio.xml.wxs.validate.Particle;

final class SubstitutionGroup
{
    public ElementInfo head;
    public ElementInfo[] members;

    public SubstitutionGroup()
    {
        this.head = null;
        this.members = NO_MEMBERS;
    }

    public SubstitutionGroup(ElementInfo head)
    {
        this.head = head;
        this.members = NO_MEMBERS;
    }

    public SubstitutionGroup(SubstitutionGroup sg)
    {
        // The members array is cloned, so addMember on either copy leaves the other unchanged,
        // while the ElementInfo objects themselves are shared.
        this.head = sg.head;
        this.members = sg.members.clone();
    }

    // ---

    public void addMember(ElementInfo ei)
    {
        // Always builds a new array, so the shared NO_MEMBERS array is never written to.
        ElementInfo[] a = new ElementInfo[this.members.length + 1];
        System.arraycopy(this.members, 0, a, 0, this.members.length);
        a[this.members.length] = ei;
        this.members = a;
    }

    // ---

    @Override public int hashCode()
    {
        // Matches equals, which compares head names with ==; both need head to be non-null, which
        // the no-argument constructor leaves unset.
        return System.identityHashCode(this.head.name);
    }

    @Override public boolean equals(Object o)
    {
        if (o != null && o instanceof SubstitutionGroup) {
            return this.head.name == ((SubstitutionGroup) o).head.name;
        }
        return false;
    }

    // ---

    public Particle toParticle(int minOcc, int maxOcc)
    {
        // Sized for the head plus every member, then trimmed. For example, an abstract head and
        // three members with one abstract give count 2 and a two-slot array. Each choice branch is
        // 1..1, minOcc and maxOcc apply to the whole choice, and null means no element of the
        // group can appear.
        Particle[] p = new Particle[1 + this.members.length];
        int count = 0;

        if (!this.head.abstract_) {
            p[count++] = new ElementParticle(this.head.name, 1, 1);
        }

        for (int i = 0; i < this.members.length; ++i) {
            if (!this.members[i].abstract_) {
                p[count++] = new ElementParticle(this.members[i].name, 1, 1);
            }
        }

        if (count == 0) {
            return null;
        } else  if (count != p.length) {
            Particle[] a = new Particle[count];
            System.arraycopy(p, 0, a, 0, count);
            p = a;
        }

        return new ChoiceParticle(p, minOcc, maxOcc);
    }

    // ---

    public static final ElementInfo[] NO_MEMBERS = new ElementInfo[0];
}
