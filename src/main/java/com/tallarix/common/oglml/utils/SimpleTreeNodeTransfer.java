/*
 * Makes dragged or copied tree nodes transfer as the text of the object they hold, falling back to
 * the superclass conversion for other values or empty nodes.
 */
package com.tallarix.common.oglml.utils;

import com.tallarix.swingbean.dnd.ListTransferHandler;
import com.tallarix.swingbean.tree.SimpleTreeNode;

public class SimpleTreeNodeTransfer extends ListTransferHandler {

	private static final long serialVersionUID = 7869587434345817376L;

	@Override
	protected String objectToString(Object obj) {
		if (obj instanceof SimpleTreeNode) {
			if (((SimpleTreeNode) obj).getObject() != null) return ((SimpleTreeNode) obj).getObject().toString();
		}
		return super.objectToString(obj);
	}
}
