/*
 * Checked exception for script load errors. It keeps the URL, line, column and bare message as
 * separate fields, and passes the joined form "url:line:column: message" to Exception.
 */
package com.obdelio.xml.xed;

import java.net.URL;

public final class ScriptLoadException extends Exception
{
    public final URL scriptURL;
    public final int lineNumber; // 1+.
    public final int columnNumber; // 1+.
    public final String message; // Without location info.

    public ScriptLoadException(URL scriptURL,
	int lineNumber, int columnNumber, String message)
    {
	super(joinMessage(scriptURL, lineNumber, columnNumber, message));

	this.scriptURL = scriptURL;
	this.lineNumber = lineNumber;
	this.columnNumber = columnNumber;
	this.message = message;
    }

    static String joinMessage( // package scope.
	URL scriptURL, int lineNumber, int columnNumber, String message)
    {
	StringBuilder buf = new StringBuilder();

	if (scriptURL != null) {
	    buf.append(scriptURL.toExternalForm());
	}

	buf.append(':');

	if (lineNumber > 0) {
	    buf.append(lineNumber);
	}

	buf.append(':');

	if (columnNumber > 0) {
	    buf.append(columnNumber);
	}

	buf.append(": ");
	buf.append(message);

	return buf.toString();
    }
}
