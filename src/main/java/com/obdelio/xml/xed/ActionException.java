/*
 * Reports a failing action with its name and script location. The superclass message joins the
 * location with the localized actionError text, while the message field keeps only the raw detail.
 */
package com.obdelio.xml.xed;

import java.net.URL;

class ActionException extends Exception
{
    public final String actionName;
    public final URL scriptURL;
    public final int lineNumber;
    public final int columnNumber;
    public final String message;

    public ActionException(
	String actionName, URL scriptURL, int lineNumber, int columnNumber,
	String message)
    {
	super(ScriptLoadException.joinMessage(
                  scriptURL, lineNumber, columnNumber,
                  Msg.msg("actionError", actionName, message)));

	this.actionName = actionName;
	this.scriptURL = scriptURL;
	this.lineNumber = lineNumber;
	this.columnNumber = columnNumber;
        this.message = message;
    }
}
