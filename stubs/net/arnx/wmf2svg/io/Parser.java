// Stand-in: net.arnx:wmf2svg 0.9.11, the newest version served, has no common parser type (it
// came with the EMF parser in later versions). This interface gives WMFConverterFactory one type
// for its WMF and EMF parsers; WmfParser is joined to it by a method reference.
package net.arnx.wmf2svg.io;

import java.io.InputStream;

import net.arnx.wmf2svg.gdi.Gdi;

public interface Parser
{
    void parse(InputStream in, Gdi gdi) throws Exception;
}
