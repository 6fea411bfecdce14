/*
 * Writes a document as UTF-8 to a file or to a stream, choosing save options from the root
 * element. An HTML root favors interoperability and leaves omitXMLDeclaration null. Any other root
 * sets it to false and does not favor interoperability. Indentation is set to 2 when requested and
 * to -1 otherwise.
 */
package com.obdelio.xml.xed;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.save.SaveOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class SaveDocument
{
   private SaveDocument()
   {
   }

   public static void save(Document doc, boolean indent, File file)
      throws IOException
   {
      // The file stream is closed in the finally block even when saving fails; the stream overload
      // leaves the caller's stream open.
      OutputStream os = new FileOutputStream(file);
      try
      {
         save(doc, indent, os);
      }
      finally
      {
         os.close();
      }
   }

   public static void save(Document doc, boolean indent, OutputStream os)
      throws IOException
   {
      SaveOptions options = new SaveOptions();

      // Always saved as UTF-8.
      options.encoding = "UTF-8";

      Name rootName = doc.getRootElement().getName();

      // The root name is compared by identity with Name.HTML.
      if (rootName == Name.HTML)
      {
         options.favorInteroperability = true;
         options.omitXMLDeclaration = null;
      }
      else
      {
         options.favorInteroperability = false;
         options.omitXMLDeclaration = Boolean.FALSE;
      }

      if (indent)
         options.indent = 2;
      else
         options.indent = -1;

      com.obdelio.xml.save.SaveDocument.save(doc, os, options);
   }
}
