/*
 * Loads catalog.xsd with WXSLoaderImpl, gives the schema to DocumentationGenerator through
 * initSubDocumentType, and runs generateAll into a temporary directory. The assertions then read
 * the generated index, namespaces and per-element HTML pages from that directory. An element's
 * page is found by a file name prefix made of the element name and two underscores, and it must be
 * linked from the index.
 */
package com.obdelio.xml.wxs.validate;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.xml.validate.DocumentationGeneratorBase;
import com.obdelio.xml.wxs.load.WXSLoaderImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentationGeneratorTest
{
    @Test
    void generatesHTMLPagesForASchema(@TempDir Path dir) throws Exception
    {
        File xsd = new File(getClass().getResource(
            "/com/obdelio/xml/wxs/load/catalog.xsd").toURI());
        WXSchema schema = new WXSLoaderImpl().loadSubDocumentType(xsd);

        DocumentationGenerator generator = new DocumentationGenerator();
        generator.initSubDocumentType(schema);
        generator.generateAll(dir.toFile());

        String index = Files.readString(dir.resolve(DocumentationGeneratorBase.INDEX_PAGE_NAME));
        assertTrue(Files.exists(dir.resolve(DocumentationGeneratorBase.NAMESPACES_PAGE_NAME)));

        // One page per element declaration, linked from the index.
        File[] pages = dir.toFile().listFiles((d, name) -> name.startsWith("price__"));
        assertEquals(1, pages.length);
        // The index must contain the page's file name, which shows that it links to the page.
        assertTrue(index.contains(pages[0].getName()), index);

        String price = Files.readString(pages[0].toPath());
        assertTrue(price.contains("<title>Element price</title>"), price);
        // Facets added by the restriction of xs:decimal.
        assertTrue(price.contains("Minimum (inclusive): 0"), price);
        assertTrue(price.contains("Fraction digits: 2"), price);

        String book = Files.readString(dir.toFile().listFiles(
            (d, name) -> name.startsWith("book__"))[0].toPath());
        // book has an attribute wildcard (see the loader test), and its page must report that
        // other attributes are allowed.
        assertTrue(book.contains("Other attributes allowed"), book);
    }
}
