/*
 * Builds group, interleave, choice and oneOrMore patterns, applying simplifications, and keeps one
 * canonical instance per operand combination. Each lookup sets the operands of a reusable probe
 * and queries a HashMap keyed by that kind's equals and hashCode. On a miss it stores a freshly
 * built instance, never the probe. Choices are also simplified by dropping alternatives that
 * already appear, compared by identity. The probes and the scratch choices map are shared fields,
 * so calls on one Builder must not overlap.
 */
package com.obdelio.xml.rng.validate;

import java.util.HashMap;
import java.util.IdentityHashMap;

final class Builder {

    /**
     * Canonical instances of each kind, each one mapped to itself.
     */
    private HashMap<GroupPattern,GroupPattern> groupPatterns =
	new HashMap<GroupPattern,GroupPattern>();
    private HashMap<InterleavePattern,InterleavePattern> interleavePatterns =
	new HashMap<InterleavePattern,InterleavePattern>();
    private HashMap<ChoicePattern,ChoicePattern> choicePatterns =
	new HashMap<ChoicePattern,ChoicePattern>();
    private HashMap<OneOrMorePattern,OneOrMorePattern> oneOrMorePatterns =
	new HashMap<OneOrMorePattern,OneOrMorePattern>();

    // ====================================================================

    private GroupPattern groupProbe = new GroupPattern();
    /**
     * Reusable lookup keys, like groupProbe above, overwritten on every call.
     */
    private InterleavePattern interleaveProbe = new InterleavePattern();
    private ChoicePattern choiceProbe = new ChoicePattern();
    private OneOrMorePattern oneOrMoreProbe = new OneOrMorePattern();

    /**
     * Scratch identity set for makeChoice, cleared after each use.
     */
    private IdentityHashMap<Pattern, Pattern> choices =
	new IdentityHashMap<Pattern,Pattern>();

    // ====================================================================

    public Pattern makeGroup(Pattern pattern1, Pattern pattern2) {
        // Same as makeInterleave().

	if (pattern1 == EmptyPattern.INSTANCE) {
	    // Empty is the identity for sequencing and notAllowed absorbs it; for example,
	    // group(empty, p) gives p and group(p, notAllowed) gives notAllowed.
	    return pattern2;
	} else if (pattern2 == EmptyPattern.INSTANCE) {
	    return pattern1;
	} else if (pattern1 == NotAllowedPattern.INSTANCE ||
		   pattern2 == NotAllowedPattern.INSTANCE) {
	    return NotAllowedPattern.INSTANCE;
	} else {
	    // The probe must carry the operands before get, because equals and hashCode read them.
	    groupProbe.pattern1 = pattern1;
	    groupProbe.pattern2 = pattern2;

	    GroupPattern group = groupPatterns.get(groupProbe);

	    if (group == null) {
		group = new GroupPattern(pattern1, pattern2);
		groupPatterns.put(group, group);
	    }

	    return group;
	}
    }

    public Pattern makeInterleave(Pattern pattern1, Pattern pattern2) {
        // Same as makeGroup().

	if (pattern1 == EmptyPattern.INSTANCE) {
	    return pattern2;
	} else if (pattern2 == EmptyPattern.INSTANCE) {
	    return pattern1;
	} else if (pattern1 == NotAllowedPattern.INSTANCE ||
		   pattern2 == NotAllowedPattern.INSTANCE) {
	    return NotAllowedPattern.INSTANCE;
	} else {
	    interleaveProbe.pattern1 = pattern1;
	    interleaveProbe.pattern2 = pattern2;

	    InterleavePattern interleave = interleavePatterns.get(interleaveProbe);

	    if (interleave == null) {
		interleave = new InterleavePattern(pattern1, pattern2);
		interleavePatterns.put(interleave, interleave);
	    }

	    return interleave;
	}
    }

