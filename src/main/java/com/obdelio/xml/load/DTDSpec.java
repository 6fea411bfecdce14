package com.obdelio.xml.load;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
	Identifies a DTD (and more precisely its external subset) and holds
the declarations of its internal and external subsets.

	@see Decl
*/
public final class DTDSpec
{
	public final String documentTypeName;
	
	public final String publicId;
		// may be null
	public final String systemId;
		// may be null. may be a relative URL.
	public final URL baseURL;
	
	/**
	 * Each subset is held either as a list while decls are being added or as an array once read.
	 * add turns the array back into a list, and the getters turn the list into an array, so at
	 * most one of each pair is non-null.
	 */
	private ArrayList<Decl> internalSubset;
	private ArrayList<Decl> externalSubset;
	
	private Decl[] internalSubsetDecls;
	private Decl[] externalSubsetDecls;
	
	/**
	 * Starts at -1. setInternalSubsetFlag keeps only the low 8 bits, e.g. 256 is stored as 0.
	 */
	private byte internalSubsetFlag;
	
	/**
	@param  documentTypeName an <strong>XML</strong> Name.
	
	@param  publicId may be <samp>null</samp>.
	
	@param  systemId may be <samp>null</samp>.
	
	@param  baseURL may be <samp>null</samp>.
	*/
	public DTDSpec(String documentTypeName, String publicId, String systemId,
		URL baseURL)
	{
		this(documentTypeName, publicId, systemId, baseURL, null);
	}
	
	/**
	 * externalSubsetDecls may be null, meaning no declarations yet. The array is stored as given;
	 * a later external add copies it into a list.
	 */
	public DTDSpec(String documentTypeName, String publicId, String systemId,
		URL baseURL, Decl[] externalSubsetDecls)
	{
		this.documentTypeName = documentTypeName;
		this.publicId = publicId;
		this.systemId = systemId;
		this.baseURL = baseURL;
		
		this.externalSubsetDecls = externalSubsetDecls;
		this.internalSubsetFlag = -1;
	}
	
	/**
		Records an element declaration.
	
	@param name an <strong>XML</strong> Name.
	
	@param contentModel the content model of the element.
	
	@param external whether the internal subset (<samp>false</samp>) or the
	external subset (<samp>true</samp>) of the document's DTD declares this
	element.
	*/
	public ElementDecl elementDecl(String name, String contentModel,
		boolean external)
	{
		ElementDecl decl = new ElementDecl(name, contentModel);
		add(decl, external);
		
		return decl;
	}
	
	/**
		Records an attribute declaration.
	
	@param eName element name.
	@param aName attribute name.
	@param type raw attribute type.
	
	@param mode raw default-value kind. May be <samp>null</samp>.
	
	@param value default attribute-value. May be <samp>null</samp>.
	
	@param external whether the internal subset (<samp>false</samp>) or the
	external subset (<samp>true</samp>) of the document's DTD declares
	this attribute.
	*/
	public AttributeDecl attributeDecl(String eName, String aName,
		String type, String mode, String value, boolean external)
	{
		AttributeDecl decl = new AttributeDecl(eName, aName, type, mode, value);
		add(decl, external);
		
		return decl;
	}
	
	/**
		Records a notation declaration.
	*/
	public NotationDecl notationDecl(String name,
		String publicId, String systemId,
		URL base, boolean external)
	{
		NotationDecl decl = new NotationDecl(name, publicId, systemId, base);
		add(decl, external);
		
		return decl;
	}
	
	private void add(Decl decl, boolean external)
	{
		if (external) {
			if (externalSubset == null) {
				externalSubset = new ArrayList<Decl>();
				
				// Decls given to the constructor go first, so declaration order is kept.
				if (externalSubsetDecls != null) {
					// move those of externalSubsetDecls to externalSubset.
					addAll(externalSubset, externalSubsetDecls);
					externalSubsetDecls = null;
				}
			}
			
			externalSubset.add(decl);
		} else {
			if (internalSubset == null) {
				internalSubset = new ArrayList<Decl>();
				
				if (internalSubsetDecls != null) {
					// move those of internalSubsetDecls to internalSubset.
					addAll(internalSubset, internalSubsetDecls);
					internalSubsetDecls = null;
				}
			}
			
			internalSubset.add(decl);
		}
	}
	
	private static final void addAll(ArrayList<Decl> list, Decl[] array)
	{
		for (Decl decl: array) {
			list.add(decl);
		}
	}
	
	public void setInternalSubsetFlag(int b)
	{
		this.internalSubsetFlag = (byte) b;
	}
	
	public byte getInternalSubsetFlag()
	{
		return this.internalSubsetFlag;
	}
	
	/**
		Returns the <strong>declarations</strong> in the internal subset
	of the document's DTD.
	*/
	public Decl[] getInternalSubsetDecls()
	{
		// The first call turns the list into an array; a later add copies that array back into a
		// list before appending.
		if (internalSubsetDecls == null) {
			if (internalSubset != null) {
				internalSubsetDecls = new Decl[internalSubset.size()];
				internalSubset.toArray(internalSubsetDecls);
				
				internalSubset = null;
			} else {
				// With no declarations the shared empty array is returned, never null.
				internalSubsetDecls = NO_DECLS;
			}
		}
		
		return internalSubsetDecls;
	}
	
	/**
		Returns the <strong>declarations</strong> in the external subset
	of the document's DTD.
	*/
	public Decl[] getExternalSubsetDecls()
	{
		if (externalSubsetDecls == null) {
			if (externalSubset != null) {
				externalSubsetDecls = new Decl[externalSubset.size()];
				externalSubset.toArray(externalSubsetDecls);
				
				externalSubset = null;
			} else {
				externalSubsetDecls = NO_DECLS;
			}
		}
		
		return externalSubsetDecls;
	}
	
	/**
		Whether the internal subset and/or the external subset of the document's
	DTD declare at least one element.
	*/
	public boolean isGrammar()
	{
		return externalSubsetIsGrammar() || internalSubsetIsGrammar();
	}
	
	/**
		Whether the external subset of the document's DTD declares at least
	one element.
	*/
	public boolean externalSubsetIsGrammar()
	{
		// Reading the decls turns a pending external list into an array.
		Decl[] array = getExternalSubsetDecls();
		
		for (Decl decl: array) {
			if (decl.declType == Decl.Type.ELEMENT) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
		Whether the internal subset of the document's DTD declares at least
	one element.
	*/
	public boolean internalSubsetIsGrammar()
	{
		Decl[] array = getInternalSubsetDecls();
		
		for (Decl decl: array) {
			if (decl.declType == Decl.Type.ELEMENT) {
				return true;
			}
		}
		
		return false;
	}
	
	// Returns null if there is no systemId or if the URL is malformed.
	public URL getExternalSubsetURL()
	{
		if (systemId == null) {
			return null;
		}
		
		URL url = null;
		// A catalog match for publicId or systemId wins; only otherwise is systemId resolved
		// against baseURL.
		String rsId = XMLCatalogs.getResolvedEntity(publicId, systemId);
		
		try {
			if (rsId != null) {
				url = URLUtil.createURL(rsId);
			} else {
				url = URLUtil.createURL(baseURL, systemId);
			}
		} catch (MalformedURLException ignored) {
		}
		
		return url;
	}
	
	private static final Decl[] NO_DECLS = new Decl[0];
}
