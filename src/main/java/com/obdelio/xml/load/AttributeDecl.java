/*
 * Holds one attribute-list declaration and writes it back as ATTLIST text, quoting the default
 * value through Decl.appendValue.
 */
package com.obdelio.xml.load;

/**
	AttributeDefinitionDeclaration.
*/
public final class AttributeDecl extends Decl
{
	public final String eName;
	public final String aName;
	
	public final String type;
	public final String mode;
	public final String value;
	
	public AttributeDecl(String eName, String aName,
		String type, String mode, String value)
	{
		super(Type.ATTRIBUTE);
		
		this.eName = eName;
		this.aName = aName;
		this.type = type;
		this.mode = mode;
		this.value = value;
	}
	
	public void toString(StringBuilder buff)
	{
		// <!ATTLIST eName aName type mode value>
		
		buff.append("<!ATTLIST ");
		buff.append(eName);
		buff.append(' ');
		buff.append(aName);
		buff.append(' ');
		buff.append(type);
		
		// mode and value may be null, and each is written with a leading space only when present,
		// e.g. eName p, aName id, type CDATA and mode #IMPLIED with no value give <!ATTLIST p id
		// CDATA #IMPLIED>.
		if (mode != null) {
			buff.append(' ');
			buff.append(mode);
		}
		
		if (value != null) {
			buff.append(' ');
			appendValue(value, buff);
		}
		
		buff.append('>');
	}
}
