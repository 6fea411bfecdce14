/*
 * Base for model-group infos. init reads minOccurs and maxOccurs, then builds one child Info for
 * each recognised child element, in document order. toParticle later turns this tree into
 * Particles, drops children that give no particle, and leaves the subclass to build the group
 * particle through createParticle. toParticle2 walks the same children in a second pass that takes
 * a map from names to element declarations.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.Particle;

import java.util.IdentityHashMap;

/**
 * @exclude
 */
abstract class ModelGroupInfo extends Info {
    // Null if no particle.

    public Info[] particleInfo;
    /**
     * Both default to 1, the same value the constructor and init use as a fallback.
     */
    public int minOccurs;
    public int maxOccurs;

    /**
     * Shared empty array that lets toParticle loop even when no particle was added.
     */
    private static final Info[] NO_PARTICLE_INFO = new Info[0];

    protected ModelGroupInfo(Info parent) {
        super(parent);

        particleInfo = null;
        minOccurs = 1;
        maxOccurs = 1;
    }

    /**
     * Appends in call order by copying into an array one slot longer; particleInfo stays null
     * until the first add.
     */
    public void add(Info particle) {
        if (particleInfo == null) {
            particleInfo = new Info[] {particle};
        } else {
            Info[] newParticleInfo = new Info[particleInfo.length+1];
            System.arraycopy(particleInfo, 0,
                             newParticleInfo, 0, particleInfo.length);
            newParticleInfo[particleInfo.length] = particle;
            particleInfo = newParticleInfo;
        }
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext context,
                     SchemaErrors warnings, SchemaErrors errors) {
        super.init(element, schemaInfo, context, warnings, errors);

        // Absent attributes fall back to 1.
        minOccurs = getNonNegativeIntAttribute(element, _MIN_OCCURS, 1);
        maxOccurs = getMaxOccursAttribute(element, _MAX_OCCURS, 1);

        for (Node child = element.getFirstChild();
             child != null;
             child = child.getNextSibling()) {

            // Text and other non-element nodes are ignored, and so are elements whose names match
            // none of the branches below.
            if (child.getType() == Node.Type.ELEMENT) {
                Element childElement = (Element) child;
                Name childName = childElement.getName();

                // XXX Replace these if-else's by a hashtable. Hashtable
                // would map Name to a *.Builder object, e.g:
                // Builder = interface extends Info {
                //	public Info build(Info parent, Element element);
                // }.

                if (childName == XSD_ELEMENT) {
                    ElementInfo compInfo = new ElementInfo(this);
                    compInfo.init(childElement, schemaInfo, context,
                                  warnings, errors);
                    add(compInfo);

                } else if (childName == XSD_SEQUENCE) {
                    SequenceInfo compInfo = new SequenceInfo(this);
                    compInfo.init(childElement, schemaInfo, context,
                                  warnings, errors);
                    add(compInfo);

                } else if (childName == XSD_CHOICE) {
                    ChoiceInfo compInfo = new ChoiceInfo(this);
                    compInfo.init(childElement, schemaInfo, context,
                                  warnings, errors);
                    add(compInfo);

                } else if (childName == XSD_ALL) {
                    AllInfo compInfo = new AllInfo(this);
                    compInfo.init(childElement, schemaInfo, context,
                                  warnings, errors);
                    add(compInfo);

                } else if (childName == XSD_GROUP) {
                    GroupInfo compInfo = new GroupInfo(this);
                    compInfo.init(childElement, schemaInfo, context,
                                  warnings, errors);
                    add(compInfo);

                } else if (childName == XSD_ANY) {
                    AnyInfo compInfo = new AnyInfo(this);
                    compInfo.init(childElement, schemaInfo, context,
                                  warnings, errors);
                    add(compInfo);
                }
            }
        }
    }

    /**
     * Stores the result in particles[index], where null means the group contributes nothing;
     * returns false only after an error has been appended.
     */
    public boolean toParticle(Particle[] particles, int index,
                              LoadState ls) {
        if (!checkOccurs(this.minOccurs, this.maxOccurs, ls)) {
            // error already appended.
            return false;
        }

        // A group that occurs zero times yields no particle, and its children are never converted.
        if (minOccurs == 0 && maxOccurs == 0) {
            particles[index] = null;
            return true;
        }

        Info[] list = (this.particleInfo != null)
            ? this.particleInfo
            : NO_PARTICLE_INFO;
        Particle[] children = new Particle[list.length];

        int count = 0;
        for (int i = 0; i < list.length; ++i) {
            // Each child writes at count, not i, so a null result is overwritten by the next
            // child. For example, with three children where the second gives null: the first lands
            // at 0, the second writes null at 1, the third overwrites slot 1, and count ends at 2.
            if (!list[i].toParticle(children, count, ls)) {
                // error already appended.
                return false;
            }

            if (children[count] != null) {
                ++count;
            }
        }

        // When every child gave null, the whole group gives null as well.
        if (count == 0) {
            particles[index] = null;
        } else {
            // Trailing slots left by null children are trimmed away, so createParticle only
            // receives non-null children.
            if (count != children.length) {
                // Children of the created particle must be non-null.
                Particle[] children2 = new Particle[count];
                System.arraycopy(children, 0, children2, 0, count);
                children = children2;
            }

            particles[index] = createParticle(children, minOccurs,
                                              maxOccurs, ls);
            if (particles[index] == null) {
                // error already appended.
                return false;
            }
        }
        return true;
    }

    protected abstract Particle createParticle(Particle[] children,
                                               int minOccurs, int maxOccurs,
                                               LoadState ls);

    public boolean toParticle2(IdentityHashMap<Name,ElementDeclaration> nameToConstraintDecl,
                               LoadState ls) {
        // Uses the same zero-occurrence test as toParticle, so groups dropped there are skipped
        // here as well.
        if (minOccurs == 0 && maxOccurs == 0) {
            return true;
        }

        if (particleInfo != null) {
            for (int i = 0; i < particleInfo.length; ++i) {
                if (!particleInfo[i].toParticle2(nameToConstraintDecl, ls)) {
                    // error already appended.
                    return false;
                }
            }
        }
        return true;
    }
}
