/*
 * Stores objects in an array whose capacity doubles as needed.
 */
package com.obdelio.xml.wxs.validate;

/**
 * Minimal growable array of objects.
 */
final class SimpleList {
    public int size;
    public Object[] list;

    public SimpleList() {
        size = 0;
        list = new Object[1]; // initial capacity 1
    }

    public void add(Object o) {
        // Capacity grows 1, 2, 4, 8 and so on.
        if (size == list.length) {
            Object[] tmp = new Object[2 * list.length];
            System.arraycopy(list, 0, tmp, 0, size);
            list = tmp;
        }

        list[size++] = o;
    }

    public void clear() {
        // Old entries stay in the array until they are overwritten.
        size = 0;
    }
}
