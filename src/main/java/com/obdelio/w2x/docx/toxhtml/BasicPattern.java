/*
 * Parses slash-separated qualified names into a path pattern and tests whether an element and its
 * ancestors end with that path.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;

final
class BasicPattern
{
	public static BasicPattern parse(String pattern, PrefixToNamespace prefixToNamespace)
		throws IllegalArgumentException
	{
		String[] terms;
		int nterms;
		if (pattern.indexOf('/') < 0) {
			terms = new String[] {pattern};
			nterms = 1;
		} else {
			terms = StringUtil.split(pattern, '/');
			nterms = terms.length;
		}

		Name[] names = new Name[nterms];
		for (int i = 0; i < nterms; ++i) {
			Name name = Name.parse(terms[i], true, prefixToNamespace);
			if (name == null) {
				// A term that Name.parse cannot read with the given prefixes rejects the whole
				// pattern.
				throw new IllegalArgumentException("'" + terms[i] + "', not a Name");
			}
			names[i] = name;
		}

		return new BasicPattern(names);
	}

	public final Name[] names;

	public BasicPattern(Name[] names)
	{
		this.names = names;
	}

	public boolean matches(Element e)
	{
		// Walks the names from last to first while climbing parents; w:tbl/w:tr matches a w:tr
		// whose parent is w:tbl, and higher ancestors are not checked.
		for (int i = names.length - 1; i >= 0; --i, e = e.getParentElement()) {
			if (e == null || names[i] != e.getName()) {
				return false;
			}
		}

		return true;
	}
}
