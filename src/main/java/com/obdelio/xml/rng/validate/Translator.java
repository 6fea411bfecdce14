/*
 * Converts a compiled RELAX NG schema from the thaiopensource library into this package's own
 * Pattern tree, and prepares the tree's element and attribute fields. translate walks the
 * library's pattern graph from its start pattern. It stores each result by identity, so shared and
 * recursive definitions map to one object, and it records source system IDs and the namespaces
 * used. Element fields are created empty and only initialized in finishTranslation; then every
 * translated pattern is factorized through a Builder, and the resulting distinct fields are
 * collected and prepared. When any attribute carried a default value, DTD-compatibility rules on
 * defaults are checked and all violations are thrown together.
 */
package com.obdelio.xml.rng.validate;

import com.thaiopensource.relaxng.impl.AttributePattern;
import com.thaiopensource.relaxng.impl.CombineSchema;
import com.thaiopensource.relaxng.impl.ElementPattern;
import com.thaiopensource.relaxng.impl.NameClass;
import com.thaiopensource.relaxng.impl.NullNameClass;
import com.thaiopensource.relaxng.impl.PatternSchema;
import com.thaiopensource.relaxng.impl.RefPattern;
import com.thaiopensource.relaxng.impl.SimpleNameClass;
import com.thaiopensource.relaxng.impl.StringDatatype;
import com.thaiopensource.relaxng.impl.TokenDatatype;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.xml.util.Name;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.rng.datatype.TypeImpl;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.wxs.datatype.StringType;
import com.obdelio.xml.wxs.datatype.StringValue;
import com.obdelio.xml.wxs.datatype.TokenType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.relaxng.datatype.Datatype;
import org.xml.sax.Locator;

/**
 * Keeps per-run state in its fields, so one instance must not translate two schemas at once; each
 * translate call resets that state before it starts.
 */
final class Translator {
    /**
     * Throws when neither the schema nor, for a combined schema, either of its parts yields a
     * start pattern. The returned pattern is the factorized image of the translated start pattern,
     * not the first-pass object.
     */
    public Pattern translate(Schema schema, Builder builder)
        throws TranslatorException {

	com.thaiopensource.relaxng.impl.Pattern pattern = 
	    findStartPattern(schema);

	if (pattern == null)
	    throw new TranslatorException("cannot find start pattern");

        // Kept in a field because attribute initialization, element initialization in
        // finishTranslation and factorize all need it.
        this.builder = builder;

        // Initially empty but will become non-empty.
        translated.clear();

        // Reset so that fields, sources and prefixes from a previous run do not leak into this
        // one.
        uniqueFields.clear();

        sources.clear();
        declaredPrefixes.clear();

	// Turned on by the first attribute with a default value met during translation; while it stays
	// false the whole default-value check is skipped.
	checkAttributeDefaultValues = false;

        Pattern p = translate(pattern);
        // Must follow the full walk, because element fields are only initialized here, once every
        // reachable pattern is in the translated map.
        p = finishTranslation(p);

        // Runs last because it reads uniqueFields, which is filled during finishTranslation.
        if (checkAttributeDefaultValues)
            checkAttributeDefaultValues();

        return p;
    }

    /**
     * Converts the collected system IDs to URLs in the set's iteration order and silently drops
     * any that are not valid URLs. The array is then trimmed to the successful count, so 3 IDs
     * with 1 malformed give a 2-element array.
     */
    public URL[] getSourceURLs() {
        URL[] sourceURLs = new URL[sources.size()];

        int k = 0;
        Iterator i = sources.iterator();
        while (i.hasNext()) {
            String url = (String) i.next();

            try {
                sourceURLs[k] = URLUtil.newURL(url);
                ++k;
            } catch (MalformedURLException e) {
                // Ignore.
            }
        }

        if (k != sourceURLs.length) {
            URL[] sourceURLs2 = new URL[k];
            System.arraycopy(sourceURLs, 0, sourceURLs2, 0, k);
            sourceURLs = sourceURLs2;
        }

        return sourceURLs;
    }

