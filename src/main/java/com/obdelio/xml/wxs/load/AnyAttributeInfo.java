/*
 * Turns an anyAttribute element into a Wildcard: init first runs the inherited initialization,
 * then reads the namespace attribute, resolving it against the schema's target namespace, and the
 * processContents attribute.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.wxs.validate.NameWildcard;
import com.obdelio.xml.wxs.validate.Wildcard;

// anyAttribute: namespace = ##any, processContents = strict.
final class AnyAttributeInfo extends Info
{
    /**
     * Stays null until init has run, so init must be called before this is read.
     */
    public Wildcard wildcard;

    public AnyAttributeInfo(Info parent)
    {
        super(parent);
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext ctx, SchemaErrors errors,
                     SchemaErrors errors2)
    {
        super.init(element, schemaInfo, ctx, errors, errors2);

        wildcard = new Wildcard(
            getNameWildcardAttribute(element, _NAMESPACE,
                                     schemaInfo.targetNamespace,
                                     NameWildcard.ANY),
            getProcessContentsAttribute(element, _PROCESS_CONTENTS,
                                        Wildcard.ProcessContents.STRICT));
    }
}
