// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: the reader of RELAX NG schemas in XML syntax (see SchemaReaderBase).
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.validate.SchemaReader;

import org.kohsuke.rngom.parse.Parseable;
import org.kohsuke.rngom.parse.xml.SAXParseable;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

public class SAXSchemaReader extends SchemaReaderBase
{
    private static final SAXSchemaReader INSTANCE = new SAXSchemaReader();

    private SAXSchemaReader()
    {
    }

    public static SAXSchemaReader getInstance()
    {
        return INSTANCE;
    }

    protected SchemaReader getJingReader()
    {
        return com.thaiopensource.validate.rng.SAXSchemaReader.getInstance();
    }

    protected Parseable createParseable(InputSource in, ErrorHandler eh,
        SAXRecorder recorder)
    {
        return new SAXParseable(in, eh, recorder);
    }
}