    /**
     * Returns null rather than an empty array when no namespace other than the empty and XML
     * namespaces was referenced by a name class.
     */
    public PrefixEntry[] getDeclaredPrefixes() {
        if (declaredPrefixes.size() == 0)
            return null;
        else
            return declaredPrefixes.getAll();
    }

    /**
     * Searches a combined schema depth-first, preferring its first component. Yields null for any
     * other Schema type, or when neither part has a start pattern.
     */
    private com.thaiopensource.relaxng.impl.Pattern findStartPattern(
        Schema schema
    ) {
	if (schema instanceof PatternSchema)
	    return ((PatternSchema) schema).getStartPattern();
	else if (schema instanceof CombineSchema) {
	    CombineSchema cschema = (CombineSchema) schema;
	    com.thaiopensource.relaxng.impl.Pattern pattern = 
		findStartPattern(cschema.getSchema1());

	    if (pattern != null)
		return pattern;
	    else 
		return findStartPattern(cschema.getSchema2());
	} else
	    return null;
    }

    /**
     * Maps one library pattern to its counterpart, recursing into operands. A reference is
     * transparent: it returns its target's translation and is never stored itself. NotAllowed
     * absorbs group, interleave and oneOrMore, and it is dropped from choices, so an impossible
     * branch vanishes early.
     */
    private Pattern translate(com.thaiopensource.relaxng.impl.Pattern pattern) 
	throws TranslatorException {

	// Identity lookup, so a pattern object shared by several parents, or reached again through a
	// reference, is translated once and always yields the same result object.
	Pattern result = (Pattern) translated.get(pattern);
	if (result != null)
	    return result;

	// Cleared only for elements, which store their result before recursing.
	boolean cache = true;

	if (pattern instanceof com.thaiopensource.relaxng.impl.GroupPattern) {
	    com.thaiopensource.relaxng.impl.GroupPattern gpattern =
		(com.thaiopensource.relaxng.impl.GroupPattern) pattern;

	    Pattern p1 = translate(gpattern.getOperand1());
	    Pattern p2 = translate(gpattern.getOperand2());

	    if (p1 == NotAllowedPattern.INSTANCE || 
		p2 == NotAllowedPattern.INSTANCE) {

		result = NotAllowedPattern.INSTANCE;
	    } else 
		result = new GroupPattern(p1, p2);

	} else if (pattern instanceof com.thaiopensource.relaxng.impl.ChoicePattern) {
	    com.thaiopensource.relaxng.impl.ChoicePattern cpattern =
		(com.thaiopensource.relaxng.impl.ChoicePattern) pattern;

	    Pattern p1 = translate(cpattern.getOperand1());
	    Pattern p2 = translate(cpattern.getOperand2());

	    // A choice of notAllowed and X reduces to X; if both operands are notAllowed, p2 is
	    // returned, and it is itself notAllowed.
	    if (p1 == NotAllowedPattern.INSTANCE)
		result = p2;
	    else if (p2 == NotAllowedPattern.INSTANCE) 
		result = p1;
	    else 
		result = new ChoicePattern(p1, p2);

	} else if (pattern instanceof com.thaiopensource.relaxng.impl.EmptyPattern)
	    result = EmptyPattern.INSTANCE;

	else if (pattern instanceof com.thaiopensource.relaxng.impl.OneOrMorePattern) {
	    com.thaiopensource.relaxng.impl.OneOrMorePattern opattern = 
		(com.thaiopensource.relaxng.impl.OneOrMorePattern) pattern;

	    Pattern p = translate(opattern.getOperand());

	    if (p == NotAllowedPattern.INSTANCE)
		result = NotAllowedPattern.INSTANCE;
	    else 
		result = new OneOrMorePattern(p);

	} else if (pattern instanceof RefPattern)

	    return translate(((RefPattern) pattern).getPattern());

	else if (pattern instanceof ElementPattern) {
	    ElementPattern epattern = (ElementPattern) pattern;

	    // Each element and attribute definition contributes its system ID, which getSourceURLs
	    // later converts.
	    sources.add(epattern.getLocator().getSystemId());

	    NameClass nc = epattern.getNameClass();

	    // An element whose name class matches nothing can never occur, but its content is still
	    // translated below.
	    if (nc instanceof NullNameClass)
		result = NotAllowedPattern.INSTANCE;
	    else {
		// Non-null only for a choice made purely of plain names; for a|b|c it gives three entries,
		// and then one field per name is created, chained by choices.
		SimpleNameClass[] c = getChoiceOfSimpleNameClass(nc);
	
		// The fields made here are left uninitialized; name, content and builder are supplied in
		// finishTranslation, because the content may refer back to this element.
		if (c != null)
		    result = makeChoiceOfElements(c, 0);
		else
		    result = new ElementField();
	    }

	    // For a recursive element: before recursion into
	    // translate(epattern.getContent()).

	    translated.put(pattern, result);
	    // The result is already stored, so the final put is skipped. The content's result is
	    // discarded here and fetched again from the map in finishTranslation.
	    cache = false;

	    translate(epattern.getContent());

	} else if (pattern instanceof AttributePattern) {
	    AttributePattern apattern = (AttributePattern) pattern;

	    sources.add(apattern.getLocator().getSystemId());

	    NameClass nc = apattern.getNameClass();

	    // An unmatchable attribute becomes notAllowed, yet its content is still walked, so its
	    // sub-patterns enter the translated map.
	    if (nc instanceof NullNameClass) {
		result = NotAllowedPattern.INSTANCE;
		translate(apattern.getContent());
	    } else {
		String defaultValue = apattern.getDefaultValue();
		if (!checkAttributeDefaultValues && defaultValue != null)
		    checkAttributeDefaultValues = true;

		SimpleNameClass[] c = getChoiceOfSimpleNameClass(nc);
		// Unlike element fields, attribute fields are initialized at once with this translated
		// content and the default value.
		Pattern content = translate(apattern.getContent());

		// Each name in the choice gets its own AttributeField, and all of them share the same
		// content and default value.
		if (c != null) {
		    result = makeChoiceOfAttributes(c, 0, content, 
			defaultValue, builder);
		} else {
		    AttributeField attr = new AttributeField();
		    attr.initialize(translate(nc), content, defaultValue, 
			builder);
		    result = attr;
		}
	    }

	} else if (pattern instanceof com.thaiopensource.relaxng.impl.TextPattern)
	    result = TextPattern.INSTANCE;

	else if (pattern instanceof com.thaiopensource.relaxng.impl.InterleavePattern) {
	    com.thaiopensource.relaxng.impl.InterleavePattern ipattern =
		(com.thaiopensource.relaxng.impl.InterleavePattern) pattern;

	    Pattern p1 = translate(ipattern.getOperand1());
	    Pattern p2 = translate(ipattern.getOperand2());

	    if (p1 == NotAllowedPattern.INSTANCE || 
		p2 == NotAllowedPattern.INSTANCE) {

		result = NotAllowedPattern.INSTANCE;
	    } else 
		result = new InterleavePattern(p1, p2);

	} else if (pattern instanceof com.thaiopensource.relaxng.impl.ValuePattern) {
	    com.thaiopensource.relaxng.impl.ValuePattern vpattern =
		(com.thaiopensource.relaxng.impl.ValuePattern) pattern;

	    // The value is converted using the same library datatype that accompanies it, so both
	    // arguments come from one datatype.
	    result = new ValuePattern(
		translate(vpattern.getValue(), vpattern.getDatatype()), 
		translate(vpattern.getDatatype()));

	} else if (pattern instanceof com.thaiopensource.relaxng.impl.DataPattern) {
	    com.thaiopensource.relaxng.impl.DataPattern dpattern =
		(com.thaiopensource.relaxng.impl.DataPattern) pattern;

	    result = new DataPattern(translate(dpattern.getDatatype()));

	} else if (pattern instanceof com.thaiopensource.relaxng.impl.ListPattern) {
	    com.thaiopensource.relaxng.impl.ListPattern lpattern =
		(com.thaiopensource.relaxng.impl.ListPattern) pattern;

	    result = new ListPattern(translate(lpattern.getOperand()));

	} else if (pattern instanceof com.thaiopensource.relaxng.impl.DataExceptPattern) {
	    com.thaiopensource.relaxng.impl.DataExceptPattern ppattern =
		(com.thaiopensource.relaxng.impl.DataExceptPattern) pattern;

	    result = new DataExceptPattern(
		translate(ppattern.getDatatype()), 
		translate(ppattern.getExcept()));

	} else if (pattern instanceof com.thaiopensource.relaxng.impl.NotAllowedPattern) 

	    result = NotAllowedPattern.INSTANCE;

	else 
	    throw new TranslatorException(
		"unexpected " + pattern.getClass().getName());

	// Every other kind stores its result here; a reference returns earlier and never reaches this
	// point.
	if (cache)
	    translated.put(pattern, result);

	return result;
    }

