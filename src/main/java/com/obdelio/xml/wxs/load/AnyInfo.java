/*
 * Reads the namespace, processContents and occurrence attributes of an any element into a Wildcard
 * and a pair of bounds during init. toParticle then turns them into a WildcardParticle in the
 * caller's particle array. When the attributes are absent, the namespace is NameWildcard.ANY,
 * processing is strict and both bounds are 1.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.NameWildcard;
import com.obdelio.xml.wxs.validate.Particle;
import com.obdelio.xml.wxs.validate.Wildcard;
import com.obdelio.xml.wxs.validate.WildcardParticle;

import java.util.IdentityHashMap;

// any: namespace = ##any, processContents = strict, minOccurs, maxOccurs.
final class AnyInfo extends Info
{
    public Wildcard wildcard;
    public int minOccurs;
    public int maxOccurs;

    public AnyInfo(Info parent)
    {
        super(parent);

        // These defaults hold until init reads the attributes, and they match the fallbacks passed
        // there.
        minOccurs = 1;
        maxOccurs = 1;
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext ctx, SchemaErrors errors,
                     SchemaErrors errors2)
    {
        super.init(element, schemaInfo, ctx, errors, errors2);

        // The namespace attribute is resolved against the schema's target namespace and falls back
        // to NameWildcard.ANY when absent.
        wildcard = new Wildcard(
            getNameWildcardAttribute(element, _NAMESPACE,
                                     schemaInfo.targetNamespace,
                                     NameWildcard.ANY),
            getProcessContentsAttribute(element, _PROCESS_CONTENTS,
                                        Wildcard.ProcessContents.STRICT));

        minOccurs = getNonNegativeIntAttribute(element, _MIN_OCCURS, 1);
        maxOccurs = getMaxOccursAttribute(element, _MAX_OCCURS, 1);
    }

    /**
     * A wildcard that can never occur leaves a null slot and still succeeds.
     */
    public boolean toParticle(Particle[] particles, int particleIndex,
                              LoadState state)
    {
        // Bounds rejected by checkOccurs return false and leave the slot untouched.
        if (!checkOccurs(minOccurs, maxOccurs, state)) {
            return false;
        }

        // For example, minOccurs="0" maxOccurs="0" stores null, while minOccurs="0" maxOccurs="1"
        // stores a particle with those bounds.
        if ((minOccurs == 0) && (maxOccurs == 0)) {
            particles[particleIndex] = null;
        } else {
            particles[particleIndex] =
                new WildcardParticle(wildcard, minOccurs, maxOccurs);
        }
        return true;
    }

    /**
     * A wildcard declares no element, so there is nothing to check for consistency.
     */
    public boolean toParticle2(IdentityHashMap<Name, ElementDeclaration> table,
                               LoadState state)
    {
        return true;
    }
}
