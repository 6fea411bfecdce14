package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.ListType;
import com.obdelio.xml.wxs.datatype.NOTATIONType;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.datatype.UnionType;
import com.obdelio.xml.wxs.validate.AllParticle;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.AttributeUse;
import com.obdelio.xml.wxs.validate.ChoiceParticle;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.ElementParticle;
import com.obdelio.xml.wxs.validate.NameWildcard;
import com.obdelio.xml.wxs.validate.Particle;
import com.obdelio.xml.wxs.validate.Schema;
import com.obdelio.xml.wxs.validate.SequenceParticle;
import com.obdelio.xml.wxs.validate.SimpleType;
import com.obdelio.xml.wxs.validate.Type;
import com.obdelio.xml.wxs.validate.Wildcard;
import com.obdelio.xml.wxs.validate.WildcardParticle;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Load-time record for one complex type; the public fields are filled by init and its helpers and
 * read by the later toComplexType stages.
 */
final class ComplexTypeInfo extends TypeInfo {
    public boolean abstract_ = false;
    /**
     * Bit set; toComplexType1 copies only bits 1 and 2 into the built type, and those bits match
     * the derivation method codes 1 (extension) and 2 (restriction) used there.
     */
    public int block = 0;
    /**
     * Same bit layout as block; a base whose copied bit matches a derived type's method makes
     * toComplexType3 report the derivation as prohibited.
     */
    public int final_ = 0;
    public boolean mixed = false;

    public boolean   isSimpleContent = false; // false=complex content
    public boolean   isExtension = false;
    /**
     * Qualified name of the base type; set to XSD_ANY_TYPE for the shorthand form with no
     * complexContent or simpleContent child.
     */
    public Name      base = null;

    /**
     * Inline simpleType found inside a simpleContent restriction; if several are present the last
     * one read replaces the earlier ones.
     */
    public SimpleTypeInfo      baseTypeInfo = null;
    /**
     * Facets of a simpleContent restriction, kept in document order and applied in that order by
     * deriveDataType.
     */
    public FacetInfo[]         facetInfo = null;
    /**
     * Content model read from the first sequence, choice, all or group child; null when the type
     * declares none.
     */
    public Info                particleInfo = null;
    public AttributeInfo[]     attributeInfo = null;
    public AttributeGroupInfo[] attributeGroupInfo = null;
    /**
     * Only the first anyAttribute child is kept, since initAttributeUse ends its scan there.
     */
    public AnyAttributeInfo    anyAttributeInfo = null;

    /**
     * Shared empty array so containsName can loop over the name fields without null checks.
     */
    private static final Name[] NO_NAMES = new Name[0];
    /**
     * Sequence with no members occurring exactly once; used as the content particle of a mixed
     * type that declares no particle of its own.
     */
    private static final SequenceParticle EMPTY_SEQUENCE = 
	new SequenceParticle(new Particle[0], 1, 1);

    /**
     * Names of attributes the type prohibits, filled by setAttributeUses and consulted by
     * checkRestrictionAttributes so these base attribute uses are not inherited.
     */
    private Name[] prohibitedAttributeNames = NO_NAMES;
    /**
     * Names of inherited element declarations whose type was still null in toComplexType2;
     * checkExtension compares such names against a placeholder declaration instead of the base
     * one.
     */
    private Name[] referencedGlobalElementNames = NO_NAMES;

    /**
     * Grows the array by exactly one slot per call, so with two attributes already stored a third
     * call copies them into a new array of length three and puts the new one last.
     */
    public void add(AttributeInfo inf) {
	if (attributeInfo == null) {
	    attributeInfo = new AttributeInfo[] { inf };
	} else {
	    AttributeInfo[] array = new AttributeInfo[attributeInfo.length+1]; 
	    System.arraycopy(attributeInfo, 0, array, 0, attributeInfo.length);
	    array[attributeInfo.length] = inf;
	    attributeInfo = array;
	}
    }

    /**
     * Same one-slot growth as the attribute variant, keeping attribute groups in document order.
     */
    public void add(AttributeGroupInfo inf) {
	if (attributeGroupInfo == null) {
	    attributeGroupInfo = new AttributeGroupInfo[] { inf };
	} else {
	    AttributeGroupInfo[] array = 
		new AttributeGroupInfo[attributeGroupInfo.length+1]; 
	    System.arraycopy(attributeGroupInfo, 0, array, 0, 
			     attributeGroupInfo.length);
	    array[attributeGroupInfo.length] = inf;
	    attributeGroupInfo = array;
	}
    }

    /**
     * Same one-slot growth, keeping facets in the order setSimpleRestriction reads them.
     */
    public void add(FacetInfo inf) {
	if (facetInfo == null) {
	    facetInfo = new FacetInfo[] { inf };
	} else {
	    FacetInfo[] array = new FacetInfo[facetInfo.length+1]; 
	    System.arraycopy(facetInfo, 0, array, 0, facetInfo.length);
	    array[facetInfo.length] = inf;
	    facetInfo = array;
	}
    }

    //--

    public ComplexTypeInfo(Info parent) {
	super(parent);
    }

    /**
     * Parses the complexType element; the base class is initialised first so that the attribute
     * helpers below can rely on its state.
     */
    @Override
    public void init(Element el, SchemaInfo schemaInfo, LoadContext loadContext,
		     SchemaErrors errors, SchemaErrors warnings)
    {
	super.init(el, schemaInfo, loadContext, errors, warnings);

	// The name is qualified with the schema's target namespace.
	this.name = getNCNameAttribute(el, _NAME, schemaInfo.targetNamespace,
				       null);

	this.abstract_ = getBooleanAttribute(el, _ABSTRACT, false);
	// Absent block and final attributes fall back to the schema-wide defaults rather than to zero.
	this.block = getBlockAttribute(el, _BLOCK, schemaInfo.blockDefault);
	this.final_ = getFinalAttribute(el, _FINAL, schemaInfo.finalDefault);
	this.mixed = getBooleanAttribute(el, _MIXED, false);

	// Stays true unless a complexContent or simpleContent child is found; a bare model group child
	// leaves it true, so attributes are then read from the complexType element itself.
	boolean neither = true;

	// Scans children in document order and stops at the first recognised content child, so any
	// later content children are not read.
	for (Node node = el.getFirstChild(); node != null; 
	     node = node.getNextSibling()) 
	{
	    if (node.getType() == Node.Type.ELEMENT) {
		Element child = (Element) node;
		Name childName = child.getName();

		if (childName == XSD_SEQUENCE) {
		    particleInfo = new SequenceInfo(this);
		    particleInfo.init(child, schemaInfo, loadContext, errors, 
				      warnings);
		    break;
		} else if (childName == XSD_CHOICE) {
		    particleInfo = new ChoiceInfo(this);
		    particleInfo.init(child, schemaInfo, loadContext, errors, 
				      warnings);
		    break;
		} else if (childName == XSD_ALL) {
		    particleInfo = new AllInfo(this);
		    particleInfo.init(child, schemaInfo, loadContext, errors, 
				      warnings);
		    break;
		} else if (childName == XSD_GROUP) {
		    particleInfo = new GroupInfo(this);
		    particleInfo.init(child, schemaInfo, loadContext, errors, 
				      warnings);
		    break;
		} else if (childName == XSD_COMPLEX_CONTENT) {
		    neither = false;
		    isSimpleContent = false;

		    initComplexContent(child, schemaInfo, loadContext, errors, 
				       warnings);
		    break;
		} else if (childName == XSD_SIMPLE_CONTENT) {
		    neither = false;
		    isSimpleContent = true;

		    initSimpleContent(child, schemaInfo, loadContext, errors, 
				      warnings);
		    break;
		}
	    }
	}

	// Shorthand form: the type is treated as a restriction of anyType with complex content, and
	// its attribute children sit directly under the complexType element.
	if (neither) {
	    isSimpleContent = false;
	    isExtension = false;
	    base = XSD_ANY_TYPE;

	    initAttributeUse(this, el, schemaInfo, loadContext, errors, 
			     warnings);
	}
    }

    /**
     * A restriction child is looked for before an extension child, so when both exist only the
     * restriction is read; with neither, isExtension stays false.
     */
    private void initSimpleContent(Element el, SchemaInfo schemaInfo,
				   LoadContext loadContext, 
				   SchemaErrors errors, SchemaErrors warnings) 
    {
	// The simpleContent Info object is not stored; it only serves as the parent of the restriction
	// or extension Info created below.
	SimpleContentInfo scInfo = new SimpleContentInfo(this);
	scInfo.init(el, schemaInfo, loadContext, errors, warnings);

	Element child = getChild(el, XSD_RESTRICTION);

	if (child != null) {
	    isExtension = false;
	    initSimpleRestriction(scInfo, child, schemaInfo, loadContext, 
				  errors, warnings);
	} else {
	    child = getChild(el, XSD_EXTENSION);

	    if (child != null) {
		isExtension = true;
		initSimpleExtension(scInfo, child, schemaInfo, loadContext, 
				    errors, warnings);
	    }
	}
    }

