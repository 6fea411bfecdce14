/*
 * Singleton for the <empty/> pattern; it is built as nullable through super(true). It equals only
 * INSTANCE and prints as "empty". scan reports ContentType.EMPTY, and both the separation count
 * and the complexity are zero. expand leaves the item list untouched and reports success.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.ContentType;

import java.util.IdentityHashMap;

final class EmptyPattern extends Pattern
{
    // ---------------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------------

    // The only instance pattern = <empty/>.
    public final static EmptyPattern INSTANCE = new EmptyPattern();

    // ---------------------------------------------------------------------
    // Constructors & finalizer
    // ---------------------------------------------------------------------

    private EmptyPattern()
    {
        // Passing true marks this pattern as nullable, in the same way GroupPattern passes the
        // conjunction of its operands' nullability.
        super(true);
    }

    // ---------------------------------------------------------------------
    // public
    // ---------------------------------------------------------------------

    // Override Pattern. See Pattern.

    public boolean samePatternAs(Pattern other, PatternStack stack)
    {
        // Only one instance can exist, so an identity test is enough and the pattern stack goes
        // unused.
        return (other == INSTANCE);
    }

    public void toString(int indent, NamespaceToPrefixes toPrefix,
                         StringBuilder result)
    {
        result.append("empty");
    }

    // ---------------------------------------------------------------------
    // protected
    // ---------------------------------------------------------------------

    // Override Pattern. See Pattern.

    protected ContentType scan(PatternStack stack,
                               IdentityHashMap<AttributeField, Boolean> 
                               attributeFieldMap,
                               IdentityHashMap<ElementField, Boolean>
                               elementFieldMap)
    {
        // The scan maps are not touched, since this pattern holds no attribute or element fields.
        return ContentType.EMPTY;
    }

    protected int attributesSeparatedFromElements()
    {
        return 0;
    }

    protected int getComplexity(boolean checkRegBuilderOnly)
    {
        return 0;
    }

    /**
     * Returns true without adding to result or looking at complexityLimit.
     */
    protected boolean expand(int complexityLimit, ItemList result)
    {
        return true;
    }
}
