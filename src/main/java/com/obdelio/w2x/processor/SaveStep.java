/*
 * Writes the Document in state[0] to the file named by "out-file" as XHTML, with indent (false by
 * default) and encoding ("UTF-8" by default) as options. It then puts that File in state[0] for
 * whatever runs next.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.ProgressMonitor;
import com.obdelio.w2x.docx.toxhtml.SaveXHTML;
import com.obdelio.xml.doc.Document;

import java.io.File;
import java.util.Map;

public class SaveStep extends ProcessStep {
    public SaveStep(String stepName) {
        super(stepName);
    }

    @Override
    public void process(Object[] state, Map<String, String> params, 
        int[] seqno, ProgressMonitor progress)

        throws Exception {

        if ((state[0] instanceof Document) == false) {
            illegalState(Document.class);
        }

        Document document = (Document) state[0];

        // An empty or blank out-file counts as missing, just like an absent key.
        File outFile = getFileParameter(params, "out-file", null);
        if (outFile == null) {
            missingParameter("out-file");
        }

        progress(
            Msg.msg("saveStep", outFile), 
            seqno, progress);

        debugParameters(params, progress);


        SaveXHTML.save(document, 
            getBooleanParameter(params, "indent", false), 
            getParameter(params, "encoding", "UTF-8"), 
            outFile);

        // The Document is no longer in state after this; later steps receive the output File.
        state[0] = outFile;
    }
}