    /**
     * Reads the base name, an optional inline simpleType and the facet children, then the
     * attribute children of the same restriction element.
     */
    private void initSimpleRestriction(SimpleContentInfo parent, Element el, 
				       SchemaInfo schemaInfo,
				       LoadContext loadContext, 
				       SchemaErrors errors, 
				       SchemaErrors warnings) 
    {
	RestrictionInfo restriction = new RestrictionInfo(parent);
	restriction.init(el, schemaInfo, loadContext, errors, warnings);

	base = getQNameAttribute(el, _BASE, null);

	if (base != null) {
	    // Only checked when a base attribute is present.
	    checkImportedNamespaces(base, schemaInfo, warnings);
	}

	for (Node node = el.getFirstChild(); node != null; 
	     node = node.getNextSibling()) 
	{
	    if (node.getType() == Node.Type.ELEMENT) {
		Element child = (Element) node;
		Name childName = child.getName();

		if (childName == XSD_SIMPLE_TYPE) {
		    baseTypeInfo = new SimpleTypeInfo(restriction);
		    baseTypeInfo.init(child, schemaInfo, loadContext, errors, 
				      warnings);
		} else {
		    // Children whose names are not facets, such as attribute children, get no entry here
		    // and are picked up later by initAttributeUse.
		    Info.NameToFacetEntry entry = nameToFacet.get(childName);

		    if (entry != null) {
			String value = child.getAttribute(_VALUE);

			// A facet element without a value attribute is skipped and adds no FacetInfo.
			if (value != null) {
			    boolean fixed = getBooleanAttribute(child, _FIXED, 
								false);

			    FacetInfo facetInfo = new FacetInfo(restriction, 
								entry.facet,
								value, fixed);
			    facetInfo.init(child, schemaInfo, loadContext, errors, 
					   warnings);

			    add(facetInfo);
			}
		    }
		}
	    }
	}

	// Attribute children are parented to the restriction Info, not to this type.
	initAttributeUse(restriction, el, schemaInfo, loadContext, errors, 
			 warnings);
    }

    /**
     * A simpleContent extension has no content children of its own, so only the base name and
     * attribute children are read.
     */
    private void initSimpleExtension(SimpleContentInfo parent, Element el, 
				     SchemaInfo schemaInfo,
				     LoadContext loadContext, 
				     SchemaErrors errors, SchemaErrors warnings) 
    {
	ExtensionInfo extension = new ExtensionInfo(parent);
	extension.init(el, schemaInfo, loadContext, errors, warnings);

	base = getQNameAttribute(el, _BASE, null);

	if (base != null) {
	    checkImportedNamespaces(base, schemaInfo, warnings);
	}

	initAttributeUse(extension, el, schemaInfo, loadContext, errors, 
			 warnings);
    }

    /**
     * Sets mixed, then reads the restriction or extension child, again preferring restriction when
     * both are present.
     */
    private void initComplexContent(Element el, SchemaInfo schemaInfo,
				    LoadContext loadContext, 
				    SchemaErrors errors, SchemaErrors warnings) 
    {
	ComplexContentInfo ccInfo = new ComplexContentInfo(this);
	ccInfo.init(el, schemaInfo, loadContext, errors, warnings);

	// mixed attribute allowed here too!
	mixed = getBooleanAttribute(el, _MIXED, mixed);

	Element child = getChild(el, XSD_RESTRICTION);

	if (child != null) {
	    isExtension = false;
	    initComplexRestriction(ccInfo, child, schemaInfo, loadContext, 
				   errors, warnings);
	} else {
	    child = getChild(el, XSD_EXTENSION);

	    if (child != null) {
		isExtension = true;
		initComplexExtension(ccInfo, child, schemaInfo, loadContext, 
				     errors, warnings);
	    }
	}
    }

    /**
     * Creates the extension Info and lets the shared reader fill base, particle and attributes
     * under it.
     */
    private void initComplexExtension(ComplexContentInfo parent, Element el, 
				      SchemaInfo schemaInfo,
				      LoadContext loadContext, 
				      SchemaErrors errors, SchemaErrors warnings) 
    {
	ExtensionInfo extension = new ExtensionInfo(parent);
	extension.init(el, schemaInfo, loadContext, errors, warnings);

	doInitComplexContent(extension, el, schemaInfo, loadContext, 
			     errors, warnings);
    }

    /**
     * Creates the restriction Info and lets the shared reader fill base, particle and attributes
     * under it.
     */
    private void initComplexRestriction(ComplexContentInfo parent, Element el, 
					SchemaInfo schemaInfo,
					LoadContext loadContext, 
					SchemaErrors errors, 
					SchemaErrors warnings) 
    {
	RestrictionInfo restriction = new RestrictionInfo(parent);
	restriction.init(el, schemaInfo, loadContext, errors, warnings);

	doInitComplexContent(restriction, el, schemaInfo, loadContext, 
			     errors, warnings);
    }

    /**
     * Shared by complexContent extension and restriction; the particle and attribute Infos are
     * parented to the given extension or restriction Info.
     */
    private void doInitComplexContent(Info inf, Element el, 
				      SchemaInfo schemaInfo,
				      LoadContext loadContext, 
				      SchemaErrors errors, SchemaErrors warnings) 
    {
	base = getQNameAttribute(el, _BASE, null);

	if (base != null) {
	    checkImportedNamespaces(base, schemaInfo, warnings);
	}

	// Like init, only the first model group child is taken.
	for (Node node = el.getFirstChild(); node != null; 
	     node = node.getNextSibling()) 
	{
	    if (node.getType() == Node.Type.ELEMENT) {
		Element child = (Element) node;
		Name childName = child.getName();

		if (childName == XSD_SEQUENCE) {
		    particleInfo = new SequenceInfo(inf);
		    particleInfo.init(child, schemaInfo, loadContext, errors, 
				      warnings);
		    break;
		} else if (childName == XSD_CHOICE) {
		    particleInfo = new ChoiceInfo(inf);
		    particleInfo.init(child, schemaInfo, loadContext, errors, 
				      warnings);
		    break;
		} else if (childName == XSD_ALL) {
		    particleInfo = new AllInfo(inf);
		    particleInfo.init(child, schemaInfo, loadContext, errors, 
				      warnings);
		    break;
		} else if (childName == XSD_GROUP) {
		    particleInfo = new GroupInfo(inf);
		    particleInfo.init(child, schemaInfo, loadContext, errors, 
				      warnings);
		    break;
		}
	    }
	}

	// Attributes are read from the same extension or restriction element, independent of where the
	// particle loop stopped.
	initAttributeUse(inf, el, schemaInfo, loadContext, errors, warnings);
    }

    /**
     * Appends each attribute and attributeGroup child in document order; the scan ends at the
     * first anyAttribute, so children after it are not read.
     */
    void initAttributeUse(Info inf, Element el, SchemaInfo schemaInfo,
				  LoadContext loadContext, 
				  SchemaErrors errors, SchemaErrors warnings) 
    {
	for (Node node = el.getFirstChild(); node != null; 
	     node = node.getNextSibling()) 
	{
	    if (node.getType() == Node.Type.ELEMENT) {
		Element child = (Element) node;
		Name childName = child.getName();

		if (childName == XSD_ATTRIBUTE) {
		    AttributeInfo attrInfo = new AttributeInfo(inf);
		    attrInfo.init(child, schemaInfo, loadContext, errors, 
				  warnings);
		    add(attrInfo);
		} else if (childName == XSD_ATTRIBUTE_GROUP) {
		    AttributeGroupInfo attrGroupInfo = new AttributeGroupInfo(inf);
		    attrGroupInfo.init(child, schemaInfo, loadContext, errors, 
				       warnings);
		    add(attrGroupInfo);
		} else if (childName == XSD_ANY_ATTRIBUTE) {
		    anyAttributeInfo = new AnyAttributeInfo(inf);
		    anyAttributeInfo.init(child, schemaInfo, loadContext, errors, 
					  warnings);
		    break;
		}
	    }
	}
    }

    //--

    @Override
    public Type toType(LoadState loadState) {
	// Runs stage one and, if it produced a type, stage two; on success both this Info and the
	// built type are appended to the list, in that order. Stage three is not run here.
	ComplexType type = toComplexType(loadState);
	if (type != null && toComplexType2(type, loadState)) {
	    loadState.localComplexTypes.add(this);
	    loadState.localComplexTypes.add(type);

	    return type;
	}
	return null;
    }

    //--

    private ComplexType created = null;

    /**
     * Caches only a non-null result, so after a failure each call reruns toComplexType1 and may
     * report its errors again.
     */
    public ComplexType toComplexType(LoadState loadState) {
	if (created == null) {
	    created = toComplexType1(loadState);
	}
	return created;
    }

