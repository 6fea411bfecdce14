package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

import java.util.ArrayList;

/**
 * A processing instruction node. Its text is the data of the processing
 * instruction.
 */
public final class ProcessingInstruction extends TextNode {
    private String target;

    /**
     * Creates a processing instruction having the specified target and no data.
     */
    public ProcessingInstruction(String target) {
	this(target, "");
    }

    public ProcessingInstruction(String target, String data) {
	super(data);
	this.target = target;
    }

    public Node copy() {
	// The replica has the same target, data and properties.
	ProcessingInstruction replica =
	    new ProcessingInstruction(target, getText());
	copyProperties(replica);
	return replica;
    }

    public Node.Type getType() {
	return Node.Type.PROCESSING_INSTRUCTION;
    }

    public String getTarget() {
	return target;
    }

    //--------------------------------------------------------------

    // XNode

    /** Returns the target of this processing instruction as a name in no namespace. */
    @Override
    public Name name() {
	return Name.get(target);
    }

    //--------------------------------------------------------------

    /**
     * Parses pseudo-attributes such as those of
     * <code>&lt;?xml-stylesheet href="style.css" type='text/css'?&gt;</code>.
     *
     * <p>A pseudo-attribute is a name (any run of characters other than white space, '=' and
     * quotes), optional white space, '=', optional white space, then a value quoted with '"' or
     * '\''. Pseudo-attributes are separated by white space. The values are returned as they are
     * written: entity references are not replaced.</p>
     *
     * @return alternating names and values (an empty array for a string which contains only white
     * space), or <code>null</code> if the string cannot be parsed.
     */
    public static String[] parsePseudoAttributes(String text) {
	ArrayList<String> list = new ArrayList<String>();
	int length = text.length();
	int i = 0;

	// Each pass reads optional white space, then one name="value" pair. For example, href="a.css"
	// type='text/css' gives {"href", "a.css", "type", "text/css"}.
	for (;;) {
	    int start = i;
	    while (i < length && isXMLSpace(text.charAt(i))) {
		++i;
	    }
	    if (i == length) {
		break;
	    }
	    // Pseudo-attributes must be separated by white space.
	    if (i == start && !list.isEmpty()) {
		// The first pair may start the string, but a="1"b="2" fails here because nothing separates
		// the second name from the first value.
		return null;
	    }

	    start = i;
	    while (i < length) {
		char c = text.charAt(i);
		if (isXMLSpace(c) || c == '=' || c == '"' || c == '\'') {
		    break;
		}
		++i;
	    }
	    // Fails on an empty name, e.g. text that starts with '=' or a quote.
	    if (i == start) {
		return null;
	    }
	    String name = text.substring(start, i);

	    while (i < length && isXMLSpace(text.charAt(i))) {
		++i;
	    }
	    if (i == length || text.charAt(i) != '=') {
		return null;
	    }
	    ++i;
	    while (i < length && isXMLSpace(text.charAt(i))) {
		++i;
	    }
	    if (i == length) {
		return null;
	    }

	    char quote = text.charAt(i);
	    if (quote != '"' && quote != '\'') {
		return null;
	    }
	    ++i;
	    // The value ends at the next quote of the same kind, so the other kind may appear inside.
	    // For example, title="it's" gives it's.
	    int end = text.indexOf(quote, i);
	    if (end < 0) {
		return null;
	    }

	    list.add(name);
	    list.add(text.substring(i, end));
	    i = end + 1;
	}

	// Empty or all-white-space text gives an empty array, never null.
	return list.toArray(new String[list.size()]);
    }

    /**
     * Formats pseudo-attributes: the inverse of {@link #parsePseudoAttributes}.
     *
     * <p>Each value is quoted with '"', or with '\'' if it contains '"'. A value containing both
     * kinds of quotes is quoted with '"' and its '"' characters are written as
     * <code>&amp;quot;</code>.</p>
     *
     * @param pairs alternating names and values.
     */
    public static String formatPseudoAttributes(String[] pairs) {
	StringBuilder sb = new StringBuilder();

	// With an odd length, the trailing name has no value and is skipped.
	for (int i = 0; i + 1 < pairs.length; i += 2) {
	    // Pairs are joined by exactly one space, with none before or after.
	    if (i > 0) {
		sb.append(' ');
	    }
	    sb.append(pairs[i]);
	    sb.append('=');

	    String value = pairs[i + 1];
	    char quote = '"';
	    // For example, say "hi" is written 'say "hi"'.
	    if (value.indexOf('"') >= 0) {
		if (value.indexOf('\'') < 0) {
		    quote = '\'';
		} else {
		    // For example, a"b'c is written "a&quot;b'c". Parsing that back gives a&quot;b'c,
		    // since references are not replaced.
		    value = value.replace("\"", "&quot;");
		}
	    }

	    sb.append(quote);
	    sb.append(value);
	    sb.append(quote);
	}

	return sb.toString();
    }

    /**
     * Only XML's four white-space characters count, so other Unicode spaces are read as name
     * characters.
     */
    private static boolean isXMLSpace(char c) {
	return (c == ' ' || c == '\t' || c == '\r' || c == '\n');
    }
}
