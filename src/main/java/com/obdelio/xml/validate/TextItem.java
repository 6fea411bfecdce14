/*
 * Child-node item standing for text; Structure.addTextItem adds the shared INSTANCE.
 */
package com.obdelio.xml.validate;

public final class TextItem implements Item
{
	public static final TextItem INSTANCE = new TextItem();
}
