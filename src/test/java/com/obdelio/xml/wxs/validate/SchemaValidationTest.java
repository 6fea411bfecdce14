/*
 * Loads catalog.xsd once for the whole class, keeps catalog.xml as text, and validates edited
 * copies, each made by replacing one substring. Each case checks either the number of
 * ValidationError results and the message of the first one, or the constraint name of the first
 * error; messages joins every error into the failure text. The schema and the text are static
 * fields set once by the @BeforeAll method, and the tests read them without changing them.
 */
package com.obdelio.xml.wxs.validate;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.wxs.load.WXSLoaderImpl;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * Validates variants of catalog.xml against catalog.xsd (see the load tests).
 */
class SchemaValidationTest
{
    /**
     * Shared by every test; it is set only in loadSchema and never modified.
     */
    private static WXSchema schema;
    private static String validText;

    @BeforeAll
    static void loadSchema() throws Exception
    {
        // The resource URL gives the directory that holds both catalog.xsd and catalog.xml.
        File dir = new File(SchemaValidationTest.class
                            .getResource("/com/obdelio/xml/wxs/load/catalog.xsd").toURI())
            .getParentFile();
        schema = new WXSLoaderImpl().loadSubDocumentType(new File(dir, "catalog.xsd"));
        validText = Files.readString(new File(dir, "catalog.xml").toPath());
    }

    /**
     * Validates catalog.xml where <code>from</code> is replaced by <code>to</code>.
     */
    private static ValidationError[] validate(String from, String to) throws Exception
    {
        // Guards against a stale case: if from no longer occurs, replace returns the text
        // unchanged. A case expecting errors would then fail with a confusing count, and a case
        // expecting none would pass for the wrong reason.
        assertTrue(validText.contains(from), from);
        DocumentLoader loader = new DocumentLoader();
        // The option value 3 is passed as it stands, the same value the loader test gives
        // LoadDocument.
        loader.setOptions(3);
        Document doc = loader.load(new InputSource(new StringReader(
            validText.replace(from, to))));
        return schema.validate(doc);
    }

    private static String messages(ValidationError[] errors)
    {
        StringBuilder buf = new StringBuilder();
        for (ValidationError error : errors) {
            // Each error goes on its own line as the message followed by the bracketed constraint
            // name.
            buf.append('\n').append(error.message).append(" [").append(error.constraint).append(']');
        }
        return buf.toString();
    }

    @Test
    void validDocumentHasNoDiagnostic() throws Exception
    {
        // Every string contains the empty string, and replacing it with itself leaves the text
        // unchanged, so this validates catalog.xml as it is.
        assertEquals(0, validate("", "").length);

        DocumentLoader loader = new DocumentLoader();
        loader.setOptions(3);
        Document doc = loader.load(new InputSource(new StringReader(validText)));
        // checkDocument on the root element must agree with validate and report nothing.
        assertEquals(0, schema.checkDocument(doc.getRootElement()).length);
    }

    @Test
    void badDataTypeValuesAreReported() throws Exception
    {
        String[][] cases = {
            // string-derived
            {"<name>abc</name>", "<name>1abc</name>", "NCName"},
            {"lang=\"en\" o:", "lang=\"en_GB\" o:", "language"},
            // numeric
            {"<price>12.50</price>", "<price>12.505</price>", "[cvc-fractionDigits-valid]"},
            {"<price>12.50</price>", "<price>1234567</price>", "[cvc-totalDigits-valid]"},
            {"<price>12.50</price>", "<price>-1</price>", "[cvc-minInclusive-valid]"},
            {"<price>12.50</price>", "<price>12,5</price>", "decimal"},
            // date and time
            {"2020-02-29", "2021-02-29", "date"},
            {"10:00:00.5+01:00", "24:00:00+01:00", "dateTime"},
            {"P1Y2M10DT2H", "P1Y2M10DT", "duration"},
            // binary
            {"<hex>0FA1</hex>", "<hex>0FA</hex>", "hexBinary"},
            {"<b64>SGVsbG8=</b64>", "<b64>SGVsb!8=</b64>", "base64Binary"},
            // QName
            {"<qn>o:note</qn>", "<qn>x:note</qn>", "QName"},
            // list and union
            {"<sizes> 1 2  3 </sizes>", "<sizes>1 two 3</sizes>", "int"},
            {"<price>12.50</price>", "<qty>0</qty>", "union"},
            // facets and patterns
            {"code=\"AB12\"", "code=\"ab12\"", "[cvc-pattern-valid]"},
            {"<label>short</label>", "<label>toolong</label>", "[cvc-maxLength-valid]"},
        };

        // Each edit must raise exactly one error whose message contains the third entry. For
        // example, 12.505 has three fraction digits and must give only [cvc-fractionDigits-valid],
        // with no second error from another facet.
        for (String[] c : cases) {
            ValidationError[] errors = validate(c[0], c[1]);
            assertEquals(1, errors.length, c[1] + messages(errors));
            assertTrue(errors[0].message.contains(c[2]), errors[0].message);
        }
    }

    @Test
    void invalidStructureIsReported() throws Exception
    {
        // One structural change can produce follow-on errors, so these cases only require at least
        // one error and compare the constraint of the first.
        String[][] cases = {
            // content (an abstract head is replaced by the members of its group)
            {"<published>2020-02-29</published>", "", "cvc-complex-type.2.4"},
            {"<disc code=\"CD34\"><title>Music</title></disc>",
             "<item code=\"CD34\"><title>Music</title></item>", "cvc-complex-type.2.4"},
            {"<disc code=\"CD34\">", "<disc code=\"CD34\" o:flag=\"true\">",
             "cvc-complex-type.3"},
            // attributes
            {"<disc code=\"CD34\">", "<disc>", "cvc-complex-type.4"},
            // identity constraints
            {"<disc code=\"CD34\">", "<disc code=\"AB12\">", "cvc-identity-constraint.4.2.2"},
            {"<see to=\"AB12\"/>", "<see to=\"ZZ99\"/>", "cvc-identity-constraint.4.3"},
        };

        for (String[] c : cases) {
            ValidationError[] errors = validate(c[0], c[1]);
            // Failure output starts with the edited text so the failing case can be identified.
            assertTrue(errors.length > 0, c[1]);
            assertEquals(c[2], errors[0].constraint, c[1] + messages(errors));
        }
    }
}
