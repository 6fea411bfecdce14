/*
 * Collects SchemaError entries while schemas load. The append overloads build an error from an
 * Info's peer element and a message that Msg looks up by key, optionally formatted with arguments.
 * toArray returns a sorted copy. Storage starts at 10 slots and doubles when full.
 */
package com.obdelio.xml.wxs.load;

import java.util.Arrays;
import java.util.Comparator;

public final class SchemaErrors 
{
    /**
     *  Resizable Vector<SchemaError>.
     */
    private SchemaError[] list = new SchemaError[10];
    private int size = 0;

    static public final SchemaError[] NO_ERRORS = new SchemaError[0];

    public void append(Info info, String constraint, String key)
    {
	append(new SchemaError(info.peerElement, constraint, Msg.msg(key)));
    }

    public void append(Info info, String constraint, String key, 
                       Object ... arguments)
    {
	append(new SchemaError(info.peerElement, constraint, 
                               Msg.msg(key, arguments)));
    }

    public void append(SchemaError error)
    {
        // When full the array doubles, so the 11th error grows it from 10 slots to 20.
        if (size >= list.length) {
            SchemaError[] list2 = new SchemaError[2 * list.length];
            System.arraycopy(list, 0, list2, 0, size);
            list = list2;
        }

        list[size++] = error;
    }

    /**
     * Returns the shared empty array when there are no errors. Otherwise it returns a fresh copy,
     * so later appends do not change an earlier result.
     */
    public SchemaError[] toArray()
    {
        SchemaError[] errors;

        if (size > 0) {
            errors = new SchemaError[size];
            System.arraycopy(list, 0, errors, 0, size);
            
            if (size > 1) {
                Arrays.sort(errors, schemaErrorCompare);
            }
        } else {
            errors = SchemaErrors.NO_ERRORS;
        }

        return errors;
    }

    /**
     * Orders errors by line, then column, then message text; the source file is not compared.
     * Errors without a position have -1 and sort before positioned ones.
     */
    static private class SchemaErrorCompare implements Comparator<SchemaError>
    {
	public int compare(SchemaError obj1, SchemaError obj2)
        {
	    SchemaError e1 = obj1;
	    SchemaError e2 = obj2;

	    // a. line number

	    int line1 = e1.getLineNumber();
	    int line2 = e2.getLineNumber();

	    if (line1 != line2) {
		return line1 - line2;
	    }

	    // b. column number

	    int column1 = e1.getColumnNumber();
	    int column2 = e2.getColumnNumber();

	    if (column1 != column2) {
		return column1 - column2;
	    }

	    // c. error message

	    String message1 = e1.message;
	    String message2 = e2.message;

	    return message1.compareTo(message2);
	}
    }
    static private final SchemaErrorCompare schemaErrorCompare = 
	new SchemaErrorCompare();
}