    private ComplexType toComplexType1(LoadState loadState) {
	// Resolving the base name can fail, in which case the error code is handed to loadState and no
	// type is built.
	Type baseType = loadState.getType(base, this, "ct-props-correct.1");
	if (baseType == null) {
	    return null;
	}

	// Only bits 1 and 2 carry over; for example final_ = 3 gives 3, while a value with neither bit
	// set gives 0.
	int prohibitedDerivations = 0;

	if ((final_ & 2) != 0) {
	    prohibitedDerivations |= 2;
	}
	if ((final_ & 1) != 0) {
	    prohibitedDerivations |= 1;
	}

	int prohibitedSubstitutions = 0;

	if ((block & 2) != 0) {
	    prohibitedSubstitutions |= 2;
	}
	if ((block & 1) != 0) {
	    prohibitedSubstitutions |= 1;
	}

	// The third argument is the derivation method: 1 for extension, 2 for restriction, matching
	// the bits copied above.
	ComplexType complexType = 
	    new ComplexType(name, baseType, 
			    (isExtension ? 1 : 2),
			    abstract_, 
			    prohibitedDerivations, prohibitedSubstitutions);

	// Content is filled according to the kind chosen in init; failure of either setter discards
	// the partly built type.
	if (isSimpleContent) {
	    if (!setSimpleContentType(complexType, loadState)) {
		return null;
	    }
	} else {
	    if (!setComplexContentType(complexType, loadState)) {
		return null;
	    }
	}

	return complexType;
    }

    /**
     * An extension takes the base's data type, which the base must have unless it is itself a
     * simple type. A restriction needs a complex base and derives a new data type from an inline
     * simple type, or from the base's data type, with this type's facets.
     */
    private boolean setSimpleContentType(ComplexType type, LoadState state) {
	Type baseType = type.baseType;

	boolean baseTypeIsSimple = (baseType instanceof SimpleType);

	if (isExtension) {
	    // A simple base passes directly; a complex base passes only when it has simple content.
	    if (!baseTypeIsSimple && baseType.getDataType() == null) {
		state.errors.append(this, "src-ct.2.1", "baseTypeHasNoDataType", 
				    baseType.name.format(false, this));
		return false;
	    }

	    type.setContentType(baseType.getDataType());
	} else {
	    if (baseTypeIsSimple) {
		state.errors.append(this, "ct-props-correct.2", 
				    "cannotBeDerivedByRestriction", 
				    baseType.name.format(false, this));
		return false;
	    }

	    ComplexType baseComplexType = (ComplexType) baseType;

	    DataType originalDataType;

	    // A complex base without a data type is accepted only when it is mixed and its particle is
	    // absent or emptiable, and then the inline simpleType must supply the data type.
	    if (baseComplexType.getDataType() == null) {
		if (baseComplexType.getContentType() == 
		    ComplexType.ContentType.MIXED) {
		    Particle particle = baseComplexType.getParticle();

		    if (particle == null || particle.isEmptiable()) {
			originalDataType = getBaseDataTypeFromBaseTypeInfo(state);
			if (originalDataType == null) {
			    state.errors.append(this, "src-ct.2.2", 
						"noSimpleTypeInRestriction", 
						baseType.name.format(false, this));
			    return false;
			}
		    } else {
			state.errors.append(this, "src-ct.2.1.2", 
					    "shouldBeAnEmptiableMixed", 
					    baseType.name.format(false, this));
			return false;
		    }
		} else {
		    state.errors.append(this, "src-ct.2.1.2", 
					"shouldBeAnEmptiableMixed", 
					baseType.name.format(false, this));
		    return false;
		}
	    } else {
		// When the base has a data type, an inline simpleType still takes precedence over it.
		originalDataType = getBaseDataTypeFromBaseTypeInfo(state);
		if (originalDataType == null) {
		    originalDataType = baseComplexType.getDataType();
		}
	    }

	    // Anonymous simple type whose base is the properties of the original data type, derived by
	    // restriction (method 2), with no flags set.
	    SimpleType restrictingType = 
		new SimpleType(null, (SimpleType) originalDataType.getProperties(), 
			       2, false, 0, 0);

	    DataType derivedDataType = 
		deriveDataType(originalDataType, restrictingType, state);

	    // A NOTATION-derived type must also pass the notation check; either failure leaves the
	    // content type unset.
	    if (derivedDataType == null ||
		(derivedDataType instanceof NOTATIONType && 
		 !checkNotations(derivedDataType, this, "ct-props-correct.1", 
				 state))) 
	    {
		return false;
	    }

	    // The derived data type is attached to the restricting type only after derivation
	    // succeeds.
	    restrictingType.setDataType(derivedDataType);

	    type.setContentType(derivedDataType);
	}

	return true;
    }

    /**
     * Returns null when there is no inline simpleType or when building it fails.
     */
    private DataType getBaseDataTypeFromBaseTypeInfo(LoadState state) {
	DataType dt = null;

	if (baseTypeInfo != null) {
	    SimpleType simpleType = (SimpleType) baseTypeInfo.toType(state);
	    if (simpleType != null) {
		dt = simpleType.getDataType();
	    }
	}

	return dt;
    }

    /**
     * Applies all facets to a Restriction of the original data type and derives the result; any of
     * the three exception kinds becomes a ct-props-correct.1 error and a null return.
     */
    private DataType deriveDataType(DataType originalDataType, 
				    SimpleType restrictingType, 
				    LoadState state) 
    {
	Restriction restriction = new Restriction(originalDataType);
	
	try {
	    if (facetInfo != null) {
		applyFacets(restriction, facetInfo);
	    }

	    return restriction.derive(restrictingType);
	} catch (IllegalArgumentException ex) {
	    state.errors.append(this, "ct-props-correct.1", 
				"cannotDeriveByRestriction", 
				ex.getMessage());
	} catch (InvalidDataException ex) {
	    state.errors.append(this, "ct-props-correct.1", 
				"cannotDeriveByRestriction2", 
				ex.getMessage(), ex.getConstraint());
	} catch (InvalidTypeException ex) {
	    state.errors.append(this, "ct-props-correct.1", 
				"cannotDeriveByRestriction2", 
				ex.getMessage(), ex.getConstraint());
	}

	return null;
    }

    /**
     * Builds the content particle and sets the content type; for an extension the base content is
     * combined with this type's own particle.
     */
    private boolean setComplexContentType(ComplexType type, LoadState state) {
	Type baseType = type.baseType;

	// Complex content cannot be based on a simple type.
	if (baseType instanceof SimpleType) {
	    state.errors.append(this, "src-ct.1", "baseTypeIsSimple", 
				baseType.name.format(false, this));
	    return false;
	}

	Particle particle = null;

	if (particleInfo != null) {
	    // toParticle writes its result into slot 0 and may leave it null; the result is then
	    // simplified.
	    Particle[] particles = new Particle[1];
	    if (!particleInfo.toParticle(particles, 0, state)) {
		return false;
	    }

	    particle = particles[0];
	    if (particle != null) {
		particle = particle.simplify();
	    }
	}

	// A mixed type with no particle gets the empty sequence, so its content type is set as mixed
	// instead of being left as constructed.
	if (mixed && particle == null) {
	    particle = EMPTY_SEQUENCE;
	} 

	// The cast is valid here because simple bases were rejected above.
	if (isExtension) {
	    ComplexType baseComplexType = (ComplexType) baseType;

	    ComplexType.ContentType baseContentType = 
		baseComplexType.getContentType();

	    // With no own particle, the base content is inherited: EMPTY stays, DATA copies the data
	    // type, otherwise the base particle is reused with the base's mixed flag.
	    if (particle == null) {
		switch (baseContentType) {
		case EMPTY : 
		    // Content type remains EMPTY.
		    break;
		case DATA : 
		    type.setContentType(baseComplexType.getDataType());
		    break;
		default: 
		    type.setContentType(baseComplexType.getParticle(), 
				       (baseContentType == 
					ComplexType.ContentType.MIXED));
		    break;
		}
	    } else {
		// With an own particle, an EMPTY or DATA base contributes nothing; otherwise the base
		// particle comes first and this type's particle second in a sequence occurring once.
		switch (baseContentType) {
		case EMPTY : 
		case DATA : 
		    // particle is never null here
		    type.setContentType(particle, mixed);
		    break;
		default: 
		    type.setContentType(new SequenceParticle(new Particle[] {
			baseComplexType.getParticle(),
				particle }, 1, 1), mixed);
		    break;
		}
	    }
	} else {
	    // For a restriction without a particle, the content type stays as the constructor left it.
	    if (particle != null) {
		type.setContentType(particle, mixed);
	    }
	}

	return true;
    }

    //--

    public boolean toComplexType2(ComplexType type, LoadState loadState) {
	if (particleInfo != null) {
	    if (!checkAllModelGroup(type, loadState)) {
		return false;
	    }

	    // Filled by toParticle2; its values are the element declarations the particle refers to.
	    IdentityHashMap inheritedElemDecls = new IdentityHashMap();

	    if (!particleInfo.toParticle2(inheritedElemDecls, loadState)) {
		return false;
	    }

	    ArrayList names = new ArrayList();

	    for (Iterator i=inheritedElemDecls.values().iterator(); 
		 i.hasNext(); )
	    {
		ElementDeclaration decl = (ElementDeclaration) i.next();

		// A declaration without a type yet is not added; its name is remembered so checkExtension
		// can substitute a placeholder for it.
		if (decl.type == null) {
		    names.add(decl.name);
		} else {
		    type.addElementDeclaration(decl);
		}
	    }

	    int count = names.size();
	    if (count > 0) {
		referencedGlobalElementNames = new Name[count];
		names.toArray(referencedGlobalElementNames);
	    }
	}

	if (setAttributeUses(type, loadState) &&
	    setAttributeWildcard(type, loadState))
	{
	    return true;
	}

	return false;
    }

