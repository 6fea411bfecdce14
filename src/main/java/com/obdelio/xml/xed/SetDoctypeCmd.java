/*
 * Implements the set-doctype command, which replaces the document type declaration of the document
 * that owns the context node. Empty arguments are read as absent. Every existing declaration is
 * removed, and a new one is added only when a document name is given, so an empty doc_name just
 * deletes the doctype.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

final class SetDoctypeCmd extends Command
{
    private static final String[] ARG_SPEC = {
        "doc_name", "String",  null,
        "public_id", "String", null,
        "system_id", "String", null,
        "internal_subset", "String", "",
    };

    public void executeCommand(Object[] args, XNode contextNode, 
                               ExprContext evalCtx, Script scriptCtx, 
                               Console console)
        throws IllegalArgumentException
    {
        Object[] arguments = parseArguments(args, ARG_SPEC, 
            "set-doctype", contextNode, evalCtx, scriptCtx);

        String docName = (String) arguments[0];
        // doc_name is checked before the document is looked up, so a bad name is reported even
        // when the context node has no document.
        if (docName.length() == 0) {
            docName = null;
        } else if (!XMLText.isName(docName)) {
            illegalArgument("set-doctype", "doc_name", 
                Msg.msg("notAName", docName));
        }

        String publicId = (String) arguments[1];
        if (publicId.length() == 0) {
            publicId = null;
        }

        String systemId = (String) arguments[2];
        if (systemId.length() == 0) {
            systemId = null;
        }

        String internalSubset = (String) arguments[3];
        if (internalSubset.length() == 0) {
            internalSubset = null;
        }

        Document doc = (Document) contextNode.document();
        if (doc == null) {
            return;
        }

        // The next sibling is read before removeChild so the walk continues past a removed
        // declaration; all declarations are removed, not just the first.
        Node child = doc.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();

            if (child.getType() == Node.Type.DOCUMENT_TYPE_DECLARATION) {
                doc.removeChild(child);
            }

            child = next;
        }

        if (docName != null) {
            DocumentTypeDeclaration dtd = new DocumentTypeDeclaration(
                docName, publicId, systemId, internalSubset);
            // The new declaration is inserted with the root element as insertChild's reference
            // node.
            doc.insertChild(doc.getRootElement(), dtd);
        }
    }
}
