/*
 * Turns a pattern spec into a regex Matcher, caching each compiled spec in a lock-guarded static
 * map.
 */
package com.obdelio.w2x.processor;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
@exclude
*/
final class Util
{
	private Util() {}

	// -----------------------------------------------------------------

	private static final HashMap<String, Pattern> specToPattern =
		new HashMap<String, Pattern>();

	public static Matcher toMatcher(String spec)
	{
		int lastIndex = spec.length()-1;
		if (lastIndex < 2)
		{
			return null;
		}

		Pattern pattern = null;

		if (spec.charAt(0) == '^' && spec.charAt(lastIndex) == '$')
		{
			synchronized (specToPattern)
			{
				pattern = specToPattern.get(spec);
				if (pattern == null)
				{
					try
					{
						pattern = Pattern.compile(spec);
						specToPattern.put(spec, pattern);
					}
					catch (PatternSyntaxException ex)
					{
					}
				}
			}
		}
		else if (spec.charAt(0) == '/' && spec.charAt(lastIndex) == '/')
		{
			synchronized (specToPattern)
			{
				pattern = specToPattern.get(spec);
				if (pattern == null)
				{
					try
					{
						// "/a+/" compiles "a+" but is cached under "/a+/"; invalid patterns stay
						// uncached and yield null.
						pattern = Pattern.compile(spec.substring(1, lastIndex));
						specToPattern.put(spec, pattern);
					}
					catch (PatternSyntaxException ex)
					{
					}
				}
			}
		}

		// The matcher is bound to an empty string, so callers must reset it with their input;
		// specs in neither form return null.
		return (pattern == null) ? null : pattern.matcher("");
	}
}
