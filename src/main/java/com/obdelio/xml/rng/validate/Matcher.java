/*
 * Validates an element's content against a RELAX NG pattern by derivatives. Each attribute, then
 * each child node, replaces the current pattern with its derivative, and the content is valid if
 * the final pattern is nullable. The first two overloads take nodes, either an array slice or an
 * element's own attributes and children, and record each matched field and item in a Structure.
 * The third replays such recorded fields and items. Any step that yields
 * NotAllowedPattern.INSTANCE stops at once with false, leaving the Structure only partly filled.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.validate.CommentItem;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.ProcessingInstructionItem;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.TextItem;

import java.util.IdentityHashMap;
import java.util.Iterator;

final class Matcher {
	// Match methods == RNG validation.

	public static boolean match(Pattern startPattern,
				    IdentityHashMap<Field, Field[]> memoizedFields,
				    Attribute[] attributes, int numAttributes,
				    Node[] childNodes, int numChildNodes,
				    boolean normalizeAndTrim,
				    Structure structure,
				    Builder builder) {
		// Start from scratch.

		Pattern pattern = startPattern;
		// Clearing first keeps the results of an earlier match out of this structure.
		structure.clear();

		// Validate attributes.

		FieldBase[] lastFieldHolder = new FieldBase[1];

		// Only the first numAttributes entries are read; attributes are derived in array order,
		// and each is recorded under its name with the field it matched.
		for (int k = 0; k < numAttributes; ++k) {
			// attributeDeriv reports the matched field through lastFieldHolder[0]. It is reset before each
			// call, so a missing report is caught below and not confused with the previous one.
			lastFieldHolder[0] = null;

			pattern = pattern.attributeDeriv(attributes[k], 
							 memoizedFields, 
							 lastFieldHolder, 
							 builder);

			if (pattern == NotAllowedPattern.INSTANCE)
				return false;

			// Every successful attribute derivation is expected to set the holder; if none did,
			// this is raised as an internal error, not returned as invalid content.
			if (lastFieldHolder[0] == null)
				throw new RuntimeException("implementation error");

			structure.addAttributeField(attributes[k].name, lastFieldHolder[0]);
		}

		// Validate child nodes.

		for (int k = 0; k < numChildNodes; ++k) {
			Node node = childNodes[k];

			switch (node.getType()) {
			case TEXT:
				// With normalizeAndTrim, textDeriv is told whether the text is XML whitespace
				// only; without it, false is always passed.
				pattern = pattern.textDeriv(
						normalizeAndTrim ? 
						((Text) node).isXMLSpace() : 
						false,
						builder);

				if (pattern == NotAllowedPattern.INSTANCE)
					return false;

				structure.addChildNodeItem(TextItem.INSTANCE);
				break;
			// Comments and processing instructions are recorded but leave the pattern unchanged,
			// so they never affect validity.
			case COMMENT:
				structure.addChildNodeItem(CommentItem.INSTANCE);
				break;
			case PROCESSING_INSTRUCTION:
				structure.addChildNodeItem(ProcessingInstructionItem.INSTANCE);
				break;
			// Any other node type is treated as an element; the cast throws for a node that is not
			// one.
			default:
				lastFieldHolder[0] = null;

				pattern = pattern.elementDeriv((Element) node,
							       memoizedFields,
							       normalizeAndTrim,
							       lastFieldHolder, 
							       builder);

				if (pattern == NotAllowedPattern.INSTANCE)
					return false;

				if (lastFieldHolder[0] == null)
					throw new RuntimeException("implementation error");

				structure.addChildNodeItem(lastFieldHolder[0]);
			}
		}

		// No need to check mixed content.

		return pattern.nullable;
	}

	public static boolean match(Pattern startPattern,
				    IdentityHashMap<Field, Field[]> memoizedFields,
				    Element element, 
				    boolean normalizeAndTrim,
				    Structure structure,
				    Builder builder) {
		// Start from scratch.

		Pattern pattern = startPattern;
		structure.clear();

		// Validate attributes.

		FieldBase[] lastFieldHolder = new FieldBase[1];

		// The count check skips creating an iterator for an element without attributes.
		if (element.getAttributeCount() > 0) {
			for (Iterator it = element.getAttributes(); it.hasNext(); ) {
				Attribute attr = (Attribute) it.next();
				lastFieldHolder[0] = null;

				pattern = pattern.attributeDeriv(attr,
								 memoizedFields,
								 lastFieldHolder,
								 builder);

				if (pattern == NotAllowedPattern.INSTANCE)
					return false;
				
				if (lastFieldHolder[0] == null)
					throw new RuntimeException("implementation error");

				structure.addAttributeField(attr.name, lastFieldHolder[0]);
			}
		}

		// Validate child nodes.

		for (Node node = element.getFirstChild(); 
		     node != null; node = node.getNextSibling()) {
			switch (node.getType()) {
			case TEXT:
				pattern = pattern.textDeriv(
						normalizeAndTrim ? 
						((Text) node).isXMLSpace() : 
						false,
						builder);

				if (pattern == NotAllowedPattern.INSTANCE)
					return false;

				structure.addChildNodeItem(TextItem.INSTANCE);
				break;
			case COMMENT:
				structure.addChildNodeItem(CommentItem.INSTANCE);
				break;
			case PROCESSING_INSTRUCTION:
				structure.addChildNodeItem(ProcessingInstructionItem.INSTANCE);
				break;
			default:
				lastFieldHolder[0] = null;

				pattern = pattern.elementDeriv((Element) node, 
							       memoizedFields,
							       normalizeAndTrim,
							       lastFieldHolder,
							       builder);

				if (pattern == NotAllowedPattern.INSTANCE)
					return false;

				if (lastFieldHolder[0] == null)
					throw new RuntimeException("implementation error");

				structure.addChildNodeItem(lastFieldHolder[0]);
			}
		}

		// No need to check mixed content.

		return pattern.nullable;
	}

	// Derivation over already computed fields and items.

	public static boolean match(Pattern startPattern,
				    Field[] fields, int numFields,
				    Item[] items, int numItems,
				    Builder builder) {
		Pattern pattern = startPattern;

		for (int k = 0; k < numFields; ++k) {
			// Each field is cast to AttributeField, so the array must hold only attribute fields.
			pattern = pattern.attributeDeriv((AttributeField) fields[k], 
							 builder);

			if (pattern == NotAllowedPattern.INSTANCE)
				return false;
		}

		// Only the text marker and element fields drive derivation; comment and
		// processing-instruction items are skipped here, as in the node-based overloads.
		for (int k = 0; k < numItems; ++k) {
			Item item = items[k];

			if (item == TextItem.INSTANCE) {
				pattern = pattern.textDeriv(builder);

				if (pattern == NotAllowedPattern.INSTANCE)
					return false;
			} else if (item instanceof ElementField) {
				pattern = pattern.elementDeriv((ElementField) item, 
							       builder);

				if (pattern == NotAllowedPattern.INSTANCE)
					return false;
			}
		}

		// Example: for content group(a, b?), the items for a alone leave b?, which is nullable, so
		// the result is true; with no items the pattern still needs a, so it is false.
		return pattern.nullable;
	}
}
