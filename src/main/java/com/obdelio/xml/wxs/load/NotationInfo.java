/*
 * Holds what one xs:notation element declares and turns it into a validation Notation. The
 * declared name is placed in the owning schema's target namespace, and the public and system
 * identifiers are optional. init must run before toNotation, which only reads the fields that init
 * fills plus the location from Info.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.wxs.validate.Notation;

final class NotationInfo extends Info
{
    // ---------------------------------------------------------------------
    // Reference properties
    // ---------------------------------------------------------------------

    public String public_ = null;
    public String system = null;

    public NotationInfo(Info parent) 
    {
        super(parent);
    }

    // <xs:notation>
    public void init(Element element, 
                     SchemaInfo ownerInfo, LoadContext loadCtx,
                     SchemaErrors fatalErrors, SchemaErrors errors)
    {
        super.init(element, ownerInfo, loadCtx, fatalErrors, errors);

        name = getNCNameAttribute(element, 
                                  _NAME, ownerInfo.targetNamespace, null);
        // The public identifier is read as a token and the system identifier as an anyURI. The
        // trailing null is the value used when an attribute is absent.
        public_ = element.getTokenAttribute(_PUBLIC, null);
        system = element.getAnyURIAttribute(_SYSTEM, null); // resolve ?
    }

    public Notation toNotation(LoadState loadState)
    {
        return new Notation(name, public_, system, getLocation());
    }
}
