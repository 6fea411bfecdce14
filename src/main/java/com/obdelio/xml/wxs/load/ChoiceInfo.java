package com.obdelio.xml.wxs.load;

import com.obdelio.xml.wxs.validate.ChoiceParticle;
import com.obdelio.xml.wxs.validate.Particle;

/**
 * Builds a ChoiceParticle from the child particles and occurrence bounds. Everything else comes
 * from ModelGroupInfo.
 */
final class ChoiceInfo extends ModelGroupInfo
{
    public ChoiceInfo(Info parent) 
    {
        super(parent);
    }   

    /**
     * The particles array is handed over as given. loadCtx is not used.
     */
    protected Particle createParticle(Particle[] particles, 
                                      int minOccurs, int maxOccurs, 
                                      LoadState loadCtx)
    {
        return new ChoiceParticle(particles, minOccurs, maxOccurs);
    }
}