    /**
     * Returns the plain names of a choice, flattened left to right, so choice(choice(a,b),c) gives
     * [a,b,c]. Returns null for anything that is not a choice, and for a choice holding any
     * wildcard or namespace name class. A single plain name therefore becomes one ordinary field
     * in the caller.
     */
    private static SimpleNameClass[] getChoiceOfSimpleNameClass(NameClass nc) 
    {
	if (!(nc instanceof com.thaiopensource.relaxng.impl.ChoiceNameClass))
	    return null;

	ArrayList list = new ArrayList();
	if (getChoiceOfSimpleNameClass(nc, list)) {
	    SimpleNameClass[] c = new SimpleNameClass[list.size()];
	    list.toArray(c);
	    return c;
	} else
	    return null;
    }

    /**
     * Appends leaves to list and reports whether all of them were plain names; on false the list
     * may hold a partial result, which the caller discards. Because && short-circuits, operand 2
     * is not visited once operand 1 fails.
     */
    private static boolean getChoiceOfSimpleNameClass(NameClass nc, 
        ArrayList<SimpleNameClass> list
    ) {
	if (nc instanceof SimpleNameClass) {
	    list.add((SimpleNameClass) nc);
	    return true;
	} else if (nc instanceof com.thaiopensource.relaxng.impl.ChoiceNameClass) {
	    com.thaiopensource.relaxng.impl.ChoiceNameClass cnc =
		(com.thaiopensource.relaxng.impl.ChoiceNameClass) nc;

	    if (getChoiceOfSimpleNameClass(cnc.getOperand1(), list) &&
		getChoiceOfSimpleNameClass(cnc.getOperand2(), list))
		return true;
	    else 
		return false;
	} else 
	    return false;
    }

