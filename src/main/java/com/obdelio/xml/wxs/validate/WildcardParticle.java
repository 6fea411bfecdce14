/*
 * A particle for an xs:any wildcard whose occurrence range is simply its own minOccurs and
 * maxOccurs.
 */
package com.obdelio.xml.wxs.validate;

public final class WildcardParticle extends Particle {
    public final Wildcard wildcard;

    public WildcardParticle(Wildcard wildcard, int minOccurs, int maxOccurs) {
	super(minOccurs, maxOccurs);
	this.wildcard = wildcard;
    }

    public Particle.Type getType() {
	return Particle.Type.WILDCARD;
    }

    public int rangeMin() {
	return minOccurs;
    }

    public int rangeMax() {
	return maxOccurs;
    }

    /**
     * Renders for example <xs:any ... processContents='lax'/>, with the name part written by the
     * NameWildcard.
     */
    protected void toString(StringBuilder sb) {
	sb.append("<xs:any ");

	wildcard.nameWildcard.toString(sb);

	sb.append(" processContents='");
	sb.append(wildcard.processContents.toString());
	sb.append("'/>");
    }

    public Particle copy() {
	try {
	    return (WildcardParticle) clone();
	} catch (CloneNotSupportedException e) {
	    // A failed clone prints a trace and returns null.
	    e.printStackTrace(); // should not happen
	    return null;
	}
    }
}
