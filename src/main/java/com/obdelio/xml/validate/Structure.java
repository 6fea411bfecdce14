/*
 * Growable store of one element's attribute fields and child-node items. Attribute names and
 * fields sit in two parallel arrays that share attributeFieldCount, and child items use their own
 * array and count. Only the first count slots of each array are meaningful. clear() reuses the
 * arrays, while copy() returns arrays trimmed to the counts.
 */
package com.obdelio.xml.validate;

import com.obdelio.xml.name.Name;

public final class Structure
{
	/**
	 * Shared empty arrays used as initial values; with capacity 0 the first add replaces them, so
	 * they are never written into.
	 */
	public static final Name[] NO_NAMES = new Name[0];
	public static final Field[] NO_FIELDS = new Field[0];
	public static final Item[] NO_ITEMS = new Item[0];

	public Name[] attributeNames = NO_NAMES;
	public Field[] attributeFields = NO_FIELDS;
	/**
	 * Used slots in both attributeNames and attributeFields; entries past it may be stale.
	 */
	public int attributeFieldCount;

	public Item[] childNodeItems = NO_ITEMS;
	public int childNodeItemCount;

	public void addAttributeField(Name attrName, Field field)
	{
		if (attributeFieldCount == attributeFields.length) {
			// Capacity doubles with a floor of 2: 0, 2, 4, 8. Both arrays grow together, so a name
			// and its field keep the same index.
			int newCount = Math.max(2, 2*attributeFields.length);
			Name[] newAttrNames = new Name[newCount];
			Field[] newAttrFields = new Field[newCount];

			System.arraycopy(attributeNames, 0,
				newAttrNames, 0, attributeFields.length);
			System.arraycopy(attributeFields, 0,
				newAttrFields, 0, attributeFields.length);

			attributeNames = newAttrNames;
			attributeFields = newAttrFields;
		}

		// No duplicate check: adding the same name twice stores two entries.
		attributeNames[attributeFieldCount] = attrName;
		attributeFields[attributeFieldCount] = field;
		++attributeFieldCount;
	}

	public void addChildNodeItem(Item item)
	{
		if (childNodeItemCount == childNodeItems.length) {
			Item[] newItems = new Item[Math.max(2, 2*
				childNodeItems.length)];
			System.arraycopy(childNodeItems, 0, newItems, 0, 
				childNodeItems.length);
			childNodeItems = newItems;
		}

		childNodeItems[childNodeItemCount++] = item;
	}

	public void addTextItem()
	{
		// Text, comment and processing-instruction entries all reuse shared singleton items.
		addChildNodeItem(TextItem.INSTANCE);
	}

	public void addCommentItem()
	{
		addChildNodeItem(CommentItem.INSTANCE);
	}

	public void addProcessingInstructionItem()
	{
		addChildNodeItem(ProcessingInstructionItem.INSTANCE);
	}

	public void clear()
	{
		// Only the counts reset; old references stay in the arrays until they are overwritten.
		attributeFieldCount = 0;
		childNodeItemCount = 0;
	}

	public Structure copy()
	{
		Structure copy = new Structure();

		// This tests capacity, not count, so after clear() the copy gets zero-length arrays. The
		// copy is shallow: Name, Field and Item objects are shared.
		if (attributeFields.length > 0) {
			copy.attributeNames = new Name[attributeFieldCount];
			System.arraycopy(attributeNames, 0, copy.attributeNames, 0,
				attributeFieldCount);

			copy.attributeFields = new Field[attributeFieldCount];
			System.arraycopy(attributeFields, 0, copy.attributeFields, 0,
				attributeFieldCount);

			copy.attributeFieldCount = attributeFieldCount;
		}

		if (childNodeItems.length > 0) {
			copy.childNodeItems = new Item[childNodeItemCount];
			System.arraycopy(childNodeItems, 0, copy.childNodeItems, 0,
				childNodeItemCount);

			copy.childNodeItemCount = childNodeItemCount;
		}

		return copy;
	}
}
