package com.obdelio.xml.wxs.load;

import com.obdelio.xml.wxs.validate.AllParticle;
import com.obdelio.xml.wxs.validate.Particle;

/**
 * Builds an AllParticle from the child particles and occurrence bounds. The limits of an all group
 * (top level, occurs once, children occur at most once) are checked by ComplexTypeInfo.
 */
final class AllInfo extends ModelGroupInfo
{
    public AllInfo(Info parent) 
    {
        super(parent);
    }   

    protected Particle createParticle(Particle[] particles, 
                                      int minOccurs, int maxOccurs, 
                                      LoadState loadCtx)
    {
        // The bounds are passed through unchanged, and loadCtx is not used.
        return new AllParticle(particles, minOccurs, maxOccurs);
    }
}
