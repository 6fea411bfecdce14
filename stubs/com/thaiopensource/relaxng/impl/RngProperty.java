// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: the RELAX NG properties, which served jing keeps in
// com.thaiopensource.validate.prop.rng.RngProperty; these are the same objects.
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.util.PropertyId;
import com.thaiopensource.validate.FlagPropertyId;

import org.relaxng.datatype.DatatypeLibraryFactory;

public class RngProperty
{
    public static final PropertyId<DatatypeLibraryFactory> DATATYPE_LIBRARY_FACTORY =
        com.thaiopensource.validate.prop.rng.RngProperty.DATATYPE_LIBRARY_FACTORY;

    public static final FlagPropertyId CHECK_ID_IDREF =
        com.thaiopensource.validate.prop.rng.RngProperty.CHECK_ID_IDREF;

    private RngProperty()
    {
    }
}
