/*
 * Turns an element pattern into a validation field and exposes it through ElementType. prepare
 * scans the content pattern once and derives from it the attribute and child element fields, flags
 * saying which are required, a content type, and a map of fields whose names may overlap. At
 * validation time, elementDeriv tests the element name first. For overlapping children it uses
 * matchContent as a quick filter and runs Matcher when several rivals fit. getStructure and
 * checkStructure give the whole content pattern to Matcher, and createInstance expands the pattern
 * into a flat item list and builds a sample element tree from it.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.CommentItem;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.NameClass;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.TextItem;
import com.obdelio.xml.validate.UncheckedUnparsedEntities;
import com.obdelio.xml.wxs.datatype.IDType;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Two instances are equal when their name classes are equal and they hold the very same content
 * pattern object; nameClass, pattern, builder, dataType and fixedValue are inherited from
 * FieldBase.
 */
final class ElementField extends FieldBase implements ElementType {
    /**
     * Computed by prepare from the pattern scan; a MIXED1 result is narrowed to MIXED2 or OTHER
     * before prepare returns.
     */
    public ContentType contentType;
    /**
     * Attribute fields reachable in the content pattern, in the iteration order of an identity map
     * rather than pattern order; attributeIsRequired is parallel to it, index for index.
     */
    public AttributeField[] attributeFields;
    public boolean[] attributeIsRequired;
    /**
     * Child element fields reachable in the content pattern, in identity map order;
     * childElementIsRequired is parallel to it, index for index.
     */
    public ElementField[] childElementFields;
    public boolean[] childElementIsRequired;
    /**
     * True when at least one attribute field carries a default value annotation.
     */
    public boolean hasAttributeDefaultValues;
    
    // key=attribute field or child element field
    // value=array of all *other* attribute fields or child element fields
    // these other attribute fields or child element fields are all
    // (potentially) ambiguous with respect to key
    private IdentityHashMap<Field,Field[]> ambiguousFields;
    
    /**
     * initialize must run first, because prepare derives every array and the ambiguity map from
     * the stored pattern.
     */
    public ElementField(NameClassBase nameClass, Pattern pattern, Builder builder) {
        initialize(nameClass, pattern, builder);
        prepare();
    }
    
    /**
     * Bare instance for doFactorize, which creates the object before its content is factorized and
     * initializes it afterwards; prepare is not run here.
     */
    public ElementField() {}
    
    protected void prepare() {
        PatternStack stack = new PatternStack();
        
        IdentityHashMap<AttributeField,Boolean> attributeFieldsMap =
            new IdentityHashMap<AttributeField,Boolean>();
        IdentityHashMap<ElementField,Boolean> childElementFieldsMap =
            new IdentityHashMap<ElementField,Boolean>();
        
        // scan walks the content pattern with a stack of enclosing patterns and fills both maps
        // with each field reached and whether it is required; identity maps keep distinct field
        // objects apart even when equals would merge them.
        contentType = pattern.scan(stack, attributeFieldsMap, childElementFieldsMap);

        int count = attributeFieldsMap.size();
        attributeFields = new AttributeField[count];
        attributeIsRequired = new boolean[count];
        hasAttributeDefaultValues = false;
        
        if (count > 0) {
            int i = 0;
            Set<Map.Entry<AttributeField,Boolean>> entries =
                attributeFieldsMap.entrySet();
            
            // Copies each entry into the two parallel arrays at the same index i; only
            // Boolean.TRUE marks a field as required.
            for (Map.Entry<AttributeField,Boolean> entry : entries) {
                AttributeField key = entry.getKey();
                boolean value = (entry.getValue() == Boolean.TRUE);
                
                attributeFields[i] = key;
                attributeIsRequired[i] = value;
                i++;
                
                // Once one annotated field is found, the test is skipped, while the loop goes on
                // filling the arrays.
                if (!hasAttributeDefaultValues) {
                    if (key.defaultValueAnnotation != null) {
                        hasAttributeDefaultValues = true;
                    }
                }
            }
        }
        
        count = childElementFieldsMap.size();
        childElementFields = new ElementField[count];
        childElementIsRequired = new boolean[count];
        
        if (count > 0) {
            int i = 0;
            Set<Map.Entry<ElementField,Boolean>> entries =
                childElementFieldsMap.entrySet();
            
            for (Map.Entry<ElementField,Boolean> entry : entries) {
                ElementField key = entry.getKey();
                boolean value = (entry.getValue() == Boolean.TRUE);
                
                childElementFields[i] = key;
                childElementIsRequired[i] = value;
                i++;
            }
        }
        
        // DATA content gets its datatype from the inherited initDataType, MIXED1 is refined, and
        // every other content type is kept as the scan returned it.
        switch (contentType) {
        case DATA:
            initDataType();
            break;
        case MIXED1:
            // Depends on the presence or absence of attributes.
            contentType = getMixedContentType();
            break;
        default:
            break;
        }
        
        // Check ambiguity of all fields (attribute fields and child 
        // element fields) of this element now.
        
        ArrayList<Field> others = new ArrayList<Field>();
        // Attributes and child elements are checked in separate calls, so an attribute is only
        // ever listed against other attributes and an element against other elements; others is
        // only scratch space.
        ambiguousFields = new IdentityHashMap<Field,Field[]>();
        if (attributeFields.length > 0) {
            checkAmbiguity(attributeFields, others, ambiguousFields);
        }
        if (childElementFields.length > 0) {
            checkAmbiguity(childElementFields, others, ambiguousFields);
        }
        // A null map means no field is ambiguous; isAmbiguousField, hasAmbiguousFields and the
        // Matcher calls rely on null rather than an empty map.
        if (ambiguousFields.size() == 0) {
            ambiguousFields = null;
        }
    }
    
