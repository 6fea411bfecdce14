/*
 * Implements the add-script command: it copies a script file into the output's resource area and
 * links it from the document head with a script element. The script's URI is resolved against the
 * URL of the running edit script. The destination is resource-uri resolved against the document's
 * source URL. When resource-uri is blank, the destination is instead the script's base name inside
 * the ResourceDirectory stored on the document under ConvertStep.RESOURCE_DIRECTORY_PROP. URIs
 * that cannot be used are reported through illegalArgument, and a failed copy becomes a
 * RuntimeException.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.w2x.docx.toxhtml.Constants;
import com.obdelio.w2x.docx.toxhtml.ResourceDirectory;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xed.Command;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xpath.ExprContext;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public final class AddScriptCmd extends Command
{
    private static final String[] ARG_SPEC = {
        "script-uri", String.class.getSimpleName(), null,
        "resource-uri", String.class.getSimpleName(), "",
        "charset", String.class.getSimpleName(), "",
        "type", String.class.getSimpleName(), "text/javascript",
    };

    public AddScriptCmd()
    {}

    @Override
    public void executeCommand(Object[] args, XNode target,
                               ExprContext context, Script script,
                               Console console)
        throws RuntimeException
    {
        Object[] arg = parseArguments(args, ARG_SPEC, "add-script",
                                      target, context, script);
        String scriptUri = (String) arg[0];
        String resourceUri = (String) arg[1];
        String charset = (String) arg[2];
        String type = (String) arg[3];

        URL url = null;
        String baseName = null;
        {
            // A malformed URI leaves url null, which leads to the same report as a URL that has no
            // base name.
            try {
                url = URLUtil.createURL(script.getURL(), scriptUri);
            } catch (MalformedURLException e) {
            }

            if (url == null
                || (baseName = URLUtil.getRawBaseName(url)) == null) {
                illegalArgument("add-script", "script-uri",
                                Msg.msg("unusableURI", scriptUri));
            }
        }

        Document document = (Document) target.document();
        File destFile = null;

        // The trimmed value is stored back into resourceUri, so the trimmed form is what later
        // goes into the src attribute.
        if (resourceUri != null
            && (resourceUri = resourceUri.trim()).length() > 0) {
            try {
                URL destUrl = URLUtil.createURL(document.getSourceURL(),
                                                resourceUri);
                // A malformed resource-uri leaves destFile null, which the check below reports as
                // unusable.
                destFile = URLUtil.urlToFile(destUrl);
            } catch (MalformedURLException e) {
            }
        } else {
            ResourceDirectory resource =
                (ResourceDirectory) document.getProperty(
                    ConvertStep.RESOURCE_DIRECTORY_PROP);
            if (resource != null) {
                // location must end with "/" so that appending the base name forms a child URI.
                // For example, location "res/" with base name "util.js" gives src "res/util.js".
                // The file name on disk uses the decoded form of the base name.
                assert(resource.location != null
                       && resource.location.endsWith("/"));

                resourceUri = resource.location + baseName;
                destFile = new File(resource.directory,
                                    URIComponent.decode(baseName));
            } else {
                illegalArgument("add-script", "resource-uri",
                                Msg.msg("unspecifiedArgument", "resource-uri"));
            }
        }

        // A destination with no parent directory is dropped. A missing parent directory is
        // created, and if that fails the destination is dropped too, so both cases reach the
        // report below.
        if (destFile != null) {
            File parentFile = destFile.getParentFile();
            if (parentFile == null) {
                destFile = null;
            } else if (!parentFile.isDirectory()) {
                try {
                    FileUtil.checkedMkdirs(parentFile);
                } catch (IOException e) {
                    destFile = null;
                }
            }
        }

        if (destFile == null) {
            illegalArgument("add-script", "resource-uri",
                            Msg.msg("unusableURI", resourceUri));
        }

        try {
            // The copy happens before the head is searched for, so the file is written even when
            // the document has no head element.
            FileUtil.copyFile(url, destFile);
        } catch (IOException e) {
            throw new RuntimeException(
                Msg.msg("cannotCopyFile", URLUtil.toLabel(url), 
                        destFile, ThrowableUtil.reason(e)));
        }

        Element head =
            com.obdelio.w2x.docx.toxhtml.Util.findDescendant(
                document.getRootElement(), Constants.HEAD_ELEM);
        // Each call appends another script element after the existing head children, and nothing
        // checks for a duplicate src.
        if (head != null) {
            Element s = new Element(Constants.SCRIPT_ELEM);
            head.appendChild(s);

            s.putAttribute(Constants.SRC_ATTR, resourceUri);

            // An empty charset or type leaves that attribute out. type defaults to
            // text/javascript, so it is omitted only when set to an empty string explicitly.
            if (charset.length() > 0) {
                s.putAttribute(Constants.CHARSET_ATTR, charset);
            }

            if (type.length() > 0) {
                s.putAttribute(Constants.TYPE_ATTR, type);
            }
        }
    }
}
