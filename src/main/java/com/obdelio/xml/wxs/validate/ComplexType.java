package com.obdelio.xml.wxs.validate;

import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;

import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * XML Schema complex type.
 * 
 * @see {@link DataType}
 */
public final class ComplexType extends Type
{
	/**
	 * Used when a mixed type's particle simplifies to nothing, so that checkNameSequence still has
	 * a particle to build from and only an empty child sequence matches.
	 */
	private static final SequenceParticle EMPTY_SEQUENCE =
		new SequenceParticle(new Particle[0], 1, 1);

	private static final AttributeUse[] NO_ATTRIBUTE_USES = 
		new AttributeUse[0];

	private static final Name[] NO_NAMES = new Name[0];
	private static final Wildcard[] NO_WILDCARDS = new Wildcard[0];

	/**
	 * Shared empty iterators, returned when no declaration was ever added, so callers never get
	 * null.
	 */
	private static final Iterator<AttributeDeclaration> NO_ATTRIBUTE_DECLS =
		new IdentityLinearHashtable<Name, AttributeDeclaration>().elements();

	private static final Iterator<ElementDeclaration> NO_ELEMENT_DECLS =
		new IdentityLinearHashtable<Name, ElementDeclaration>().elements();

	/**
	 * qualified name of {@code anyType} XSD built-in type.
	 */
	public static final Name XSD_ANY_TYPE = 
		Name.get(Namespace.XSD, "anyType");

	/**
	 * anyType has a lax attribute wildcard and mixed content made of one lax wildcard particle
	 * repeated from 0 with a max of -1.
	 */
	private static final ComplexType createAnyType()
	{
		ComplexType anyType = new ComplexType(XSD_ANY_TYPE,
			null,
			1,
			false, 0, 0);
			
		anyType.setAttributeWildcard(Wildcard.ANY_LAX);
		anyType.setContentType(
			new SequenceParticle(new Particle[] {
				new WildcardParticle(Wildcard.ANY_LAX, 1, 1)
			}, 0, -1), true);

		return anyType;
	}

	/**
	 * Predefined instance of XSD built-in type anyType.
	 */
	public static final ComplexType ANY = createAnyType();

	public enum ContentType
	{
		/** "empty" content type. */
		EMPTY,
		/** "data" content type. */
		DATA,
		/** "elements only" content type. */
		ELEMENT_ONLY,
		/** "mixed" content type. */
		MIXED
	}

	private AttributeUse[] attributeUses = NO_ATTRIBUTE_USES;
	private Wildcard attributeWildcard = null;
	private IdentityLinearHashtable<Name, AttributeDeclaration> attributeDecls =
		null;

	private ContentType contentType = ContentType.EMPTY;
	private DataType dataType = null;
	private Particle particle = null;
	// valid only if contentType is not DATA.
	private Name[] elementFields = NO_NAMES;
	// valid only if contentType is not DATA.
	private Wildcard[] elementWildcards = NO_WILDCARDS;

	private IdentityLinearHashtable<Name, ElementDeclaration> elementDecls =
		null;

	/**
	 * Not serialized; checkNameSequence rebuilds it from the particle the first time it is needed.
	 */
	private transient NameRE nameRE = null; // Parsed only if needed.
	
	/**
	 * Creates a new XML Schema complex type.
	 */
	public ComplexType(Name name, Type baseType, int derivationMethod,
		boolean isAbstract, int prohibitedSubstitutions, int finalMask)
	{
		super(name, baseType, derivationMethod, isAbstract,
			prohibitedSubstitutions, finalMask);
	}
	
