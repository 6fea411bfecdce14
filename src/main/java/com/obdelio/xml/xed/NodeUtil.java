/*
 * Classifies and edits node trees. getContentType summarizes what an element contains, including
 * its descendants. replace, delete and insertBefore change a parent's child list, then call
 * mergeContiguousText so that text nodes made adjacent by the edit become a single node. getNodes
 * unwraps a group element into its children before such edits. replace, delete and insert do
 * nothing when the target node has no parent.
 */
package com.obdelio.xml.xed;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Tree;

/* 
Utility methods for Node.
*/
public final class NodeUtil
{
   private NodeUtil()
   {}
	
   /// Element content type flags (whitespace, element, text).

   public final static int CONTENT_TYPE_WHITESPACE = 1 << 0;
   /**
    * The flags are combined with OR, and ELEMENT_AND_TEXT is the value at which getContentType
    * stops scanning.
    */
   public final static int CONTENT_TYPE_ELEMENT = 1 << 1;
   public final static int CONTENT_TYPE_TEXT = 1 << 2;

   private final static int ELEMENT_AND_TEXT = 
      CONTENT_TYPE_ELEMENT | CONTENT_TYPE_TEXT;

   /**
    * Text clears the whitespace flag, and whitespace is only added while no text has been seen, so
    * WHITESPACE and TEXT are never both set. For example, a child "  " plus <b>x</b> gives
    * ELEMENT|TEXT, and an empty element gives 0.
    */
   public static int getContentType(Element element)
   {
      int contentType = 0;

      for (Node child = element.getFirstChild(); child != null;
           child = child.getNextSibling())
      {
         switch (child.getType())
         {
         case TEXT:
         {
            int len = ((Text) child).getTextLength();

            // Zero-length text nodes are ignored; a non-breaking space counts as whitespace.
            if (len > 0)
            {
               boolean whitespace = true;

               for (char c : ((Text) child).getTextChars())
               {
                  if (!Character.isWhitespace(c) && c != '\u00A0')
                  {
                     whitespace = false;
                     break;
                  }
               }

               if (!whitespace)
               {
                  contentType &= ~CONTENT_TYPE_WHITESPACE;
                  contentType |= CONTENT_TYPE_TEXT;
               }
               else if ((contentType & CONTENT_TYPE_TEXT) == 0)
               {
                  contentType |= CONTENT_TYPE_WHITESPACE;
               }
            }
            break;
         }
         case ELEMENT:
         {
            contentType |= CONTENT_TYPE_ELEMENT;
            // Recursion lets text anywhere in the subtree count as text for this element.
            int childContentType = getContentType((Element) child);

            if ((childContentType & CONTENT_TYPE_TEXT) != 0)
            {
               contentType &= ~CONTENT_TYPE_WHITESPACE;
               contentType |= CONTENT_TYPE_TEXT;
            }
            else if ((childContentType & CONTENT_TYPE_WHITESPACE) != 0 &&
                   (contentType & CONTENT_TYPE_TEXT) == 0)
            {
               contentType |= CONTENT_TYPE_WHITESPACE;
            }
            
            break;
         }
         default:
         {
            // Other node types do not affect the content type.
            break;
         }
         }

         // Once both flags are set no child can change the result, because whitespace is never
         // added after text.
         if (contentType == ELEMENT_AND_TEXT)
            break;
      }

      return contentType;
   }

   /* 
   Replaces 'node' with nodes in array 'nodes'. A null or empty array
   simply deletes 'node'.
   */
   public static void replace(Node node, Node[] nodes)
   {
      int count;

      // A null or empty array deletes node, even when it has no parent.
      if (nodes == null || (count = nodes.length) == 0)
      {
         delete(node);
      }
      else
      {
         Tree parent = node.getParent();

         if (parent != null)
         {
            // Each new node is inserted before node, which keeps the array's order.
            for (int i = 0; i < count; ++i)
               parent.insertChild(node, nodes[i]);

            // Only the first and last new nodes can land next to existing siblings, so only those
            // two are checked.
            boolean mergeText =
               (nodes[0].getType() == Node.Type.TEXT ||
                nodes[count - 1].getType() == Node.Type.TEXT);

            // node is removed last because it served as the insertion point.
            parent.removeChild(node);

            if (mergeText)
               mergeContiguousText(parent);
         }
      }
   }