    protected Pattern doFactorize(Builder builder, FieldSet pending, FieldSet factorized, IdentityHashMap<Pattern,Pattern> map) {
        // factorized.add returns this when it was newly inserted, or an equal field already
        // present otherwise.
        ElementField prev = (ElementField) factorized.add(this);
        
        if (prev == this) {
            ElementField clone = new ElementField();
            // The clone is recorded before the content is factorized, so a recursive reference
            // back to this element inside its own content resolves through map.get to the clone
            // instead of recursing without end.
            map.put(this, clone); // important
            
            Pattern newPattern = 
                pattern.factorize(builder, pending, factorized, map);
            clone.initialize(nameClass, newPattern, builder);
            return clone;
        } else {
            // Use identical element field already inserted into
            // the current result.
            return map.get(prev);
        }
    }
    
    /**
     * Each occurrence records this field as a child of the enclosing element and reports
     * ELEMENT_ONLY; it never descends into its own content, which its own prepare handles.
     */
    protected ContentType scan(PatternStack stack, IdentityHashMap<AttributeField,Boolean> attributeFields, IdentityHashMap<ElementField,Boolean> childElementFields) {
        // Required unless found inside a choice.
        boolean childless = true;
        // Any ChoicePattern among the enclosing patterns makes this occurrence optional.
        for (int i = stack.size-1; i >= 0; i--) {
            if (stack.list[i] instanceof ChoicePattern) {
                childless = false;
                break;
            }
        }

        // Required wins across occurrences: if the field is first found inside a choice (FALSE)
        // and then outside one, the entry becomes TRUE; in the reverse order it stays TRUE.
        Boolean value = childElementFields.get(this);
        if ((value == Boolean.TRUE) || childless) {
            value = Boolean.TRUE;
        } else {
            value = Boolean.FALSE;
        }
        childElementFields.put(this, value);
        
        return ContentType.ELEMENT_ONLY;
    }
    
    //--------------------------------------------------------------
    
    private static enum Mix {
        /**
         * Order matters: scanMix keeps the higher ordinal when it combines the branches of a
         * choice, so OTHER dominates and EMPTY yields to anything.
         */
        EMPTY, TEXT, ELEMENT_ONLY, MIXED, OTHER
    };
    
