/*
 * Models an XML Schema union. The constructor flattens nested unions into one ordered member array
 * without duplicates; doParse tries the members in that order, and the label, hash and equality
 * checks are all built from the same array. The first member that accepts a literal decides its
 * value, so member order changes parsing results.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.util.ArrayList;

public class UnionType extends DataType
{
    protected final DataType[] memberTypes;

    public UnionType(DataType[] memberTypes)
    {
	// "cos-st-restricts.2.2" and "st-props-correct.2" applied.
	
	ArrayList<DataType> mts = new ArrayList<DataType>();
	expandMemberTypes(memberTypes, mts);

	DataType[] tmp = new DataType[mts.size()];
	mts.toArray(tmp);
	this.memberTypes = tmp;
    }

    // Flattens nested unions and drops duplicate member types.
    private void expandMemberTypes(DataType[] memberTypes,
				   ArrayList<DataType> mts)
    {
	for (int i = 0; i < memberTypes.length; i++) {
	    DataType memberType = memberTypes[i];
	    
	    if (memberType instanceof UnionType) {
		expandMemberTypes(((UnionType) memberType).memberTypes, mts);
	    }
	    else {
		// Duplicates are found with equals, and the first occurrence keeps its place, so union(A,
		// union(B, A), C) becomes [A, B, C].
		if (!mts.contains(memberType)) {
		    mts.add(memberType);
		}
	    }
	}
    }

    public DataType[] getMemberTypes()
    {
	// Returns the internal array itself, not a copy.
	return memberTypes;
    }
    
    public int getSupportedFacets()
    {
	return 24;
    }

    //--

    protected int rootTypeHashCode()
    {
	// XOR makes the hash independent of order, which stays consistent with sameRootType because
	// equal lists in the same order give equal hashes; at least one member is expected.
	int hash = memberTypes[0].hashCode();

	for (int i = 1; i < memberTypes.length; i++) {
	    hash ^= memberTypes[i].hashCode();
	}

	return hash;
    }

    protected boolean sameRootType(DataType dataType)
    {
	if (!(dataType instanceof UnionType)) {
	    return false;
	}

	UnionType ut = (UnionType) dataType;
	
	int n = memberTypes.length;
	if (n != ut.memberTypes.length) {
	    return false;
	}

	// Members are compared position by position, so the same members in a different order do not
	// count as the same root type.
	for (int i = 0; i < n; i++) {
	    if (!memberTypes[i].equals(ut.memberTypes[i])) {
		return false;
	    }
	}
	
	return true;
    }

    protected Value doParse(String literal,
			    PrefixToNamespace prefixToNs, 
			    UnparsedEntities ueAttributes)
    throws InvalidDataException // "cvc-datatype-valid.1.2.3"
    {
	// "cvc-datatype-valid.1.2.3" applied.

	for (int i = 0; i < memberTypes.length; i++) {
	    DataType memberType = memberTypes[i];

	    Value value = null;
	    
	    // A member that rejects the literal is skipped; with members [A, B] where only B accepts
	    // "12", the result is B's value.
	    try {
		value = memberType.valueOf(literal, prefixToNs,
					   ueAttributes);
	    }
	    catch (InvalidDataException e) {
		;
	    }

	    if (value != null) {
		return value;
	    }
	}

	// Reached when no member produced a value.
	throw new InvalidDataException("cvc-datatype-valid.1.2.3",
				       Msg.msg("unionMemberSyntax", literal));
    }

    //--

    public boolean isContextDependentDataType()
    {
	// A union is context dependent if any one of its members is.
	for (int i = 0; i < memberTypes.length; i++) {
	    if (memberTypes[i].isContextDependentDataType()) {
		return true;
	    }
	}

	return false;
    }

    public String getDataTypeLabel(NamespaceToPrefixes nsToPrefix)
    {
	StringBuilder label = new StringBuilder();
	label.append(Msg.msg("union"));

	for (int i = 0; i < memberTypes.length; i++) {
	    DataType memberType = memberTypes[i];

	    // The first member label follows the union label after a space, and later ones follow ",
	    // ".
	    if (i > 0) {
		label.append(", ");
	    }
	    else {
		label.append(' ');
	    }
	    
	    label.append(memberType.getDataTypeLabel(nsToPrefix));
	    appendEnumeration(memberType, nsToPrefix, label);
	}

	return label.toString();
    }

    /*
      Appends the enumeration of the specified data type, unless the
      enumeration is already that of its root type.
    */
    static final void appendEnumeration(DataType dataType,
				        NamespaceToPrefixes nsToPrefix,
				        StringBuilder label)
    {
	if (dataType.hasFacet(16) &&
	    !dataType.getRootType().hasFacet(16)) {
	    Value[] enumeration = dataType.getEnumeration();

	    label.append('{');

	    for (int i = 0; i < enumeration.length; i++) {
		if (i > 0) {
		    label.append(", ");
		}
		    
		label.append("\"");
		label.append(enumeration[i].toString(nsToPrefix));
		label.append("\"");
	    }

	    label.append('}');
	}
    }
}
