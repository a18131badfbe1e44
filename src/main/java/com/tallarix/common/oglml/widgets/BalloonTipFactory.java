package com.tallarix.common.oglml.widgets;

import com.tallarix.common.lnf.UIUtils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.CustomBalloonTip;
import net.java.balloontip.styles.RoundedBalloonStyle;

/**
 * Picks the balloon implementation by look and feel: CustomBalloonTip for the classic UI,
 * ZaplaxBalloonTip otherwise. BalloonTipControl.popup only applies the offset rectangle to
 * CustomBalloonTip.
 */
public class BalloonTipFactory {

	/** Client property of a tip that holds the label added by addTitle. */
	private static final String TITLE_LABEL = BalloonTipFactory.class.getName() + ".title";

	/**
	 * Creates the balloon tip. Create a CustomBalloonTip or ZaplaxBalloonTip,
	 * depending on the current UI.
	 *
	 * @param trigger		The component that triggers the display.
	 * @param title			The title of the new tip.
	 * @param contents	The contents of the new tip.
	 * @param offsetRect The offset rectangle to apply to the trigger.
	 *
	 * @return The newly created tip.
	 */
	public static BalloonTip createBalloonTip(JComponent trigger,
			String title, JComponent contents, Rectangle offsetRect) {

		if (UIUtils.isClassicUI()) {
			// The default look of a balloon tip, with a close button.
			BalloonTip tip = new CustomBalloonTip(trigger, contents, offsetRect,
					new RoundedBalloonStyle(5, 5, Color.WHITE, Color.BLACK),
					BalloonTip.Orientation.LEFT_ABOVE, BalloonTip.AttachLocation.ALIGNED, 15, 15, true);
			addTitle(tip, title);
			return tip;
		}
		return new ZaplaxBalloonTip(trigger, title, contents, offsetRect);
	}

	/**
	 * Shows a title on a balloon tip: the label becomes child 0 of the tip, in the first row
	 * beside the close button, and the contents move to the row below.
	 *
	 * @param tip		The tip, with its contents set.
	 * @param title		The title text.
	 *
	 * @return The title label.
	 */
	public static JLabel addTitle(BalloonTip tip, String title) {
		JLabel label = new JLabel(title);
		tip.add(label, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0), 0);
		((GridBagLayout)tip.getLayout()).setConstraints(tip.getContents(), new GridBagConstraints(0, 1, 2, 1, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		tip.putClientProperty(TITLE_LABEL, label);
		return label;
	}

	/**
	 * Changes the title that addTitle put on a tip; a tip without a title is left as it is.
	 */
	public static void setTitle(BalloonTip tip, String title) {
		Object label = tip.getClientProperty(TITLE_LABEL);
		if (label instanceof JLabel)
			((JLabel)label).setText(title);
	}
}
