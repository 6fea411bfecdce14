package com.obdelio.xml.schematron;

/**
 * <code>SchematronError</code> objects describe an error that occurred
 * while a Schematron grammar was being loaded (<em>compiled</em>).
 */
public final class SchematronError
{
    /**
     * The empty SchematronError array.
     */
    public static final SchematronError[] NO_ERRORS = new SchematronError[0];

    /**
     * The location of the Schematron grammar in which the error occurred;
     * may be <em>null</em>.
     */
    public final String location;
    
    /**
     * The line number to which an error pertains.
     */
    public final int lineNumber;

    /**
     * The column number to which an error pertains.
     */
    public final int columnNumber;

    /**
     * The error message.
     */
    public final String message;

    /**
     * Line and column numbers of zero or less mean unknown.
     */
    public SchematronError(String location, int lineNumber, int columnNumber,
                           String message)
    {
        this.location = location;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.message = message;
    }

    /**
     * Get the error message including its location.
     */
    public String getMessageWithLocation()
    {
        StringBuilder buf = new StringBuilder();

        // With no location, only ": message" is produced. With a location, empty fields keep both
        // colons. Example: location "a.sch", line 0, column 3 gives "a.sch::3: message".
        if (location != null) {
            buf.append(location);
            buf.append(':');
            if (lineNumber > 0) {
                buf.append(lineNumber);
            }
            buf.append(':');
            if (columnNumber > 0) {
                buf.append(columnNumber);
            }
        }

        buf.append(": ");
        buf.append(message);

        return buf.toString();
    }
}