   /* 
   Deletes 'node' from its parent.
   */
   public static void delete(Node node)
   {
      Tree parent = node.getParent();

      if (parent != null)
      {
         // If one of the siblings of 'node' is a text node, then
         // merge contiguous text after deletion.
         boolean mergeText = false;

         // Siblings are checked before removal, while node still separates them.
         Node sibling = node.getPreviousSibling();
         if (sibling != null && sibling.getType() == Node.Type.TEXT)
            mergeText = true;

         if (!mergeText)
         {
            sibling = node.getNextSibling();
            if (sibling != null && sibling.getType() == Node.Type.TEXT)
               mergeText = true;
         }

         parent.removeChild(node);

         if (mergeText)
            mergeContiguousText(parent);
      }
   }

   /* 
   Merges (in place) contiguous text nodes in 'tree' or optionally in
   'tree' and its descendent elements.
   */
   public static void mergeContiguousText(Tree tree, boolean withDescendent)
   {
      // The parent is merged first, so its child list no longer changes while the loop descends
      // into child elements.
      mergeContiguousText(tree);
		
      if (withDescendent)
      {
         for (Node child = tree.getFirstChild(); child != null; )
         {
            Node nextChild = child.getNextElement();

            if (child.getType() == Node.Type.ELEMENT)
               mergeContiguousText((Element) child, true);

            child = nextChild;
         }
      }
   }

   public static void mergeContiguousText(Tree tree)
   {
      for (Node child = tree.getFirstChild(); child != null; )
      {
         // The next sibling is read before any removal, so the walk can continue past removed
         // nodes.
         Node nextChild = child.getNextSibling();
            
         if (child.getType() == Node.Type.TEXT)
         {
            Text text = (Text) child;
            int length = text.getTextLength();

            // The whole run is appended to the first text node and the rest are removed, so "a",
            // "", "b" becomes the single node "ab".
            while (nextChild != null && nextChild.getType() == Node.Type.TEXT)
            {
               Text mergedText = (Text) nextChild;

               int mergedLength = mergedText.getTextLength();
               if (mergedLength > 0)
               {
                  String mergedContent = mergedText.getText();
                  text.appendText(mergedContent);
               }

               nextChild = nextChild.getNextSibling();
               tree.removeChild(mergedText);
            }
         }

         child = nextChild;
      }
   }

   /* 
   If 'nodes' contains a single element in the group namespace, returns
   the children of this element, after detaching them from it. Otherwise
   returns 'nodes' as is.
   */
   public static Node[] getNodes(Node[] nodes)
   {
      if (nodes.length == 1 && nodes[0].getType() == Node.Type.ELEMENT)
      {
         Element grp = (Element) nodes[0];
         // The namespace is compared by identity. The emptied group element itself is left where
         // it was; only its detached children are returned.
         if (grp.getNamespace() == Constants.GROUP_NAMESPACE)
         {
            nodes = grp.getChildren();
            grp.removeAllChildren();
         }
      }

      return nodes;
   }

   /* 
   Inserts nodes in array 'nodes' before/after 'node'.
   */
   public static void insert(boolean before, Node node, Node[] nodes)
   {
      Tree parent = node.getParent();

      if (parent != null)
      {
         // For insertion after node, the next sibling becomes the insertion point, and it is null
         // when node is the last child.
         if (!before)
            node = node.getNextSibling();

         insertBefore(parent, node, nodes);
      }
   }

   /* 
   Inserts nodes in array 'nodes' before 'before' in 'parent'.
   */
   public static void insertBefore(Tree parent, Node before, Node[] nodes)
   {
      int count = nodes.length;

      // An empty array inserts nothing and triggers no merge.
      if (count > 0)
      {
         for (int i = 0; i < count; ++i)
            parent.insertChild(before, nodes[i]);

         boolean mergeText = 
            (nodes[0].getType() == Node.Type.TEXT || 
             nodes[count - 1].getType() == Node.Type.TEXT);

         if (mergeText)
            mergeContiguousText(parent);
      }
   }
}
