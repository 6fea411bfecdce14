/*
 * Lets an inclusion fetch the document behind a system id and find an element in it by id.
 */
package com.obdelio.xml.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;

import java.net.URL;

/**
 * Interface for objects passed to XInclusion.include().
*/

public interface XInclusionContext
{
    Document getDocument(URL systemId) throws InclusionException;
        
    Element findElementById(Document doc, String id);
}
