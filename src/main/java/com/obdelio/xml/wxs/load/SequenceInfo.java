/*
 * Model group whose particle factory wraps the child particles and the occurrence bounds in a
 * SequenceParticle.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.wxs.validate.Particle;
import com.obdelio.xml.wxs.validate.SequenceParticle;

final class SequenceInfo extends ModelGroupInfo
{
    public SequenceInfo(Info parent) 
    {
        super(parent);
    }   

    protected Particle createParticle(Particle[] particles, 
                                      int minOccurs, int maxOccurs, 
                                      LoadState loadCtx)
    {
        // The particles and bounds are passed through unchanged, and the load-state argument is
        // not used.
        return new SequenceParticle(particles, minOccurs, maxOccurs);
    }
}
