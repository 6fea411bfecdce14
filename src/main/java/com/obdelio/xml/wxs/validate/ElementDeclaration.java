/*
 * Holds one XML Schema element declaration and checks an element against it. validate first
 * rejects abstract declarations and then settles xsi:nil. It then swaps in an xsi:type substitute,
 * but only if that type validly derives from the declared type. It hands content checking to the
 * chosen Type and finally compares the result with any fixed value. Errors pile up in a shared
 * ValidationErrors, and a null return means the element failed. The first failure found in the
 * declaration-level checks stops the method.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.Serializable;

/**
 * XML Schema element declaration.
 */
public final class ElementDeclaration implements Serializable
{
	public Name name;

	public Type type;

	/* 
	 * A value constraint. Can be null ! If not null, it is a Value
	 * or a String.
	 */
	public Object defaultValue;

	public boolean isFixedValue; // Irrelevant if defaultValue == null.
	public boolean isNillable;

	// Bitwise-inclusive-OR'ed set of {substitution group exclusions} bits.
	public int disallowedSubstitutions;

	public boolean isAbstract;
	
	private static final IdentityConstraint[] NO_IDENTITY_CONSTRAINTS =
		new IdentityConstraint[0];

	/**
	 * An arrays of identity-constraint constraints.
	 */
	private IdentityConstraint[] identityConstraints =
		NO_IDENTITY_CONSTRAINTS;

	public ElementDeclaration(Name name, Type type,
		Object defaultValue, boolean isFixedValue, boolean isNillable, 
		int disallowedSubstitutions, boolean isAbstract)
	{
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
		this.isFixedValue = isFixedValue;
		this.isNillable = isNillable;
		this.disallowedSubstitutions = disallowedSubstitutions;
		this.isAbstract = isAbstract;
	}

	/**
	 * Builds a new array one slot longer on each call and copies the old entries in, so the array
	 * held by the field is never changed in place. Arrays already handed out by
	 * getIdentityConstraints keep their old contents.
	 */
	public void addIdentityConstraint(IdentityConstraint c)
	{
		IdentityConstraint[] newM = new IdentityConstraint[
			identityConstraints.length + 1];

		if (identityConstraints.length > 0) {
			System.arraycopy(identityConstraints, 0, newM, 0,
				identityConstraints.length);
		}

		newM[identityConstraints.length] = c;
		identityConstraints = newM;
	}

	public IdentityConstraint[] getIdentityConstraints()
	{
		return identityConstraints;
	}
	
	/**
	 * Fetches an IdentityConstraint based on its name.
	 * 
	 * @param name non-null Name object
	 * @return IdentityConstraint with matching name or null if none.
	 * */
	public IdentityConstraint getIdentityConstraint(Name name)
	{
		for (int i = 0; i < identityConstraints.length; ++i) {
			// Names are compared by reference, so the lookup only finds the constraint whose name
			// is the very same Name instance.
			if (identityConstraints[i].name == name) {
				return identityConstraints[i];
			}
		}

		return null;
	}

	@Override
	public boolean equals(Object object)
	{
		if (object == null || (!(object instanceof ElementDeclaration))) {
			return false;
		}

		ElementDeclaration decl = (ElementDeclaration) object;
		boolean identityConstraintsEqual = true;

		// Identity constraints are compared ignoring order: the lengths must match, and each of
		// this declaration's constraints must equal some constraint of the other.
		identityConstraintsEqual =
			(this.identityConstraints.length ==
				decl.identityConstraints.length);

		if (! identityConstraintsEqual) {
			return false;
		}

		IdentityConstraint candidateIC = null;

		for (int i = 0; i < this.identityConstraints.length; ++i) {
			candidateIC = this.identityConstraints[i];
			boolean atLeastOne = false;

			for (int j = 0; j < decl.identityConstraints.length; ++j) {
				if (candidateIC.equals(decl.identityConstraints[j])) {
					atLeastOne = true;
					break;
				}
			}
			
			if (! atLeastOne) {
				return false;
			}
		}
		
		// Name and type must be the same instances; the value constraint is compared with equals,
		// and two nulls count as equal.
		return 
		this.name == decl.name &&
		this.type == decl.type &&
		((this.defaultValue == null && decl.defaultValue == null) ||
			(this.defaultValue != null &&
			this.defaultValue.equals(decl.defaultValue))) &&
		this.isFixedValue == decl.isFixedValue &&
		this.isNillable == decl.isNillable &&
		this.disallowedSubstitutions == decl.disallowedSubstitutions &&
		this.isAbstract == decl.isAbstract;
	}

	/**
	 * Convenience entry point that gathers the errors into a fresh collection and returns them as
	 * an array.
	 */
	public ValidationError[] validate(Element element,
		boolean validateChildren, Schema schema)
	{
		ValidationErrors errors = new ValidationErrors();
		validate(element, validateChildren, schema, errors);
		return errors.toArray();
	}
	