    public Pattern makeChoice(Pattern pattern1, Pattern pattern2) {
	if (pattern1 == pattern2) {
	    // Exactly the same pattern.
	    return pattern1;
	} else if (pattern1 == NotAllowedPattern.INSTANCE) {
	    // NotAllowed is the identity for choice.
	    return pattern2;
	} else if (pattern2 == NotAllowedPattern.INSTANCE) {
	    return pattern1;
	}

	if (!(pattern1 instanceof ChoicePattern)) {
	    // pattern1 may be redundant.
	    if (containsChoice(pattern2, pattern1)) {
		// pattern1 is already one of pattern2's alternatives (the same instance), so the choice
		// adds nothing.
		return pattern2;
	    }
	} else if (!(pattern2 instanceof ChoicePattern)) {
	    // pattern2 may be redundant.
	    if (containsChoice(pattern1, pattern2)) {
		return pattern1;
	    }
	} else {
	    // Remove from pattern2 the choices already found in
	    // pattern1.

	    collectChoices(pattern1, choices);
	    // For example, with pattern1 (a|b) and pattern2 (b|c), b becomes notAllowed and is
	    // dropped, which leaves pattern2 as c.
	    pattern2 = removeRedundantChoices(choices, pattern2);
	    // Cleared so that the next call starts from an empty set.
	    choices.clear();
	}

	// An empty alternative is redundant when the other one is
	// nullable.
	if (pattern1 == EmptyPattern.INSTANCE && pattern2.nullable) {
	    return pattern2;
	} else if (pattern2 == EmptyPattern.INSTANCE && pattern1.nullable) {
	    return pattern1;
	} else {
	    return doMakeChoice(pattern1, pattern2);
	}
    }

    /**
     * Walks the choice tree and returns true if any leaf is the same instance as pattern.
     */
    private static boolean containsChoice(Pattern choice, Pattern pattern) {
        if (choice instanceof ChoicePattern) {
	    ChoicePattern cp = (ChoicePattern) choice;
	    boolean yes = containsChoice(cp.pattern1, pattern);
	    return yes || containsChoice(cp.pattern2, pattern);
        } else {
	    // Must be exactly the same instance.
	    return choice == pattern;
	}
    }

    /**
     * Adds every non-choice leaf of the tree to set.
     */
    private static void collectChoices(Pattern choice,
				       IdentityHashMap<Pattern,Pattern> set) {
	if (choice instanceof ChoicePattern) {
	    ChoicePattern cp = (ChoicePattern) choice;
	    collectChoices(cp.pattern1, set);
	    collectChoices(cp.pattern2, set);
	} else {
	    set.put(choice, choice);
	}
    }

    /**
     * Rebuilds the choice tree without the leaves found in set. A removed leaf becomes notAllowed
     * and its parent drops it, while an unchanged subtree is returned as it is.
     */
    private Pattern removeRedundantChoices(IdentityHashMap<Pattern,Pattern> set,
					   Pattern pattern) {
        if (pattern instanceof ChoicePattern) {
	    ChoicePattern choice = (ChoicePattern) pattern;

            Pattern pattern1 = removeRedundantChoices(set, choice.pattern1);
	    Pattern pattern2 = removeRedundantChoices(set, choice.pattern2);

	    if (pattern1 == choice.pattern1 &&
		pattern2 == choice.pattern2) {
		return pattern;
	    } else {
                if (pattern1 == NotAllowedPattern.INSTANCE) {
		    return pattern2;
                } else if (pattern2 == NotAllowedPattern.INSTANCE) {
		    return pattern1;
		} else {
		    return doMakeChoice(pattern1, pattern2);
		}
	    }
	} else {
	    if (set.containsKey(pattern)) {
		return NotAllowedPattern.INSTANCE;
	    } else {
		return pattern;
	    }
	}
    }

    private Pattern doMakeChoice(Pattern pattern1, Pattern pattern2) {
	choiceProbe.pattern1 = pattern1;
	choiceProbe.pattern2 = pattern2;

	ChoicePattern choice = choicePatterns.get(choiceProbe);

	if (choice == null) {
	    choice = new ChoicePattern(pattern1, pattern2);
	    choicePatterns.put(choice, choice);
	}

	return choice;
    }

    // ====================================================================

    public Pattern makeOneOrMore(Pattern pattern) {
	// These patterns are fixed points of oneOrMore, so they are returned unchanged.
	if (pattern == EmptyPattern.INSTANCE ||
	    pattern == TextPattern.INSTANCE ||
	    pattern == NotAllowedPattern.INSTANCE ||
	    (pattern instanceof OneOrMorePattern)) {
	    // makeOneOrMore(makeOneOrMore e) = makeOneOrMore e
	    return pattern;
	} else {
	    // As in the other builders, the probe is filled in before lookup and only a new instance
	    // is stored.
	    oneOrMoreProbe.pattern = pattern;

	    OneOrMorePattern oneOrMore = oneOrMorePatterns.get(oneOrMoreProbe);
	    if (oneOrMore == null) {
		oneOrMore = new OneOrMorePattern(pattern);
		oneOrMorePatterns.put(oneOrMore, oneOrMore);
	    }

	    return oneOrMore;
	}
    }
}