    /**
     * Reports an all group that is nested anywhere in the content particle, a top-level all group
     * with maxOccurs other than 1, and any member of a top-level all group with maxOccurs other
     * than 1. All findings are reported before returning. For an extension adding a particle to a
     * base whose content is an all group, the built particle is a sequence containing that all
     * group, so it is reported as nested.
     */
    private boolean checkAllModelGroup(ComplexType complexType, 
				       LoadState loadState) 
    {
	// Check constraints:
	// "disallowed in complex types".

	boolean ok = true;

	Particle particle = complexType.getParticle();

	if (particle != null) {
	    boolean found = false;

	    switch (particle.getType()) {
	    case SEQUENCE: {
		SequenceParticle sp = (SequenceParticle) particle;
		found = containsAnAllParticle(sp.getParticles());
		break; }
	    case CHOICE: {
		ChoiceParticle cp = (ChoiceParticle) particle;
		found = containsAnAllParticle(cp.getParticles());
		break; }
	    case ALL: {
		if (particle.getMaxOccurs() != 1) {
		    loadState.errors.append(this, "cos-all-limited.1", 
					    "allGroupLimited2");
		    ok = false;
		}

		Particle[] particles = ((AllParticle) particle).getParticles();
		for (int i=0; i<particles.length; ++i) {
		    if (particles[i].getMaxOccurs() != 1) {
			loadState.errors.append(this, "cos-all-limited.2", 
						"allGroupLimited3");
			ok = false;
		    }
		}

		// Members of a top-level all group are also searched for a further all group.
		found = containsAnAllParticle(particles);
		break; }
	    default:
		// Nothing.
	    }

	    if (found) {
		loadState.errors.append(this, "cos-all-limited.1",  
					"allGroupLimited1");
		ok = false;
	    }
	}

	return ok;
    }

    /**
     * Depth-first search through nested sequences and choices; element and wildcard particles are
     * skipped.
     */
    private static final boolean containsAnAllParticle(Particle[] particles) {
	for (int i=0; i<particles.length; ++i) {
	    Particle particle = particles[i];

	    switch (particle.getType()) {
	    case SEQUENCE: {
		SequenceParticle sp = (SequenceParticle) particle;
		if (containsAnAllParticle(sp.getParticles())) {
		    return true;
		}
		break; }
	    case CHOICE: {
		ChoiceParticle cp = (ChoiceParticle) particle;
		if (containsAnAllParticle(cp.getParticles())) {
		    return true;
		}
		break; }
	    case ALL:
		return true;
	    default:
		// Nothing.
	    }
	}

	return false;
    }

    /**
     * Runs only when the type has attribute or attributeGroup children; otherwise the type's
     * attribute uses and the prohibited names stay untouched.
     */
    private boolean setAttributeUses(ComplexType type, LoadState loadState) {
	boolean ok = true;

	if (attributeInfo != null || attributeGroupInfo != null) {
	    ArrayList fullSet = new ArrayList();
	    ArrayList prohibited = new ArrayList();

	    if (attributeInfo != null) {
		for (int i=0; i<attributeInfo.length; ++i) {
		    // Each conversion appends to fullSet or, for a prohibited attribute, to prohibited;
		    // the first failure stops all further conversion.
		    if (!attributeInfo[i].toAttributeUse(fullSet, prohibited, 
							 type, loadState)) 
		    {
			ok = false;
			break;
		    }
		}
	    }

	    if (ok && attributeGroupInfo != null) {
		for (int i=0; i<attributeGroupInfo.length; ++i) {
		    if (!attributeGroupInfo[i].toAttributeUse(fullSet, 
							      prohibited,
							      type, loadState)) 
		    {
			ok = false;
			break;
		    }
		}
	    }

	    if (ok) {
		prohibitedAttributeNames = new Name[prohibited.size()]; 
		prohibited.toArray(prohibitedAttributeNames);

		// Local attribute uses come before those from groups, following the order they were
		// appended to fullSet.
		AttributeUse[] attributeUses = new AttributeUse[fullSet.size()]; 
		fullSet.toArray(attributeUses);
		type.setAttributeUses(attributeUses);

		// The ID check runs only when no duplicate was found.
		ok = (checkDuplicateAttributes(type, loadState) && 
		      checkIDAttributes(type, loadState));
	    }
	}

	return ok;
    }

    /**
     * Compares every pair of attribute use names by reference and reports only the first
     * duplicated name; for uses a, b, a it reports a.
     */
    private boolean checkDuplicateAttributes(ComplexType type, 
					     LoadState loadState) {
	AttributeUse[] attributeUses = type.getAttributeUses();

	for (int i=0; i<attributeUses.length; ++i) {
	    Name name = attributeUses[i].name;

	    boolean found = false;
	    for (int j=i+1; j<attributeUses.length; ++j) {
		if (name == attributeUses[j].name) {
		    found = true;
		    break;
		}
	    }

	    if (found) {
		loadState.errors.append(this, "ct-props-correct.4", 
					"duplicateAttributeUse", 
					name.format(false, this));
		return false;
	    }
	}

	return true;
    }

    /**
     * Looks each attribute up on the type first and in the schema otherwise, and fails on the
     * second ID-typed one. With uses a (ID), b and c (ID) it reports c together with a.
     */
    private boolean checkIDAttributes(ComplexType type, LoadState loadState) {
	boolean ok = true;

	AttributeUse[] attributeUses = type.getAttributeUses();

	Name id_name = null;
	    
	for (int i=0; i<attributeUses.length; ++i) {
	    Name name = attributeUses[i].name;

	    AttributeDeclaration decl = type.getAttributeDeclaration(name);
	    if (decl == null) {
		decl = loadState.schema.getAttributeDeclaration(name);
	    }

	    DataType dataType = decl.dataType;

	    if (dataType instanceof IDType) {
		if (id_name == null) {
		    id_name = name;
		} else {
		    loadState.errors.append(this, "ct-props-correct.5", 
					    "severalIDAttributes", 
					    name.format(false, this), 
					    id_name.format(false, this));
		    ok = false;
		    break;
		}
	    }	
	}

	return ok;
    }

    /**
     * Intersects the local anyAttribute wildcard with every wildcard contributed by attribute
     * groups; processContents is taken from the first wildcard in the list, which is the local one
     * when present.
     */
    private boolean setAttributeWildcard(ComplexType complexType, 
					 LoadState loadState) 
    {
	if (anyAttributeInfo != null || attributeGroupInfo != null) {
	    ArrayList wildcards = new ArrayList();

	    if (anyAttributeInfo != null) {
		wildcards.add(anyAttributeInfo.wildcard);
	    }

	    if (attributeGroupInfo != null) {
		for (int i=0; i<attributeGroupInfo.length; ++i) {
		    // A group failing to produce its wildcards ends the whole step with failure and no
		    // wildcard set.
		    if (!attributeGroupInfo[i].toAttributeWildcard(wildcards, 
								   loadState)) 
		    {
			return false;
		    }
		}
	    }

	    Wildcard wildcard = null;

	    int count = wildcards.size();
	    if (count > 0) {
		NameWildcard aggregatedNameWildcard = null;
		Wildcard.ProcessContents processContents = 
		    Wildcard.ProcessContents.UNSPECIFIED;

		for (int i=0; i<count; ++i) {
		    Wildcard aWildcard = (Wildcard) wildcards.get(i);
		    
		    if (aggregatedNameWildcard == null) {
			aggregatedNameWildcard = aWildcard.nameWildcard;
			processContents = aWildcard.processContents;
		    } else {
			// The intersection becomes null when the wildcards have no namespace in common, which
			// ends the loop early.
			aggregatedNameWildcard = 
			    aWildcard.nameWildcard.intersection(aggregatedNameWildcard);
			if (aggregatedNameWildcard == null) {
			    break;
			}
		    }
		}

		if (aggregatedNameWildcard == null) {
		    loadState.errors.append(this, "src-ct.4", 
					    "badAttributeWilcardIntersection");
		    return false;
		}

		// Built only when at least one wildcard was collected, so with none the type keeps no
		// attribute wildcard.
		wildcard = new Wildcard(aggregatedNameWildcard, processContents);
	    }

	    if (wildcard != null) {
		complexType.setAttributeWildcard(wildcard);
	    }
	}

	return true;
    }

    //--

    private byte finished = -1; // -1: not yet, 1: success, 0: failure