    /**
     * Builds a right-nested chain of uninitialized element fields, one per entry from index i on;
     * three names give Choice(E0, Choice(E1, E2)). Only the length of c is used here, and it must
     * exceed i. finishTranslation walks the same shape and assigns c[n] in order.
     */
    private static Pattern makeChoiceOfElements(NameClass[] c, int i) 
	throws TranslatorException {

	if (i+1 == c.length)
	    return new ElementField();
	else {
	    return new ChoicePattern(
		new ElementField(), makeChoiceOfElements(c, i+1));
	}
    }

    /**
     * Same right-nested shape as makeChoiceOfElements, but each AttributeField is initialized now
     * with its own name c[i] and the shared content and default value.
     */
    private Pattern makeChoiceOfAttributes(NameClass[] c, int i, Pattern content, 
        String defaultValue, Builder builder
    ) throws TranslatorException {
	if (i+1 == c.length) {
	    AttributeField attr = new AttributeField();
	    attr.initialize(translate(c[i]), content, defaultValue, builder);
	    return attr;
	} else {
	    AttributeField attr = new AttributeField();
	    attr.initialize(translate(c[i]), content, defaultValue, builder);
	    return new ChoicePattern(attr, 
		makeChoiceOfAttributes(c, i+1, content, defaultValue, builder));
	}
    }

