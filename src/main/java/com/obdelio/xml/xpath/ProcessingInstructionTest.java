package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

// Note. The specification is not clear:
// What is allowed? just processing-instruction("target") or also
// LITERAL/VARIABLE? Also, can we have QNames or only NCNames?
// In practice, what works fine is "Literal": processing-instruction('toto')

// Matches any processing-instruction whose target equals a given name:
// processing-instruction('toto').
class ProcessingInstructionTest extends PathPatternBase
{
    private Name name;

    ProcessingInstructionTest(Name name)
    {
        this.name = name;
    }

    public boolean matches(XNode node, ExprContext exprContext)
    {
        // Names are compared by identity, so this depends on names being shared instances.
        return (node.type() == XNode.Type.PROCESSING_INSTRUCTION &&
            name == node.name());
    }
}
