package com.obdelio.w2x.processor;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

final class NoEntityResolver implements EntityResolver
{
    public static final NoEntityResolver INSTANCE = new NoEntityResolver();

    @Override
    public InputSource resolveEntity(String publicId, String systemId)
    { 
        // Never returns null: whatever the entity, only nbsp gets declared
        // and nothing is fetched.
        
        InputSource result;

        // A fresh reader is returned on every call because a StringReader can be consumed only
        // once.
        result = new InputSource(new StringReader("<!ENTITY nbsp \"&#160;\">"));

        // The system id is kept so that relative references and error messages still refer to the
        // requested entity.
        result.setSystemId(systemId);
        return result;
    }
}