    /**
     * Stage three, memoized: later calls return the stored outcome without repeating checks or
     * error reports.
     */
    public boolean toComplexType3(ComplexType complexType, LoadState state) { 
	if (finished != -1) {
	    return (finished == 1);
	}

	Type baseType = complexType.baseType;

	// A base of anyType accepts any derivation, so no further check is made.
	if (baseType == ComplexType.ANY) {
	    finished = 1;
	    return true;
	}

	// The base's own stage three must finish first, so its merged attributes and element
	// declarations exist before this type copies them.
	if (baseType instanceof ComplexType) {
	    ComplexTypeInfo baseComplexTypeInfo = 
		(ComplexTypeInfo) state.getTypeInfo(base, this, 
						    "ct-props-correct.1");

	    if (baseComplexTypeInfo == null ||
		!baseComplexTypeInfo.toComplexType3((ComplexType) baseType, 
						    state))
	    {
		finished = 0;
		return false;
	    }
	}

	// Compares the base's prohibited bits with this type's method; for example a base with bit 2
	// set derived by restriction (method 2) gives 2 & 2 = 2 and is rejected.
	if ((baseType.prohibitedDerivations & complexType.derivationMethod) != 0) {
	    if (isExtension) {
		state.errors.append(this, "cos-ct-extends", 
				    "prohibitedExtension");
	    } else {
		state.errors.append(this, "derivation-ok-restriction", 
				    "prohibitedRestriction");
	    }
	    finished = 0;
	    return false;
	}

	// A simple base, possible for simple content extensions, needs no further checks after the
	// final check above.
	if (baseType instanceof ComplexType) { 
	    ComplexType baseComplexType = (ComplexType) baseType;

	    if (isExtension) {
		if (!checkExtension(complexType, baseComplexType, state)) {
		    finished = 0;
		    return false;
		}
	    } else { // isRestriction
		if (!checkRestriction(complexType, baseComplexType, state)) {
		    finished = 0;
		    return false;
		}
	    }

	}

	finished = 1;
	return true;
    }

    /**
     * Checks the particle against the base, checks consistency of element declarations and
     * inherits them, then merges the base's attribute uses and attribute wildcard into the type.
     */
    private boolean checkExtension(ComplexType type, ComplexType baseType, 
				   LoadState state) 
    {
	ComplexType.ContentType baseContentType = baseType.getContentType();

	Particle particle = type.getParticle();

	// particle == union(baseSeq, particleExpr) when 
	// 'baseType' has a particle.

	if (particle != null && 
	    baseContentType != ComplexType.ContentType.EMPTY) {
	    // A derived type with its own particle fails when the base has no particle or when the two
	    // content types differ, such as a mixed base and an element-only extension.
	    if (baseType.getParticle() == null || 
		baseContentType != type.getContentType()) 
	    {
		state.errors.append(this, "cos-ct-extends.1.4.2", 
				    "invalidExtension");
		return false;
	    }
	}

	switch (baseContentType) {
	case EMPTY :
	case DATA :
	    break;
	default: {
	    // Element Decl Consistent check inherited 
	    // element declarations.
	    
	    Name[] baseElementFields = baseType.getElementFields();
	    
	    // For each base element name, the derived declaration, or a placeholder when the name
	    // belongs to a still untyped reference, or else the base declaration itself, is checked
	    // against the base declaration or a placeholder.
	    for (int i=0; i<baseElementFields.length; ++i) {
		Name elementName = baseElementFields[i];
		
		ElementDeclaration baseDecl = 
		    baseType.getElementDeclaration(elementName);
		
		ElementDeclaration decl = 
		    type.getElementDeclaration(elementName);
		
		ElementDeclaration decl1 = baseDecl;
		if (decl1 == null) {
		    decl1 = new ElementDeclaration(elementName, null, 
						   null, false, false,
						   0, false);
		}
		
		ElementDeclaration decl2 = decl;
		if (decl2 == null) {
		    if (containsName(referencedGlobalElementNames, 
				     elementName)) { 
			decl2 = new ElementDeclaration(elementName, null, 
						       null, false, false,
						       0, false);
		    } else {
			decl2 = decl1;
		    }
		}
		    
		if (!ElementInfo.checkConsistent(this, decl2, decl1, state)) {
		    return false;
		}

		// Base declarations missing from the derived type are copied in so that later lookups on
		// the derived type find them.
		if (decl == null && baseDecl != null) {
		    type.addElementDeclaration(baseDecl);
		}
	    }
	    break; }
	}

	AttributeUse[] baseAttributeUses = baseType.getAttributeUses();
	// Nothing is merged when the base has no attribute uses.
	if (baseAttributeUses.length > 0) {
	    for (Iterator i=baseType.getAttributeDeclarations(); i.hasNext(); ) {
		type.addAttributeDeclaration((AttributeDeclaration) i.next());
	    }

	    AttributeUse[] attributeUses = type.getAttributeUses();

	    // When the derived type has no attribute uses of its own, the base array is reused
	    // unchanged and no duplicate check is needed.
	    if (attributeUses.length == 0) {
		type.setAttributeUses(baseAttributeUses);
	    } else {
		// Base uses come first; redeclaring a base attribute then shows up as a duplicate and
		// fails with ct-props-correct.4.
		AttributeUse[] newAttributeUses =
		    new AttributeUse[baseAttributeUses.length+attributeUses.length];

		System.arraycopy(baseAttributeUses, 0, newAttributeUses,
				 0, baseAttributeUses.length);

		System.arraycopy(attributeUses, 0, newAttributeUses, 
				 baseAttributeUses.length,
				 attributeUses.length);

		type.setAttributeUses(newAttributeUses);

		if (!checkDuplicateAttributes(type, state) || 
		    !checkIDAttributes(type, state)) {
		    return false;
		}
	    }
	}

	Wildcard baseAttributeWildcard = baseType.getAttributeWildcard();
	if (baseAttributeWildcard != null) {
	    Wildcard attributeWildcard = type.getAttributeWildcard();

	    if (attributeWildcard == null) {
		type.setAttributeWildcard(baseAttributeWildcard);
	    } else {
		Wildcard.ProcessContents processContents =
		    attributeWildcard.processContents;

		// The union keeps the derived type's processContents; a null union is reported as an
		// error.
		NameWildcard nameWildcard =
		    attributeWildcard.nameWildcard
		    .union(baseAttributeWildcard.nameWildcard);
		if (nameWildcard == null) {
		    state.errors.append(this, "src-ct.4", 
					"badAttributeWilcardUnion");
		    return false;
		}

		type.setAttributeWildcard(new Wildcard(nameWildcard, 
						       processContents));
	    }
	}

	return true;
    }

    /**
     * Attribute checks run first, and content is checked only when they pass.
     */
    private boolean checkRestriction(ComplexType type, ComplexType baseType, 
				     LoadState state) 
    {
	return (checkRestrictionAttributes(type, baseType, state) &&
		checkRestrictionContent(type, baseType, state));
    }

    /**
     * Checks each own attribute use against the base, inherits base uses that were neither
     * restated nor prohibited, ensures every required base attribute is still required, and
     * ensures the own wildcard stays inside the base wildcard.
     */
    private boolean checkRestrictionAttributes(ComplexType type, 
					       ComplexType baseType, 
					       LoadState state) 
    {
	AttributeUse[] baseAttributeUses = baseType.getAttributeUses();

	Wildcard baseAttributeWildcard = baseType.getAttributeWildcard();

	NameWildcard baseNameWildcard = 
	    (baseAttributeWildcard == null ? null : 
	     baseAttributeWildcard.nameWildcard);

	AttributeUse[] attributeUses = type.getAttributeUses();
	    
	for (int i=0; i<attributeUses.length; ++i) {
	    AttributeUse attributeUse = attributeUses[i];
	    Name name = attributeUse.name;

	    AttributeUse baseAttributeUse = 
		findAttributeUse(baseAttributeUses, name);

	    // A restated base attribute must stay required when the base requires it, derive validly
	    // from the base's simple type, and keep the same fixed value if the base fixes one.
	    if (baseAttributeUse != null) {
		if (baseAttributeUse.isRequired && !attributeUse.isRequired) {
		    state.errors.append(this, 
					"derivation-ok-restriction.2.1.1", 
					"invalidRestriction1", 
					name.format(false, this));
		    return false;
		}

		// Declarations are looked up on the type first and in the schema otherwise, for both base
		// and derived.
		AttributeDeclaration baseAttributeDecl = 
		    baseType.getAttributeDeclaration(name);
		if (baseAttributeDecl == null) {
		    baseAttributeDecl = 
			state.schema.getAttributeDeclaration(name);
		}
		
		SimpleType baseDataType = (SimpleType) baseAttributeDecl.dataType
                    .getProperties();

		AttributeDeclaration decl = type.getAttributeDeclaration(name);
		if (decl == null) {
		    decl = state.schema.getAttributeDeclaration(name);
		}

		SimpleType dataType = (SimpleType) decl.dataType.getProperties();

		if (!dataType.isValidDerivation(baseDataType, 0)) {
		    state.errors.append(this, "derivation-ok-restriction.2.1.2",  
					"invalidRestriction2", 
					name.format(false, this));
		    return false;
		}

		if (baseAttributeDecl.isFixedValue) {
		    if (decl.defaultValue == null ||
			!decl.isFixedValue || 
			!baseAttributeDecl.defaultValue.equals(decl.defaultValue)) 
		    {
			state.errors.append(this, "derivation-ok-restriction.2.1.3",  
					    "invalidRestriction3", 
					    name.format(false, this),
					    baseAttributeDecl.defaultValue);
			return false;
		    }
		}
	    } else {
		// An attribute not in the base is accepted only when the base wildcard matches its name.
		if (baseNameWildcard != null && baseNameWildcard.match(name)) {
		    // Constraint: Wildcard allows Namespace Name
		} else {
		    state.errors.append(this, 
					"derivation-ok-restriction.2.2", 
					"invalidRestriction4", 
					name.format(false, this));
		    return false;
		}
	    }
	}

	ArrayList extraAttributeUses = new ArrayList();

	// Example: base uses a (required), b and c, with the derived type declaring a and prohibiting
	// c, give extra uses [b] and the new array [b, a].
	for (int i=0; i<baseAttributeUses.length; ++i) {
	    AttributeUse baseAttributeUse = baseAttributeUses[i];
	    Name name = baseAttributeUse.name;

	    if (!containsName(prohibitedAttributeNames, name)) {
		if (findAttributeUse(attributeUses, name) == null) {
		    AttributeDeclaration attributeDecl = 
			baseType.getAttributeDeclaration(name);
		    if (attributeDecl != null) {
			type.addAttributeDeclaration(attributeDecl);
		    }

		    extraAttributeUses.add(baseAttributeUse);
		}
	    }
	}

	int count = extraAttributeUses.size();
	if (count > 0) {
	    // Inherited uses are placed in front of the derived type's own uses.
	    AttributeUse[] newAttributeUses = 
		new AttributeUse[count + attributeUses.length];
	    
	    extraAttributeUses.toArray(newAttributeUses);
	    System.arraycopy(attributeUses, 0, newAttributeUses, count, 
			     attributeUses.length);

	    type.setAttributeUses(newAttributeUses);

	    if (!checkIDAttributes(type, state)) {
		return false;
	    }

	    attributeUses = newAttributeUses;
	}

	// Runs on the merged array, so a prohibited or optional restatement of a required base
	// attribute fails here.
	for (int i=0; i<baseAttributeUses.length; ++i) {
	    AttributeUse baseAttributeUse = baseAttributeUses[i];

	    if (baseAttributeUse.isRequired) {
		Name name = baseAttributeUse.name;
		AttributeUse attributeUse = 
		    findAttributeUse(attributeUses, name);

		if (attributeUse == null || !attributeUse.isRequired) {
		    state.errors.append(this, "derivation-ok-restriction.3",  
					"invalidRestriction5", 
					name.format(false, this));
		    return false;
		}
	    }
	}

	Wildcard attributeWildcard = type.getAttributeWildcard();
	NameWildcard nameWildcard = 
	    (attributeWildcard == null ? null : attributeWildcard.nameWildcard);

	// A derived wildcard requires a base wildcard that contains it; no derived wildcard always
	// passes.
	if (nameWildcard != null && 
	    (baseNameWildcard == null ||
	     !nameWildcard.isSubsetOf(baseNameWildcard))) 
	{
	    state.errors.append(this, "derivation-ok-restriction.4",  
				"invalidRestriction6");
	    return false;
	}

	return true;
    }

