/*
 * Interleave pattern of two operands whose content may be mixed in any order. Every derivative,
 * whether for attributes, elements or text, is the choice between deriving pattern1 with pattern2
 * untouched and deriving pattern2 with pattern1 untouched, rebuilt through the Builder. The
 * interleave is nullable only when both operands are. samePatternAs compares the operands
 * structurally through a PatternStack, and equals compares them by reference. getInterleaved
 * flattens nested interleaves into their operands.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.UnparsedEntities;

import java.util.IdentityHashMap;

final class InterleavePattern extends BinaryPattern
{
    // ---------------------------------------------------------------------
    // Constructors & finalizer
    // ---------------------------------------------------------------------

    public InterleavePattern(Pattern p1, Pattern p2)
    {
        // For example, (a* & b?) is nullable, while (a* & b) is not, since b must still appear.
        super(p1, p2, (p1.nullable && p2.nullable));
    }

    public InterleavePattern()
    {
        super();
    }

    // ---------------------------------------------------------------------
    // public
    // ---------------------------------------------------------------------

    // Adds to list the distinct operands of this (possibly nested)
    // interleave.
    public void getInterleaved(PatternList list)
    {
        // Nested interleaves are flattened recursively; for example ((a & b) & (b & c)) yields a,
        // b and c when list.contains recognises the second b.
        if (pattern1 instanceof InterleavePattern) {
            ((InterleavePattern) pattern1).getInterleaved(list);
        } else if (! list.contains(pattern1)) {
            list.add(pattern1);
        }

        if (pattern2 instanceof InterleavePattern) {
            ((InterleavePattern) pattern2).getInterleaved(list);
        } else if (! list.contains(pattern2)) {
            list.add(pattern2);
        }
    }

    // ---------------------------------------------------------------------
    // Override Pattern.
    // ---------------------------------------------------------------------

    public boolean samePatternAs(Pattern other, PatternStack stack)
    {
        // Operands are compared in order, so (a & b) and (b & a) are not reported as the same
        // here, even though they accept the same content.
        if ((other == null) || !(other instanceof InterleavePattern)) {
            return false;
        }

        InterleavePattern interleave = (InterleavePattern) other;
        return 
            samePattern(pattern1, interleave.pattern1, stack) && 
            samePattern(pattern2, interleave.pattern2, stack);
    }

    public void toString(int indent, NamespaceToPrefixes toPrefix, 
                         StringBuilder result)
    {
        result.append('(');

        // A negative indent keeps the output on one line; otherwise both operands are printed one
        // level deeper.
        int n = (indent >= 0) ? indent+1 : -1;
        pattern1.toString(n, toPrefix, result);
        result.append(" & ");

        // In multi-line output the second operand goes on its own line, indented past the opening
        // parenthesis.
        if (indent >= 0) {
            result.append('\n');
            indent(indent+1, result);
        }

        pattern2.toString(n, toPrefix, result);
        result.append(')');
    }

    public boolean equals(Object other)
    {
        if ((other == null) || !(other instanceof InterleavePattern)) {
            return false;
        }

        InterleavePattern interleave = (InterleavePattern) other;
        // The operands are compared by reference, not through samePatternAs.
        return (pattern1 == interleave.pattern1 &&
                pattern2 == interleave.pattern2);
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
        // Each operand is factorized with the same field sets and map, and the interleave is
        // rebuilt through the builder.
        Pattern _pattern1 = pattern1.factorize(builder,
                                               attributeFields, elementFields,
                                               fields);
        Pattern _pattern2 = pattern2.factorize(builder,
                                               attributeFields, elementFields,
                                               fields);
        return builder.makeInterleave(_pattern1, _pattern2);
    }

    protected Pattern withoutAttributes(Builder builder)
    {
        // Attributes are removed from both operands before the interleave is recombined.
        Pattern _pattern1 = pattern1.withoutAttributes(builder);
        Pattern _pattern2 = pattern2.withoutAttributes(builder);
        return builder.makeInterleave(_pattern1, _pattern2);
    }

    // ---------------------------------------------------------------------
    // Derivatives
    // ---------------------------------------------------------------------

    // Override Pattern. See Pattern.

    public Pattern attributeDeriv(AttributeField att, Builder builder)
    {
        // An attribute may be matched by either operand, and in each branch the other operand is
        // left untouched.
        return builder.makeChoice(
            builder.makeInterleave(pattern1.attributeDeriv(att, builder),
                                   pattern2), 
            builder.makeInterleave(pattern1, 
                                   pattern2.attributeDeriv(att, builder)));
    }

    public Pattern attributeDeriv(Attribute att,
                                  IdentityHashMap<Field, Field[]> matched1,
                                  FieldBase[] attributeFields,
                                  Builder builder)
    {
        // The same either-side rule for a concrete attribute; both branches receive the same
        // matched1 map and attributeFields array.
        return builder.makeChoice(
            builder.makeInterleave(pattern1.attributeDeriv(att, matched1,
                                                           attributeFields,
                                                           builder),
                                   pattern2),
            builder.makeInterleave(pattern1, 
                                   pattern2.attributeDeriv(att, matched1,
                                                           attributeFields,
                                                           builder)));
    }

    public Pattern elementDeriv(ElementField elem, Builder builder)
    {
        // Unlike GroupPattern, pattern2 may consume the element even when pattern1 is not
        // nullable, because the operands' content interleaves. For (a & b), the element b gives
        // the choice of (deriv(a) & b) or (a & deriv(b)).
        return builder.makeChoice(
            builder.makeInterleave(pattern1.elementDeriv(elem, builder),
                                   pattern2),
            builder.makeInterleave(pattern1, 
                                   pattern2.elementDeriv(elem, builder)));
    }

    public Pattern elementDeriv(Element elem,
                                IdentityHashMap<Field, Field[]> matched1, 
                                boolean requireMatch1,
                                FieldBase[] elementFields, 
                                Builder builder)
    {
        // The same rule for a concrete element; both branches receive the same matched1 map,
        // requireMatch1 flag and elementFields array.
        return builder.makeChoice(
            builder.makeInterleave(pattern1.elementDeriv(elem, matched1, 
                                                         requireMatch1,
                                                         elementFields,
                                                         builder),
                                   pattern2),
            builder.makeInterleave(pattern1, 
                                   pattern2.elementDeriv(elem, matched1, 
                                                         requireMatch1,
                                                         elementFields,
                                                         builder)));
    }

    public Pattern textDeriv(Builder builder)
    {
        // Text may belong to either operand, with none of the nullability test that GroupPattern
        // applies.
        return builder.makeChoice(
            builder.makeInterleave(pattern1.textDeriv(builder), pattern2),
            builder.makeInterleave(pattern1, pattern2.textDeriv(builder)));
    }

    public Pattern textDeriv(String text, 
                             PrefixToNamespace toNamespace,
                             UnparsedEntities unparsedEntities,
                             Builder builder)
    {
        // The same rule for concrete text, with the namespace mapping and the unparsed entities
        // passed to both derivatives.
        return builder.makeChoice(
            builder.makeInterleave(pattern1.textDeriv(text, 
                                                      toNamespace,
                                                      unparsedEntities,
                                                      builder), 
                                   pattern2),
            builder.makeInterleave(pattern1, 
                                   pattern2.textDeriv(text, 
                                                      toNamespace,
                                                      unparsedEntities,
                                                      builder)));
    }
}
