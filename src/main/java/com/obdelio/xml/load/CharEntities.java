/*
 * Maps entity names to single chars and chars back to names, storing each name/char pair as one
 * Entry in two hash maps. load fills an instance from a properties resource, taking the first char
 * of each value. getDocBookInstance and getHTMLInstance each build a shared instance lazily from a
 * bundled resource, under that instance's own lock.
 */
package com.obdelio.xml.load;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
	A list of named char entities.
*/
public final class CharEntities
{
	public static final class Entry
	{
		private char c;
		private String name;
		
		public Entry(char c, String name)
		{
			this.c = c;
			this.name = name;
		}
		
		public char getChar()
		{
			return c;
		}
		
		public String getName()
		{
			return name;
		}
		
		/**
		 * hashCode and equals use only the char, so charToName is keyed by char, and getName can
		 * probe it with an Entry whose name is null.
		 */
		public int hashCode()
		{
			return c;
		}
		
		public boolean equals(Object obj)
		{
			if (obj != null && obj instanceof Entry) {
				return (((Entry) obj).c == this.c);
			} else {
				return false;
			}
		}
		
		public String toString()
		{
			StringBuilder buff = new StringBuilder();
			buff.append(name);
			buff.append("=\\u");
			
			String hex = Integer.toHexString(c);
			
			for (int i = hex.length(); i < 4; ++i) {
				buff.append('0');
			}
			
			buff.append(hex);
			
			return buff.toString();
		}
	}
	
	public static final class EntryComparator implements Comparator<Entry>
	{
		public EntryComparator() {}
		
		public int compare(Entry o1, Entry o2)
		{
			return o1.getName().compareTo(o2.getName());
		}
	}
	
	public static final EntryComparator COMPARE_BY_ENTITY_NAME =
		new EntryComparator();
	
	private HashMap<String, Entry> nameToChar;
	private HashMap<Entry, Entry> charToName;
	
	public CharEntities()
	{
		nameToChar = new HashMap<String, Entry>();
		charToName = new HashMap<Entry, Entry>();
	}
	
	public void add(String entityName, char c)
	{
		Entry entry = new Entry(c, entityName);
		
		nameToChar.put(entityName, entry);
		// When two names share a char, nameToChar keeps both, while this put keeps the old key but
		// replaces the value, so getName returns the name added last.
		charToName.put(entry, entry);
	}
	
	public String getName(char c)
	{
		Entry entry = charToName.get(new Entry(c, null));
		
		return entry == null ? null : entry.name;
	}
	
	public int getChar(String entityName)
	{
		Entry entry = nameToChar.get(entityName);
		
		// -1 marks an unknown name, since every char value lies in 0 to 65535.
		return entry == null ? -1 : (int) entry.c;
	}
	
	public int size()
	{
		// Counts names, which can exceed the number of distinct chars.
		return nameToChar.size();
	}
	
	public Entry[] getAll()
	{
		Entry[] array = new Entry[nameToChar.size()];
		
		nameToChar.values().toArray(array);
		return array;
	}

	/**
	 * A one-element array serves both as the lock and as the holder of the lazily built instance.
	 */
	private static final CharEntities[] docBookInstance = new CharEntities[1];

	public static CharEntities getDocBookInstance()
	{
		synchronized (docBookInstance) {
			if (docBookInstance[0] == null) {
				docBookInstance[0] = new CharEntities();
				try {
					load(CharEntities.class.getResource
						("docbook_chars.properties"), docBookInstance[0]);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			return docBookInstance[0];
		}
	}
	
	public static void load(URL url, CharEntities entities) throws IOException
	{
		InputStream ins = new BufferedInputStream(url.openStream());
		
		Properties props = new Properties();
		try {
			props.load(ins);
		} finally {
			ins.close();
		}
		
		Iterator<Map.Entry<Object, Object>> iter =
			props.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Object, Object> entry = iter.next();
			// Only the first char of each value is used, so an empty value throws
			// StringIndexOutOfBoundsException.
			entities.add((String) entry.getKey(),
				((String) entry.getValue()).charAt(0));
		}
	}

	private static final CharEntities[] htmlInstance = new CharEntities[1];

	public static CharEntities getHTMLInstance()
	{
		synchronized (htmlInstance) {
			if (htmlInstance[0] == null) {
				htmlInstance[0] = new CharEntities();
				try {
					load(CharEntities.class.getResource
						("html_chars.properties"), htmlInstance[0]);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			return htmlInstance[0];
		}
	}
	
	public static final String DOCBOOK_CHARS_LOCATION =
		"resource:com.obdelio.xml.load.CharEntities/docbook_chars.properties";
}
