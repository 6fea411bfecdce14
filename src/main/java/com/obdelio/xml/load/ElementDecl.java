/*
 * Holds an element's name and content model as text and writes them back in DTD form, for example
 * "<!ELEMENT p (#PCDATA)>".
 */
package com.obdelio.xml.load;

/**
 * ELEMENT declaration.
 */
public final class ElementDecl extends Decl
{
    public final String name;
    public final String model;

    public ElementDecl(String name, String model)
    {
	super(Type.ELEMENT);
	this.name = name;
	this.model = model;
    }

    @Override
    public void toString(StringBuilder builder)
    {
	builder.append("<!ELEMENT ");
	builder.append(name);
	builder.append(' ');
	builder.append(model);
	builder.append('>');
    }
}
