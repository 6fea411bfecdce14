package com.obdelio.guiutil;

import java.awt.Component;
import java.util.EventObject;

/** An event (re)issued by a MultiSplitPane when it detects that one of its
 * components is resized as a result of some user interaction.
 *
 */
public final class PaneResizedEvent extends EventObject {
    public final Component resizedComponent;
    public final MultiSplitPane.Constraints resizedConstraints;

    public PaneResizedEvent(MultiSplitPane source,
			    Component resizedComponent,
			    MultiSplitPane.Constraints resizedConstraints) {
        // EventObject rejects a null source with an IllegalArgumentException.
        super(source);

	this.resizedComponent = resizedComponent;
	this.resizedConstraints = resizedConstraints;
    }

    /**
     * Uses class name plus base-36 identity hash to tell instances apart without calling the
     * component's own toString; resizedComponent must not be null.
     */
    public String toString() {
	StringBuilder buf =  new StringBuilder();
	
        buf.append("PaneResizedEvent[");
	buf.append("resizedComponent=");
	buf.append(resizedComponent.getClass().getName());
        buf.append('#');
        buf.append(Integer.toString(System.identityHashCode(resizedComponent),
				    36));
        buf.append(", ");

	buf.append("resizedConstraints=");
	buf.append(resizedConstraints);
	
	buf.append(']');
	
	return buf.toString();
    }
}
