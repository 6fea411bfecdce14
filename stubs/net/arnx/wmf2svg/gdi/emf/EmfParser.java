// Stand-in: net.arnx:wmf2svg 0.9.11, the newest version served, has no EMF parser, and no served
// package parses EMF. This parser refuses every EMF file, so EMF images are left unconverted.
package net.arnx.wmf2svg.gdi.emf;

import java.io.IOException;
import java.io.InputStream;

import net.arnx.wmf2svg.gdi.Gdi;
import net.arnx.wmf2svg.io.Parser;

public class EmfParser implements Parser
{
    public void parse(InputStream in, Gdi gdi) throws IOException
    {
        throw new IOException("cannot convert EMF: no EMF parser is available");
    }
}
