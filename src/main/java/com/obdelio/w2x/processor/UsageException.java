package com.obdelio.w2x.processor;

import com.obdelio.util.URLUtil;

import java.net.URL;

/**
Thrown after a bad command line has been found.

@exclude
*/
public final class UsageException extends Exception
{
	/**
	 * Text listing the valid options, always appended to the message after the error line.
	 */
	public final String optionsDoc;

	/**
	Error (a single line of text), if one was encountered while processing
	the command line. Null otherwise.
	*/
	public final String error;

	/**
	File in which the error was found, if any. May be null.
	*/
	public final URL errorURL;

	public UsageException(String optionsDoc, String error, URL errorURL)
	{
		super(joinMessage(optionsDoc, error, errorURL));

		this.optionsDoc = optionsDoc;
		this.error = error;
		this.errorURL = errorURL;
	}

	public static String joinMessage(String optionsDoc, String error,
		URL errorURL)
	{
		StringBuilder buf = new StringBuilder();

		if (errorURL != null)
		{
			buf.append("File \"");
			buf.append(URLUtil.toLabel(errorURL));
			buf.append("\": ");
		}

		if (error != null)
		{
			buf.append("ERROR: ");
			buf.append(error);
		}

		// The error line ends with a newline only when a file label or an error was written, so
		// that "Options are:" starts on a new line.
		if (buf.length() > 0)
		{
			buf.append('\n');
		}

		buf.append("Options are:\n");
		buf.append(optionsDoc);

		return buf.toString();
	}
}
