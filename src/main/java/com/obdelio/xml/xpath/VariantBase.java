package com.obdelio.xml.xpath;

/**
 * Base of the {@link Variant} classes: not a node-set, not a number,
 * not a boolean, not a string, permanent.
 */
public abstract class VariantBase implements Variant
{
    public boolean isNodeSet()
    {
        return false;
    }

    public boolean isNumber()
    {
        return false;
    }

    public boolean isBoolean()
    {
        return false;
    }

    public boolean isString()
    {
        return false;
    }

    /**
     * Only node-set variants override this. The message is built with convertToString, which may
     * itself throw.
     */
    public NodeIterator convertToNodeSet()
        throws EvalException
    {
        throw new EvalException("cannot convert '" + convertToString() +
                                "' to a node-set");
    }

    public double convertToNumber()
        throws EvalException
    {
        // Goes through the string form, so a subclass needs only convertToString to get number().
        return Converter.toNumber(convertToString());
    }

    public Variant makePermanent()
        throws EvalException
    {
        // Subclasses whose value can be read only once must override this.
        return this;
    }
}
