package com.obdelio.xml.load;

import com.obdelio.util.Console;

import java.net.URL;

import org.xml.sax.InputSource;

/**
	A component used for reading a multitude of DTDs performantly.
*/
public interface DTDAccelerator
{
	/**
		Reads a DTD.
	
	@param url the URL of the DTD to read. Never <samp>null</samp>.
	
	@param spec spec[0] is the {@link DTDSpec} read from the document
	currently being loaded.
	
	@return an {@link InputSource} instance which can be used to read the
DTD.
	*/
	public InputSource get(URL url, DTDSpec[] spec, Console console);
	
	/**
		Clears the <em>cache</em> maintained by this accelerator.
	*/
	public void clear(Console console);
}
