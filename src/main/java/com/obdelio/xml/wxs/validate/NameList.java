/*
 * Growable array of Name values: size counts the used slots of list, add doubles the capacity from
 * one when full, and clear only resets size.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;

final class NameList
{
    public int size = 0;
    public Name[] list = new Name[1];

    public void add(Name name)
    {
        if (size == list.length) {
            Name[] newArray = new Name[2 * list.length];
            System.arraycopy(list, 0, newArray, 0, size);
            list = newArray;
        }

        list[size++] = name;
    }

    public void clear()
    {
        size = 0;
    }
}
