package com.obdelio.xml.load;

import com.obdelio.util.XMLText;

/**
	Base class of declarations which may appear (and so are returned) by
{@link DTDSpec#getInternalSubsetDecls getInternalSubsetDecls} and
{@link DTDSpec#getExternalSubsetDecls getExternalSubsetDecls}.
See {@link ElementDecl}, {@link AttributeDecl}, {@link InternalEntityDecl},
{@link ExternalEntityDecl}, {@link NotationDecl}, {@link UnparsedEntityDecl}.
*/
public abstract class Decl
{
	public static enum Type {
		ELEMENT,
		ATTRIBUTE,
		INTERNAL_ENTITY,
		EXTERNAL_ENTITY,
		NOTATION,
		UNPARSED_ENTITY
	}
	
	public final Type declType;
	
	protected Decl(Type declType)
	{
		this.declType = declType;
	}
	
	public String toString()
	{
		StringBuilder buff = new StringBuilder();		
		toString(buff);
		
		return buff.toString();
	}
	
	public abstract void toString(StringBuilder buff);
	
	public static final void appendExternalId(String publicId,
		String systemId, StringBuilder buff)
	{
		// The public id is written unchecked; without a system id the result is PUBLIC "id" alone.
		if (publicId != null) {
			// Don't bother to check publicId...
			
			buff.append("PUBLIC \"");
			buff.append(publicId);
			buff.append('"');
		}
		
		if (systemId != null) {
			// Not checked. So be careful...
			
			if (publicId == null) {
				buff.append("SYSTEM");
			}
			
			buff.append(' ');
			
			// Double quotes by default, single quotes when the system id contains a double quote.
			int quote = (systemId.indexOf('\"') < 0) ? '\"' : '\'';
			buff.append((char) quote);
			buff.append(systemId);
			buff.append((char) quote);
		}
	}
	
	public static final void appendValue(String value, StringBuilder buff)
	{
		buff.append('\"');
		
		for (int i = 0, n = value.length(); i < n; ++i) {
			char c = value.charAt(i);
			
			switch (c) {
			case '%':
			case '&':
				// An & or % followed by an XML Name and ';' is kept as a reference, e.g. &amp;
				// stays; otherwise it is escaped, e.g. a lone & becomes &#38;.
				int semicolon = value.indexOf(';', i);
				
				if (semicolon > i) {
					String name = value.substring(i + 1, semicolon);
					if (XMLText.isName(name)) {
						buff.append(c);
						buff.append(name);
						buff.append(';');
					
						// Skip the name and the semicolon.
						i = semicolon;
						
						break;
					}
				}
				// fall through
			case '\"':
				buff.append("&#");
				buff.append((int) c);
				buff.append(';');
				break;
			default:
				// Anything outside printable ASCII, tab and newline included, becomes a decimal
				// reference. A valid surrogate pair gives one reference, e.g. U+1F600 gives
				// &#128512;.
				if (c >= 32 && c <= 126) {
					// Printable US ASCII
					buff.append(c);
				} else {
					int codePoint;
					
					if (Character.isHighSurrogate(c) && (i + 1 < n) &&
						Character.isLowSurrogate(value.charAt(i + 1)))
					{
						codePoint = Character.toCodePoint(c, value.charAt(i + 1));
						
						// Skip the low surrogate.
						++i;
					} else {
						codePoint = c;
					}
					
					buff.append("&#");
					buff.append(codePoint);
					buff.append(';');
				}
				
				break;
			}
		}
		
		buff.append('\"');
	}
}
