/*
 * Reads a group element in one of two forms: a named definition holding one sequence, choice or
 * all model group, or a nameless reference that carries occurrence bounds. For a reference,
 * toParticle resolves the referenced group through LoadState and converts its model group. The
 * conversion is bracketed by detectCircularComponent and undetectCircularComponent so that a group
 * reaching itself is rejected, and the reference's own bounds are then applied to the result.
 * toParticle2 forwards to the referenced group's model group to collect element declarations.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.Particle;

import java.util.IdentityHashMap;

final class GroupInfo extends Info
{
    // One of:
    // { all }, { choice } or { sequence } objects. null if this
    // group references another group.
    public ModelGroupInfo modelGroupInfo;

    // null if this group doesn't reference another group.
    public Name ref;

    /**
     * Read from attributes only for references; a named definition keeps the constructor's 1..1.
     */
    public int minOccurs;
    public int maxOccurs;

    public GroupInfo(Info parent)
    {
        super(parent);

        this.modelGroupInfo = null;
        this.ref = null;
        this.minOccurs = 1;
        this.maxOccurs = 1;
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext ctx, SchemaErrors errors,
                     SchemaErrors errors2)
    {
        super.init(element, schemaInfo, ctx, errors, errors2);

        this.name = getNCNameAttribute(element, _NAME, schemaInfo.targetNamespace, null);

        // The presence of a name decides the form: without one, the element is read as a reference
        // and its children are not examined.
        if (this.name == null) { // reference
            this.ref = getQNameAttribute(element, _REF, null);
            if (this.ref != null) {
                checkImportedNamespaces(ref, schemaInfo, errors2);
            }

            this.minOccurs =
                getNonNegativeIntAttribute(element, _MIN_OCCURS, 1);

            this.maxOccurs =
                getMaxOccursAttribute(element, _MAX_OCCURS, 1);

        } else {
            // Only the first sequence, choice or all child is used; the break stops the scan
            // there.
            for (Node i = element.getFirstChild(); i != null; i = i.getNextSibling())
            {
                if (i.getType() != Node.Type.ELEMENT) {
                    continue;
                }

                Element child = (Element) i;
                Name name2 = child.getName();

                if (name2 == XSD_SEQUENCE) {
                    SequenceInfo sequenceInfo = new SequenceInfo(this);
                    sequenceInfo.init(child, schemaInfo, ctx, errors, errors2);
                    this.modelGroupInfo = sequenceInfo;
                    break;

                } else if (name2 == XSD_CHOICE) {
                    ChoiceInfo choiceInfo = new ChoiceInfo(this);
                    choiceInfo.init(child, schemaInfo, ctx, errors, errors2);
                    this.modelGroupInfo = choiceInfo;
                    break;

                } else if (name2 == XSD_ALL) {
                    AllInfo allInfo = new AllInfo(this);
                    allInfo.init(child, schemaInfo, ctx, errors, errors2);
                    this.modelGroupInfo = allInfo;
                    break;
                }
            }
        }
    }

    public boolean toParticle(Particle[] particles, int particleIndex,
                              LoadState state)
    {
        if (!checkOccurs(minOccurs, maxOccurs, state)) {
            return false;
        }

        if ((minOccurs == 0) && (maxOccurs == 0)) {
            particles[particleIndex] = null;
            return true;
        }

        GroupInfo g = state.getGroupInfo(this.ref, this, "p-props-correct.1");
        if (g == null) {
            // Error already reported.
            return false;
        }

        // True when this group is already being converted further up, which would mean endless
        // recursion; the undetect call below is reached only when this check passes.
        if (state.detectCircularComponent(NamedComponent.Type.GROUP, this.ref,
                                          this, "p-props-correct.1"))
        {
            return false;
        }

        boolean success =
            g.modelGroupInfo.toParticle(particles, particleIndex, state);

        // Runs whether or not the nested conversion succeeded, so the group can be referenced
        // again afterwards.
        state.undetectCircularComponent(NamedComponent.Type.GROUP, this.ref);

        // The reference's bounds replace those on the particle the model group produced; an empty
        // slot is left as it is.
        if (success && (particles[particleIndex] != null)) {
            particles[particleIndex].setOccurs(minOccurs, maxOccurs);
        }

        return success;
    }

    /**
     * Bounds of 0..0 contribute no declarations; unlike toParticle, there is no circularity guard
     * here.
     */
    public boolean toParticle2(IdentityHashMap<Name, ElementDeclaration> table,
                               LoadState state)
    {
        if ((minOccurs == 0) && (maxOccurs == 0)) {
            return true;
        }

        GroupInfo g = state.getGroupInfo(this.ref, this, "p-props-correct.1");
        if (g == null) {
            return false;
        }

        return g.modelGroupInfo.toParticle2(table, state);
    }
}
