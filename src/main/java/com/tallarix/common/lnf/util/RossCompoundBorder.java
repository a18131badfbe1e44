package com.tallarix.common.lnf.util;

import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * The compound border the control formatter installs for its own border styles (an outer
 * decoration with a margin inside). It is a type of its own so that such a border can be told
 * apart from compound borders set by the look and feel or by other code.
 */
public class RossCompoundBorder extends CompoundBorder {
	private static final long serialVersionUID = -4327306541955371630L;

	/**
	 * The outside border is drawn at the component's edge and the inside border within it, so the
	 * insets of both add up.
	 */
	public RossCompoundBorder(Border outsideBorder, Border insideBorder) {
		super(outsideBorder, insideBorder);
	}
}
