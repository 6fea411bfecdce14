/*
 * Growable array of Field values. add writes at index size and doubles the backing array when it
 * is full, so capacity goes 1, 2, 4, 8.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.validate.Field;

final class FieldList
{
    public int size = 0;
    public Field[] list = new Field[1];

    public void add(Field item)
    {
        if (size == list.length) {
            Field[] value = new Field[2*list.length];
            if (size > 0) {
                System.arraycopy(list, 0, value, 0, size);
            }
            list = value;
        }
        list[size++] = item;
    }
}
