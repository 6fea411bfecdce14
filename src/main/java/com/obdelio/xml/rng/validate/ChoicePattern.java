/*
 * Represents a choice between two patterns for derivative-based Relax NG validation. A choice is
 * nullable when either branch is. Every derivative, factorization and attribute-stripping step
 * runs on both branches and then joins the two results through the builder's makeChoice. The class
 * can also flatten nested choices into a list, print itself as "(a | b)", compare its structure
 * with another pattern, and drive expansion into alternatives according to mode bits.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.UnparsedEntities;

import java.util.IdentityHashMap;

final class ChoicePattern extends BinaryPattern
{
	public ChoicePattern(Pattern p1, Pattern p2)
	{
		// The third argument is the nullable flag: a choice matches empty content as soon as
		// either alternative does.
		super(p1, p2, p1.nullable || p2.nullable);
	}
	
	public ChoicePattern()
	{}
	
	/**
	 * Collects leaf alternatives left to right, descending into nested choices and skipping any
	 * that result.contains already reports. For example, ((a | b) | a) yields [a, b].
	 */
	public void getChoices(PatternList result)
	{
		if (pattern1 instanceof ChoicePattern) {
			((ChoicePattern) pattern1).getChoices(result);
		} else if (!result.contains(pattern1)) {
			result.add(pattern1);
		}
		
		if (pattern2 instanceof ChoicePattern) {
			((ChoicePattern) pattern2).getChoices(result);
		} else if (!result.contains(pattern2)) {
			result.add(pattern2);
		}
	}
	
	public void toString(int indentStep, NamespaceToPrefixes ntp,
			StringBuilder buf)
	{
		buf.append('(');
		// A negative indentStep selects single-line output and passes -1 down to the children;
		// otherwise each child is indented one level deeper.
		pattern1.toString(indentStep >= 0 ? indentStep + 1 : -1, ntp, buf);
		buf.append(" | ");
		// Only in indented mode does the second alternative start on a new line at the child's
		// indent.
		if (indentStep >= 0) {
			buf.append('\n');
			indent(indentStep + 1, buf);
		}
		pattern2.toString(indentStep >= 0 ? indentStep + 1 : -1, ntp, buf);
		buf.append(')');
	}
	
	public boolean samePatternAs(Pattern p, PatternStack todo)
	{
		if (p != null && p instanceof ChoicePattern) {
			ChoicePattern cp = (ChoicePattern) p;
			// Operands are compared pairwise in their stored order, so (a | b) is not reported as
			// the same pattern as (b | a).
			return samePattern(pattern1, cp.pattern1, todo)
					&& samePattern(pattern2, cp.pattern2, todo);
		} else {
			return false;
		}
	}
	
	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof ChoicePattern) {
			ChoicePattern cp = (ChoicePattern) obj;
			// Compares the operands by reference, not structurally, so two choices are equal only
			// when they hold the very same operand objects.
			return this.pattern1 == cp.pattern1
					&& this.pattern2 == cp.pattern2;
		} else {
			return false;
		}
	}
	
	//--------------------------------------------------------------------
	
	public Pattern attributeDeriv(AttributeField fld, Builder builder)
	{
		// The derivative of a choice is the choice of the branch derivatives; makeChoice receives
		// both results, including any NotAllowed outcome.
		Pattern q1 = pattern1.attributeDeriv(fld, builder);
		Pattern q2 = pattern2.attributeDeriv(fld, builder);
		return builder.makeChoice(q1, q2);
	}
	
	public Pattern attributeDeriv(Attribute attr, IdentityHashMap<Field,Field[]> fieldMap, FieldBase[] fieldBases, Builder builder)
	{
		Pattern q1 = pattern1.attributeDeriv(attr, fieldMap, fieldBases, builder);
		Pattern q2 = pattern2.attributeDeriv(attr, fieldMap, fieldBases, builder);
		return builder.makeChoice(q1, q2);
	}
	
	public Pattern elementDeriv(ElementField fld, Builder builder)
	{
		Pattern q1 = pattern1.elementDeriv(fld, builder);
		Pattern q2 = pattern2.elementDeriv(fld, builder);
		return builder.makeChoice(q1, q2);
	}
	
	public Pattern elementDeriv(Element elem, IdentityHashMap<Field,Field[]> fieldMap, 
			boolean pushDown, FieldBase[] fieldBases, Builder builder)
	{
		Pattern q1 = pattern1.elementDeriv(elem, fieldMap, pushDown, fieldBases, builder);
		Pattern q2 = pattern2.elementDeriv(elem, fieldMap, pushDown, fieldBases, builder);
		return builder.makeChoice(q1, q2);
	}
	
	public Pattern textDeriv(Builder builder)
	{
		Pattern q1 = pattern1.textDeriv(builder);
		Pattern q2 = pattern2.textDeriv(builder);
		return builder.makeChoice(q1, q2);
	}
	
	public Pattern textDeriv(String text, PrefixToNamespace ptn,
			UnparsedEntities ue, Builder builder)
	{
		Pattern q1 = pattern1.textDeriv(text, ptn, ue, builder);
		Pattern q2 = pattern2.textDeriv(text, ptn, ue, builder);
		return builder.makeChoice(q1, q2);
	}
	
	//--------------------------------------------------------------------
	
	protected Pattern doFactorize(Builder builder,
			FieldSet fieldsToSkip, FieldSet fieldsToKeep,
			IdentityHashMap<Pattern,Pattern> cache)
	{
		// Both branches share one cache, so a subpattern reached through either branch is
		// factorized only once.
		Pattern q1 = pattern1.factorize(builder, fieldsToSkip, fieldsToKeep, cache);
		Pattern q2 = pattern2.factorize(builder, fieldsToSkip, fieldsToKeep, cache);
		return builder.makeChoice(q1, q2);
	}
	
	//--------------------------------------------------------------------
	
	protected int attributesSeparatedFromElements()
	{
		int c1 = pattern1.attributesSeparatedFromElements();
		int c2 = pattern2.attributesSeparatedFromElements();
		// Equal branch counts are kept as they are; differing counts are summed. For example, 1
		// and 1 give 1, while 1 and 2 give 3.
		return (c1 == c2) ? c1 : (c1 + c2);
	}
	
	protected Pattern withoutAttributes(Builder builder)
	{
		Pattern q1 = pattern1.withoutAttributes(builder);
		Pattern q2 = pattern2.withoutAttributes(builder);
		return builder.makeChoice(q1, q2);
	}
	
	protected Pattern findDataPattern()
	{
		Pattern dp1 = pattern1.findDataPattern();
		Pattern dp2 = pattern2.findDataPattern();
		
		// Note: don't try anything fancy such as dp1 == dp2 to return a
		// single DataPattern.
		
		if (dp1 == null) {
			// Returns the one branch that has a data pattern, null when neither has one, and the
			// whole choice when both do.
			return dp2;
		} else if (dp2 == null) {
			return dp1;
		} else {
			return this;
		}
	}
	
	protected int getComplexity(boolean originalPattern)
	{
		// A choice is rated as complex as its simpler branch.
		return Math.min(pattern1.getComplexity(originalPattern),
				pattern2.getComplexity(originalPattern));
	}
	
	protected boolean expand(int mode, ItemList outputList)
	{
		// If either branch is EmptyPattern.INSTANCE, expansion stops at once with true and nothing
		// is added to outputList.
		if (this.pattern1 == EmptyPattern.INSTANCE ||
				this.pattern2 == EmptyPattern.INSTANCE) {
			return true; 
		}
		
		// Bit 8 of mode enables recursion into the branches; without it, the method returns true
		// without expanding.
		if ((mode & 8) != 0)
		{
			// Recurse.
			
			Pattern smallestPattern = this.pattern1;
			Pattern largestPattern = this.pattern2;
			
			// When bit 0x10 is also set, the branch with the lower getComplexity(true) is expanded
			// first; on a tie, pattern1 still goes first.
			if ((mode & 0x10) != 0 &&
					this.pattern1.getComplexity(true) > 
					this.pattern2.getComplexity(true)) {
				// Expand smallestPattern first.
				smallestPattern = this.pattern2;
				largestPattern = this.pattern1;
			}
			
			// Stops at the first branch whose expand returns true, so the method returns false
			// only when both branches return false.
			if (smallestPattern.expand(mode, outputList)) {
				return true;
			}
			if (largestPattern.expand(mode, outputList)) {
				return true;
			}
			return false;
		}
		
		return true;
	}
}