    /**
     * Maps a library name class to this package's form. Each namespace referenced by a plain or
     * namespace name class, apart from the empty and XML namespaces, is registered in
     * declaredPrefixes without a prefix.
     */
    private NameClassBase translate(NameClass nc) throws TranslatorException {
	if (nc instanceof SimpleNameClass) {
	    Name name = ((SimpleNameClass) nc).getName();
            Namespace ns = Namespace.get(name.getNamespaceUri());

            if (ns != Namespace.NONE && ns != Namespace.XML)
                declaredPrefixes.add(ns, null);

	    return new SingleNameClass(com.obdelio.xml.name.Name.get(ns, 
                    name.getLocalName()));

	} else if (nc instanceof com.thaiopensource.relaxng.impl.AnyNameClass)
	    return new AnyNameClass();

	else if (nc instanceof com.thaiopensource.relaxng.impl.AnyNameExceptNameClass) {
	    com.thaiopensource.relaxng.impl.AnyNameExceptNameClass anec =
		(com.thaiopensource.relaxng.impl.AnyNameExceptNameClass) nc;

	    return new AnyNameExceptNameClass(translate(anec.getExcept()));

	} else if (nc instanceof com.thaiopensource.relaxng.impl.NsNameClass) {
	    com.thaiopensource.relaxng.impl.NsNameClass nnc =
		(com.thaiopensource.relaxng.impl.NsNameClass) nc;
            Namespace ns = Namespace.get(nnc.getNamespace());

            if (ns != Namespace.NONE && ns != Namespace.XML)
                declaredPrefixes.add(ns, null);

	    return new NsNameClass(ns);

	} else if (nc instanceof com.thaiopensource.relaxng.impl.NsNameExceptNameClass) {
	    com.thaiopensource.relaxng.impl.NsNameExceptNameClass nnc =
		(com.thaiopensource.relaxng.impl.NsNameExceptNameClass) nc;
            Namespace ns = Namespace.get(nnc.getNamespace());

            if (ns != Namespace.NONE && ns != Namespace.XML)
                declaredPrefixes.add(ns, null);

	    return new NsNameExceptNameClass(ns, translate(nnc.getExcept()));

	} else if (nc instanceof com.thaiopensource.relaxng.impl.ChoiceNameClass) {

	    com.thaiopensource.relaxng.impl.ChoiceNameClass cnc =
		(com.thaiopensource.relaxng.impl.ChoiceNameClass) nc;

	    return new ChoiceNameClass(
		translate(cnc.getOperand1()), translate(cnc.getOperand2()));

	} else 
	    throw new TranslatorException(
		"unexpected " + nc.getClass().getName());
    }

    /**
     * Only the built-in token and string types and types wrapped in TypeImpl are accepted; any
     * other datatype aborts the translation.
     */
    private static DataType translate(Datatype datatype) 
	throws TranslatorException {

	if (datatype instanceof TokenDatatype)
	    return TokenType.BASE;
	else if (datatype instanceof StringDatatype)
	    return StringType.BASE;
	else if (datatype instanceof TypeImpl)
	    return ((TypeImpl) datatype).getDataType();
	else 
	    throw new TranslatorException(
		"datatype not supported " + datatype.getClass().getName());
    }

    /**
     * For the built-in types the library value is cast to String and wrapped; for TypeImpl it is
     * cast to Data as it is. These casts depend on pairing the value with the datatype it came
     * from.
     */
    private static Data translate(Object value, Datatype datatype) 
	throws TranslatorException {

	if (datatype instanceof TokenDatatype ||
	    datatype instanceof StringDatatype) {

	    return new StringValue((String) value);

	} else if (datatype instanceof TypeImpl)
	    return (Data) value;
	else 
	    throw new TranslatorException(
		"datatype not supported " + datatype.getClass().getName());
    }