	public Object validate(Element element,
		boolean validateChildren, Schema schema, ValidationErrors errors)
	{
		if (isAbstract) {
			errors.append(element, "cvc-elt.2", Msg.msg("elementIsAbstract"));
			return null;
		}

		// Emptiness is computed up front because a nilled element must be empty, and an empty
		// element is what picks up the default value below.
		boolean isEmpty = isEmpty(element);
		boolean isNil = false;

		String xsiNil = element.getAttribute(Name.XSI_NIL);

		if (isNillable) {
			if (xsiNil == null) {
				isNil = false;
			} else {
				// The value is trimmed and only the four listed spellings are accepted, so " true
				// " makes the element nil while "yes" fails with cvc-elt.3.2.
				String v = xsiNil.trim();

				if (v.equals("1") || v.equals("true")) {
					isNil = true;
				} else if (v.equals("0") || v.equals("false")) {
					isNil = false;
				} else {
					errors.append(element, "cvc-elt.3.2",
						Msg.msg("nilNotABoolean", v));
					return null;
				}
			}

			if (isNil) {
				if (! isEmpty) {
					errors.append(element, "cvc-elt.3.2.1",
						Msg.msg("nilElementNotEmpty"));
					return null;
				}

				if (isFixedValue) {
					errors.append(element, "cvc-elt.3.2.2",
						Msg.msg("nilElementHasFixedValue"));
					return null;
				}
			}
		} else {
			// On a non-nillable declaration any xsi:nil is an error, even "false".
			if (xsiNil != null) {
				errors.append(element, "cvc-elt.3.1",
					Msg.msg("nonNillableElementHasNil"));
				return null;
			}
		}

		// An xsi:type attribute replaces the declared type by a type
		// validly derived from it.
		Type t = type;
		String xsiType = element.getAttribute(Name.XSI_TYPE);
		
		if (xsiType != null) {
			Name name = Name.parse(xsiType, false, element);
			
			if (name != null) {
				t = schema.findType(name);
				
				if (t == null) {
					errors.append(element, "cvc-elt.4.2",
						Msg.msg("typeNotDeclared", name.format(false, element)));
					return null;
				}
				
				// The mask joins this declaration's substitution exclusions with the declared
				// type's prohibited substitutions, so a blocked derivation method on either side
				// makes the xsi:type choice fail.
				int mask = disallowedSubstitutions | type.prohibitedSubstitutions;
				
				if (! t.isValidDerivation(type, mask)) {
					errors.append(element, "cvc-elt.4.3",
						Msg.msg("typeIncompatibleWithElementDecl",
							name.format(false, element)));
					return null;					
				}
			} else {
				errors.append(element, "cvc-elt.4.1",
					Msg.msg("typeNotAQName", xsiType));
				return null;
			}
		}

		Object value;
		
		// The default is used only when one exists, the element is empty and it is not nil. For
		// example, an empty element with default "5" is validated as if its text were "5".
		if (defaultValue == null || ! isEmpty || isNil) {
			value = t.validate(element, validateChildren, schema, errors);
			if (value == null) {
				return null;
			}

			// Nilled elements skip the fixed-value check. A result of Type.VALID carries no
			// comparable value, so in that case only the child-element rule applies.
			if (isFixedValue && !isNil) {
				if (element.hasChildElements()) {
					errors.append(element, "cvc-elt.5.2.2.1",
						Msg.msg("elementHasChildElements"));
					return null;
				}

				if (value != Type.VALID && !defaultValue.equals(value)) {
					errors.append(element, "cvc-elt.5.2.2.2",
						Msg.msg("elementDifferentFromFixedValue",
							value, defaultValue));					
					return null;
				}
			}
		}
		else {
			String text = "";
		    
			// A Value constraint is turned into text in the context of this element; a String
			// constraint is used as it is.
			if (defaultValue instanceof Value) {
				text = ((Value)defaultValue).toString(element);
			} else { // String
				text = defaultValue.toString();
			}

			value = t.validate(element, text, validateChildren, schema, errors);
			if (value == null) {
				return null;
			}
		}

		return value;
	}

	/**
	 * Comments, processing instructions and zero-length text nodes are skipped. Any other text,
	 * even whitespace, and any child element make the element non-empty.
	 */
	private static final boolean isEmpty(Element element)
	{
		Node child = element.getFirstChild();

		while(child != null) {
			switch (child.getType()) {
			case COMMENT:
			case PROCESSING_INSTRUCTION:
				break;
			case TEXT:
				if (((Text)child).getTextLength() > 0) {
					return false;
				}
				break;
			default:
				// ELEMENT.
				return false;
			}
			child = child.getNextSibling();
		}

		return true;
	}
}
