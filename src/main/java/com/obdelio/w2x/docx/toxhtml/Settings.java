/*
 * Reads document-wide settings from the settings part; here only the default tab stop is read. The
 * constructor resolves the names it needs by reflection. When a part is given, it looks up
 * w:defaultTabStop and converts its w:val from twentieths of a point to points.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.w2x.docx.packaging.Part;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixPreferences;

import java.io.IOException;

final class Settings
{
    /**
     * A null part or a missing element leaves defaultTabStop at 0.0, which the final check
     * replaces by 36 points. A w:val of 720 gives 720 / 20 = 36 points, and the minimum of 20
     * gives 1 point.
     */
    public Settings(Part part, int wordVersion)
        throws IOException
    {
        initialize(wordVersion);

        if (part == null)
        {
            // nop
        }
        else
        {
            Document xmlDoc = part.getDocument();
            Util.setPartProperty(xmlDoc, part);

            Element elem = Util.findDescendant(
                xmlDoc.getRootElement(), this.name_w_defaultTabStop, false);

            if (elem != null)
            {
                // 20 is the minimum and 720 is the default.
                this.defaultTabStop = elem.getIntAttribute(
                    this.name_w_val, 20, Integer.MAX_VALUE, 720);

                // In points.
                this.defaultTabStop /= 20.0;
            }
        }

        if (this.defaultTabStop <= 0.0)
            this.defaultTabStop = 36.0; // 0.5 inch
    }

    /**
     * Fills name_w_defaultTabStop and name_w_val from QNAMES. A failure is printed and leaves the
     * later names unset.
     */
    private void initialize(int docxVersion)
    {
        PrefixPreferences prefs = Util.createPrefixPreferences(docxVersion);

        try
        {
            for (String qname : QNAMES)
            {
                Name name = Name.parse(qname, true, prefs);
                if (name == null)
                    throw new RuntimeException("'" + qname + "', not a Name");

                String fieldName = "name_" + qname.replace(':', '_');
                Settings.class.getDeclaredField(fieldName).set(this, name);
            }
        }
        catch (Exception e)
        {
            // e.printStackTrace prints more information than 
            // e.getMessage().

            e.printStackTrace();
        }
    }

    public double getDefaultTabStop()
    {
        return this.defaultTabStop;
    }

    /**
     * Set only by the constructor.
     */
    private double defaultTabStop; // in points

    private static final String[] QNAMES =
    {
        "w:defaultTabStop",
        "w:val"
    };

    private Name name_w_defaultTabStop;
    private Name name_w_val;
}
