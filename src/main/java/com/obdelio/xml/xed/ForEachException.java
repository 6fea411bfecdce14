/*
 * A loop-control signal for for-each: true means break and false means continue. Its action name
 * and reason are both that word, with no script URL and -1 positions.
 */
package com.obdelio.xml.xed;

final class ForEachException extends ActionException
{
    public final boolean breakForEach;

    public ForEachException(boolean breakForEach)
    {
	super(actionName(breakForEach), null, -1, -1, actionName(breakForEach));

	this.breakForEach = breakForEach;
    }

    private static final String actionName(boolean breakForEach)
    {
	return (breakForEach) ? "break" : "continue";
    }
}
