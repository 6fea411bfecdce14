/*
 * Sequence pattern of two operands, used in derivative-based matching. Every derivative rebuilds
 * the group through the Builder's makeGroup and makeChoice. Element and text derivatives consume
 * through pattern1 first and also try pattern2 alone only when pattern1 is nullable. Attribute
 * derivatives try either side, because attribute order does not matter in Relax NG. samePatternAs
 * compares structure recursively through a PatternStack, while equals compares the operands by
 * reference.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.UnparsedEntities;

import java.util.IdentityHashMap;

final class GroupPattern extends BinaryPattern
{
    // ---------------------------------------------------------------------
    // Constructors & finalizer
    // ---------------------------------------------------------------------

    public GroupPattern(Pattern p1, Pattern p2)
    {
        // The group is nullable only when both operands are; for example (a? , b*) is nullable,
        // but (a? , b) is not.
        super(p1, p2, (p1.nullable && p2.nullable));
    }

    public GroupPattern()
    {
        super();
    }

    // ---------------------------------------------------------------------
    // public
    // ---------------------------------------------------------------------

    // Override Pattern. See Pattern.

    public boolean samePatternAs(Pattern other, PatternStack stack)
    {
        // Only another group can match. The operands are compared pairwise and in order, so (a ,
        // b) and (b , a) are not the same.
        if ((other == null) || !(other instanceof GroupPattern)) {
            return false;
        }

        GroupPattern group = (GroupPattern) other;
        return 
            samePattern(pattern1, group.pattern1, stack) && 
            samePattern(pattern2, group.pattern2, stack);
    }

    public void toString(int indent, NamespaceToPrefixes toPrefix, 
                         StringBuilder result)
    {
        result.append('(');

        // A negative indent means single-line output and is passed on unchanged; otherwise each
        // operand is printed one level deeper.
        int n = (indent >= 0 ? indent+1 : -1);
        pattern1.toString(n, toPrefix, result);
        result.append(" , "); // intentionnally not ","

        // In multi-line output the second operand starts on a new line, indented one level past
        // the group.
        if (indent >= 0) {
            result.append('\n');
            indent(indent+1, result);
        }

        pattern2.toString(n, toPrefix, result);
        result.append(')');
    }

    public boolean equals(Object other)
    {
        if ((other == null) || !(other instanceof GroupPattern)) {
            return false;
        }

        GroupPattern group = (GroupPattern) other;
        // Operands are compared by reference, so two groups built over distinct but structurally
        // equal operands are not equal here, although samePatternAs may still report them the
        // same.
        return (pattern1 == group.pattern1 && pattern2 == group.pattern2);
    }

    // ---------------------------------------------------------------------
    // package
    // ---------------------------------------------------------------------

    // Override BinaryPattern. See BinaryPattern.

    protected Pattern doFactorize(Builder builder,
                                  FieldSet attributeFields, 
                                  FieldSet elementFields,
                                  IdentityHashMap<Pattern, Pattern> fields)
    {
        // Each operand is factorized against the same field sets and map, and the group is then
        // rebuilt through the builder rather than changed in place.
        Pattern _pattern1 = pattern1.factorize(builder,
                                               attributeFields, elementFields,
                                               fields);
        Pattern _pattern2 = pattern2.factorize(builder,
                                               attributeFields, elementFields,
                                               fields);
        return builder.makeGroup(_pattern1, _pattern2);
    }

    protected Pattern withoutAttributes(Builder builder)
    {
        // Attributes are stripped from both operands, and the group is rebuilt with the operands
        // in their original order.
        Pattern _pattern1 = pattern1.withoutAttributes(builder);
        Pattern _pattern2 = pattern2.withoutAttributes(builder);
        return builder.makeGroup(_pattern1, _pattern2);
    }

    // ---------------------------------------------------------------------
    // Derivatives
    // ---------------------------------------------------------------------

    // Override Pattern. See Pattern.

    public Pattern attributeDeriv(AttributeField att, Builder builder)
    {
        // An attribute may be matched by either operand. The result is therefore the choice
        // between deriving pattern1 and deriving pattern2, with the other operand kept as it is.
        return builder.makeChoice(
            builder.makeGroup(pattern1.attributeDeriv(att, builder),
                              pattern2),
            builder.makeGroup(pattern1,
                              pattern2.attributeDeriv(att, builder)));
    }

    public Pattern attributeDeriv(Attribute att,
                                  IdentityHashMap<Field, Field[]> matched1,
                                  FieldBase[] attributeFields,
                                  Builder builder)
    {
        // The same either-side rule, applied to a concrete attribute; matched1 and attributeFields
        // are passed unchanged to both branches.
        return builder.makeChoice(
            builder.makeGroup(pattern1.attributeDeriv(att, matched1,
                                                      attributeFields, 
                                                      builder),
                              pattern2),
            builder.makeGroup(pattern1,
                              pattern2.attributeDeriv(att, matched1,
                                                      attributeFields,
                                                      builder)));
    }

    public Pattern elementDeriv(ElementField elem, Builder builder)
    {
        // The element must first be consumed by pattern1. For (a? , b), the element b is derived
        // through pattern1 and, because a? is nullable, also through pattern2 alone, and the two
        // results are joined in a choice.
        Pattern group = builder.makeGroup(pattern1.elementDeriv(elem, builder),
                                          pattern2);
        if (pattern1.nullable) {
            return builder.makeChoice(group, 
                                      pattern2.elementDeriv(elem, builder));
        } else {
            return group;
        }

    }

    public Pattern elementDeriv(Element elem,
                                IdentityHashMap<Field, Field[]> matched1, 
                                boolean useOpt,
                                FieldBase[] elementFields, Builder builder)
    {
        // The same sequencing rule, applied to a concrete element; both branches receive the same
        // matched1 map, useOpt flag and elementFields array.
        Pattern group = builder.makeGroup(pattern1.elementDeriv(elem, 
                                                                matched1, 
                                                                useOpt,
                                                                elementFields, 
                                                                builder),
                                          pattern2);
        if (pattern1.nullable) {
            return builder.makeChoice(group, 
                                      pattern2.elementDeriv(elem, matched1,
                                                            useOpt,
                                                            elementFields,
                                                            builder));
        } else {
            return group;
        }
    }

    public Pattern textDeriv(Builder builder)
    {
        // Text is consumed by pattern1. Only when pattern1 is nullable can text matching pattern2
        // directly be added as an alternative.
        Pattern group = builder.makeGroup(pattern1.textDeriv(builder), 
                                          pattern2);
        if (pattern1.nullable) {
            return builder.makeChoice(group, pattern2.textDeriv(builder));
        } else {
            return group;
        }
    }

    public Pattern textDeriv(String text, 
                             PrefixToNamespace toNamespace,
                             UnparsedEntities unparsedEntities,
                             Builder builder)
    {
        // The same rule for concrete text, with the namespace mapping and the unparsed entities
        // passed to each operand's derivative.
        Pattern group = builder.makeGroup(pattern1.textDeriv(text, 
                                                             toNamespace,
                                                             unparsedEntities,
                                                             builder), 
                                          pattern2);

        if (pattern1.nullable) {
            return builder.makeChoice(group, pattern2.textDeriv(text,
                                                                toNamespace,
                                                                unparsedEntities,
                                                                builder));
        } else {
            return group;
        }
    }
}