    /**
     * Second pass over the first-pass results: it initializes every element field, then
     * factorizes, then prepares each distinct field once. Element patterns mapped to notAllowed
     * are neither a ChoicePattern nor an ElementField, so they are left as they are.
     */
    private Pattern finishTranslation(Pattern pattern) throws TranslatorException {
        Iterator i = translated.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
	    com.thaiopensource.relaxng.impl.Pattern given = 
                (com.thaiopensource.relaxng.impl.Pattern) entry.getKey();
            Pattern translated = (Pattern) entry.getValue();

	    if (given instanceof ElementPattern) {
		ElementPattern epattern = (ElementPattern) given;
		// The content was translated in the first pass, so this returns stored results rather than
		// adding entries to the map being iterated.
		Pattern content = translate(epattern.getContent());

		if (translated instanceof ChoicePattern) {
		    ChoicePattern cpattern = (ChoicePattern) translated;
		    SimpleNameClass[] c = 
			getChoiceOfSimpleNameClass(epattern.getNameClass());

		    // n indexes the names in the order makeChoiceOfElements used: pattern1 of each link
		    // takes c[n] and the final pattern2 takes the last name, so for three names n runs 0,
		    // 1, 2.
		    int n = 0;
		    for (;;) {
			ElementField elem = (ElementField) cpattern.pattern1;
			elem.initialize(translate(c[n]), content, builder);
			++n;

			// A plain ElementField in pattern2 marks the end of the chain.
			if (cpattern.pattern2 instanceof ElementField) {
			    elem = (ElementField) cpattern.pattern2;
			    elem.initialize(translate(c[n]), content, builder);
			    ++n;
			    break;
			} else 
			    cpattern = (ChoicePattern) cpattern.pattern2;
		    }

		} else if (translated instanceof ElementField) {
		    ((ElementField) translated).initialize(
			translate(epattern.getNameClass()), content, builder);
		}
	    }
        }

        // Factorizing replaces the first-pass objects; from here on the built images are the
        // patterns in use.
        pattern = factorize(pattern);

        // The keys are the distinct built fields, so a field shared by several definitions is
        // prepared only once.
        i = uniqueFields.keySet().iterator();
        while (i.hasNext()) {
            FieldBase field = (FieldBase) i.next();
            field.prepare();
        }

