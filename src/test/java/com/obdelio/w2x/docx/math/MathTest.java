package com.obdelio.w2x.docx.math;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.w2x.docx.Docx;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MathTest
{
    @TempDir
    Path tmp;

    @Test
    void convertsOfficeMathToMathML() throws Exception
    {
        // x = (a + 1) / b², then the sum from i=1 to n of x_i.
        String math =
            "<m:oMath><m:r><m:t>x=</m:t></m:r>" +
            "<m:f><m:num><m:r><m:t>a+1</m:t></m:r></m:num>" +
            "<m:den><m:sSup><m:e><m:r><m:t>b</m:t></m:r></m:e><m:sup><m:r><m:t>2</m:t></m:r></m:sup></m:sSup></m:den></m:f>" +
            "<m:nary><m:naryPr><m:chr m:val=\"\u2211\"/><m:limLoc m:val=\"undOvr\"/></m:naryPr>" +
            "<m:sub><m:r><m:t>i=1</m:t></m:r></m:sub><m:sup><m:r><m:t>n</m:t></m:r></m:sup>" +
            "<m:e><m:sSub><m:e><m:r><m:t>x</m:t></m:r></m:e><m:sub><m:r><m:t>i</m:t></m:r></m:sub></m:sSub></m:e></m:nary>" +
            "</m:oMath>";
        Docx docx = new Docx("<w:p><w:r><w:t xml:space=\"preserve\">Hence </w:t></w:r>" + math + "</w:p>");

        File docxFile = docx.save(tmp.resolve("doc.docx").toFile());

        String out = Docx.translate(docxFile, tmp.resolve("doc.xhtml").toFile(), 
                                    "create-mathml-object", "no");
        String mathML =
            "<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mrow><mi>x</mi><mo>=</mo>" +
            "<mfrac><mrow><mi>a</mi><mo>+</mo><mn>1</mn></mrow>" +
            "<mrow><msup><mrow><mi>b</mi></mrow><mrow><mn>2</mn></mrow></msup></mrow></mfrac>" +
            "<mrow><munderover><mo largeop=\"true\">\u2211</mo><mrow><mi>i</mi><mo>=</mo><mn>1</mn></mrow>" +
            "<mrow><mi>n</mi></mrow></munderover>" +
            "<mrow><msub><mrow><mi>x</mi></mrow><mrow><mi>i</mi></mrow></msub></mrow></mrow></mrow></math>";
        assertTrue(out.contains("<p>Hence " + mathML + "</p>"), out);

        // By default, XHTML 1.0 refers to the MathML saved in the resource directory.
        out = Docx.translate(docxFile, tmp.resolve("doc.xhtml").toFile());
        assertTrue(out.contains("<object data=\"doc_files/math-000.mml\" type=\"application/mathml+xml\"/>"), out);
        String saved = Files.readString(tmp.resolve("doc_files/math-000.mml"));
        assertTrue(saved.replaceAll(">\\s+<", "><").contains(mathML), saved);
    }
}