    private static AttributeUse findAttributeUse(AttributeUse[] attributeUses, 
						 Name name) 
    {
	for (int i=0; i<attributeUses.length; ++i) {
	    if (attributeUses[i].name == name) {
		return attributeUses[i];
	    }
	}

	return null;
    }

    private static boolean containsName(Name[] names, Name name) {
	for (int i=0; i<names.length; ++i) {
	    if (names[i] == name) {
		return true;
	    }
	}
	return false;
    }

    /**
     * errorMessage is null for success, empty for a combination of content types that is not
     * allowed, and a message otherwise, giving a generic or a detailed error for each content
     * kind.
     */
    private boolean checkRestrictionContent(ComplexType type, 
					    ComplexType baseType, 
					    LoadState state) 
    {
	String errorMessage;

	ComplexType.ContentType baseContentType = baseType.getContentType();

	ComplexType.ContentType contentType = type.getContentType();

	switch (contentType) {
	case DATA :
	    errorMessage = "";

	    // A data content type can restrict only a data base, by simple type checks, or a mixed
	    // base whose particle is emptiable; any other base leaves the empty message and fails.
	    switch (baseContentType) {
	    case DATA : {
		SimpleType baseDataType = 
		    (SimpleType) baseType.getDataType().getProperties();

		SimpleType dataType = 
		    (SimpleType) type.getDataType().getProperties();

		errorMessage = validateSimpleTypeRestriction(dataType, 
							     baseDataType);
		break; }
	    case MIXED : {
		Particle baseParticle = baseType.getParticle();

		if (baseParticle.isEmptiable())
		    errorMessage = null;
		else
		    errorMessage = Msg.msg("baseTypeParticleNotEmptiable"); 

		break; }
	    default:
		break;
	    }

	    if (errorMessage != null) {
		if (errorMessage.length() == 0) {
		    state.errors.append(this, "derivation-ok-restriction.5.1",  
					"invalidRestriction7"); 
		} else {
		    state.errors.append(this, "derivation-ok-restriction.5.1",  
					"invalidRestriction", errorMessage); 
		}
		return false;
	    }
	    break;
	case EMPTY :
	    errorMessage = "";

	    // Empty content can restrict an empty base, or an element-only or mixed base whose
	    // particle is emptiable; a data base fails.
	    switch (baseContentType) {
	    case EMPTY :
		errorMessage = null;
		break;
	    case ELEMENT_ONLY :
	    case MIXED : {
		Particle baseParticleExpr = baseType.getParticle();

		if (baseParticleExpr.isEmptiable())
		    errorMessage = null;
		else
		    errorMessage = Msg.msg("baseTypeParticleNotEmptiable"); 

		break; }
	    default:
		break;
	    }

	    if (errorMessage != null) {
		if (errorMessage.length() == 0) {
		    state.errors.append(this, "derivation-ok-restriction.5.2", 
					"invalidRestriction8"); 
		} else {
		    state.errors.append(this, "derivation-ok-restriction.5.2", 
					"invalidRestriction", errorMessage); 
		}
		return false;
	    }
	    break;
	default: // ELEMENT_ONLY or MIXED
	    errorMessage = "";

	    // Particles are compared only for a mixed base or an element-only derived type, so a mixed
	    // type restricting an element-only base keeps the empty message and fails.
	    if (baseContentType == ComplexType.ContentType.MIXED ||
		contentType == ComplexType.ContentType.ELEMENT_ONLY) 
	    {
		Particle particle = type.getParticle();
		Particle baseParticle = baseType.getParticle();		

		if (baseParticle == null) {
		    errorMessage = Msg.msg("baseTypeHasNoParticle");
		} else {
		    String s = checkParticleRestriction(particle, baseParticle, 
							type, baseType, 
							state.schema);
		    if (s == null) {
			errorMessage = null;
		    } else if (s.length() == 0) {
			errorMessage = 
			    Msg.msg("forbiddenParticleRestriction", 
				    particle.getType(),
				    baseParticle.getType());
		    } else {
			errorMessage = Msg.msg("invalidParticleRestriction", 
					   particle.getType(),
					   baseParticle.getType(),
					   s);
		    }
		}
	    }

	    if (errorMessage != null) {
		if (errorMessage.length() == 0) {
		    state.errors.append(this, "derivation-ok-restriction.5.3", 
					"invalidRestriction9"); 
		} else {
		    state.errors.append(this, "derivation-ok-restriction.5.3", 
					"invalidRestriction", errorMessage); 
		}
		return false;
	    }
	    break;
	}

	return true;
    }

    /**
     * Returns null when the derived simple type is a valid restriction of the base, otherwise a
     * message: the base must allow restriction (bit 2), the variety must match, and each facet the
     * base has must also be present.
     */
    private static String validateSimpleTypeRestriction(SimpleType derivedType,
							SimpleType baseType)
    {
	if (baseType == SimpleType.ANY) {
	    return null;
	}

	if ((baseType.prohibitedDerivations & 2) != 0) {
	    return Msg.msg("prohibitedRestriction");
	}

	DataType derivedDataType = derivedType.getDataType();
	DataType baseDataType = baseType.getDataType();

	if (derivedDataType instanceof ListType) {
	    if (!(baseDataType instanceof ListType)) {
		return Msg.msg("wrongVariety", "list");
	    }

	    String name = findMissingFacet(baseDataType, derivedDataType);
	    if (name != null) {
		return Msg.msg("missingFacet", name);
	    }

	} else if (derivedDataType instanceof UnionType) {
	    if (!(baseDataType instanceof UnionType)) {
		return Msg.msg("wrongVariety", "union");
	    }

	    String name = findMissingFacet(baseDataType, derivedDataType);
	    if (name != null) {
		return Msg.msg("missingFacet", name);
	    }
	} else {
	    if (baseDataType instanceof ListType || 
		baseDataType instanceof UnionType)
	    {
		return Msg.msg("wrongVariety", "atomic");
	    }

	    String name = findMissingFacet(baseDataType, derivedDataType);
	    if (name != null) {
		return Msg.msg("missingFacet", name);
	    }
	}

	return null;
    }

    /**
     * Walks DataType.facetMasks in their order and names the first facet the base has and the
     * derived type lacks.
     */
    private static String findMissingFacet(DataType baseDataType, 
					   DataType derivedDataType) {
	int[] facetMasks = DataType.facetMasks;

	for (int i=0; i<facetMasks.length; ++i) {
	    int facetMask = facetMasks[i];
	    if (baseDataType.hasFacet(facetMask) && 
		!derivedDataType.hasFacet(facetMask)) 
	    {
		return DataType.getFacetName(facetMask);
	    }
	}

	return null;
    }

