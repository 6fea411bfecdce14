package com.obdelio.xml.xpath;

/**
 * The value of an XPath expression: a node-set, a number, a boolean, a
 * string or, for extension functions, any Java object.
 * <p>
 */
public interface Variant
{
    /**
     * Shared instances that callers may return instead of creating BooleanVariant objects.
     */
    public static final Variant TRUE = new BooleanVariant(true);
    public static final Variant FALSE = new BooleanVariant(false);

    /**
     * Type tests, which VariantBase answers with false and subclasses override.
     */
    public boolean isNodeSet();

    public boolean isNumber();

    public boolean isBoolean();

    public boolean isString();

    /**
     * Returns the node-set. Only node-sets can be converted to node-sets.
     */
    public NodeIterator convertToNodeSet()
        throws EvalException;

    /**
     * Converts this value as the XPath <code>string()</code> function does.
     */
    public String convertToString()
        throws EvalException;

    /**
     * Converts this value as the XPath <code>number()</code> function does.
     */
    public double convertToNumber()
        throws EvalException;

    /**
     * Converts this value as the XPath <code>boolean()</code> function does.
     */
    public boolean convertToBoolean()
        throws EvalException;

    /**
     * Returns this value as a Java object: a String, a Double, a Boolean,
     * a {@link NodeIterator} or the wrapped object.
     */
    public Object convertToObject()
        throws EvalException;

    /**
     * Returns a value which may be converted any number of times. A node-set
     * computed lazily is read into an array.
     */
    public Variant makePermanent()
        throws EvalException;
}
