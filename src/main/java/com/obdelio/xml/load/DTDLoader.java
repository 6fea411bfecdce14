package com.obdelio.xml.load;

import com.obdelio.xml.validate.SubDocumentType;

/**
	<p>Interface implemented by components which load DTDs.
*/
public interface DTDLoader extends SubDocumentTypeLoader
{
	/**
		Loads the DTD of a document. This DTD may consist of an <em>internal
	subset</em> and/or of an <em>external subset</em>.
	
	@param dtdSpec a {@link DTDSpec} instance specifying the DTD.
	
	@return a <samp>SubDocumentType</samp> instance representing this DTD.
	*/
	public SubDocumentType loadSubDocumentType(DTDSpec dtdSpec);
	
	/**
		Turns on/off DTD <em>laxity</em> with regard to <samp>ANY</samp>
	element declarations.
	*/
	public void setLenientAny(boolean b);
	
	/**
		Returns the <em>laxity</em> value in effect.
	*/
	public boolean getLenientAny();
}
