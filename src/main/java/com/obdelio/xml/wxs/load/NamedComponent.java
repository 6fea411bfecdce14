/*
 * Pairs a component kind with a Name so the two together can serve as a hash key. Equality
 * compares the kind and the Name by reference, so two keys match only when they hold the same Name
 * instance. The hash is built the same way, which keeps it consistent with equals. toString gives
 * the XML Schema element name, or names, that each kind stands for.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.name.Name;

final class NamedComponent
{
    static public enum Type
    {
        TYPE,
        ELEMENT,
        ATTRIBUTE,
        GROUP,
        ATTRIBUTE_GROUP,
        NOTATION;

        public String toString() {
            switch (this) {
            case TYPE:
                // TYPE covers both simple and complex types, so its text lists both element names
                // separated by "|".
                return "simpleType|complexType";
                
            case ELEMENT:
                return "element";

            case ATTRIBUTE:
                return "attribute";

            case GROUP:
                return "group";

            case ATTRIBUTE_GROUP:
                return "attributeGroup";

            case NOTATION:
                return "notation";

            default:
                return "???";
            }
        }
    };

    public Type type;
    public Name name;

    /**
     * Both fields stay null here and must be set before the instance is hashed, because hashCode
     * dereferences type.
     */
    public NamedComponent()
    {
    }

    public NamedComponent(Type type, Name name) 
    {
        this.type = type;
        this.name = name;
    }

    public int hashCode() 
    {
        // An identity hash for the name matches the reference comparison in equals. A null name
        // hashes as 0.
        return type.hashCode() ^ System.identityHashCode(name);
    }

    public boolean equals(Object object) 
    {
        if (object == null || !(object instanceof NamedComponent)) {
            return false;
        }

        NamedComponent nc = (NamedComponent) object;
        return type == nc.type && name == nc.name;
    }
}