        return pattern;
    }

    /**
     * Factorizes every first-pass pattern, using shared field sets and one identity map, built,
     * from each first-pass object to its factorized image. It then records, for each image field,
     * the element or attribute definition it came from; when several definitions yield one image,
     * the last one visited wins. The translated map is emptied before the image of the root
     * pattern is returned.
     */
    private Pattern factorize(Pattern pattern) {
	FieldSet fields = new FieldSet();
	FieldSet taggedFields = new FieldSet();
	IdentityHashMap built = new IdentityHashMap();

        Iterator i = translated.values().iterator();
        while (i.hasNext()) {
            Pattern p = (Pattern) i.next();
	    p.factorize(builder, fields, taggedFields, built);
        }

        // Find all unique fields.
        i = translated.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
	    com.thaiopensource.relaxng.impl.Pattern given = 
                (com.thaiopensource.relaxng.impl.Pattern) entry.getKey();
            Pattern translated = (Pattern) entry.getValue();

	    if (given instanceof ElementPattern ||
                given instanceof AttributePattern) {

		// Walks the same right-nested chain shape as finishTranslation; each link's pattern1 and
		// the final pattern2 are fields.
		if (translated instanceof ChoicePattern) {
		    ChoicePattern cpattern = (ChoicePattern) translated;

		    for (;;) {
			FieldBase field = (FieldBase) cpattern.pattern1;
                        uniqueFields.put(built.get(field), given);

			if (cpattern.pattern2 instanceof FieldBase) {
			    field = (FieldBase) cpattern.pattern2;
                            uniqueFields.put(built.get(field), given);
			    break;
			} else 
			    cpattern = (ChoicePattern) cpattern.pattern2;
		    }
		} else if (translated instanceof FieldBase) {
		    FieldBase field = (FieldBase) translated;
                    uniqueFields.put(built.get(field), given);
		}
            }
        }

        translated.clear(); // Help the GC.
        return (Pattern) built.get(pattern);
    }

    /**
     * Gathers all DTD-compatibility errors into one exception instead of failing at the first.
     * Each attribute and element field is first checked alone. The cross-definition check runs
     * only when that first stage found nothing, and any errors collected are thrown at the end.
     */
    private void checkAttributeDefaultValues(
    ) throws TranslatorException {
        DTDCompatibilityException e = new DTDCompatibilityException();
        // Maps an element name to a flat array of pairs, definition then field, such as [pattern0,
        // field0, pattern1, field1] for two definitions; keys are compared by identity.
        IdentityHashMap elemSets = new IdentityHashMap();

        Iterator i = uniqueFields.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            FieldBase field = (FieldBase) entry.getKey();
	    com.thaiopensource.relaxng.impl.Pattern given = 
                (com.thaiopensource.relaxng.impl.Pattern) entry.getValue();

            if (field instanceof AttributeField) {
                checkAttributeField(
                    (AttributeField) field, (AttributePattern) given, e);
            } else if (field instanceof ElementField) {
                checkElementField(
                    (ElementField) field, elemSets, (ElementPattern) given, e);
            }
        }

        if (e.getErrorCount() == 0) {
            i = elemSets.values().iterator();
            while (i.hasNext()) {
                Object[] array = (Object[]) i.next();

                // A single definition fills only two slots and has nothing to agree with.
                if (array.length <= 2)
                    continue;

                // All these ElementFields have the same fieldName.

                for (int p = 0; p < array.length; p += 2) {
                    ElementField elem = (ElementField) array[p+1];
                    if (!elem.hasAttributeDefaultValues)
                        continue;

                    ElementPattern given = (ElementPattern) array[p];

                    AttributeField[] attrs = elem.attributeFields;
                    for (int q = 0; q < attrs.length; ++q) {
                        AttributeField attr = attrs[q];

                        if (attr.defaultValue != null &&
                            !checkConsistency(array, attr, elem)) {

                            // The count reported is the number of definitions sharing the name,
                            // half the array length, so 6 slots give 3.
                            addError(given.getLocator(), elem, Msg.msg(
                            "inconsistentAttributeDefaultValue", 
                            new Integer(array.length/2), elem.nameClass, 
                            attr.nameClass, attr.defaultValueAnnotation), e);
                        }
                    }
                }
            } 
        }

        if (e.getErrorCount() > 0)
            throw e;
    }

    /**
     * Checks only attributes with a default-value annotation. At most one error is added, for a
     * wildcard name, a context-dependent datatype, or an annotation that produced no default
     * value, tested in that order.
     */
    private static final void checkAttributeField(AttributeField field, 
        AttributePattern given, DTDCompatibilityException e
    ) throws TranslatorException {
        if (field.defaultValueAnnotation != null) {
            if (field.getFieldName() == null) {
                addError(given.getLocator(), field, 
                    Msg.msg("defaultValueForWildcard"), e);
            } else if (field.dataType.isContextDependentDataType()) {
                addError(given.getLocator(), field, Msg.msg(
                "defaultValueForContextDependentDataType", 
                field.dataType.getDataTypeLabel(null)), e);
            } else {
                if (field.defaultValue == null) {
                    addError(given.getLocator(), field, Msg.msg(
                    "invalidAttributeDefaultValue", field.defaultValueAnnotation), e);
                }
            }
        }
    }

    /**
     * Reports defaults on wildcard elements and on attributes the element requires. It then files
     * each named element into elemSets for the later cross-definition check, whether or not the
     * element has defaults.
     */
    private static final void checkElementField(ElementField field, 
        IdentityHashMap elemSets, ElementPattern given, DTDCompatibilityException e
    ) throws TranslatorException {
        com.obdelio.xml.name.Name name = field.getFieldName();

        if (field.hasAttributeDefaultValues) {
            if (name == null) {
                addError(given.getLocator(), field, 
                    Msg.msg("wildcardHasAttributeDefaultValues"), e);
            } else {
                AttributeField[] attrs = field.attributeFields;
                boolean[] required = field.attributeIsRequired;
                for (int p = 0; p < attrs.length; ++p) {
                    AttributeField attr = attrs[p];

                    if (attr.defaultValueAnnotation != null && required[p]) {
                        addError(given.getLocator(), field, Msg.msg(
                        "defaultValueForRequiredAttribute", attr.nameClass), e);
                    }
                }
            }
        }

        if (name != null) {
            Object[] array = (Object[]) elemSets.get(name);
            if (array == null)
                array = new Object[] { given, field };
            else {
                // Grows the array by one pair per definition, copying the earlier pairs.
                int n = array.length;
                Object[] array2 = new Object[n+2];
                System.arraycopy(array, 0, array2, 0, n);
                array2[n] = given;
                array2[n+1] = field;
                array = array2;
            }

            elemSets.put(name, array);
        }
    }

    /** array.length >= 4. */
    private static final boolean checkConsistency(Object[] array, 
        AttributeField attr, ElementField elem
    ) {
        // True only if every other definition of the same element also has defaults and declares
        // an attribute with the same name, compared by identity, and an equal default value.
        // attr.defaultValue must be non-null, which the caller checks.
        com.obdelio.xml.name.Name attrName = attr.getFieldName();

        for (int p = 0; p < array.length; p += 2) {
            ElementField elem2 = (ElementField) array[p+1];

            if (elem2 == elem) // No need to check elem.
                continue;

            // A definition with no defaults at all cannot match, so the check fails at once.
            if (!elem2.hasAttributeDefaultValues)
                return false;

            boolean found = false;

            AttributeField[] attrs = elem2.attributeFields;
            for (int q = 0; q < attrs.length; ++q) {
                AttributeField attr2 = attrs[q];

                // Every other elem2 must declare attr with
                // the same default value.

                if (attrName == attr2.getFieldName() &&
                    attr.defaultValue.equals(attr2.defaultValue)) {
                    found = true;
                    break;
                }
            }

            if (!found)
                return false;
        }

        return true;
    }

    /**
     * Formats the message as the localized word for attribute or element, then the name class in
     * quotes, then the message, and attaches the file, line and column of the defining pattern.
     */
    private static final void addError(
        Locator locator, FieldBase field, String message, 
        DTDCompatibilityException e
    ) {
        StringBuilder b = new StringBuilder();

        if (field instanceof AttributeField)
            b.append(Msg.msg("attribute"));
        else
            b.append(Msg.msg("element"));
        b.append(" \"");
        b.append(field.nameClass);
        b.append("\": ");
        b.append(message);

        e.addError(new DTDCompatibilityException.Error(
            locator.getSystemId(), locator.getLineNumber(), 
            locator.getColumnNumber(), b.toString()));
    }

    /**
     * Set by each translate call and passed to field initialization and factorization.
     */
    private Builder builder;
    /**
     * First-pass results keyed by the identity of the library pattern; emptied by factorize.
     */
    private IdentityHashMap translated = new IdentityHashMap();
    /**
     * Maps each factorized field to the library element or attribute pattern that produced it;
     * this is how the default-value check finds locations after factorization.
     */
    private IdentityHashMap uniqueFields = new IdentityHashMap();
    /**
     * System IDs of element and attribute definitions; being a set, it holds each document once.
     */
    private HashSet sources = new HashSet();
    /**
     * Namespaces seen in name classes, recorded without a prefix.
     */
    private PrefixPreferences declaredPrefixes = new PrefixPreferences();
    private boolean checkAttributeDefaultValues;
}
