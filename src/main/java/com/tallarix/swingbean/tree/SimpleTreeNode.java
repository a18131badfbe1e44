package com.tallarix.swingbean.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node with a display name and an attached object. A node adds itself to the parent given to its
 * constructor, so a tree is built just by creating its nodes.
 */
public class SimpleTreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = -2335227606187453658L;

	private final String name;

	/**
	 * @param parent the node to append this node to, or null for a root
	 * @param name the text shown for the node
	 * @param object the object the node stands for, may be null
	 */
	public SimpleTreeNode(SimpleTreeNode parent, String name, Object object) {
		super(object);
		this.name = name;
		if (parent != null) {
			// Appended as the last child, so siblings keep the order in which they were created.
			parent.add(this);
		}
	}

	/**
	 * @return the object the node stands for, may be null
	 */
	public Object getObject() {
		return getUserObject();
	}

	/**
	 * @return the node's name, which trees show as its text
	 */
	@Override
	public String toString() {
		return name;
	}
}