	private Object readResolve()
		throws ObjectStreamException
	{
		// Keeps ANY a single instance after deserialization, so identity tests such as
		// `this.baseType != ANY` in isValidDerivation still hold for deserialized schemas.
		return (name == XSD_ANY_TYPE) ? ANY : this;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// AttributeUse

	/**
	 * Sets the attribute uses for this complex type.
	 */
	public void setAttributeUses(AttributeUse[] attributeUses)
	{
		this.attributeUses = attributeUses;
	}

	/**
	 * Sets the wildcard which applies to any attributes not specifically
	 * mentioned by an attribute use.
	 * 
	 * @param attributeWildcard null or non-empty wildcard.
	 */
	public void setAttributeWildcard(Wildcard attributeWildcard)
	{
		this.attributeWildcard = attributeWildcard;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// AttributeDeclaration

	/**
	 * Adds the specified attribute declaration.
	 * 
	 * @return old value of the added declaration if any.
	 **/
	public AttributeDeclaration addAttributeDeclaration(
		AttributeDeclaration decl)
	{
		if (attributeDecls == null) {
			attributeDecls = new IdentityLinearHashtable<Name, 
				AttributeDeclaration>();
		}

		return attributeDecls.put(decl.name, decl);
	}

	///////////////////////////////////////////////////////////////////////////
	// Content Type
	
	/**
	 * Sets "element only" or "mixed" content type for this complex type.
	 * An empty particle resets the content type to "empty" unless mixed.
	 * 
	 * @param particle non-null particle.
	 * @param mixed true if "mixed" content type.
	 */
	public void setContentType(Particle particle, boolean mixed)
	{
		// simplify() returning null means the particle has no content, which is "empty" unless
		// mixed.
		particle = particle.simplify();

		if (particle == null) {
			if (! mixed) {
				resetContentType();
				return;
			}
			particle = EMPTY_SEQUENCE;
		}

		contentType = (mixed) ?
			ContentType.MIXED : ContentType.ELEMENT_ONLY;

		this.particle = particle;
		this.dataType = null;
		
		// Element names are keyed by identity because names are compared with == everywhere in
		// this class. Wildcards are keyed by equals(), so equal wildcards collapse into a single
		// entry.
		IdentityHashMap<Name, Name> elementNameSet =
			new IdentityHashMap<Name, Name>();
		HashMap<Wildcard, Wildcard> wildcardSet =
			new HashMap<Wildcard, Wildcard>();

		traverseParticle(particle, elementNameSet, wildcardSet);

		int nelements = elementNameSet.size();

		if (nelements == 0) {
			elementFields = NO_NAMES;
		} else {
			elementFields = new Name[nelements];
			elementNameSet.values().toArray(elementFields);
		}
		
		int nwildcards = wildcardSet.size();

		if (nwildcards == 0) {
			elementWildcards = NO_WILDCARDS;
		} else {
			elementWildcards = new Wildcard[nwildcards];
			wildcardSet.values().toArray(elementWildcards);
		}
	}

	private static final void traverseParticle(Particle particle,
		Map<Name, Name> elementNameSet,
		Map<Wildcard, Wildcard> wildcardSet)
	{
		switch (particle.getType()) {
		case SEQUENCE:
			traverseParticles(((SequenceParticle)particle).getParticles(),
				elementNameSet, wildcardSet);
			break;
		case CHOICE:
			traverseParticles(((ChoiceParticle)particle).getParticles(),
				elementNameSet, wildcardSet);
			break;
		case ALL:
			traverseParticles(((AllParticle)particle).getParticles(),
				elementNameSet, wildcardSet);
			break;
		case WILDCARD: {
			Wildcard wildcard = ((WildcardParticle)particle).wildcard;
			wildcardSet.put(wildcard, wildcard);
			break;
		}
		// Every particle type other than the three groups and WILDCARD is cast to ElementParticle,
		// so a new particle type must get its own case here.
		default: {
			Name elementName = ((ElementParticle)particle).elementName;
			elementNameSet.put(elementName, elementName);
			break;
		}
		}
	}

	private static final void traverseParticles(
		Particle[] particles, Map<Name, Name> elementNameSet,
		Map<Wildcard, Wildcard> wildcardSet)
	{
		for (int i = 0; i < particles.length; ++i) {
			traverseParticle(particles[i], elementNameSet, wildcardSet);
		}
	}

	/**
	 * Sets "data" content type for this complex type.
	 * 
	 * @param dataType the data type of the content.
	 */
	public void setContentType(DataType dataType)
	{
		contentType = ContentType.DATA;
		this.dataType = dataType;
		this.particle = null;
		
		elementFields = NO_NAMES;
		elementWildcards = NO_WILDCARDS;
	}

	/**
	 * Resets this complex type's content type.
	 * After that, "empty" content type stays.
	 */
	public void resetContentType()
	{
		contentType = ContentType.EMPTY;
		dataType = null;
		particle = null;
		
		elementFields = NO_NAMES;
		elementWildcards = NO_WILDCARDS;
	}

	/**
	 * Adds the specified element declaration.
	 */
	public void addElementDeclaration(ElementDeclaration decl)
	{
		if (elementDecls == null) {
			elementDecls = new IdentityLinearHashtable
				<Name, ElementDeclaration>();
		}

		elementDecls.put(decl.name, decl);
	}

	///////////////////////////////////////////////////////////////////////////
	// Getters/queries
	
	/**
	 * Returns the attribute use for the specified attribute, if it is part
	 * of the list of attributes specified explicitly as part of this
	 * complex type.
	 * 
	 * @return the attribute use or null if not found.
	 */
	public AttributeUse getAttributeUse(Name name)
	{
		for (int i = 0; i < attributeUses.length; ++i) {
			if (attributeUses[i].name == name) {
				return attributeUses[i];
			}
		}

		return null;
	}

	/**
	 * Returns the attribute uses declared by this complex type.
	 * 
	 * @return non-null array.
	 * @see #getAttributeUse getAttributeUse
	 */
	public AttributeUse[] getAttributeUses()
	{
		return attributeUses;
	}

	/**
	 * Returns the wildcard which applies to any attributes not specifically
	 * mentioned by an attribute use.
	 * 
	 * @return null or non-empty wildcard.
	 */
	public Wildcard getAttributeWildcard()
	{
		return attributeWildcard;
	}

	/**
	 * Determines whether the specified attribute name would match this
	 * complex type's attribute uses or attribute wildcard.
	 * <p>
	 * The specified attribute name must not be
	 * <b>&quot;xsi:type&quot;</b> or <b>&quot;xsi:nil&quot;</b>.
	 * Otherwise this method might return true instead of false.
	 * 
	 * @param attrName attribute name (to be validated).
	 */
	public boolean containsAttributeField(Name attrName)
	{
		for (int i = 0; i < attributeUses.length; ++i) {
			if (attributeUses[i].name == attrName) {
				return true;
			}
		}

		if (attributeWildcard != null) {
			return attributeWildcard.match(attrName);
		}

		return false;
	}
	
	/**
	 * Returns the attribute declaration added for the specified name.
	 * 
	 * @param name fully qualified attribute name.
	 * @return the declaration or null if none.
	 */
	public AttributeDeclaration getAttributeDeclaration(Name name)
	{
		return (attributeDecls == null) ? 
			null : attributeDecls.get(name);
	}

	public int getAttributeDeclarationCount()
	{
		return (attributeDecls == null) ?
			0 : attributeDecls.size();
	}
			
	public Iterator<AttributeDeclaration> getAttributeDeclarations()
	{
		return (attributeDecls == null) ?
			NO_ATTRIBUTE_DECLS : attributeDecls.elements();
	}

	/**
	 * Returns the element names found in the content model particle.
	 * 
	 * @see #containsElementField
	 */ 
	public Name[] getElementFields()
	{
		return elementFields;
	}

	public Wildcard[] getElementWildcards()
	{
		return elementWildcards;
	}

	/**
	 * Whether this complex type contains the specified element name in its
	 * element fields.
	 */ 
	public boolean containsElementField(Name elementName)
	{
		// Assume small number of elements fields so a linear search is
		// OK.

		for (int i = 0; i < elementFields.length; ++i) {
			if (elementName == elementFields[i]) {
				return true;
			}
		}

		for (int i = 0; i < elementWildcards.length; ++i) {
			if (elementWildcards[i].match(elementName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the content type of this complex type.
	 */ 
	public ContentType getContentType()
	{
		return contentType;
	}

	/**
	 * If this complex type content type is "data".
	 * 
	 * @return null unless content type is "data".
	 * 
	 */ 
	@Override
	public DataType getDataType()
	{
		return dataType;
	}

	/**
	 * Returns the simplified content model particle when this complex
	 * type's content type is "element only" or "mixed".
	 * 
	 * @return null if content type is "empty" or "data".
	 */ 
	public Particle getParticle()
	{
		return particle;
	}

	public ElementDeclaration getElementDeclaration(Name elementName)
	{
		return (elementDecls == null) ? 
			null : elementDecls.get(elementName);
	}

	public int getElementDeclarationCount()
	{
		return (elementDecls == null) ?
			0 : elementDecls.size();
	}

	public Iterator<ElementDeclaration> getElementDeclarations()
	{
		return (elementDecls == null) ?
			NO_ELEMENT_DECLS : elementDecls.elements();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Validation
	
	@Override
	protected Object validate(Element element,
		String defaultText, boolean validateChildren, Schema schema,
		ValidationErrors errors)
	{
		if (isAbstract) {
			errors.append(element, "cvc-complex-type.1", 
				Msg.msg("typeIsAbstract"));
			return null;
		}
		
		//
		// Content.
		//
		
		StringBuilder text = null;
		Name[] names = null;
		int nchildren = 0;

		for (Node child = element.getFirstChild(); child != null;
			child = child.getNextSibling()) {
			switch (child.getType()) {
			case COMMENT:
			case PROCESSING_INSTRUCTION:
				break;
			case TEXT:
				if (text == null) {
					text = new StringBuilder();
				}
				text.append(((Text)child).getTextChars());
				break;
			default:
				// Child element.
				if (names == null) {
					// getChildCount() also counts text, comment and PI nodes, so the array is at
					// least as long as the number of child elements; nchildren holds the real
					// count.
					names = new Name[element.getChildCount()];
				}
				names[nchildren++] = ((Element)child).getName();
				break;
			}
		}

		// VALID marks success without a typed value and null marks failure. Checks go on after a
		// failure so that all errors get reported; only the DATA case with child elements returns
		// early.
		Object value = VALID;

		// A nilled element skips the content check, but its attributes and children are still
		// checked below.
		if (! isNilled(element)) {
			switch (contentType) {
			case EMPTY:
				if (text != null || names != null) {
					errors.append(element, "cvc-complex-type.2.1",
						Msg.msg("elementNotEmpty"));
					value = null;
				}
				break;
			case DATA: {
				if (names != null) {
					errors.append(element, "cvc-complex-type.2.2",
						Msg.msg("elementHasChildElements"));
					return null;
				}

				String cdata;

				// Empty text takes the default text, e.g. an empty element with default "5" is
				// parsed as "5", and with no default as "".
				if (text == null || text.length() == 0) {
					cdata = (defaultText == null) ? "" : defaultText;
				} else {
					cdata = text.toString();
				}

				try {
					value = dataType.valueOf(cdata, element);
				} catch (InvalidDataException e) {
					errors.append(element, "cvc-complex-type.2.2",
						Msg.msg("elementContainsInvalidData",
							e.getMessage(), e.getConstraint()));
					value = null;
				}
				break;
			}
			case ELEMENT_ONLY: {
				if (text != null) {
					String string = text.toString();
					int len = string.length();

					// Only space, CR, tab and LF may appear between child elements. Setting i to
					// len ends the scan so at most one error is reported.
					for (int i = 0; i < len; ++i) {
						switch (string.charAt(i)) {
						case ' ':
						case '\r':
						case '\t':
						case '\n':
							break;
						default:
							errors.append(element, "cvc-complex-type.2.3",
								Msg.msg("elementContainsText"));
							value = null;
							i = len;
							break;
						}
					}
				}

				if (names == null) {
					names = NO_NAMES;
				}

				if (! checkNameSequence(names, nchildren)) {
					errors.append(element, "cvc-complex-type.2.4",
						Msg.msg("invalidChildElementSequence"));
					value = null;
				}
				break;
			}
			case MIXED: {
				// Without child elements, the value is the text content
				// (or the default text) and the empty sequence is checked.
				if (names == null) {
					// Only a mixed element without child elements gets its text as value; with
					// child elements the value stays VALID.
					value = (text == null) ? 
						(defaultText == null ? "" : defaultText) : text.toString();
					names = NO_NAMES;
				}

				if (! checkNameSequence(names, nchildren)) {
					errors.append(element, "cvc-complex-type.2.4",
						Msg.msg("invalidChildElementSequence"));
					value = null;
				}
				break;
			}
			default:
				break;
			}
		}

		//
		// Attributes.
		//

		int nids = 0; // Number of ID attributes not matched by a use.
		
		if (element.getAttributeCount() > 0) {
			Iterator attrs = element.getAttributes();

			while (attrs.hasNext()) {
				Attribute attr = (Attribute)attrs.next();
				Name attrName = attr.name;

				// xsi:type, xsi:nil, xsi:schemaLocation and
				// xsi:noNamespaceSchemaLocation are ignored.

				if (attrName == Name.XSI_TYPE ||
					attrName == Name.XSI_NIL ||
					attrName == Name.XSI_SCHEMA_LOCATION ||
					attrName == Name.XSI_NO_NAMESPACE_SCHEMA_LOCATION) {
					continue;
				}

				AttributeDeclaration attrDecl = null;
				boolean foundAttrUse = false;

				// A declaration local to this type takes precedence over the schema's global one;
				// the same lookup order is used for wildcards and for child elements.
				for (int i = 0; i < attributeUses.length; ++i) {
					if (attributeUses[i].name == attrName) {
						foundAttrUse = true;
						attrDecl = getAttributeDeclaration(attrName);
						
						if (attrDecl == null) {
							attrDecl = schema.getAttributeDeclaration(attrName);
						}
						
						break;
					}
				}

				boolean foundAny = false; // Was matched by some any decl ?
				boolean keepGoing = true; // Keep checking the attr value.
				
				if (! foundAttrUse && attributeWildcard != null &&
					attributeWildcard.match(attrName)) {
					foundAny = true;

					// SKIP never validates the attribute, LAX validates it only if a declaration
					// is found, STRICT reports an error when none is found.
					switch (attributeWildcard.processContents) {
					case SKIP:
						keepGoing = false;
						break;
					case LAX:
						attrDecl = getAttributeDeclaration(attrName);
						
						if (attrDecl == null) {
							attrDecl = schema.getAttributeDeclaration(attrName);
						}

						if (attrDecl == null) {
							keepGoing = false;
						}
						break;
					default: // STRICT
						attrDecl = getAttributeDeclaration(attrName);
						
						if (attrDecl == null) {
							attrDecl = schema.getAttributeDeclaration(attrName);
						}
						break;
					}
				}

				if (attrDecl == null) {
					if (keepGoing) {
						// An attribute matched by neither a use nor the wildcard gets
						// cvc-complex-type.3; one matched but without a declaration gets
						// cvc-attribute.1.
						if (! foundAttrUse && ! foundAny) {
							errors.append(element,
								"cvc-complex-type.3",
								Msg.msg("notAnAttribute",
									attrName.format(true, element) 
 								));
						} else {
 							errors.append(element,
								"cvc-attribute.1",
								Msg.msg("undeclaredAttribute",
 									attrName.format(true, element)
  								)); 
						}
						value = null;
					}
				} else {
					if (attrDecl.validate(attr.value, element,
						schema, errors) == null) {
						// This assumes attrDecl.validate appended at least one error when
						// returning null. That error is re-created with this element as its node,
						// keeping its constraint and message.
						ValidationError lastError = errors.getLast();

						errors.setLast(new ValidationError(element,
							lastError.constraint, lastError.message));
						value = null;
					}
					
					// Only ID attributes admitted by the wildcard are counted; ID attributes
					// matched by an attribute use are not.
					if (! foundAttrUse) {
						if (attrDecl.dataType instanceof IDType) {
							++nids;
						}
					}
				}
			}
		}

		if (nids > 1) {
			errors.append(element, "cvc-complex-type.5.1",
				Msg.msg("severalIDAttributes"));
			value = null;
		}

		boolean hasIDAttr = false;

		// Every declared use is visited even when it is absent from the element. hasIDAttr records
		// whether any use is declared with an ID type, regardless of presence.
		for (int i = 0; i < attributeUses.length; ++i) {
			AttributeUse attrUse = attributeUses[i];
			Name attrName = attrUse.name;

			if (attrUse.isRequired && element.getAttribute(attrName) == null) {
				errors.append(element, "cvc-complex-type.4",
					Msg.msg("missingRequiredAttribute",
						attrName.format(true, element) ));
				value = null;
			}
			
			if (nids == 1 && ! hasIDAttr) {
				AttributeDeclaration attrDecl = getAttributeDeclaration(attrName);
				
				if (attrDecl == null) {
					attrDecl = schema.getAttributeDeclaration(attrName);
				}
				
				if (attrDecl != null && attrDecl.dataType instanceof IDType) {
					hasIDAttr = true;
				}
			}
		}

		// An ID attribute admitted by the wildcard is an error when the type already declares an
		// ID attribute use.
		if (nids == 1 && hasIDAttr) {
			errors.append(element, "cvc-complex-type.5.2",
				Msg.msg("idAttributeSuppliedByWildcard"));
			value = null;
		}
		
		//
		// Child elements.
		//

		if (validateChildren) {
			// The child sequence was already checked against the particle above; here each child
			// element is validated against its own declaration. Errors from child validation are
			// appended unchanged.
			Node child = element.getFirstChild();

			while(child != null) {
				if (child.getType() == Node.Type.ELEMENT) {
					Element childElem = (Element)child;
					Name childName = childElem.getName();
					ElementDeclaration elemDecl = null;
					boolean foundElemField = false;
					boolean foundWildcard = false;
					boolean keepGoing = true;
					
					for (int i = 0; i < elementFields.length; ++i) {
						if (childName == elementFields[i]) {
							foundElemField = true;
							elemDecl = getElementDeclaration(childName);
							
							if (elemDecl == null) {
								elemDecl = schema.getElementDeclaration(childName);
							}
							
							break;
						}
					}
					
					if (! foundElemField) {
						for (int i = 0; i < elementWildcards.length; ++i) {
							Wildcard wildcard = elementWildcards[i];	
							
							if (wildcard.match(childName)) {
								foundWildcard = true;
 
								switch (wildcard.processContents) {
								case SKIP:
									keepGoing = false;
									break;
								case LAX:
									elemDecl = getElementDeclaration(childName);
									
									if (elemDecl == null) {
										elemDecl = schema.getElementDeclaration(childName);
									}
									
									if (elemDecl == null) {
										keepGoing = false;
									}
									break;
								default: // STRICT
									elemDecl = getElementDeclaration(childName);
									
									if (elemDecl == null) {
										elemDecl = schema.getElementDeclaration(childName);
									}
									break;
								}
			
								break;
							}
						}
					}
				
					if (elemDecl == null) {
						if (keepGoing) {
							if (! foundElemField && ! foundWildcard) {
								errors.append(element, "cvc-complex-type",
									Msg.msg("notAChild",
										childName.format(false, element)));
							} else {
								errors.append(element, "cvc-elt.1",
									Msg.msg("undeclaredChild",
 										childName.format(false, element)));
							}
							value = null;
						}
					} else {
						if (elemDecl.validate(childElem, true, schema,
							errors) == null) {
							value = null;
						}
					}
				}

				child = child.getNextSibling();
			}
		}		
		
		return value;
	}
	
	public final boolean checkNameSequence(Name[] names, int count)
	{
		// The particle is compiled lazily once. Only the first count names are matched, so callers
		// may pass an oversized array.
		if (nameRE == null) {
			try {
				nameRE = new NameRE(particle);
			} catch (NameRE.InvalidParticleException e) {
				e.printStackTrace();
				return false;
			}
		}

 		return nameRE.match(names, count);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Type
	
	/**
	 * @param derivationMask a bitwise-inclusive-OR'ed set of derivation
	 * method bits.
	 */
	@Override
	public boolean isValidDerivation(Type baseType, int derivationMask)
	{
		// Walks up the base type chain. Each step fails when this type's derivation method bit is
		// in derivationMask. E.g. with C restricting B and B extending A, C.isValidDerivation(A,
		// mask) is true only if neither bit is set in mask.
		if (this == baseType) {
			return true;
		}

		if ((derivationMask & derivationMethod) != 0) {
			return false;
		}

		if (this.baseType == null) {
			return false;
		}

		if (this.baseType == baseType) {
			return true;
		}

		// The walk stops at ANY, which is reached only when the target type was not found on the
		// way.
		if (this.baseType != ANY) {
			return this.baseType.isValidDerivation(baseType, derivationMask);
		}

		return false;
	}
}
