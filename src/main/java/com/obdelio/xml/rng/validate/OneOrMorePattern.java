/*
 * Repetition pattern p+. Its derivatives follow the rule that the derivative of p+ is
 * group(derivative of p, choice(p+, empty)), so after one match the rest may be another p+ or
 * nothing. Each derivative overload applies this rule with its own inner derivation. The other
 * operations delegate to the inner pattern or rebuild a oneOrMore around its result.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.UnparsedEntities;

import java.util.IdentityHashMap;

final class OneOrMorePattern extends Pattern {
	public Pattern pattern;

	public OneOrMorePattern(Pattern pattern) {
		// p+ accepts empty content only when p does.
		super(pattern.nullable);
		this.pattern = pattern;
	}

	public OneOrMorePattern() {
	}

	/* abstract */ public boolean samePatternAs(Pattern p, PatternStack ps) {
		return p != null && p instanceof OneOrMorePattern && 
			samePattern(pattern, ((OneOrMorePattern) p).pattern, ps);
	}

	/* abstract */ public void toString(int indentation,
					     NamespaceToPrefixes npm, 
					     StringBuilder buffer) {
		buffer.append('(');
		// Indentation grows by one for the opening parenthesis; a negative value keeps one-line
		// output.
		pattern.toString(indentation >= 0 ? indentation + 1 : -1, npm, buffer);
		buffer.append(")+");
	}

	public int hashCode() {
		// Hash and equality use the inner pattern's identity, so equal repetitions wrap the same
		// object.
		return System.identityHashCode(pattern);
	}

	public boolean equals(Object o) {
		if (o == null || !(o instanceof OneOrMorePattern))
			return false;

		return pattern == ((OneOrMorePattern) o).pattern;
	}

	/* abstract */ public Pattern attributeDeriv(AttributeField attributeField,
						     Builder builder) {
		// Example: for a+ matched against a, the inner derivative is empty, giving group(empty,
		// choice(a+, empty)), which accepts either more a or nothing.
		return builder.makeGroup(pattern.attributeDeriv(attributeField, 
								builder),
					builder.makeChoice(this, 
							   EmptyPattern.INSTANCE));
	}

	/* abstract */ public Pattern attributeDeriv(Attribute attribute,
						     IdentityHashMap<Field, Field[]> memoizedFields, 
						     FieldBase[] lastFieldHolder,
						     Builder builder) {
		// Same rule as above; lastFieldHolder and memoizedFields are passed through to the inner pattern
		// unchanged.
		return builder.makeGroup(pattern.attributeDeriv(attribute, 
								memoizedFields,
								lastFieldHolder,
								builder),
					builder.makeChoice(this, 
							   EmptyPattern.INSTANCE));
	}

	/* abstract */ public Pattern elementDeriv(ElementField elementField,
						   Builder builder) {
		// Same rule, applied to an already computed element field.
		return builder.makeGroup(pattern.elementDeriv(elementField, builder),
					builder.makeChoice(this, 
							   EmptyPattern.INSTANCE));
	}

	/* abstract */ public Pattern elementDeriv(Element element,
						   IdentityHashMap<Field, Field[]> memoizedFields, 
						   boolean normalizeAndTrim,
						   FieldBase[] lastFieldHolder,
						   Builder builder) {
		// memoizedFields, normalizeAndTrim and lastFieldHolder go straight to the inner pattern,
		// so the inner match reports the field that Matcher records.
		return builder.makeGroup(pattern.elementDeriv(element, 
							      memoizedFields,
							      normalizeAndTrim,
							      lastFieldHolder,
							      builder), 
					builder.makeChoice(this, 
							   EmptyPattern.INSTANCE));
	}

	/* abstract */ public Pattern textDeriv(Builder builder) {
		// Text derivatives follow the same rule, both for the text marker and for a concrete
		// string value.
		return builder.makeGroup(pattern.textDeriv(builder),
					builder.makeChoice(this, 
							   EmptyPattern.INSTANCE));
	}

	/* abstract */ public Pattern textDeriv(String stringValue,
						PrefixToNamespace ptm,
						UnparsedEntities ues,
						Builder builder) {
		return builder.makeGroup(pattern.textDeriv(stringValue, ptm, ues, builder),
					builder.makeChoice(this, 
							   EmptyPattern.INSTANCE));
	}

	/* abstract */ protected Pattern doFactorize(Builder builder,
						     FieldSet fieldSet1,
						     FieldSet fieldSet2,
						     IdentityHashMap<Pattern, Pattern> memoizedPatterns) {
		// Factorizing rewraps the factorized inner pattern in a new oneOrMore made by the builder.
		return builder.makeOneOrMore(pattern.factorize(builder, 
							       fieldSet1, fieldSet2,
							       memoizedPatterns));
	}

	/* abstract */ protected ContentType scan(
					PatternStack context,
					IdentityHashMap<AttributeField, Boolean> memoizedAf,
					IdentityHashMap<ElementField, Boolean> memoizedEf) {
		// The push and pop bracket the inner scan, so the context holds this pattern while its
		// content is scanned and is balanced afterwards.
		context.push(this);
		ContentType contentType = pattern.scan(context, memoizedAf, memoizedEf);
		context.pop();
		return contentType;
	}

	/* abstract */ protected int attributesSeparatedFromElements() {
		// Repetition does not change whether attributes and elements are separated, so the inner
		// answer is returned.
		return pattern.attributesSeparatedFromElements();
	}

	/* abstract */ protected Pattern withoutAttributes(Builder builder) {
		// Attributes are removed inside the repetition, and the repetition itself is kept.
		return builder.makeOneOrMore(pattern.withoutAttributes(builder));
	}

	/* abstract */ protected Pattern findDataPattern() {
		return pattern.findDataPattern();
	}

	/* abstract */ protected int getComplexity(boolean followRefs) {
		// Repetition adds nothing: complexity and expansion are those of the inner pattern, so p+
		// expands as a single p.
		return pattern.getComplexity(followRefs);
	}

	/* abstract */ protected boolean expand(int maxComplexity, ItemList itemList) {
		return pattern.expand(maxComplexity, itemList);
	}
}