    /**
     * Tries the particle as it is, then wrapped in a sequence occurring once, then as a copy
     * occurring once inside a sequence that carries the original occurrence range; the first
     * attempt that succeeds gives null. If all three fail, the result of the first attempt is
     * returned.
     */
    private static String checkParticleRestriction(Particle particle, 
						   Particle baseParticle,
						   ComplexType type,
						   ComplexType baseType,
						   Schema schema) 
    {
	String s = doCheckParticleRestriction(particle, false,
					      baseParticle, 
					      type, baseType, schema);
	if (s == null) {
	    return null;
	}

	// The wrapped tries pass simplyRecursed as true, so the group handlers check the members
	// directly instead of retrying wrappers for each of them.
	String t = doCheckParticleRestriction(new SequenceParticle(new Particle[] {
	    particle }, 1, 1), true,
					      baseParticle,
					      type, baseType, schema);
	if (t == null) {
	    return null;
	}

	Particle unitParticle;
	switch (particle.getType()) {
	case SEQUENCE: {
	    unitParticle = new SequenceParticle
		(((SequenceParticle) particle).getParticles(), 1, 1);
	    break; }
	case CHOICE: {
	    unitParticle = new ChoiceParticle
		(((ChoiceParticle) particle).getParticles(), 1, 1);
	    break; }
	case ALL: {
	    unitParticle = new AllParticle
		(((AllParticle) particle).getParticles(), 1, 1);
	    break; }
	case ELEMENT: {
	    unitParticle = new ElementParticle
		(((ElementParticle) particle).elementName, 1, 1);
	    break; }
	case WILDCARD: {
	    unitParticle = new WildcardParticle
		(((WildcardParticle) particle).wildcard, 1, 1);
	    break; }
	default: 
	    throw new RuntimeException("internal error");
	}

	String u = doCheckParticleRestriction(new SequenceParticle(new Particle[] {
	    unitParticle }, particle.getMinOccurs(), particle.getMaxOccurs()),
					      true,
					      baseParticle,
					      type, baseType, schema);
	if (u == null) {
	    return null;
	}

	return s;
    }

    // Complete Compatibility Assertions:
    // Particle Derivation OK (All:All,Sequence:All,Choice:All,Sequence:Choice)
    //
    private static String doCheckParticleRestriction(Particle particle, 
						     boolean simplyRecursed,
						     Particle baseParticle,
						     ComplexType type,
						     ComplexType baseType,
						     Schema schema) 
    {
	String s = null;

	switch (particle.getType()) {
	case SEQUENCE: 
	    switch (baseParticle.getType()) {
	    case SEQUENCE: // [1]
		s = recurse(particle, simplyRecursed,
			    baseParticle, false, 
			    type, baseType, schema);
		break;
	    case CHOICE: // [2]
		s = mapAndSum((SequenceParticle) particle, simplyRecursed,
			      (ChoiceParticle) baseParticle,
			      type, baseType, schema);
		break;
	    case ALL: // [3]
		s = recurseUnordered((SequenceParticle) particle, 
				     simplyRecursed,
				     (AllParticle) baseParticle,
				     type, baseType, schema);
		break;
	    case WILDCARD: // [5]
		s = nsRecurseCheckCardinality(particle, simplyRecursed,
					      (WildcardParticle) baseParticle,
					      type, baseType, schema);
		break;
	    // A sequence can never restrict a single element particle.
	    case ELEMENT:
		s = "";
		break;
	    default: 
		throw new RuntimeException("internal error");
	    }
	    break;
	case CHOICE: 
	    switch (baseParticle.getType()) {
	    case CHOICE: // [4]
		s = recurse(particle, simplyRecursed,
			    baseParticle, true, 
			    type, baseType, schema);
		break;
	    case WILDCARD: // [5]
		s = nsRecurseCheckCardinality(particle, simplyRecursed,
					      (WildcardParticle) baseParticle,
					      type, baseType, schema);
		break;
	    case SEQUENCE:
	    case ELEMENT:
	    case ALL:
		s = "";
		break;
	    default: 
		throw new RuntimeException("internal error");
	    }
	    break;
	case ALL: 
	    switch (baseParticle.getType()) {
	    case ALL: 
		s = recurse(particle, simplyRecursed,
			    baseParticle, false, 
			    type, baseType, schema);
		break;
	    case WILDCARD: // [5]
		s = nsRecurseCheckCardinality(particle, simplyRecursed,
					      (WildcardParticle) baseParticle,
					      type, baseType, schema);
		break;
	    case SEQUENCE:
	    case CHOICE:
	    case ELEMENT:
		s = "";
		break;
	    default: 
		throw new RuntimeException("internal error");
	    }
	    break;
	case ELEMENT:
	    switch (baseParticle.getType()) {
	    case ELEMENT: // NameAndTypeOK
		s = nameAndTypeOK((ElementParticle) particle,
				  (ElementParticle) baseParticle, 
				  type, baseType, schema);
		break;
	    case WILDCARD: // NSCompat
		s = nsCompat((ElementParticle) particle,
			     (WildcardParticle) baseParticle, 
			     type, baseType, schema);
		break;
	    case SEQUENCE: // [3],[2],[1]
	    case CHOICE:
	    case ALL:
		s = recurseAsIfGroup((ElementParticle) particle,
				      baseParticle, 
				      type, baseType, schema);
		break;
	    default: 
		throw new RuntimeException("internal error");
	    }
	    break;
	case WILDCARD:
	    switch (baseParticle.getType()) {
	    case WILDCARD: // NSSubset
		s = nsSubset((WildcardParticle) particle,
			     (WildcardParticle) baseParticle, 
			     type, baseType, schema);
		break;
	    case ELEMENT:
	    case SEQUENCE:
	    case CHOICE:
	    case ALL:
		s = "";
		break;
	    default: 
		throw new RuntimeException("internal error");
	    }
	    break;
	default: 
	    throw new RuntimeException("internal error");
	}

	return s;
    }

    /**
     * Returns null or the code of the first failed check: same name by reference, nillable only if
     * the base is, range inside the base's range, fixed kept, equal default or fixed value,
     * disallowed substitutions a superset of the base's, and a valid type derivation.
     */
    private static String nameAndTypeOK(ElementParticle particle, 
					ElementParticle baseParticle, 
					ComplexType type, 
					ComplexType baseType,
					Schema schema)
    {
	Name elementName = particle.elementName;

	if (elementName != baseParticle.elementName) {
	    return "rcase-NameAndTypeOK.1";
	}

	// Declarations are taken from the type and fall back to the schema's global declarations.
	ElementDeclaration decl = type.getElementDeclaration(elementName);
	if (decl == null) {
	    decl = schema.getElementDeclaration(elementName);
	}

	ElementDeclaration baseDecl = baseType.getElementDeclaration(elementName);
	if (baseDecl == null) {
	    baseDecl = schema.getElementDeclaration(elementName);
	}

	if (!baseDecl.isNillable && decl.isNillable) {
	    return "rcase-NameAndTypeOK.2";
	}

	if (!occurenceRangeOK(particle, baseParticle)) {
	    return "rcase-NameAndTypeOK.3";
	}

	if (baseDecl.isFixedValue && !decl.isFixedValue) {
	    return "rcase-NameAndTypeOK.4";
	}

	Object baseValue = baseDecl.defaultValue;

	// Any base value, not only a fixed one, must be matched by an equal derived value.
	if (baseValue != null) {
	    Object value = decl.defaultValue;

	    if (value == null || !baseValue.equals(value)) { 
		return "rcase-NameAndTypeOK.4";
	    }
	}

	int prohibitedSubstitutions = decl.disallowedSubstitutions;

	// Fails when the base has a bit the derived lacks: derived 1 and base 3 give 1 | 3 = 3, which
	// differs from 1.
	if ((prohibitedSubstitutions | baseDecl.disallowedSubstitutions) 
	    != prohibitedSubstitutions) 
	{
	    return "rcase-NameAndTypeOK.6";
	}

	if (!decl.type.isValidDerivation(baseDecl.type, 13)) 
	{
	    return "rcase-NameAndTypeOK.7";
	}

	return null;
    }

    /**
     * Compares the occurrence ranges of two particles.
     */
    private static boolean occurenceRangeOK(Particle particle, 
					    Particle baseParticle) {
	return occurenceRangeOK(particle.getMinOccurs(), particle.getMaxOccurs(),
				baseParticle.getMinOccurs(), 
				baseParticle.getMaxOccurs());
    }

    // -1 means unbounded.
    private static boolean occurenceRangeOK(int minOccurs, int maxOccurs, 
					    int baseMinOccurs, int baseMaxOccurs) 
    {
	if (minOccurs < baseMinOccurs) {
	    return false;
	} else {
	    if (baseMaxOccurs == -1) {
		return true;
	    } else {
		if (maxOccurs == -1 || maxOccurs > baseMaxOccurs) {
		    return false;
		}
	    }
	}

	return true;
    }

