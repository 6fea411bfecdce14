/*
 * An element paired with the ID references it holds; each addition replaces the array with a
 * longer copy.
 */
package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;

public final class IdRefItem
{
    public Element element;
    public String[] idRefs;

    public IdRefItem(Element element, String idRef)
    {
	this.element = element;

	idRefs = new String[1];
	idRefs[0] = idRef;
    }

    /**
     * The caller's array is copied, so changing it later does not affect this item.
     */
    public IdRefItem(Element element, String[] idRefs)
    {
	this.element = element;

	this.idRefs = new String[idRefs.length];
	System.arraycopy(idRefs, 0, this.idRefs, 0, idRefs.length);
    }

    public void addIdRef(String idRef)
    {
	String[] temp = new String[idRefs.length+1];
	System.arraycopy(idRefs, 0, temp, 0, idRefs.length);
	temp[idRefs.length] = idRef;

	idRefs = temp;
    }

    /**
     * Appends in order after the existing references: ["a"] plus ["b","c"] gives ["a","b","c"].
     */
    public void addIdRefs(String[] idRefs)
    {
	String[] temp = new String[this.idRefs.length + idRefs.length];
	System.arraycopy(this.idRefs, 0, temp, 0, this.idRefs.length);
	System.arraycopy(
	    idRefs, 0, temp, this.idRefs.length, idRefs.length);

	this.idRefs = temp;
    }
}
