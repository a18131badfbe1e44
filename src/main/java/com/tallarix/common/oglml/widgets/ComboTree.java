package com.tallarix.common.oglml.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

/**
 *
 * A touch-friendly control wrapper for a JTree.
 */
public class ComboTree {
	private JTree tree = null;
	private ComboBalloonTipControl popup = null;
	private boolean editable = true;

	/**
	 * Construct a new instance wrapping the supplied JTree.
	 *
	 * @param t	JTree to wrap
	 */
	public ComboTree(JTree t) {
		// The single space keeps the default label from collapsing to zero height before anything
		// is selected.
		this(t, new JLabel(" "));
	}

	/**
	 * Construct a new instance wrapping the supplied JTree.
	 *
	 * @param t	JTree to wrap
	 * @param labelComponent JComponent
	 */
	public ComboTree(JTree t, JComponent labelComponent) {
		tree = t;

		// The balloon scrolls the tree itself, so the tree is shared with the popup rather than
		// copied.
		popup = new ComboBalloonTipControl(labelComponent) {
			protected Component createBalloonContents() {
				JScrollPane jsp = new JScrollPane(tree);

				jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
				jsp.setBorder(BorderFactory.createLineBorder(Color.BLACK));
				jsp.setAutoscrolls(true);

				return jsp;
			}

			@Override
			public void popup(JComponent trigger) {
				// A non-editable combo never opens, so the tree can't be browsed or changed while
				// disabled.
				if (!ComboTree.this.isEditable()) {
					return;
				}
				super.popup(trigger);

				if (tree != null) {
					TreePath path = tree.getSelectionPath();
					if (path != null) {
						// Brings the current selection into view each time the balloon opens,
						// since the scroll position from an earlier opening may not show it.
						tree.scrollPathToVisible(path);
					}
				}

				// If we are a label rather than a text field, then prefer focus in
				// the tree.
				JComponent component = ComboTree.this.getLabelComponent();

				if (component instanceof JLabel) {
					tree.requestFocus();
				}
			}
		};

		tree.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Losing focus to anything outside the tree closes the balloon, the way a combo
				// box dismisses its drop-down.
				popup.hide();
			}
		});

		tree.addMouseListener(new MouseAdapter() {
			protected TreePath oldPath = null;

			@Override
			public void mousePressed(MouseEvent e) {
				// Null when the press lands on empty space below the last row.
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());

				// The first press on a row only records it. A double press on the same row closes
				// the popup only when that row is a leaf, so branch rows stay open for expanding.
				if ((oldPath != null) && (oldPath.equals(path))) {
					if ((e.getClickCount() >= 2) && (path != null)) {
						Object obj = path.getLastPathComponent();

						if (tree.getModel().isLeaf(obj)) {
							popup.hide();
						}
					}
					return;
				}

				// Recorded on every press that isn't a repeat, including null, so a press on empty
				// space resets the double-click pairing.
				oldPath = path;
			}
		});

		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// The label follows the selection whether it changes by mouse, keyboard or code.
				updateLabelText(e.getPath());
			}
		});
	}

	/**
	 * Get the label component
	 * @return label component
	 */
	public JComponent getLabelComponent() {
		return popup.getLabel();
	}

	/**
	 * Get the label component, provided it is a JLabel instance
	 * @return JLabel if the label component is is a JLabel, or null otherwise
	 */
	public JLabel getLabel() {
		return (popup.getLabel() instanceof JLabel) ? ((JLabel)popup.getLabel()) : null;
	}

	/**
	 * Get the ComboControl used to render the label component
	 *
	 * @return ComboControl element
	 */
	public JComponent getComboControl() {
		return popup.getComboControl();
	}

	/**
	 * Get the ComboBalloonTipControl used to control the balloon tip component
	 *
	 * @return ComboBalloonTipControl
	 */
	public ComboBalloonTipControl getBalloonTip() {
		return popup;
	}

	/**
	 * Get the JTree that we are wrapping
	 *
	 * @return the wrapped JTree
	 */
	public JTree getTree() {
		return tree;
	}

	/**
	 * Get the editable state
	 *
	 * @return boolean flag - true if editable, false otherwise
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Set the editable state
	 *
	 * @param editable boolean flag - true if editable, false otherwise
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		// The tree and every trigger are disabled together, so the control can't be reached by any
		// route while read-only.
		tree.setEnabled(editable);

		if (popup != null) {
			JComponent [] comps = popup.getTriggers();

			if (comps != null) {
				for (JComponent comp : comps) {
					if (comp != null) {
						comp.setEnabled(editable);
						comp.repaint();
					}
				}
			}
		}
	}

	/**
	 *
	 * Initialises the tree sizing: the width is taken with all nodes expanded, the height
	 * is the collapsed height, and the nodes are collapsed again afterwards.
	 */
	public void initTree() {
		// Taken before expanding, because the expanded height would make the closed popup far too
		// tall.
		double collapsedSize = tree.getPreferredSize().getHeight();

		// Ensure that everything is expanded (for width calculations)
		for (int i = 0; i < tree.getRowCount(); i ++) {
			tree.expandRow(i);
		}

		// The 20 extra pixels leave room for the vertical scroll bar, since horizontal scrolling
		// is turned off.
		tree.setPreferredSize(new Dimension((int)tree.getPreferredSize().getWidth() + 20, (int)collapsedSize));
		tree.setMinimumSize(new Dimension((int)tree.getPreferredSize().getWidth() + 20, (int)collapsedSize));

		tree.addTreeExpansionListener(new TreeExpansionListener() {
				/**
				 * Force the tree to resize its height according to the visible rows,
				 * keeping the current width.
				 */
				public void updateTreeSize() {
					Dimension oldPrefSize = tree.getPreferredSize();
					// Clearing the preferred size lets the tree recompute its natural height for
					// the rows now visible. The old width is kept so the popup doesn't shrink as
					// rows collapse.
					tree.setPreferredSize(null);
					Dimension newPrefSize = tree.getPreferredSize();
					tree.setPreferredSize(new Dimension((int)oldPrefSize.getWidth(), (int)newPrefSize.getHeight()));
					tree.setMinimumSize(new Dimension((int)oldPrefSize.getWidth(), (int)newPrefSize.getHeight()));
					tree.setSize(tree.getSize());
				}

				/*
				 * (non-Javadoc)
				 * @see javax.swing.event.TreeExpansionListener#treeExpanded(javax.swing.event.TreeExpansionEvent)
				 */
				public void treeExpanded(TreeExpansionEvent event) {
					updateTreeSize();
				}

				/*
				 * (non-Javadoc)
				 * @see javax.swing.event.TreeExpansionListener#treeCollapsed(javax.swing.event.TreeExpansionEvent)
				 */
				public void treeCollapsed(TreeExpansionEvent event) {
					updateTreeSize();
				}
		});

		// The label is given the tree's full expanded width, so the combo stays as wide as its
		// widest entry.
		popup.getLabel().setPreferredSize(new Dimension(
				(int)tree.getPreferredSize().getWidth(),
				(int)popup.getComboControl().getPreferredSize().getHeight()));

		// Collapse all items, to initial state
		for (int i = 0; i < tree.getRowCount(); i ++) {
			tree.collapseRow(i);
		}
	}

	/**
	 * Update the label text when the selection changes.
	 *
	 * @param sel Selected path
	 */
	protected void updateLabelText(TreePath sel) {
		JComponent lblComponent = getLabelComponent();

		if (sel == null) {
			// A single space is used instead of an empty string so the label keeps its height.
			reallySetLabelText(lblComponent, " ", null);
		} else {
			Object lastPath = sel.getLastPathComponent();

			if (lastPath == null) {
				reallySetLabelText(lblComponent, " ", null);
			} else {
				Icon ico = null;
				// The renderer is asked for a non-selected, leaf-styled cell only to borrow its
				// icon. Non-JLabel renderers give no icon.
				Component comp = tree.getCellRenderer().getTreeCellRendererComponent(
						tree, lastPath, false, false, true, 0, false);
				if (comp instanceof JLabel) {
					ico = ((JLabel)comp).getIcon();
				}

				reallySetLabelText(lblComponent, lastPath.toString(), ico);
			}
		}
	}

	/**
	 * Update the label component with meta-text
	 *
	 * @param lblComponent JLabel
	 * @param text text
	 * @param ico icon
	 */
	protected void reallySetLabelText(JComponent lblComponent, String text, Icon ico) {
		// Text fields show only the text. Any other component type is left unchanged.
		if (lblComponent instanceof JLabel) {
			((JLabel)lblComponent).setText(text);
			((JLabel)lblComponent).setIcon(ico);
		} else if (lblComponent instanceof JTextComponent) {
			((JTextComponent)lblComponent).setText(text);
		}
	}
}
