/*
 * Adapts the script expression context to HTML: the id attribute identifies elements, and
 * HTMLElements decides which children and text an element may contain.
 */
package com.obdelio.w2x.processor;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;

class ScriptExprContext extends com.obdelio.xml.xed.ScriptExprContext {
    private static final Name[] ID_ATTR_NAMES = {Name.ID};

    public ScriptExprContext(Document document) {
        super(document);
    }

    @Override
    protected Name[] getIdAttrNames() {
        return ID_ATTR_NAMES;
    }

    @Override
    public boolean isChildElement(Name parentName, Name childName) {
        return HTMLElements.mayContain(parentName, childName);
    }

    @Override
    public boolean mayContainText(Name parentName) {
        return HTMLElements.mayContainText(parentName);
    }
}
