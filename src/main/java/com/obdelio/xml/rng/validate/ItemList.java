/*
 * Growable item array: capacity doubles from one when full, and only the first size slots count.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.validate.Item;

/**
 * A list of {@link Item}s.
 */
final class ItemList {
	public int size = 0;
	public Item[] list = new Item[1];

	public void add(Item item) {
		if (size == list.length) {
			Item[] a = new Item[2*list.length];
			if (size > 0)
				System.arraycopy(list, 0, a, 0, size);
			list = a;
		}

		list[size++] = item;
	}

	/**
	 * Only shrinks; a value below zero or above the current size is ignored.
	 */
	public void setSize(int size) {
		if (size >= 0 && size <= this.size)
			this.size = size;
	}
}
