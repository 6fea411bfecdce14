/*
 * An immutable record of a run of nodes, from firstNode to lastNode, with an id and a label shown
 * to users.
 */
package com.obdelio.xml.load;

import com.obdelio.xml.doc.Node;

public final class Includable {
	/**
	 * The pseudo id and localized label used for the root element.
	 */
	public final static String ROOT_ELEMENT_PSEUDO_ID = "-";

	public final static String ROOT_ELEMENT_PSEUDO_LABEL =
		Msg.msg("I.rootElement");

	public final Node firstNode;

	public final Node lastNode;

	public final String id;

	// Anything meaningful for a user.
	public final String label;

	public Includable(Node first_node, Node last_node, String id, String label) {
		this.firstNode = first_node;
		this.lastNode = last_node;

		this.id = id;
		this.label = label;
	}
}
