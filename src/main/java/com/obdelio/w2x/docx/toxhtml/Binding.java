/*
 * Maps element-name patterns to reflective handler methods, indexed by each pattern's last name so
 * a lookup only tests patterns that could match.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

import java.lang.reflect.Method;
import java.util.Map;

final
class Binding
{
	public static void bind(BasicPattern pattern, Method m,
		Map<Name, Binding[]> table)
	{
		Binding b = new Binding(pattern, m);

		Name last = pattern.names[pattern.names.length - 1];
		Binding[] a = table.get(last);
		if (a == null) {
			a = new Binding[] {b};
		} else {
			// Appending keeps registration order, which getMethod uses as priority.
			a = ArrayUtil.append(a, b);
		}
		table.put(last, a);
	}

	public final BasicPattern pattern;
	public final Method method;

	public Binding(BasicPattern pattern, Method method)
	{
		this.pattern = pattern;
		this.method = method;
	}

	public static Method getMethod(Map<Name, Binding[]> table, Element e)
	{
		Binding[] a = table.get(e.getName());
		if (a != null) {
			for (Binding b : a) {
				// The first matching pattern wins; null means no binding applies.
				if (b.pattern.matches(e)) {
					return b.method;
				}
			}
		}

		return null;
	}
}
