package com.obdelio.w2x.processor;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.ProgressMonitorConsole;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.w2x.docx.toxhtml.ResourceDirectory;
import com.obdelio.w2x.docx.toxhtml.Translator;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;

import java.io.File;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * "convert" step: converts a Word document to XHTML.
 * <p>
 * The incoming document is supposed to be a {@linkplain File} object. It
 * gets replaced with the resulting XHTML {@linkplain Document} object.
 */
public class ConvertStep extends ProcessStep
{
    /** 
     * Document property used to pass the ResourceDirectory object
     * constructed by ConvertStep to subsequent steps.
     */
    public static final Name RESOURCE_DIRECTORY_PROP =
        Name.get("convert.resource-directory");
    
    public ConvertStep(String stepName)
    {
        super(stepName);
    }

    @Override
    public void process(
        Object[] args, 
        Map<String, String> parameters, 
        int[] progressSteps,
        ProgressMonitor monitor)
        throws Exception
    {
        // Handle the incoming document.

        if (!(args[0] instanceof File)) {
            // The incoming document must be the Word file. A preceding step that already replaced
            // args[0] with a Document is rejected here.
            illegalState(File.class);
        }

        File docxFile = (File) args[0];
        // Optional. When absent, translation runs with a null output file and no source URL is
        // attached below.
        File xhtmlFile = getFileParameter(parameters, "xhtml-file", null);

        // Configure progress.

        progress(Msg.msg("convertStep", docxFile), progressSteps, monitor);

        // Process "convert.*" parameters.

        debugParameters(parameters, monitor);

        // Don't pass this parameter to Translator.parseParameters().
        parameters.remove(parameterName("xhtml-file"));

        Translator translator = new Translator();
        translator.setConsole(new ProgressMonitorConsole(monitor));

        try {
            // Rethrown with the step name prepended, so a bad "convert.*" value reports which step
            // it belongs to. Only the reason text of the original exception is kept.
            translator.parseParameters(getAllParameters(parameters));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                "step \"" + stepName + "\": " + ThrowableUtil.reason(e));
        }

        // Only pass automaticIdsRegex on if it was specified.
        Pattern p = translator.getAutomaticIdsPattern();
        // The pattern's source string is forwarded. EditStep turns a key "X.Y" into variable "Y"
        // for a step named "X", so a step named "edit.ids" sees "automaticIdsRegex".
        if (p != null) {
            // Pass the parsed pattern on to subsequent steps.
            parameters.put("edit.ids.automaticIdsRegex", p.pattern());
        }

        // Translate DOCX to XHTML.

        ResourceDirectory resourceDirectory = new ResourceDirectory();

        Document xhtmlDoc = translator.translate(
                docxFile, xhtmlFile, resourceDirectory);

        // The same ResourceDirectory instance filled during translation travels with the document
        // for later steps.
        xhtmlDoc.putProperty(RESOURCE_DIRECTORY_PROP, resourceDirectory);

        if (xhtmlFile != null) {
            // The source URL is set only when an output file was given. Otherwise the document
            // carries no source URL from this step.
            xhtmlDoc.putProperty(Constants.SOURCE_URL_PROPERTY,
                    FileUtil.fileToURL(xhtmlFile));
        }

        // Replace the incoming document.

        args[0] = xhtmlDoc;        
    }
}
