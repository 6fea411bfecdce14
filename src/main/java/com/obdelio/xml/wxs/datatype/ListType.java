/*
 * Defines list data types whose values are space-separated sequences of items. doParse splits the
 * text and parses each piece with the item type into a ListValue. checkFacets rejects item types
 * that are lists, directly or inside unions. The root-type hash, root-type match, context
 * dependence and label all come from the item type.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.ListDataType;
import com.obdelio.xml.validate.UnparsedEntities;

/**
 * Represents a simple data type whose content is a space-separated list
 * of item values.
 */
public class ListType extends NonStringType implements ListDataType {
    /**
     * Each token of a list value is parsed with this type. It is set only by the constructor.
     */
    protected DataType itemType;

    public ListType(DataType itemType) {
        this.itemType = itemType;
    }

    /**
     * @return Item type.
     */
	public DataType getItemType() { return itemType; }

    // DataType
	// ------------------------------------------------------------------------

    public int getSupportedFacets() {
        return 63;
    }

    /**
     * Checks that the item type is not a list type or a union containing
     * a list type.
     */
    public void checkFacets() throws InvalidTypeException {
        // For example, a list whose item type is a union of int and a list of int is rejected with
        // cos-list-of-atomic.
        if (findListType(itemType))
            throw new InvalidTypeException("cos-list-of-atomic",
                                           Msg.msg("nonAtomicListItem"));
    }

    /**
     * Recurses through union member types, nested unions included, and returns true at the first
     * ListType it finds.
     */
    private static final boolean findListType(DataType type) {
        if (type instanceof ListType)
            return true;
        else if (type instanceof UnionType) {
            DataType[] memberTypes = ((UnionType) type).getMemberTypes();
            for (int i = 0; i < memberTypes.length; ++i)
                if (findListType(memberTypes[i]))
                    return true;
        }
        return false;
    }


    /**
     * Hashing the item type keeps this consistent with sameRootType, which compares item types.
     */
    protected int rootTypeHashCode() {
        return itemType.hashCode();
    }

    /**
     * Two list types share a root only when both are lists with equal item types. Any non-list
     * base gives false.
     */
    protected boolean sameRootType(DataType base) {
        if (!(base instanceof ListType))
            return false;
        return this.itemType.equals(((ListType) base).itemType);
    }

    protected Value doParse(String value,
                            PrefixToNamespace p2n, UnparsedEntities unparsedEntities)
        throws InvalidDataException {

        // Empty text returns the shared EMPTY_LIST without ever calling the item type.
        if (value.length() == 0)
            return EMPTY_LIST;
        else {
            // Each piece is parsed with the same prefix and entity context. The first invalid
            // piece throws and aborts the whole list, so for int items, "1 2 x" fails at "x".
            String[] values = StringUtil.split(value, ' ');
            Value[] listValue = new Value[values.length];
            for (int i = 0; i < listValue.length; ++i) {
                listValue[i] = itemType.parse(values[i], p2n, unparsedEntities);
            }
            return new ListValue(listValue);
        }
    }

    // immutable
    private static final ListValue EMPTY_LIST = new ListValue(new Value[0]);

    /**
     * A list is context dependent exactly when its item type is.
     */
    public boolean isContextDependentDataType() {
        return itemType.isContextDependentDataType();
    }

    // DataTypeLabelProvider
	// ------------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes n2p) {
        // The label is the localized "list" word, a space, and the item label such as "int",
        // followed by whatever UnionType.appendEnumeration adds for the item type.
        StringBuilder buffer = new StringBuilder();
        buffer.append(Msg.msg("list"));
        buffer.append(" ");
        buffer.append(itemType.getDataTypeLabel(n2p));
        UnionType.appendEnumeration(itemType, n2p, buffer);
        return buffer.toString();
    }

	// ListDataType (generic/XML)
	// ------------------------------------------------------------------------

	/**
	 * @return Item data type.
	 */
	public com.obdelio.xml.validate.DataType getItemDataType() { return itemType; }

    /**
	 * @return Minimum length if this data type defines a
	 * minLength facet. 0 otherwise.
	 */
	public int getListMinLength() {
        if ((facets & 2) != 0)
            return minLength;
        else
            return 0;
	}

	/**
	 * @return Maximum length if this data type defines a
	 * maxLength facet. -1 otherwise.
	 */
	public int getListMaxLength() {
        if ((facets & 4) != 0)
            return maxLength;
        else
            return -1;
	}
}
