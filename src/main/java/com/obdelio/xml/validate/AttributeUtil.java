package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

/**
 * Useful Element attribute methods.
 */
public final class AttributeUtil
{
    private AttributeUtil()
    {
    }

    // Lookup attribute.

    /**
     * Returns a Doc attribute value or a default attribute value (if one
     * is known).
     */
    public static String getAttribute(Element startElement, Name attrName,
                                      AttributeDefaultValue adv)
    {
        // A specified value wins; adv is only asked when the attribute is absent.
        String value = startElement.getAttribute(attrName);
        if (value == null && adv != null) {
            value = adv.getAttributeDefaultValue(startElement, attrName);
        }

        return value;
    }

    /**
     * Returns the attribute value, specified or defaulted, of the closest
     * ancestor (or self) of startElement which has one.
     */
    public static String lookupAttribute(Element startElement, Name attrName,
                                         AttributeDefaultValue adv)
    {
        if (adv == null) {
            // Without a default provider, the element's own lookup is used.
            return startElement.lookupAttribute(attrName);
        }

        Element elem = startElement;

        // startElement must not be null. The walk goes up until getParentElement returns null.
        do {
            String value = getAttribute(elem, attrName, adv);
            if (value != null) {
                return value;
            }

            elem = elem.getParentElement();
        } while (elem != null);

        return null;
    }

    /**
     * Returns the attribute value, specified or defaulted, of the closest
     * ancestor (or self) of startElement which has one.<p>
     *
     * On each element, the first attribute found in attrNames is used.
     */
    public static String lookupAttribute(Element startElement, Name[] attrNames,
                                         AttributeDefaultValue adv)
    {
        Element elem;

        if (adv == null) {
            elem = startElement;

            do {
                // A nearer element always wins over a farther one; attrNames order only ranks
                // names on the same element. With names {a, b}, b on self beats a on the parent.
                for (Name attrName : attrNames) {
                    String value = elem.getAttribute(attrName);
                    if (value != null) {
                        return value;
                    }
                }

                elem = elem.getParentElement();
            } while (elem != null);
        } else {
            elem = startElement;

            do {
                for (Name attrName : attrNames) {
                    // A default counts as found: a default for the first name hides later names
                    // and every ancestor.
                    String value = getAttribute(elem, attrName, adv);
                    if (value != null) {
                        return value;
                    }
                }

                elem = elem.getParentElement();
            } while (elem != null);
        }

        return null;
    }

    // xml:space="preserve".

    /**
     * Returns the value of startElement's xml:space attribute (or its
     * default value given by PreserveSpaceDefaultValue).
     *
     * @see PreserveSpaceDefaultValue
     */
    public static String getSpaceAttribute(Element startElement)
    {
        return getAttribute(startElement, Name.XML_SPACE,
                            PreserveSpaceDefaultValue.INSTANCE);
    }

    /**
     * Is white space preserved for the specified element, i.e. does the
     * closest ancestor (or self) element having an xml:space attribute
     * have xml:space="preserve".
     *
     * @see #getSpaceAttribute
     * @see #getAttribute
     */
    public static boolean hasPreserveSpace(Element startElement)
    {
        // The closest value, defaulted included, decides, so a nearer xml:space="default"
        // overrides "preserve" further up.
        String value = lookupAttribute(startElement, Name.XML_SPACE,
                                       PreserveSpaceDefaultValue.INSTANCE);

        if (value == null) {
            return false;
        } else {
            // Exact case-sensitive match after trimming; any other value gives false.
            return (value.trim().equals("preserve"));
        }
    }
}
