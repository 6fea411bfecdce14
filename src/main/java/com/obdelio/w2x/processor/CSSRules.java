/*
 * Keeps an ordered list of CSSRule objects together with a map from selector to rule. add, remove
 * and clear update both, so each selector appears at most once. Rules can be looked up by
 * position, by exact selector through the map, or through find, which accepts a numeric index, an
 * exact selector or a pattern. put merges declarations into an existing rule with the same
 * selector instead of adding a duplicate.
 */
package com.obdelio.w2x.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

final class CSSRules
{
    /**
     * Rules in output order; all index-based lookups and inserts use this list.
     */
    private final ArrayList<CSSRule> ruleList;

    /**
     * Exact-selector index over ruleList. Every rule stored here is also in ruleList.
     */
    private final HashMap<String, CSSRule> selectorToRule;

    public CSSRules()
    {
        ruleList = new ArrayList<CSSRule>();
        selectorToRule = new HashMap<String, CSSRule>();
    }

    public int size()
    {
        return ruleList.size();
    }

    public CSSRule[] getAll()
    {
        // For an empty list, toArray returns the shared EMPTY_LIST array itself.
        return ruleList.toArray(CSSRule.EMPTY_LIST);
    }

    public int findFirst(String selector)
    {
        int[] idx = find(selector, true);
        return idx == null ? -1 : idx[0];
    }

    public int[] findAll(String selector)
    {
        return find(selector, false);
    }

    private int[] find(String selector, boolean firstOnly)
    {
        int[] idx = null;
        int size = ruleList.size();
        
        {
            // A selector that parses as an integer from 0 to size-1 is treated as a rule index;
            // for example, "2" with three rules gives [2]. "-1", "5" with three rules, and
            // non-numbers fall through to text matching. A selector made only of digits is
            // therefore never matched as text while it is a valid index.
            int i = -1;
            selector = selector.trim();
            
            try {
                i = Integer.parseInt(selector);
            } catch (NumberFormatException ignored) {}
            
            if (i >= 0 && i < size) {
                idx = new int[] { i };
            }
        }

        if (idx == null) { // not a valid rule index
            // Without a matcher, the trimmed argument is compared exactly with each rule's
            // selector. With a matcher, every rule whose selector contains a match is taken.
            // Results are in list order, and null rather than an empty array means nothing
            // matched.
            Matcher m = Util.toMatcher(selector);

            if (m == null) {
                for (int i = 0; i < size; ++i) {
                    if (ruleList.get(i).selector.equals(selector)) {
                        if (idx == null) {
                            idx = new int[] { i };
                            if (firstOnly) {
                                break;
                            }
                        } else {
                            // The result array grows by one element per extra hit, keeping the
                            // return type a plain int[] at the cost of copying on each match.
                            int n = idx.length;
                            int[] tmp = new int[n + 1];

                            System.arraycopy(idx, 0, tmp, 0, n);
                            tmp[n] = i;

                            idx = tmp;
                        }
                    }
                }
            } else {
                for (int i = 0; i < size; ++i) {
                    m.reset(ruleList.get(i).selector);
                    if (m.find()) {
                        if (idx == null) {
                            idx = new int[] { i };
                            if (firstOnly) {
                                break;
                            }
                        } else {
                            int n = idx.length;
                            int[] tmp = new int[n + 1];

                            System.arraycopy(idx, 0, tmp, 0, n);
                            tmp[n] = i;

                            idx = tmp;
                        }
                    }
                }
            }
        }

        return idx;
    }

    public CSSRule get(int index)
    {
        CSSRule rule = null;

        if (index >= 0 && index < ruleList.size()) {
            rule = ruleList.get(index);
        }

        return rule;
    }

    public CSSRule get(String selector)
    {
        // An exact, untrimmed lookup through the map, unlike find, which trims and also accepts
        // indexes and patterns.
        return selectorToRule.get(selector);
    }

    public boolean add(CSSRule rule)
    {
        return add(rule, ruleList.size());
    }

    public boolean add(CSSRule rule, int index)
    {
        // A duplicate selector is refused and leaves both structures unchanged. An out-of-range
        // index is clamped, so -3 inserts at the front and size+5 appends.
        if (selectorToRule.containsKey(rule.selector)) {
            return false;
        } else {
            if (index < 0) {
                index = 0;
            } else if (index > ruleList.size()) {
                index = ruleList.size();
            }

            ruleList.add(index, rule);
            selectorToRule.put(rule.selector, rule);
            return true;
        }
    }

    public void put(CSSRule rule)
    {
        CSSRule old = selectorToRule.get(rule.selector);

        if (old == null) {
            add(rule);
        } else {
            // The existing rule keeps its position and has matching declarations overwritten, and
            // the passed rule object itself is not stored.
            old.merge(rule);
        }
    }

    public CSSRule remove(int index)
    {
        CSSRule rule = null;

        if (index >= 0 && index < ruleList.size()) {
            rule = ruleList.remove(index);
            // The rule is removed from both the list and the map so the two stay consistent.
            selectorToRule.remove(rule.selector);
        }

        return rule;
    }

    public void clear()
    {
        ruleList.clear();
        selectorToRule.clear();
    }

    @Override public String toString()
    {
        // Each rule is framed by newlines, so consecutive rules are separated by a blank line.
        StringBuilder sb = new StringBuilder();

        for (CSSRule rule : ruleList) {
            sb.append('\n');
            rule.toString(sb);
            sb.append('\n');
        }

        return sb.toString();
    }
}
