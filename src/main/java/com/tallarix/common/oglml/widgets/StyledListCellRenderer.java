package com.tallarix.common.oglml.widgets;

import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.common.oglml.utils.NamedChoice;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

/**
 * This class provides a ListCellRenderer that will apply formatting by passing
 * the selected/unselected state to a IControlFormatter.
 */
public class StyledListCellRenderer extends DefaultListCellRenderer {
	private IControlFormatter cf;
	private static Border gridBorder = new MatteBorder(0, 0, 1, 0, Color.gray);
	
	private static final long serialVersionUID = 7673943344810164692L;
	
	private boolean showGrid=false;
	private Integer rowHeight;

	public StyledListCellRenderer() {
		putClientProperty("Icon.waitAndCancel", Boolean.TRUE);
	}

	public StyledListCellRenderer(IControlFormatter cf) { 
		this();
		this.cf=cf; 
	}

	public IControlFormatter getFormatter() {
		return cf;
	}

	/**
	 * This returns the component necessary for rendering, after applying the
	 * IControlFormatter to it.
	 * @param list the list object that uses this renderer
	 * @param value the value object (if a NamedChoice, then the name is used)
	 * @param index the index associated with this choice
	 * @param isSelected true if the current item is selected
	 * @param cellHasFocus true if the cell has focus.
	 * @return the component that renders this list value.
	 */
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The superclass returns this same renderer for every cell, so properties set by
		// formatting one cell persist into the next unless cleared here.
		Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		setPreferredSize(null);
		// Get rid of any values that could have been picked up from another
		// component.
		if (c instanceof JComponent) {
			JComponent jc = (JComponent) c;
			jc.putClientProperty("altImage", null);
			jc.putClientProperty("bgAnchor", null);
			jc.putClientProperty("bgFill", null);
			jc.putClientProperty("bgImage", null);
			jc.putClientProperty("dragIcon", null);
			jc.putClientProperty("iconDefined", null);
			jc.putClientProperty("maskImage", null);
			jc.putClientProperty("overlayImage", null);
		}

		IControlFormatter fm = null;
		if (cf != null) fm = cf;
		else fm = ControlFormatter.getDefault();

		// With no formatter at all, grid and row-height settings are skipped along with
		// formatting.
		if (fm == null) return c;
		if (value instanceof NamedChoice) {
			fm.formatControl(((NamedChoice) value).getName(), c, isSelected);
			checkEmptyTextSizing(c, ((NamedChoice) value).getName());
		}
		else if (value != null) {
			fm.formatControl(value.toString(), c, isSelected);
			checkEmptyTextSizing(c, value.toString());
		}
		if (showGrid) setBorder(gridBorder);
		// A negative row height means no override, and the preferred width is kept.
		if (rowHeight != null && rowHeight.intValue() > -1) setPreferredSize(new Dimension(getPreferredSize().width, rowHeight.intValue()));

		return c;
	}

	/**
	 * This determines if the incoming text can be sized the normal way, and if
	 * not, then sets the preferred size to the size of a single space.
	 * @param c a Component representing something that could be empty, or
	 *            null text.
	 * @param text the text of the component that should be checked
	 */
	private void checkEmptyTextSizing(Component c, String text) {
		// An empty or null label has a preferred height of almost zero, so the height of a single
		// space is measured instead and the real text restored.
		if (text != null && !text.equals("")) return;
		// This is not a sizable entity, so we will need to get the height right
		// by using the standard " ".
		String oldText = getText();
		setText(" ");
		Dimension d = super.getPreferredSize();
		setText(oldText);
		c.setPreferredSize(d);
	}

	public boolean isShowGrid() {
		return showGrid;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public void setRowHeight(Integer rowHeight) {
		this.rowHeight = rowHeight;
	}
}
