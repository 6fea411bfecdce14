/*
 * Pipeline step that parses the File passed in args[0] into an XML Document and puts that Document
 * back into args[0] for the next step. Both entity-resolution callbacks of the loader answer
 * through NoEntityResolver, so no external entity is read. SAX failures surface as an IOException
 * that names the file.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Loads the input file as an XML document.
 */
public class LoadStep extends ProcessStep {
    public LoadStep(String name)
    {
        super(name);
    }

    @Override
    public void process(Object[] args, Map<String,String> params, 
        int[] progressBounds, ProgressMonitor monitor) throws Exception
    {
        // On entry args[0] must hold a File; any other value is handed to illegalState along with
        // the expected class.
        if (!(args[0] instanceof File))
            illegalState(File.class);
        File file = (File) args[0];
        
        progress(Msg.msg("loadStep", file), progressBounds, monitor);
        debugParameters(params, monitor);

        // ---

        // External entities are never fetched.
        DocumentLoader loader = new DocumentLoader()
            {
                @Override
                public InputSource resolveEntity(String name, 
                    String publicId, String baseURI, String systemId)
                    throws SAXException, IOException
                {
                    // Both overloads delegate to the same resolver, so the parser gets a source
                    // declaring only nbsp, whichever callback it uses.
                    return NoEntityResolver.INSTANCE.resolveEntity(
                        publicId, systemId);
                }

                @Override
                public InputSource resolveEntity(String publicId, 
                    String systemId)
                    throws SAXException, IOException
                {
                    return NoEntityResolver.INSTANCE.resolveEntity(
                        publicId, systemId);
                }
            };

        // ---

        Document doc;

        try {
            doc = loader.load(file);
        } catch (SAXException e) {
            String reason;
            // A SAXParseException carries a position and is formatted by DocumentLoader.format;
            // any other SAXException is reduced to ThrowableUtil.reason.
            if (e instanceof SAXParseException)
                reason = DocumentLoader.format((SAXParseException) e);
            else
                reason = ThrowableUtil.reason(e);
            throw new IOException(Msg.msg("cannotLoad", file, reason));
        }
        
        // Putting the Document in place of the File is the step's output, since args is shared
        // with the caller.
        args[0] = doc;
    }
}