    /**
     * Returns MIXED2 when the content without attributes is nullable and is either text or an
     * interleave whose parts are only empty, text, skippable repeated elements or repeated
     * text-or-element choices, with at least one text part; otherwise returns OTHER.
     */
    private ContentType getMixedContentType() {
        // Text & element content
        
        Pattern content = pattern; // ok if not attributeFields.length > 0 below.
        
        if (attributeFields.length > 0) {
            // When the pattern's attributesSeparatedFromElements() value exceeds 2, the content is
            // given up as OTHER; otherwise the attributes are stripped before the checks below.
            if (content.attributesSeparatedFromElements() > 2) {
                return ContentType.OTHER;
            }
            
            content = content.withoutAttributes(builder);
        }
        
        // Mixed content must accept an element with no children, so non-nullable content is OTHER.
        if (!content.nullable) {
            return ContentType.OTHER;
        }
        
        if (content == TextPattern.INSTANCE) {
            // (text)
            
            return ContentType.MIXED2;
        }
        
        PatternList interleaved = new PatternList();
        
        // Occurrence.which yields the operator around the content and the pattern beneath it; an
        // interleave is split into its parts, and any other content is the only part.
        Occurrence occurrence = Occurrence.which(content);
        if (occurrence.pattern instanceof InterleavePattern) {
            ((InterleavePattern) occurrence.pattern).getInterleaved(interleaved);
        } else {
            interleaved.add(content);
        }
        
        boolean text = false;
        int i;
        
        // Each part must pass; break loop leaves i below interleaved.size, which the test after
        // the loop reads as failure.
        loop:
        for (i = 0; i < interleaved.size; i++) {
            Pattern pat = interleaved.list[i];
            
            Mix mix = scanMix(pat);
            switch (mix) {
            case EMPTY:
                break;
            case TEXT:
                text = true;
                break;
            // An element part passes only when it may occur zero times: zeroOrMore, or oneOrMore
            // over a nullable pattern. Example: interleave(text, zeroOrMore(element a)) reaches
            // the end with text set and gives MIXED2, while interleave(text, element a) stops here
            // and gives OTHER.
            case ELEMENT_ONLY:
                occurrence = Occurrence.which(pat);
                if (occurrence.occurrence == Occurrence.Op.ZERO_OR_MORE ||
                    (occurrence.occurrence == Occurrence.Op.ONE_OR_MORE &&
                     occurrence.pattern.nullable)) {
                    break;
                }
                break loop;
            // A text-or-element choice passes only when repeated, and it counts as the text part.
            case MIXED:
                occurrence = Occurrence.which(pat);
                if (occurrence.occurrence == Occurrence.Op.ZERO_OR_MORE ||
                    occurrence.occurrence == Occurrence.Op.ONE_OR_MORE) {
                    text = true;
                    break;
                }
                break loop;
            default:
                break loop; // OTHER
            }
        }
        
        // Both conditions are needed: every part passed, and some part allowed text. An interleave
        // made only of repeated elements gives OTHER.
        if (text && i == interleaved.size) {
            return ContentType.MIXED2;
        }
        
        return ContentType.OTHER;
    }
    
    // Classifies pat as empty, text, element, mixed or other content.
    private static final Mix scanMix(Pattern pat) {
        if (pat == EmptyPattern.INSTANCE) {
            return Mix.EMPTY;
        } else if (pat == TextPattern.INSTANCE) {
            return Mix.TEXT;
        } else if (pat instanceof ElementField) {
            // Do not actually check that pat corresponds to this.
            return Mix.ELEMENT_ONLY;
        } else if (pat instanceof OneOrMorePattern) {
            // oneOrMore is looked through here; the caller judges the repetition through
            // Occurrence.which.
            return scanMix(((OneOrMorePattern) pat).pattern);
        } else if (pat instanceof ChoicePattern) {
            ChoicePattern choice = (ChoicePattern) pat;
            Mix mix1 = scanMix(choice.pattern1);
            Mix mix2 = scanMix(choice.pattern2);
            
            if ((mix1 == Mix.TEXT && mix2 == Mix.ELEMENT_ONLY) ||
                (mix1 == Mix.ELEMENT_ONLY && mix2 == Mix.TEXT)) {
                // (text | element), mixed content
                return Mix.MIXED;
            }
            
            // Otherwise the higher-ranked kind wins. For example, choice(empty, text) gives TEXT,
            // and a choice with a group branch gives OTHER.
            return (mix1.ordinal() >= mix2.ordinal()) ? mix1 : mix2;
        } else {
            return Mix.OTHER;
        }
    }

    //----------------------------------------------------------------

