package com.obdelio.guiutil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * Provides Drag and Drop support for re-ordering or copying the items
 * of a JList. The model associated with the JList must be a DefaultListModel.
 */

public final class ReorderJList
{
    private ReorderJList() {}

    /**
     * Enable drag and drop within this JList in order to re-order its
     * displayed items, i.e., move items within the JList. Items which are
     * not already contained in the JList are rejected.
     */
    public static void initDnD(JList<?> list)
    {
	initDnD(list, false);
    }

    /**
     * Enable drag and drop on this JList in order to re-order its
     * displayed items.
     *
     * @param allowMove when true, also allow items which are not
     * contained in this JList to be dropped into it. Otherwise, only
     * items already contained in this JList may be dropped.
     */
    public static void initDnD(JList<?> list, boolean allowMove)
    {
	list.setDragEnabled(true);
	list.setDropMode(DropMode.INSERT);
	list.setTransferHandler(new ItemTransferHandler(list, allowMove));
    }

    /**
     * These stay null if the flavor cannot be built, and the transfer handler then fails when it
     * uses them.
     */
    private static DataFlavor LOCAL_OBJECTS_FLAVOR = null;
    private static DataFlavor[] LOCAL_OBJECTS_FLAVORS = null;
    static {
        try {
            LOCAL_OBJECTS_FLAVOR = new DataFlavor(
                "application/x-java-jvm-local-objectref;class=\"" +
                Object[].class.getName() + "\""
            );
            LOCAL_OBJECTS_FLAVORS = new DataFlavor[]{
                LOCAL_OBJECTS_FLAVOR
            };
        } catch (ClassNotFoundException x) {
            // ignore
        }
    }

    private static final class ItemTransferHandler extends TransferHandler
    {
	private final JList<?> list;
	private final boolean allowMove;

	public ItemTransferHandler(JList<?> list, boolean allowMove)
        {
	    this.list	= list;
	    this.allowMove = allowMove;
	}

	/**
	 * Only MOVE is offered, so a drop always ends with the dragged originals being removed in
	 * exportDone.
	 */
	public int getSourceActions(JComponent component) {
            return MOVE;
	}

	protected Transferable createTransferable(JComponent component)
        {
	    // Only the selected values travel in the transfer; their indices are read again in
	    // exportDone, which assumes the selection has not changed by then.
	    final Object[] selected = list.getSelectedValues();
	    if (selected == null || selected.length == 0)
		return null;

	    return new Transferable() {
		    public DataFlavor[] getTransferDataFlavors() {
			return LOCAL_OBJECTS_FLAVORS.clone();
		    }

		    public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.equals(LOCAL_OBJECTS_FLAVOR);
		    }

		    public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException
		    {
			if (flavor.equals(LOCAL_OBJECTS_FLAVOR))
			    return selected;
			else
			    throw new UnsupportedFlavorException(flavor);
		    }
		};
	}

	protected void exportDone(JComponent component, Transferable data,
				  int action)
        {
	    // Removal runs after the drop has inserted the copies, and relies on the list's selected
	    // indices still pointing at the original items. Going from the highest index down keeps
	    // the lower indices valid while elements are removed.
	    if (action == MOVE) {
		DefaultListModel model = (DefaultListModel) list.getModel();
		int[] selected = list.getSelectedIndices();
		for (int i = selected.length-1; i >= 0; --i)
		    model.removeElementAt(selected[i]);
	    }
	}

	public boolean canImport(TransferSupport support)
        {
	    // Only drops are accepted, not paste, and only when the model is a DefaultListModel,
	    // because insertion needs its mutators.
	    if (!support.isDrop() ||
                !support.isDataFlavorSupported(LOCAL_OBJECTS_FLAVOR) ||
                !(list.getModel() instanceof DefaultListModel))
                return false;

            return true;
	}

	public boolean importData(TransferSupport support)
        {
            if (!canImport(support))
                return false;

            Object[] transfer = null;
            try {
                transfer = (Object[]) support.getTransferable().
                    getTransferData(LOCAL_OBJECTS_FLAVOR);
            } catch (Exception x) {
                // ignore: treated as an empty transfer
            }
            if (transfer == null || transfer.length == 0)
                return false;

            DefaultListModel model = (DefaultListModel) list.getModel();
            if (!allowMove) {
                // Are all objects in the transfer part of our model ?
                // Objects are compared by reference.

                int i = transfer.length-1;
                while (i >= 0) {
                    Object tmp = transfer[i];
                    int j = model.getSize()-1;
                    while (j >= 0) {
                        // Not using equals().

                        if (model.getElementAt(j) == tmp)
                            break;

                        --j;
                    }
                    if (j < 0)
                        // at least one object is not in our model
                        return false;
                    --i;
                }
            }

            int index = ((JList.DropLocation) support.getDropLocation()).
                getIndex();
            // A drop past the end becomes an append, which keeps insertElementAt within 0..size.
            if (index >= model.getSize())
                index = model.getSize();

            for (int i = transfer.length-1; i >= 0; --i) {
                model.insertElementAt(transfer[i], index);
                // Each inserted item is taken out of the selection, so exportDone removes only the
                // originals and not the new copies. Inserting from the last element down at the
                // same index keeps the dropped items in their original order.
                list.removeSelectionInterval(index, index);
            }
            return true;
	}
    }
}
