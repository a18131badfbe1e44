/*
 * Sets a JComponent's border from the text after the "bdr:" prefix. A known keyword picks a fixed
 * style; any other text is parsed as insets for a per-side line border. A component inside a
 * JViewport gets the border on the viewport's parent instead. Every handled component is marked
 * with the "BorderHandled" client property, even when the text matched nothing.
 */
package com.tallarix.common.oglml.format;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.lnf.util.RossCompoundBorder;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptorProvider;
import com.tallarix.common.oglml.ListAttributeDescriptor;
import com.tallarix.swingbean.PropertyLineBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/***
 * Border Formatter
 * <p>
 * Provides an implementation of a Border formatter
 *
 */
public class BorderFormatter implements ISubFormatter, IAttributeDescriptorProvider {

	/**
	 * Built lazily by getDescriptor and then reused for every attribute name.
	 */
	private IAttributeDescriptor desc;

	@Override
	public String[] getPrefixes() {
		return new String[] { "bdr:" };
	}

	/**
	 * Formats the border attribute
	 * 
	 * @param ownerFormatter the owner formatter
	 * @param prefix         prefix for this sub formatter
	 * @param cmd            the command
	 * @param control        the control (or component) to format
	 */
	@Override
	public void formatControl(final ControlFormatter ownerFormatter, String prefix, String cmd, Component control) {
		if (cmd != null && control instanceof JComponent) {
			// If we are in a viewport, then set on scroll pane
			if (control.getParent() instanceof JViewport) {
				// Example: for a table whose parent is a viewport, the border goes on the
				// viewport's own parent, the container that holds it.
				control = control.getParent().getParent();
			}
			// Lower-casing makes the keywords case-insensitive, so the descriptor's capitalised
			// options such as "Shadow" match the checks below.
			cmd = cmd.substring(prefix.length()).toLowerCase();
			Border margin = new EmptyBorder(0, 0, 0, 0);
			if ("shadow".equals(cmd)) {
				Border border = BorderFactory.createCompoundBorder(ShadowPopupBorder.getInstance(),
						BorderFactory.createLineBorder(Color.BLACK));
				((JComponent) control).setBorder(new RossCompoundBorder(border, margin));
			} else if ("none".equals(cmd)) {
				((JComponent) control).putClientProperty("BorderSet", Boolean.FALSE);
				Border border = BorderFactory.createEmptyBorder();
				((JComponent) control).setBorder(new CompoundBorder(border, margin));
			} else if ("etched".equals(cmd)) {
				((JComponent) control).putClientProperty("BorderSet", Boolean.TRUE);
				if (control instanceof JLabel) {
					UIUtils.formatInsetJPanel(control);
				} else {
					UIUtils.formatTabPage(control);
				}
			} else if ("line".equals(cmd)) {
				// The line keywords differ only in the two numbers they pass: 1 or 5 with 0 for
				// line and thick, and 1 or 2 with the default roundness for round and roundthick.
				PropertyLineBorder.install(control, null, Integer.valueOf(1), Integer.valueOf(0));
			} else if ("thick".equals(cmd)) {
				PropertyLineBorder.install(control, null, Integer.valueOf(5), Integer.valueOf(0));
			} else if ("round".equals(cmd)) {
				PropertyLineBorder.install(control, null, Integer.valueOf(1), Integer.valueOf(UIUtils.getDefaultRoundness()));
			} else if ("roundthick".equals(cmd)) {
				PropertyLineBorder.install(control, null, Integer.valueOf(2), Integer.valueOf(UIUtils.getDefaultRoundness()));
			} else {
				// Any other text is parsed as insets, and its top, left, bottom and right values
				// are passed with 0 roundness. When parsing gives null, no border is installed.
				Insets i = StringParseUtils.parseInsets(cmd);
				if(i != null) {
					PropertyLineBorder.install(control, null, Integer.valueOf(i.top), Integer.valueOf(i.left), Integer.valueOf(i.bottom), Integer.valueOf(i.right), Integer.valueOf(0));
				}
			}
			((JComponent) control).putClientProperty("BorderHandled", Boolean.TRUE);
		}
	}

	@Override
	public IAttributeDescriptor getDescriptor(String attributeName) {
		// Created once, whatever attributeName is asked for.
		if (desc == null) {
			desc = new ListAttributeDescriptor("bdr:", "Border Style", null,
					"com.tallarix.misc.options", new String[] { "Shadow", "None", "Etched", "Line", "Thick", "Round" },
					true, true, "Border");
		}
		return desc;
	}

	@Override
	public String[] getAttributeIDs() {
		return getPrefixes();
	}
}