    private static final void checkAmbiguity(Field[] fields, ArrayList<Field> others, IdentityHashMap<Field,Field[]> ambiguousFields) {
        // For each field, collects every other field in the same array that may match the same
        // name and stores them under that field; a field with no rival gets no entry. Example:
        // with a, b and a name class w containing a but not b, a lists w, w lists a, and b has no
        // entry.
        int count = fields.length;
        
        for (int i = 0; i < count; i++) {
            Field field = fields[i];
            Name fieldName = field.getFieldName();
            
            // others is reused for every field, so it is cleared first, and its contents are
            // copied into a fresh array before the next field.
            others.clear();
            
            for (int j = 0; j < count; j++) {
                if (j != i) {
                    Field other = fields[j];
                    Name otherName = other.getFieldName();
                    
                    // WARNING: Since attribute names and element names are
                    // cached, we can test attribute field names against
                    // element field names using reference equality.
                    
                    if (fieldName != null) {
                        if (otherName != null) {
                            if (fieldName == otherName) {
                                others.add(other);
                            }
                        } else {
                            if (other.getFieldNameClass().containsName(fieldName)) {
                                others.add(other);
                            }
                        }
                    } else {
                        // A null field name means the field is described only by its name class: a
                        // name class is tested against a single name with containsName, and two
                        // name classes go to OverlapDetector.
                        if (otherName != null) {
                            if (field.getFieldNameClass().containsName(otherName)) {
                                others.add(other);
                            }
                        } else {
                            NameClass fieldNameClass = field.getFieldNameClass();
                            NameClass otherNameClass = other.getFieldNameClass();
                            
                            if (OverlapDetector.overlap((NameClassBase) fieldNameClass,
                                                        (NameClassBase) otherNameClass)) {
                                others.add(other);
                            }
                        }
                    }
                }
            }
            
            int othersCount = others.size();
            if (othersCount > 0) {
                Field[] array = new Field[othersCount];
                others.toArray(array);
                ambiguousFields.put(field, array);
            }
        }
    }

    //----------------------------------------------------------------
    
    public boolean samePatternAs(Pattern peer, PatternStack done) {
        // Element fields are the same when their name classes are equal and their contents compare
        // the same. done holds pairs under comparison, two entries per pair, so a pair met again
        // inside recursive content is taken as equal instead of looping.
        if (peer != null && (peer instanceof ElementField)) {
            ElementField other = (ElementField) peer;
            if (!nameClass.equals(other.nameClass)) {
                return false;
            }
            
            Pattern[] list = done.list;
            for (int i = done.size-2; i >= 0; i -= 2) {
                if (list[i] == this && list[i+1] == peer) {
                    return true;
                }
            }
            
            // The pair stays on done only while the contents are compared, and pop2 removes it
            // whatever the result.
            done.push(this, peer);
            boolean result = samePattern(pattern, other.pattern, done);
            done.pop2();
            return result;
        } else {
            return false;
        }
    }
    
    public void toString(int pad, NamespaceToPrefixes nsPrefixes, StringBuilder result) {
        // Only an element printed into an empty buffer shows its content; nested elements print
        // ..., so recursive grammars still give finite text.
        boolean topLevel = (result.length() == 0);
        // A pad of -1 means single-line output, with no newlines or indentation.
        if (!topLevel) pad = -1; // no pad unless top level
        
        result.append("element ");
        nameClass.toLabel(false, nsPrefixes, result); // declare element name
        result.append(" {");
        if (pad >= 0) { result.append('\n'); indent(pad + 2, result); }
        
        if (topLevel) {
            pattern.toString((pad >= 0 ? pad + 2 : -1), nsPrefixes, result);
        } else {
            result.append("...");
        }
        
        if (pad >= 0) { result.append('\n'); indent(pad, result); }
        result.append("}");
    }
    
    public int hashCode() {
        // Consistent with equals, which compares pattern by reference, just as identityHashCode
        // hashes it.
        return nameClass.hashCode() ^ System.identityHashCode(pattern);
    }
    
    public boolean equals(Object o) {
        if (o != null && (o instanceof ElementField)) {
            ElementField other = (ElementField) o;
            return nameClass.equals(other.nameClass) &&
                   pattern == other.pattern;
        }
        
        return false;
    }
    
    // Pattern
    
    public Pattern elementDeriv(ElementField element, Builder builder) {
        // Only this very field object is consumed to empty; any other field, even an equal one, is
        // not allowed.
        return (element == this) ?
               EmptyPattern.INSTANCE : NotAllowedPattern.INSTANCE;
    }
    
