package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.UnparsedEntities;

import java.util.IdentityHashMap;

/**
 * Base class of the patterns of the derivative-based digest of a RELAX NG schema. By default a
 * pattern matches no attribute, element or text: each derivative is notAllowed.
 */
abstract class Pattern
{
    /**
     * True when this pattern matches the empty sequence.
     */
    public boolean nullable;

    // ---------------------------------------------------------------------
    // Constructors & finalizer
    // ---------------------------------------------------------------------

    protected Pattern()
    {
    }

    /**
     * Subclasses using the no-argument constructor are not nullable.
     */
    protected Pattern(boolean nullable)
    {
        this.nullable = nullable;
    }

    // ---------------------------------------------------------------------
    // public
    // ---------------------------------------------------------------------

    /**
     * Structural comparison. The stack holds the pairs of element fields being compared, which
     * stops the recursion of recursive patterns.
     */
    public abstract boolean samePatternAs(Pattern other, PatternStack stack);

    /**
     * Appends a compact syntax like form of this pattern. A negative indent means one line.
     */
    public abstract void toString(int indent, NamespaceToPrefixes toPrefix,
                                  StringBuilder result);

    public String toString(NamespaceToPrefixes toPrefix)
    {
        StringBuilder result = new StringBuilder();
        // -1 requests the one-line form.
        toString(-1, toPrefix, result);
        return result.toString();
    }

    // ---------------------------------------------------------------------
    // Derivatives
    // ---------------------------------------------------------------------

    public Pattern attributeDeriv(AttributeField field, Builder builder)
    {
        return NotAllowedPattern.INSTANCE;
    }

    /**
     * lastFieldHolder[0] receives the field which matched the attribute.
     */
    public Pattern attributeDeriv(Attribute attribute,
                                  IdentityHashMap<Field, Field[]> fields,
                                  FieldBase[] lastFieldHolder, Builder builder)
    {
        return NotAllowedPattern.INSTANCE;
    }

    public Pattern elementDeriv(ElementField field, Builder builder)
    {
        return NotAllowedPattern.INSTANCE;
    }

    /**
     * lastFieldHolder[0] receives the field which matched the element.
     */
    public Pattern elementDeriv(Element element,
                                IdentityHashMap<Field, Field[]> fields,
                                boolean normalizeAndTrim, FieldBase[] lastFieldHolder,
                                Builder builder)
    {
        return NotAllowedPattern.INSTANCE;
    }

    /**
     * Derivative by a text node whose value does not matter.
     */
    public Pattern textDeriv(Builder builder)
    {
        return NotAllowedPattern.INSTANCE;
    }

    /**
     * Derivative by a text node. A text node made only of XML whitespace may also be ignored.
     */
    public Pattern textDeriv(boolean isXMLSpace, Builder builder)
    {
        if (isXMLSpace) {
            // Whitespace-only text may be skipped, which keeps this pattern, or matched as text;
            // the choice allows both.
            return builder.makeChoice(this, textDeriv(builder));
        } else {
            return textDeriv(builder);
        }
    }

    /**
     * Derivative by a string value.
     */
    public Pattern textDeriv(String text, PrefixToNamespace toNamespace,
                             UnparsedEntities unparsedEntities,
                             Builder builder)
    {
        // By default the string value is ignored; only its presence as text counts.
        return textDeriv(builder);
    }

    /**
     * Derivative by the tokens of a list, one token after the other.
     */
    public Pattern listDeriv(String[] tokens, PrefixToNamespace toNamespace,
                             UnparsedEntities unparsedEntities,
                             Builder builder)
    {
        Pattern pattern = this;
        // Tokens are consumed in order. For example, ["a", "b"] derives by "a", then by "b". An
        // empty array returns this pattern unchanged.
        for (int i = 0; i < tokens.length; ++i) {
            pattern = pattern.textDeriv(tokens[i], toNamespace,
                                        unparsedEntities, builder);
            // Stops at the first rejected token; notAllowed is returned as the result.
            if (pattern == NotAllowedPattern.INSTANCE) {
                break;
            }
        }
        return pattern;
    }

    // ---------------------------------------------------------------------
    // Factorization
    // ---------------------------------------------------------------------

    /**
     * Returns the copy of this pattern in which equal fields are one instance. Copies are kept in
     * built, which is looked up first, because a field puts its copy there before its content is
     * factorized.
     */
    Pattern factorize(Builder builder, FieldSet fields1, FieldSet fields2,
                      IdentityHashMap<Pattern, Pattern> built)
    {
        // Keyed by identity, so a pattern reached several times is copied only once. It is looked
        // up before doFactorize and stored after.
        Pattern result = built.get(this);
        if (result == null) {
            result = doFactorize(builder, fields1, fields2, built);
            built.put(this, result);
        }
        return result;
    }

    protected Pattern doFactorize(Builder builder, FieldSet fields1,
                                  FieldSet fields2,
                                  IdentityHashMap<Pattern, Pattern> built)
    {
        // Patterns without fields are their own copy.
        return this;
    }

    // ---------------------------------------------------------------------
    // protected
    // ---------------------------------------------------------------------

    /**
     * Collects the attribute and child element fields of a content model (TRUE when required)
     * and returns its content type. The stack holds the enclosing patterns.
     */
    protected abstract ContentType scan(
        PatternStack stack,
        IdentityHashMap<AttributeField, Boolean> attributeFields,
        IdentityHashMap<ElementField, Boolean> elementFields);

    protected int attributesSeparatedFromElements()
    {
        return 0;
    }

    protected Pattern withoutAttributes(Builder builder)
    {
        return this;
    }

    protected Pattern findDataPattern()
    {
        return null;
    }

    protected abstract int getComplexity(boolean flag);

    protected abstract boolean expand(int options, ItemList result);

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    static boolean samePattern(Pattern pattern1, Pattern pattern2,
                               PatternStack stack)
    {
        // The identity test is cheap and also covers shared instances without recursing.
        return (pattern1 == pattern2 || pattern1.samePatternAs(pattern2, stack));
    }

    static void indent(int count, StringBuilder result)
    {
        // A count of zero or less appends nothing, so the one-line form (-1) gets no indentation.
        for (int i = 0; i < count; ++i) {
            result.append(' ');
        }
    }
}
