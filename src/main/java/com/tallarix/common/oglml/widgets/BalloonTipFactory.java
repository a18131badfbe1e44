package com.tallarix.common.oglml.widgets;

import com.tallarix.common.lnf.UIUtils;

import java.awt.Rectangle;

import javax.swing.JComponent;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.CustomBalloonTip;

/**
 * Picks the balloon implementation by look and feel: CustomBalloonTip for the classic UI,
 * ZaplaxBalloonTip otherwise. BalloonTipControl.popup only applies the offset rectangle to
 * CustomBalloonTip.
 */
public class BalloonTipFactory {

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

		if (UIUtils.isClassicUI())
			return new CustomBalloonTip(trigger, title, contents, offsetRect);
		return new ZaplaxBalloonTip(trigger, title, contents, offsetRect);
	}
}