    /**
     * The name test decides unless the enclosing element's map lists rivals for this field. In
     * that case matchContent must accept the element, and if a rival accepts it too, a full
     * Matcher run over this field's content decides. On success out[0] receives this field and
     * empty is returned; every failure gives NotAllowedPattern.
     */
    public Pattern elementDeriv(Element element, IdentityHashMap<Field,Field[]> ambiguousFields, boolean isPartial, FieldBase[] out, Builder builder) {
        if (nameClass.containsName(element.getName())) {
            // The parameter is the enclosing element's map, keyed by this child field, whereas
            // this.ambiguousFields below serves this element's own content.
            if (ambiguousFields != null) {
                Field[] others = ambiguousFields.get(this);
                
                if (others != null) {
                    if (!matchContent(element)) {
                        return NotAllowedPattern.INSTANCE;
                    }
                    
                    boolean more = false;
                    for (Field other : others) {
                        // Rivals of an element field come only from childElementFields, so the
                        // cast holds.
                        if (((ElementField) other).matchContent(element)) {
                            more = true;
                            break;
                        }
                    }
                    
                    if (more) {
                        // Check more precisely (regexp backtracking).
                        Structure tmp = new Structure();
                        if (!Matcher.match(pattern, this.ambiguousFields, element, isPartial, tmp, builder)) {
                            return NotAllowedPattern.INSTANCE;
                        }
                    }
                }
            }
            
            out[0] = this;
            return EmptyPattern.INSTANCE;
        }
        
        return NotAllowedPattern.INSTANCE;
    }
    
