package com.tallarix.swingbean.dnd;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * Lets the selected items of a list, or the selected nodes of a tree, be dragged or copied as text: one line per
 * item, each made by {@link #objectToString(Object)}. Nothing can be dropped onto the component.
 */
public class ListTransferHandler extends TransferHandler {
	private static final long serialVersionUID = 3109768143218472150L;

	@Override
	public int getSourceActions(JComponent c) {
		// Only copy is offered, so dragged items are never removed from the source.
		return COPY;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		List<Object> items = new ArrayList<Object>();
		if (c instanceof JList) {
			items.addAll(((JList<?>)c).getSelectedValuesList());
		} else if (c instanceof JTree) {
			// The tree returns null rather than an empty array when nothing is selected.
			TreePath[] paths = ((JTree)c).getSelectionPaths();
			if (paths != null) {
				for (TreePath path : paths) {
					items.add(path.getLastPathComponent());
				}
			}
		}
		if (items.isEmpty()) {
			// With nothing selected no transfer starts.
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (Object item : items) {
			// Items are separated by line breaks, with none after the last item.
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(objectToString(item));
		}
		return new StringSelection(text.toString());
	}

	/**
	 * The text transferred for one item; subclasses change it for the objects they know.
	 *
	 * @return the item's own text, or an empty string for null
	 */
	protected String objectToString(Object obj) {
		return obj == null ? "" : obj.toString();
	}
}
