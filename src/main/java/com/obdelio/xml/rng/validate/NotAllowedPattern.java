/*
 * Singleton pattern that matches nothing. It is never nullable, and list derivation returns it
 * unchanged. Matcher detects failure by comparing against INSTANCE by reference.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.UnparsedEntities;

import java.util.IdentityHashMap;

final class NotAllowedPattern extends Pattern {
	public static final NotAllowedPattern INSTANCE = new NotAllowedPattern();

	private NotAllowedPattern() {
		super(false);
	}

	/* abstract */ public boolean samePatternAs(Pattern p, 
						    PatternStack context) {
		// Reference comparison is enough because the private constructor allows only one instance.
		return p == INSTANCE;
	}

	/* abstract */ public void toString(int indentation,
					     NamespaceToPrefixes npm,
					     StringBuilder buffer) {
		buffer.append("notAllowed");
	}

	/* abstract */ public Pattern listDeriv(String[] tokens,
						PrefixToNamespace ptm,
						UnparsedEntities ues,
						Builder builder) {
		return this;
	}

	/* abstract */ protected ContentType scan(
					PatternStack context,
					IdentityHashMap<AttributeField, Boolean> memoizedAf,
					IdentityHashMap<ElementField, Boolean> memoizedEf) {
		return ContentType.OTHER;
	}

	/* abstract */ protected int getComplexity(boolean followRefs) {
		// Reports a large fixed complexity, and expand below always refuses.
		return 1000000;
	}

	/* abstract */ protected boolean expand(int maxComplexity, ItemList itemList) {
		return false;
	}
}
