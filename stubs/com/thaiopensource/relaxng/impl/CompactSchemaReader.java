// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: the reader of RELAX NG schemas in compact syntax (see SchemaReaderBase).
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.validate.SchemaReader;

import org.kohsuke.rngom.parse.Parseable;
import org.kohsuke.rngom.parse.compact.CompactParseable;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

public class CompactSchemaReader extends SchemaReaderBase
{
    private static final CompactSchemaReader INSTANCE = new CompactSchemaReader();

    private CompactSchemaReader()
    {
    }

    public static CompactSchemaReader getInstance()
    {
        return INSTANCE;
    }

    protected SchemaReader getJingReader()
    {
        return com.thaiopensource.validate.rng.CompactSchemaReader.getInstance();
    }

    protected Parseable createParseable(InputSource in, ErrorHandler eh,
        SAXRecorder recorder)
    {
        return new CompactParseable(in, eh);
    }
}
