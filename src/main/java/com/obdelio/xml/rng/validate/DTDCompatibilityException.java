/*
 * Gathers DTD compatibility errors, each with a system id, a line, a column and a message, into an
 * array that grows with each add. getMessage joins them, one per line, in the form
 * systemId:line:column:error: message.
 */
package com.obdelio.xml.rng.validate;

class DTDCompatibilityException extends TranslatorException
{
	public static final class Error
	{
		public Error(String systemId, int lineNumber, int columnNumber, String message)
		{
			this.systemId = systemId;
			this.lineNumber = lineNumber;
			this.columnNumber = columnNumber;
			this.message = message;
		}

		public String toString()
		{
			StringBuilder buf = new StringBuilder();
			toString(buf);

			return buf.toString();
		}

		public void toString(StringBuilder buf)
		{
			// A null systemId or a non-positive line or column leaves its slot empty but keeps the
			// colons; for example, (null, 0, 5) starts with "::5:".
			if (systemId != null) {
				buf.append(systemId);
			}

			buf.append(':');

			if (lineNumber > 0) {
				buf.append(lineNumber);
			}

			buf.append(':');

			if (columnNumber > 0) {
				buf.append(columnNumber);
			}

			buf.append(':');
			buf.append(Msg.msg("error"));
			buf.append(": ");
			buf.append(message);
		}

		public final String systemId;
		public final int lineNumber;
		public final int columnNumber;
		public final String message;
	}

	//--------------------------------------------------------------------

	public DTDCompatibilityException()
	{
		// Starts empty, so getErrorCount is 0 and getMessage returns "" until the first addError.
		errors = new Error[0];
	}

	public void addError(Error error)
	{
		// Each add copies the errors into an array one slot longer, keeping insertion order;
		// getErrors hands out this internal array itself.
		Error[] array = new Error[errors.length + 1];
		if (errors.length > 0) {
			System.arraycopy(errors, 0, array, 0, errors.length);
		}
		array[errors.length] = error;
		errors = array;
	}

	public Error[] getErrors()
	{
		return errors;
	}

	public int getErrorCount()
	{
		return errors.length;
	}

	public String getMessage()
	{
		StringBuilder buf = new StringBuilder();

		for (int i = 0; i < errors.length; ++i) {
			if (i > 0) {
				buf.append('\n');
			}
			errors[i].toString(buf);
		}

		return buf.toString();
	}

	//--------------------------------------------------------------------

	private Error[] errors;
}