    /**
     * An element restricts a wildcard when the wildcard matches the element's name and the
     * element's range lies within the wildcard's.
     */
    private static String nsCompat(ElementParticle particle, 
				   WildcardParticle baseParticle, 
				   ComplexType type, ComplexType baseType, 
				   Schema schema) 
    {
	Name elementName = particle.elementName;

	if (!baseParticle.wildcard.nameWildcard.match(elementName)) {
	    return "rcase-NSCompat.1";
	}

	if (!occurenceRangeOK(particle, baseParticle)) {
	    return "rcase-NSCompat.2";
	}

	return null;
    }

    /**
     * Wraps the element in a group of the base's kind occurring once and checks that group with
     * all retries of checkParticleRestriction.
     */
    private static String recurseAsIfGroup(ElementParticle particle,
					   Particle baseParticle,
					   ComplexType type,
					   ComplexType baseType,
					   Schema schema) 
    {
	Particle wrapper;

	switch (baseParticle.getType()) {
	case SEQUENCE: 
	    wrapper = new SequenceParticle(new Particle[] {
		particle }, 1, 1);
	    break;
	case CHOICE: 
	    wrapper = new ChoiceParticle(new Particle[] {
		particle }, 1, 1);
	    break;
	case ALL: 
	    wrapper = new AllParticle(new Particle[] {
		particle }, 1, 1);
	    break;
	default: 
	    throw new RuntimeException("internal error");
	}
	
	return checkParticleRestriction(wrapper, baseParticle,
					type, baseType, schema);
    }

    /**
     * A wildcard restricts a wildcard when its range lies within the base range and its namespaces
     * are a subset of the base's.
     */
    private static String nsSubset(WildcardParticle particle, 
				   WildcardParticle baseParticle,
				   ComplexType type,
				   ComplexType baseType,
				   Schema schema) 
    {
	if (!occurenceRangeOK(particle, baseParticle)) {
	    return "rcase-NSSubset.1";
	}

	NameWildcard nsWildcard, baseNsWildcard;
	nsWildcard = particle.wildcard.nameWildcard;
	baseNsWildcard = baseParticle.wildcard.nameWildcard;

	if (!nsWildcard.isSubsetOf(baseNsWildcard))
	    return "rcase-NSSubset.2";

	return null;
    }

    /**
     * Every member of the group must on its own restrict the wildcard; then the group's rangeMin
     * and rangeMax must lie within the wildcard's occurrences.
     */
    private static String nsRecurseCheckCardinality(Particle particle, 
						    boolean simplyRecursed,
						    WildcardParticle baseParticle,
						    ComplexType type, 
						    ComplexType baseType, 
						    Schema schema)
    {
	Particle[] particles;

	switch (particle.getType()) {
	case SEQUENCE:
	    particles = ((SequenceParticle) particle).getParticles();
	    break;
	case CHOICE:
	    particles = ((ChoiceParticle) particle).getParticles();
	    break;
	case ALL:
	    particles = ((AllParticle) particle).getParticles();
	    break; 
	default:
	    throw new RuntimeException("internal error");
	}

	for (int i=0, len=particles.length; i<len; ++i) {
	    String s;

	    if (simplyRecursed) {
		s = doCheckParticleRestriction(particles[i], false, 
					       baseParticle, type, baseType,
					       schema);
	    } else {
		s = checkParticleRestriction(particles[i], baseParticle, 
					     type, baseType, schema);
	    }

	    if (s != null) {
		return "rcase-NSRecurseCheckCardinality.1";
	    }
	}

	if (!occurenceRangeOK(particle.rangeMin(), particle.rangeMax(),
			      baseParticle.getMinOccurs(), 
			      baseParticle.getMaxOccurs()))
	{
	    return "rcase-NSRecurseCheckCardinality.2";
	}

	return null;
    }

    /**
     * Matches the members of two groups of the same kind in order: each derived member must
     * restrict a later base member than the previous match, and each base member is used at most
     * once.
     */
    private static String recurse(Particle particle, 
				  boolean simplyRecursed,
				  Particle baseParticle, boolean isChoice,
				  ComplexType type,
				  ComplexType baseType,
				  Schema schema)
    {
	if (!occurenceRangeOK(particle, baseParticle)) {
	    return "rcase-Recurse.1";
	}

	Particle[] particles, baseParticles;

	switch (particle.getType()) {
	case SEQUENCE: 
	    particles = ((SequenceParticle) particle).getParticles();
	    baseParticles = ((SequenceParticle) baseParticle).getParticles();
	    break;
	case CHOICE: 
	    particles = ((ChoiceParticle) particle).getParticles();
	    baseParticles = ((ChoiceParticle) baseParticle).getParticles();
	    break;
	case ALL: 
	    particles = ((AllParticle) particle).getParticles();
	    baseParticles = ((AllParticle) baseParticle).getParticles();
	    break;
	default: 
	    throw new RuntimeException("internal error");
	}

	// The base index persists across derived members, which keeps the matching in order.
	int j = 0;
	
	for (int i=0, len=particles.length; i<len; ++i) {
	    Particle p1 = particles[i];
	    boolean found = false;

	    for (; j<baseParticles.length; ++j) {
		Particle p2 = baseParticles[j];
		String s;

		if (simplyRecursed) {
		    s = doCheckParticleRestriction(p1, false, p2, type, baseType, 
						   schema);
		} else {
		    s = checkParticleRestriction(p1, p2, type, baseType, schema);
		}

		if (s == null) {
		    j = j+1;
		    found = true;
		    break;
		} else if (!isChoice && !p2.isEmptiable()) { 
		    return "rcase-Recurse.2.2"; 
		}
	    }

	    if (!found) {
		return "rcase-Recurse.2.1";
	    }
	}

	if (!isChoice) {
	    // The remaining base particles must all be emptiable.
	    for (; j<baseParticles.length; ++j) {
		Particle p = baseParticles[j];
		if (!p.isEmptiable()) {
		    return "rcase-Recurse.2.2"; 
		}
	    }
	}

	return null;
    }

    /**
     * Matches a sequence against an all group in any order: each derived member takes the first
     * unused base member it restricts, and leftover base members must be emptiable.
     */
    private static String recurseUnordered(SequenceParticle particle, 
					   boolean simplyRecursed,
					   AllParticle baseParticle,
					   ComplexType type,
					   ComplexType baseType,
					   Schema schema)
    {
	if (!occurenceRangeOK(particle, baseParticle)) {
	    return "rcase-RecurseUnordered.1";
	}

	Particle[] particles = particle.getParticles();
	Particle[] baseParticles = baseParticle.getParticles();

	ArrayList unused = new ArrayList();
	for (int i=0; i<baseParticles.length; ++i) {
	    unused.add(baseParticles[i]);
	}

	for (int i=0, len=particles.length; i<len; ++i) {
	    Particle p1 = particles[i];
	    boolean found = false;

	    for (int j=0, jlen=unused.size(); j<jlen; ++j) {
		Particle p2 = (Particle) unused.get(j);
		String s;

		if (simplyRecursed) {
		    s = doCheckParticleRestriction(p1, false, p2, type, baseType, 
						   schema);
		} else {
		    s = checkParticleRestriction(p1, p2, type, baseType, schema);
		}

		if (s == null) {
		    found = true;
		    // Removing the used member is followed by break, so the loop bound taken before the
		    // removal is not used again.
		    unused.remove(j);
		    break;
		}
	    }

	    if (!found) {
		return "rcase-RecurseUnordered.2.2";
	    }
	}

	for (int i=0, len=unused.size(); i<len; ++i) {
	    Particle p = (Particle) unused.get(i);
	    if (!p.isEmptiable()) {
		return "rcase-RecurseUnordered.2.3";
	    }
	}

	return null;
    }

    /**
     * Each member of the sequence must restrict some member of the base choice, reuse allowed; the
     * sequence's range times its member count must then lie within the choice's range.
     */
    private static String mapAndSum(SequenceParticle particle, 
				    boolean simplyRecursed,
				    ChoiceParticle baseParticle,
				    ComplexType type,
				    ComplexType baseType,
				    Schema schema)
    {
	Particle[] particles = particle.getParticles();
	Particle[] baseParticles = baseParticle.getParticles();

	for (int i=0, len=particles.length; i<len; ++i) {
	    Particle p1 = particles[i];
	    boolean found = false;

	    for (int j=0; j<baseParticles.length; ++j) {
		Particle p2 = baseParticles[j];
		String s;

		if (simplyRecursed) {
		    s = doCheckParticleRestriction(p1, false, p2, type, baseType, 
						   schema);
		} else {
		    s = checkParticleRestriction(p1, p2, type, baseType, schema);
		}

		if (s == null) {
		    found = true;
		    break;
		}
	    }
	    
	    if (!found) {
		return "rcase-MapAndSum.1";
	    }
	}

	// [2]

	int minOccurs = particle.getMinOccurs()*particles.length; 
	// Example: a sequence occurring 1..2 with three members gives 3..6, which fits a choice of
	// 0..unbounded but not one of 1..5; unbounded stays -1.
	int maxOccurs = particle.getMaxOccurs(); 
	if (maxOccurs != -1) {
	    maxOccurs *= particles.length;
	}

	if (!occurenceRangeOK(minOccurs, maxOccurs, 
			      baseParticle.getMinOccurs(), 
			      baseParticle.getMaxOccurs())) 
	{
	    return "rcase-MapAndSum.2";
	}

	return null;
    }

}
