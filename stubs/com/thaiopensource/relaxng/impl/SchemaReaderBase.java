// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers. The old schema readers gave a schema whose pattern graph the code reads. Served jing
// keeps its graph private, so each schema is read again by rngom after served jing has read it:
// jing's schema does the validation and jing reports the schema's errors; rngom's simplified
// graph becomes the pattern graph of this package (PatternBuilder), and one more rngom parse
// gives the a:defaultValue annotations (DefaultValues). The first XML reader is recorded while
// jing reads it and replayed to rngom, because it may be an in-memory traversal that can be
// handed out only once.
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.util.PropertyMap;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.IncorrectSchemaException;
import com.thaiopensource.validate.Option;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.SchemaReader;
import com.thaiopensource.validate.ValidateProperty;

import java.io.IOException;

import javax.xml.transform.sax.SAXSource;

import org.kohsuke.rngom.ast.builder.BuildException;
import org.kohsuke.rngom.binary.SchemaBuilderImpl;
import org.kohsuke.rngom.binary.SchemaPatternBuilder;
import org.kohsuke.rngom.dt.builtin.BuiltinDatatypeLibraryFactory;
import org.kohsuke.rngom.parse.IllegalSchemaException;
import org.kohsuke.rngom.parse.Parseable;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

abstract class SchemaReaderBase implements SchemaReader
{
    /** The served jing reader for the same syntax. */
    protected abstract SchemaReader getJingReader();

    /** The rngom parse of the same syntax. */
    protected abstract Parseable createParseable(InputSource in, ErrorHandler eh,
        SAXRecorder recorder);

    public Schema createSchema(InputSource in, PropertyMap properties)
        throws IOException, SAXException, IncorrectSchemaException
    {
        SAXRecorder recorder = new SAXRecorder(
            ValidateProperty.XML_READER_CREATOR.get(properties));
        PropertyMapBuilder builder = new PropertyMapBuilder(properties);
        ValidateProperty.XML_READER_CREATOR.put(builder, recorder);

        Schema schema = getJingReader().createSchema(in, builder.toPropertyMap());

        // Jing has accepted the schema and reported its warnings; rngom's errors, if any, are
        // passed on.
        ErrorHandler eh = new ErrorsOnly(ValidateProperty.ERROR_HANDLER.get(properties));
        Pattern start;
        try {
            DefaultValues defaultValues = new DefaultValues();
            recorder.replayNext();
            createParseable(copy(in), eh, recorder).parse(defaultValues.getBuilder());

            SchemaBuilderImpl sb = new SchemaBuilderImpl(eh,
                new BuiltinDatatypeLibraryFactory(
                    RngProperty.DATATYPE_LIBRARY_FACTORY.get(properties)),
                new SchemaPatternBuilder());
            recorder.replayNext();
            // The parse expands the references of the graph.
            org.kohsuke.rngom.binary.Pattern simplified = (org.kohsuke.rngom.binary.Pattern)
                createParseable(copy(in), eh, recorder).parse(sb);
            start = new PatternBuilder(defaultValues).build(simplified);
        } catch (IllegalSchemaException e) {
            throw new IncorrectSchemaException();
        } catch (BuildException e) {
            if (e.getCause() instanceof SAXException)
                throw (SAXException) e.getCause();
            throw new SAXException(e.getCause().toString());
        }

        return new PatternSchema(schema, start);
    }

    /** Each parse reads the schema anew. */
    private static InputSource copy(InputSource in)
    {
        InputSource copy = new InputSource(in.getSystemId());
        copy.setPublicId(in.getPublicId());
        copy.setEncoding(in.getEncoding());
        return copy;
    }

    public Schema createSchema(SAXSource source, PropertyMap properties)
        throws IOException, SAXException, IncorrectSchemaException
    {
        return createSchema(source.getInputSource(), properties);
    }

    public Option getOption(String uri)
    {
        return getJingReader().getOption(uri);
    }

    // -----------------------------------------------------------------------

    private static final class ErrorsOnly implements ErrorHandler
    {
        private final ErrorHandler eh;

        ErrorsOnly(ErrorHandler eh)
        {
            this.eh = eh;
        }

        public void warning(SAXParseException e)
        {
        }

        public void error(SAXParseException e)
            throws SAXException
        {
            if (eh != null)
                eh.error(e);
        }

        public void fatalError(SAXParseException e)
            throws SAXException
        {
            if (eh != null)
                eh.fatalError(e);
            throw e;
        }
    }
}
