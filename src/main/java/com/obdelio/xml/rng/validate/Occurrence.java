/*
 * Reads a pattern's repetition form. It strips oneOrMore and choice-with-empty wrappers, possibly
 * nested, and reports the innermost pattern together with one combined operator.
 */
package com.obdelio.xml.rng.validate;

final class Occurrence {
	/**
	 * toString gives the compact-syntax suffix, which is empty for ONE.
	 */
	public static enum Op {
		ONE,
		OPTIONAL,
		ZERO_OR_MORE,
		ONE_OR_MORE;

		public String toString() {
			switch (this) {
			case OPTIONAL:
				return "?";
			case ZERO_OR_MORE:
				return "*";
			case ONE_OR_MORE:
				return "+";
			default:
				return "";
			}
		}
	}

	public Pattern pattern;
	public Op occurrence;

	/**
	 * Shared result object for which(): each call overwrites and returns it, so a caller must read
	 * it before the next call.
	 */
	private static Occurrence which = new Occurrence();

	public Occurrence(Pattern pattern, Op occurrence) {
		this.pattern = pattern;
		this.occurrence = occurrence;
	}

	public Occurrence() {
	}

	public static Occurrence which(Pattern pattern) {
		get(pattern, which);
		return which;
	}

	public static void get(Pattern pattern, Occurrence occurrence) {
		doGet(pattern, occurrence);

		// No wrapper was found, so the pattern stands alone with ONE.
		if (occurrence.pattern == pattern)
			return;

		final Op orig = occurrence.occurrence;
		Op qualifier = orig;

		// Each pass strips one more wrapper and merges its operator into qualifier. The same
		// operator twice is kept, ONE leaves the other unchanged, and any other mix becomes
		// zero-or-more. Example: oneOrMore(choice(x, empty)) gives ONE_OR_MORE, then OPTIONAL, so
		// the result is x with ZERO_OR_MORE. The loop ends when the inner pattern has no wrapper.
		while (true) {
			Pattern p = occurrence.pattern;
			doGet(p, occurrence);

			switch (occurrence.occurrence) {
			case OPTIONAL:
				switch (qualifier) {
				case OPTIONAL:
					qualifier = Op.OPTIONAL;
					break;
				case ZERO_OR_MORE:
					qualifier = Op.ZERO_OR_MORE;
					break;
				case ONE_OR_MORE:
					qualifier = Op.ZERO_OR_MORE;
					break;
				case ONE:
					qualifier = Op.OPTIONAL;
					break;
				default:
					break;
				}
				break;
			case ZERO_OR_MORE:
				switch (qualifier) {
				case OPTIONAL:
					qualifier = Op.ZERO_OR_MORE;
					break;
				case ZERO_OR_MORE:
					qualifier = Op.ZERO_OR_MORE;
					break;
				case ONE_OR_MORE:
					qualifier = Op.ZERO_OR_MORE;
					break;
				case ONE:
					qualifier = Op.ZERO_OR_MORE;
					break;
				default:
					break;
				}
				break;
			case ONE_OR_MORE:
				switch (qualifier) {
				case OPTIONAL:
					qualifier = Op.ZERO_OR_MORE;
					break;
				case ZERO_OR_MORE:
					qualifier = Op.ZERO_OR_MORE;
					break;
				case ONE_OR_MORE:
					qualifier = Op.ONE_OR_MORE;
					break;
				case ONE:
					qualifier = Op.ONE_OR_MORE;
					break;
				default:
					break;
				}
				break;
			case ONE:
				occurrence.pattern = p;
				occurrence.occurrence = qualifier;
				return;
			default:
				break;
			}
		}
	}

	private static void doGet(Pattern pattern, Occurrence occurrence) {
		occurrence.pattern = pattern;
		occurrence.occurrence = Op.ONE;

		if (pattern instanceof OneOrMorePattern) {
			OneOrMorePattern p = (OneOrMorePattern) pattern;

			occurrence.pattern = p.pattern;
			occurrence.occurrence = Op.ONE_OR_MORE;
		} else if (pattern instanceof ChoicePattern) {
			ChoicePattern p = (ChoicePattern) pattern;
			Pattern p2 = null;

			// Only a choice with an EmptyPattern.INSTANCE branch counts as optional; the other
			// branch is taken as the content.
			if (p.pattern1 == EmptyPattern.INSTANCE)
				p2 = p.pattern2;
			else if (p.pattern2 == EmptyPattern.INSTANCE)
				p2 = p.pattern1;

			if (p2 != null) {
				// A choice of empty and oneOrMore is read as one zero-or-more in a single step.
				if (p2 instanceof OneOrMorePattern) {
					OneOrMorePattern p3 = (OneOrMorePattern) p2;

					occurrence.pattern = p3.pattern;
					occurrence.occurrence = Op.ZERO_OR_MORE;
				} else {
					occurrence.pattern = p2;
					occurrence.occurrence = Op.OPTIONAL;
				}
			}
		}
	}
}
