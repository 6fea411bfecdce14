package com.obdelio.xml.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;

/**
 * Traverses a tree and invokes {@link Handler#processInclusion} when a
 * sequence of sibling nodes having the same inclusion is identified
 * in the tree. This class implements pre-order traversal; The tree top is
 * traversed first.
 */
public final class InclusionTraversal {
	private InclusionTraversal() {
	}

	public static interface Handler {
		// Must be prepared to be given any sibling node, of any type, having
		// firstNode.inclusion == lastNode.inclusion. Must return null to
		// indicate that traversal should continue.
		public Object processInclusion(Inclusion inclusion, Node first_node,
			Node last_node);
	}

	public static Object traverse(Tree tree, Handler handler) {
		Node next;
		// The next sibling is read before the handler runs, so the loop does not depend on the
		// handler's changes to the current node's links.
		for (Node node = tree.getFirstChild(); node != null; node = next) {
			next = node.getNextSibling();

			Inclusion inclusion = node.getInclusion();
			if (inclusion != null) {
				// Find last node having the same inclusion.
				Node first_node = node;
				Node last_node = node;
				// Groups consecutive siblings sharing the identical Inclusion object; a sibling
				// with another inclusion starts a new group.
				while (next != null && next.getInclusion() == inclusion) {
					last_node = next;
					next = next.getNextSibling();
				}

				// Nodes inside an inclusion are not descended into; the handler owns the whole
				// run.
				Object result =
					handler.processInclusion(inclusion, first_node, last_node);
				if (result != null) {
					// Stop traversal immediately.
					return result;
				}
			} else if (node.getType() == Node.Type.ELEMENT) {
				// Only elements without an inclusion are recursed into, carrying the same
				// stop-on-non-null rule.
				Object result = traverse((Element) node, handler);
				if (result != null) {
					// Stop traversal immediately.
					return result;
				}
			}
		}

		return null;
	}
}
