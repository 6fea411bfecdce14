/*
 * One ID value with each element carrying it; each addElement copies the array one slot longer, so
 * repeated uses of an ID accumulate in order.
 */
package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;

public final class IdEntry
{
    public String id;
    public Element[] elements;

    public IdEntry(String id, Element element)
    {
	this.id = id;

	elements = new Element[1];
	elements[0] = element;
    }

    public void addElement(Element element)
    {
	int n = elements.length;
	Element[] temp = new Element[n+1];
	System.arraycopy(elements, 0, temp, 0, n);
	temp[n] = element;

	elements = temp;
    }
}
