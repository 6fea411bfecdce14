/*
 * Maps command names to entries holding their allowed argument counts and implementing class. It
 * creates each command object lazily by reflection the first time get asks for it. The created
 * object is cached in the entry, so later lookups of that name share one instance. register and
 * get both lock the map, so they can be called from several threads.
 */
package com.obdelio.xml.xed;

import java.util.HashMap;

public final class Commands
{
    /**
     * One registry record. command stays null until get instantiates className, unless a caller of
     * register supplies it up front.
     */
    public static final class Entry
    {
	public final String name;
	public final int minArgCount;
	public final int maxArgCount;
	public final String className;
	public Command command;

	public Entry(
	    String name, int minArgCount, int maxArgCount, String className,
	    Command command)
	{
	    this.name = name;

	    this.minArgCount = minArgCount;
	    this.maxArgCount = maxArgCount;

	    this.className = className;
	    this.command = command;
	}
    }

    /**
     * Built-in commands, none instantiated yet; Integer.MAX_VALUE as maximum means no upper bound
     * on argument count.
     */
    private static final Entry[] PREDEFINED_ENTRIES = {
	new Entry("break",              0,  0, "com.obdelio.xml.xed.BreakCmd", null),
	new Entry("continue",           0,  0, "com.obdelio.xml.xed.ContinueCmd", null),
	new Entry("delete",             0,  1, "com.obdelio.xml.xed.DeleteCmd", null),
	new Entry("delete-text",        1,  3, "com.obdelio.xml.xed.DeleteTextCmd", null),
	new Entry("delete-key",         1,  2, "com.obdelio.xml.xed.DeleteKeyCmd", null),
	new Entry("error",              1, Integer.MAX_VALUE, "com.obdelio.xml.xed.ErrorCmd", null),
	new Entry("group",              0,  1, "com.obdelio.xml.xed.GroupCmd", null),
	new Entry("insert-after",       1,  2, "com.obdelio.xml.xed.InsertAfterCmd", null),
	new Entry("insert-before",      1,  2, "com.obdelio.xml.xed.InsertBeforeCmd", null),
	new Entry("insert-into",        1,  3, "com.obdelio.xml.xed.InsertIntoCmd", null),
	new Entry("invoke",             1, Integer.MAX_VALUE, "com.obdelio.xml.xed.InvokeCmd", null),
	new Entry("message",            1, Integer.MAX_VALUE, "com.obdelio.xml.xed.MessageCmd", null),
	new Entry("replace",            1,  2, "com.obdelio.xml.xed.ReplaceCmd", null),
	new Entry("remove-attribute",   1,  2, "com.obdelio.xml.xed.RemoveAttributeCmd", null),
	new Entry("remove-property",    1,  2, "com.obdelio.xml.xed.RemovePropertyCmd", null),
	new Entry("save-document",      1,  2, "com.obdelio.xml.xed.SaveDocumentCmd", null),
	new Entry("script",             1,  2, "com.obdelio.xml.xed.ScriptCmd", null),
	new Entry("set-attribute",      2,  3, "com.obdelio.xml.xed.SetAttributeCmd", null),
	new Entry("set-doctype",        3,  4, "com.obdelio.xml.xed.SetDoctypeCmd", null),
	new Entry("set-element-name",   1,  2, "com.obdelio.xml.xed.SetElementNameCmd", null),
	new Entry("set-property",       2,  3, "com.obdelio.xml.xed.SetPropertyCmd", null),
	new Entry("set-variable",       2,  2, "com.obdelio.xml.xed.SetVariableCmd", null),
	new Entry("translate-chars",    2,  3, "com.obdelio.xml.xed.TranslateCharsCmd", null),
	new Entry("update-key",         2,  3, "com.obdelio.xml.xed.UpdateKeyCmd", null),
	new Entry("unwrap-element",     0,  1, "com.obdelio.xml.xed.UnwrapElementCmd", null),
	new Entry("variable",           2,  2, "com.obdelio.xml.xed.VariableCmd", null),
	new Entry("warning",            1, Integer.MAX_VALUE, "com.obdelio.xml.xed.WarningCmd", null),
	new Entry("wrap-element",       1,  3, "com.obdelio.xml.xed.WrapElementCmd", null)
    };

    private static final HashMap<String, Entry> nameToEntry;

    static {
        nameToEntry = new HashMap<String, Entry>();
	for (Entry entry : PREDEFINED_ENTRIES) {
	    nameToEntry.put(entry.name, entry);
	}
    }

    private Commands()
    {}

    /**
     * Adds an entry, or replaces the one with the same name, including a predefined one.
     */
    public static void register(Entry entry)
    {
	synchronized (nameToEntry) {
	    nameToEntry.put(entry.name, entry);
	}
    }

    public static Entry get(String name)
    {
	synchronized (nameToEntry) {
            Entry entry = nameToEntry.get(name);
	    if (entry == null) {
		return null;
	    }

	    // Instantiation needs a no-argument constructor. If the class is missing or construction
	    // fails, the stack trace is printed and the entry is returned with command still null; the
	    // next get for that name retries.
	    if (entry.command == null) {
		try {
		    Class clazz = Class.forName(entry.className);
		    try {
			entry.command = (Command) clazz.getDeclaredConstructor().newInstance();
		    } catch (Exception ex) {
			ex.printStackTrace();
		    }
		} catch (ClassNotFoundException ex) {
		    ex.printStackTrace();
		}
	    }

	    return entry;
	}
    }
}
