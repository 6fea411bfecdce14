/*
 * Shared singleton for the text pattern in the derivative-based digest: deriving it against text
 * yields itself, so any amount of text stays allowed. Equality is by identity, and expansion adds
 * one text item, collapsing consecutive ones.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.TextItem;

import java.util.IdentityHashMap;

// Shared
final class TextPattern extends Pattern
{
    public static final TextPattern INSTANCE = new TextPattern();

    private TextPattern()
    {
        super(true);
    }

    @Override
    public boolean samePatternAs(Pattern other, PatternStack shared)
    {
        // Only the singleton exists, so identity is enough.
        return other == INSTANCE;
    }        
    
    @Override
    public void toString(int indent, NamespaceToPrefixes p, StringBuilder buf)
    {
        buf.append("text");
    }

    @Override
    public Pattern textDeriv(Builder b) 
    {
        // Returning itself after any text makes repeated text nodes acceptable.
        return INSTANCE;
    }

    @Override
    protected ContentType scan(
        PatternStack scanned, 
        IdentityHashMap<AttributeField,Boolean> attributes, 
        IdentityHashMap<ElementField,Boolean> elements)
    {
        // Anything can occur (hence mixed) before/after each
        // text node (empty or not).
        return ContentType.MIXED1;
    }

    @Override
    protected int getComplexity(boolean empty)
    {
        return 1;
    }

    // Adds a text item unless the list already ends with one.
    @Override
    protected boolean expand(int saved, ItemList choice_p)
    {
        // Text item singletons are compared by identity; two adjacent text choices collapse into
        // one.
        if (choice_p.size == 0
            || choice_p.list[choice_p.size-1] != TextItem.INSTANCE) {
            choice_p.add(TextItem.INSTANCE);
        }
        return true;
    }
}
