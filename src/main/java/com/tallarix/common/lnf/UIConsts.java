package com.tallarix.common.lnf;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Colours of the installed look and feel that the widgets share, read once when this class is
 * first used.
 */
public final class UIConsts {

	/**
	 * Colour of the active (selected) tab: the look and feel's "TabbedPane.selected", or its
	 * "control" colour when it has no colour of its own for the selected tab. Never null under a
	 * basic look and feel, as every one defines "control".
	 */
	public static final Color tabActiveColor = UIUtils.convertToStandardColor(
			UIManager.getColor("TabbedPane.selected") != null
					? UIManager.getColor("TabbedPane.selected")
					: UIManager.getColor("control"));

	/**
	 * The colour above is fixed when this class is initialised; a look and feel installed later
	 * does not change it.
	 */
	private UIConsts() {
		// constants only
	}
}
