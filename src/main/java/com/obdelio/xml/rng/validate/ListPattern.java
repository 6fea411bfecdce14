/*
 * Matches a whole text value against a list pattern. The value is split into tokens, the inner
 * pattern is derived over them, and the outcome is reduced to empty or notAllowed.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

final class ListPattern extends AnyDataPattern {
	public Pattern pattern;

	public ListPattern(Pattern pattern) {
		this.pattern = pattern;
	}

	public ListPattern() {
	}

	/* abstract */ public boolean samePatternAs(Pattern p, PatternStack context) {
		return p != null && p instanceof ListPattern && 
			samePattern(pattern, ((ListPattern) p).pattern, context);
	}

	/* abstract */ public void toString(int indentation,
					     NamespaceToPrefixes npm, 
					     StringBuilder buffer) {
		buffer.append("list {");

		// A negative indentation means single-line output, so no newline or indent is written.
		if (indentation >= 0) {
			buffer.append('\n');
			indent(indentation + 2, buffer);
		}

		pattern.toString(indentation >= 0 ? indentation + 2 : -1, npm, buffer);

		if (indentation >= 0) {
			buffer.append('\n');
			indent(indentation, buffer);
		}

		buffer.append('}');
	}

	/**
	 * Hash and equality use the identity of the inner pattern, so two list patterns are equal only
	 * when they wrap the same pattern object.
	 */
	public int hashCode() {
		return System.identityHashCode(pattern);
	}

	public boolean equals(Object o) {
		if (o == null || !(o instanceof ListPattern))
			return false;

		return pattern == ((ListPattern) o).pattern;
	}

	/* abstract */ public Pattern textDeriv(String stringValue,
						PrefixToNamespace ptm,
						UnparsedEntities ues,
						Builder builder) {
		Pattern p = pattern.listDeriv(XMLText.splitList(stringValue), 
					      ptm, ues,
					      builder);

		// The list matches only if the tokens leave a nullable pattern; the caller gets one of two
		// singletons, a full match or a failure, and never a partial token state.
		if (p.nullable)
			return EmptyPattern.INSTANCE;
		else
			return NotAllowedPattern.INSTANCE;
	}
}