    /**
     * A quick check that ignores order and counts: each attribute and child element must match
     * some field by name and fixed value, each required field must be seen, and text must fit the
     * content type.
     */
    private boolean matchContent(Element element) {
        // Check attribute fields.
        
        int count = attributeFields.length;
        
        if (count > 0) {
            // Cloned so the stored flags stay intact; an entry becomes false once some attribute
            // matches that field.
            boolean[] unmatched = attributeIsRequired.clone();
            
            if (element.getAttributeCount() > 0) {
                for (Iterator it = element.getAttributes(); it.hasNext(); ) {
                    Attribute att = (Attribute) it.next();
                    Name name = att.name;
                    
                    boolean ok = false;
                    
                    for (int i = 0; i < count; i++) {
                        AttributeField field = attributeFields[i];
                        
                        // A name match with a different fixed value does not fail at once; later
                        // fields that also match the name are still tried.
                        if (field.nameClass.containsName(name)) {
                            ok = true; // not an error
                            
                            if (field.fixedValue != null) {
                                if (!sameFixedValue(att, field)) {
                                    ok = false;
                                }
                            }
                            
                            if (ok) {
                                unmatched[i] = false;
                                break;
                            }
                        }
                    }
                    
                    if (!ok) {
                        return false;
                    }
                }
            }
            
            // Fail if a required attribute is missing.
            
            for (int i = 0; i < count; i++) {
                if (unmatched[i]) {
                    return false;
                }
            }
        } else {
            // Error if element has attributes.
            if (element.getAttributeCount() > 0) {
                return false;
            }
        }

        // Check element fields/data type.
        
        if (dataType != null) {
            // With a datatype, the text must parse and, when a fixed value exists, equal it; child
            // elements are not examined, and null text fails.
            String value = element.getText();
            if (value == null) {
                return false;
            }
            
            Data tmp;
            try {
                tmp = dataType.parseData(value, element,
                                         UncheckedUnparsedEntities.INSTANCE);
            } catch (DataFormatException e) {
                return false;
            }
            
            if (fixedValue != null) {
                if (!fixedValue.equals(tmp)) {
                    return false;
                }
            }
        } else {
            count = childElementFields.length;
            // Cloned for the same reason as the attribute flags; unmatched required children fail
            // below.
            boolean[] unmatched = childElementIsRequired.clone();
            boolean hasText = false;
            
            Node child = element.getFirstChild();
            for ( ; child != null; child = child.getNextSibling()) {
                switch (child.getType()) {
                case TEXT:
                    // Whitespace-only text is ignored; other text is allowed only for the content
                    // types checked after the loop.
                    if (!((Text) child).isXMLSpace()) {
                        hasText = true;
                    }
                    
                    break;
                case ELEMENT:
                    Element elem = (Element) child;
                    Name name = elem.getName();
                    
                    boolean ok = false;
                    
                    for (int i = 0; i < count; i++) {
                        ElementField field = childElementFields[i];
                        
                        if (field.nameClass.containsName(name)) {
                            ok = true; // not an error
                            
                            if (field.fixedValue != null) {
                                if (!sameFixedValue(elem, field)) {
                                    ok = false;
                                }
                            }
                            
                            if (ok) {
                                unmatched[i] = false;
                                break;
                            }
                        }
                    }
                    
                    if (!ok) {
                        return false;
                    }
                    
                    break;
                // Other node kinds, such as comments, are skipped.
                default:
                    break;
                }
            }
            
            // Check if text vs. contentType is compatible.
            if (hasText) {
                switch (contentType) {
                case MIXED1:
                case MIXED2:
                case OTHER:
                    break;
                default:
                    return false;
                }
            }

            // Fail if a required child element is missing.
            
            for (int i = 0; i < count; i++) {
                if (unmatched[i]) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Parses the attribute value with the field's datatype and compares it with the field's fixed
     * value; a parse error counts as a mismatch.
     */
    private static final boolean sameFixedValue(Attribute att, AttributeField field) {
        Data value;
        try {
            value = field.dataType.parseData(att.value, att.element,
                                             UncheckedUnparsedEntities.INSTANCE);
        } catch (DataFormatException e) {
            return false;
        }
        
        if (!field.fixedValue.equals(value)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * The same test for a child element's text; null text never matches.
     */
    private static final boolean sameFixedValue(Element elem, ElementField field) {
        String value = elem.getText();
        if (value == null) {
            return false;
        }
        
        Data data;
        try {
            data = field.dataType.parseData(value, elem,
                                            UncheckedUnparsedEntities.INSTANCE);
        } catch (DataFormatException e) {
            return false;
        }
        
        if (!field.fixedValue.equals(data)) {
            return false;
        }
        
        return true;
    }
    
    // ElementType
    
    public ContentType getElementContentType() {
        return contentType;
    }
    
    public DataType getElementDataType() {
        return dataType;
    }
    
    public Object getElementFixedValue() {
        return fixedValue;
    }
    
    public Object getElementDefaultValue() {
        // Schema. Irrelevant.
        return null;
    }
    
    public Field[] getAttributeFields() {
        return attributeFields;
    }
    
    /**
     * Clears fields, then adds every attribute field that can carry name: single-named fields by
     * reference equality, the others by their name class. Overlapping fields are all added.
     */
    public void getAttributeFields(Name name, List<Field> fields) {
        fields.clear();
        
        for (Field field : attributeFields) {
            Name fieldName = field.getFieldName();
            
            if (fieldName != null) {
                if (name == fieldName) {
                    fields.add(field);
                }
            } else {
                if (field.getFieldNameClass().containsName(name)) {
                    fields.add(field);
                }
            }
        }
    }
    
    /**
     * Looks the field up by reference; a field not belonging to this element is reported as not
     * required.
     */
    public boolean isRequiredAttribute(Field field) {
        for (int i = 0, count = attributeFields.length; i < count; i++) {
            if (attributeFields[i] == field) {
                return attributeIsRequired[i];
            }
        }
        
        return false;
    }
    
    public Data getAttributeDefaultValue(Name name) {
        // Only a field whose single name is the same reference as name is consulted, and the first
        // one wins; fields known only by a name class give no default here.
        for (AttributeField field : attributeFields) {
            if (name == field.getFieldName()) {
                return field.getAttributeDefaultValue();
            }
        }
        
        return null;
    }
    
    public Field[] getChildElementFields() {
        return childElementFields;
    }
    
    /**
     * Same lookup as getAttributeFields(Name, List), over the child element fields.
     */
    public void getChildElementFields(Name name, List<Field> fields) {
        fields.clear();
        
        for (Field field : childElementFields) {
            Name fieldName = field.getFieldName();
            
            if (fieldName != null) {
                if (name == fieldName) {
                    fields.add(field);
                }
            } else {
                if (field.getFieldNameClass().containsName(name)) {
                    fields.add(field);
                }
            }
        }
    }
    
    //----------------------------------------------------------------
    
    public boolean canCheckAttributeStructure() {
        // Reports false, though checkAttributeStructure and checkElementStructure both run the
        // same whole-pattern match over attributes and elements together.
        return false;
    }
    
    public boolean checkStructure(Field[] fields, int offset, Item[] items, int count) {
        // Unlike getStructure, no ambiguity map is passed to Matcher here.
        return Matcher.match(pattern, fields, offset,
                             items, count,
                             builder);
    }
    
    public boolean checkAttributeStructure(Field[] fields, int offset, Item[] items, int count) {
        return checkStructure(fields, offset, items, count);
    }
    
    public boolean checkElementStructure(Field[] fields, int offset, Item[] items, int count) {
        return checkStructure(fields, offset, items, count);
    }
    
    public boolean getStructure(Attribute[] atts, int attsOffset, Node[] content, int contentOffset, boolean partial, Structure result) {
        // Fills result from the attributes and content nodes at the given offsets. This element's
        // ambiguity map, null when there is no overlap, lets Matcher tell apart children whose
        // names overlap.
        return Matcher.match(pattern, ambiguousFields, atts, attsOffset,
                                                       content, contentOffset,
                             partial, result,
                             builder);
    }
    
    public boolean getStructure(Element elem, boolean partial, Structure result) {
        return Matcher.match(pattern, ambiguousFields, elem, partial, result, builder);
    }
    
    public boolean getAttributeStructure(Attribute[] atts, int attsOffset, Node[] content, int contentOffset, boolean partial, Structure result) {
        return getStructure(atts, attsOffset, content, contentOffset, partial, result);
    }
    
    public boolean getAttributeStructure(Element elem, boolean partial, Structure result) {
        return getStructure(elem, partial, result);
    }
    
    public boolean getElementStructure(Attribute[] atts, int attsOffset, Node[] content, int contentOffset, boolean partial, Structure result) {
        return getStructure(atts, attsOffset, content, contentOffset, partial, result);
    }
    
    public boolean getElementStructure(Element elem, boolean partial, Structure result) {
        return getStructure(elem, partial, result);
    }
    
    public AttributeType getAttributeType(Field field, Name name) {
        // Field does not mutate.
        return (AttributeField) field;
    }
    
    public ElementType getChildElementType(Field field, Name name) {
        // Field does not mutate.
        return (ElementField) field;
    }
    
    public ElementType getChildElementType(Field field, Element elem) {
        // Field does not mutate.
        return (ElementField) field;
    }
    
    //----------------------------------------------------------------
    
    public static final int TEST_CREATE_INSTANCE = 0x40000000;
    
    public Element createInstance(Name name, int testOptions) {
        // expand puts this field at index 0 and ends each expanded element with a CommentItem, so
        // building starts at index 1. If expansion fails, the bare element is returned. The fixed
        // value is written before initText, which may add a text child to content that can hold
        // text.
        Element result = new Element(name);
        
        ItemList itemList = new ItemList();
        if (!expand(testOptions, itemList)) {
            return result;
        }
        
        initElement(testOptions, itemList.list, 1, itemList.size, result);
        
        if (fixedValue != null) {
            initFixedValue(this, result);
        }
        
        initText(this, testOptions, result);
        return result;
    }
    
    /**
     * Consumes items from offset up to the CommentItem that closes result and returns that index,
     * so the caller's i++ steps past it. Example: [E, att, F, text, end, end] from offset 1 puts
     * att on E and recurses for F at 3, which appends text and returns 4; the outer loop then
     * stops at 5 and returns 5.
     */
    private int initElement(int testOptions, Item[] list, int offset, int length, Element result) {
        int i = offset;
        
        for ( ; i < length; i++) {
            Item item = list[i];
            
            if (item == TextItem.INSTANCE) {
                Text text = new Text();
                
                if ((testOptions & TEST_CREATE_INSTANCE) != 0) {
                    text.setText("#text");
                }
                
                result.appendChild(text);
                continue;
            }
            
            if (item == CommentItem.INSTANCE) {
                break;
            }
            
            if (item instanceof AttributeField) {
                AttributeField attField = (AttributeField) item;
                Name attName = attField.nameClass.getInstance();
                
                String attValue = null;
                // If testOptions bit 0x20 is set, the value is empty. Otherwise bit 2 gives
                // ID-typed attributes a generated unique id. Failing both, a fixed value is
                // formatted, and any other attribute gets ???.
                if ((testOptions & 0x20) != 0) {
                    attValue = "";
                } else if ((testOptions & 2) != 0) {
                    if (attField.dataType instanceof IDType) {
                        attValue = DocumentTypeUtil.generateUniqueId();
                    }
                }
                
                if (attValue == null) {
                    if (attField.fixedValue != null) {
                        attValue = attField.fixedValue.formatData(null);
                    } else {
                        attValue = "???";
                    }
                }
                
                // When getInstance returns null, the attribute is left out.
                if (attName != null) {
                    result.putAttribute(attName, attValue);
                }
            } else {
                ElementField elemField = (ElementField) item;
                Name elemName = elemField.nameClass.getInstance();
                
                // The child is built even when getInstance returns null, so its items are still
                // consumed and i lands on its closing marker; such a child is then not appended.
                Element child = new Element((elemName != null) ?
                                            elemName : Name.get("x"));
                
                i = initElement(testOptions, list, i + 1, length,
                                child);
                
                if (elemName != null) {
                    if (elemField.fixedValue != null) {
                        // Need to search for text node in child...
                        initFixedValue(elemField, child);
                    }
                    
                    initText(elemField, testOptions, child);
                    result.appendChild(child);
                }
            }
        }
        
        return i;
    }
    /**
     * Writes the formatted fixed value only when the element has exactly one text child; with none
     * or several, the element is left unchanged.
     */
    private static final void initFixedValue(ElementField elemField, Element child) {
        Text textChild = null;
        
        for (Node grandchild = child.getFirstChild(); grandchild != null; 
        grandchild = grandchild.getNextSibling()) {
            if (grandchild instanceof Text) {
                if (textChild != null) {
                    // Already has one text child element.
                    textChild = null;
                    break;
                } else {
                    textChild = (Text) grandchild;
                }
            }
        }
        
        if (textChild != null) {
            // Can set fixed value.
            textChild.setText(elemField.fixedValue.formatData(null));
        }
    }
    private static final void initText(ElementField elemField, int testOptions, Element child) {
        // If elemField may contain text, elemField must has a child
        // node [of any kind].
        
        switch (elemField.contentType) {
        case DATA:
        case MIXED1: // cannot decide...
        case MIXED2:
        case OTHER:
            {
                // Only an element with no content gets a text node, empty or #text under
                // TEST_CREATE_INSTANCE; OTHER content with attributes is left empty.
                if (child.hasNoContent()) {
                    if ((elemField.contentType == ContentType.OTHER &&
                         child.getAttributeCount() > 0)) {
                        // Do not add an extra text (aka a separator).
                    } else {
                        Text text = new Text();
                        
                        if ((testOptions & TEST_CREATE_INSTANCE) != 0) {
                            text.setText("#text");
                        }
                        
                        child.appendChild(text);
                    }
                }
            }
            break;
        default:
            break;
        }
    }
    
    //----------------------------------------------------------------

    protected int getComplexity(boolean flat) {
        // Example: an element with the single name title scores 200 + 5 = 205; any other name
        // class adds 1000 instead. Only the flat form adds the content's own score, computed
        // non-flat.
        int value = 200;
        
        if (nameClass instanceof SingleNameClass) {
            value += ((SingleNameClass) nameClass).name.localPart.length();
        } else {
            value += 1000;
        }
        
        if (flat) {
            value += pattern.getComplexity(false);
        }
        
        return value;
    }

    protected boolean expand(int testOptions, ItemList itemList) {
        // If testOptions bit 4 is clear, only the outermost call, on an empty list, adds items;
        // nested element fields add nothing and report success. Otherwise this field is pushed,
        // its content expanded, and a CommentItem appended as its closing marker.
        if ((testOptions & 4) != 0 ||
            itemList.size == 0) {
            // Expanding an element inside itself would not terminate, so it fails instead.
            if (!checkRecursion(itemList, this)) {
                return false;
            }
            
            int size = itemList.size;
            
            itemList.add(this);
            
            if (!pattern.expand(testOptions, itemList)) {
                // On failure, the items added for this element are dropped, so the list is as it
                // was before the call.
                itemList.setSize(size);
                return false;
            }
            
            itemList.add(CommentItem.INSTANCE);
        }
        
        return true;
    }
    
    /**
     * Walks backwards to find the elements still open at the end of the list. Each CommentItem
     * closes one element, so an ElementField met while depth is positive is a closed sibling, and
     * one met at depth zero is an open ancestor. Example: [A, B, end] checked for A: end makes
     * depth 1, B brings it to 0, A is an open ancestor, so false.
     */
    private static boolean checkRecursion(ItemList itemList, ElementField element) {
        int depth = 0;
        
        for (int i = itemList.size-1; i >= 0; i--) {
            Item item = itemList.list[i];
            
            if (item == CommentItem.INSTANCE) {
                ++depth;
            } else {
                if (item instanceof ElementField) {
                    if (depth > 0) {
                        --depth;
                    } else {
                        if (item == element) {
                            return false;
                        }
                    }
                }
            }
        }
        
        return true;
    }
    
    public boolean isAmbiguousField(Field field) {
        // Both lookups read a null map as no ambiguity, as prepare leaves it when nothing
        // overlaps.
        return ambiguousFields != null && ambiguousFields.containsKey(field);
    }
    
    public boolean hasAmbiguousFields() {
        return ambiguousFields != null;
    }
}
