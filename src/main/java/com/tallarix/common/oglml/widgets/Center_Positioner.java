package com.tallarix.common.oglml.widgets;

import java.awt.Rectangle;

import net.java.balloontip.positioners.BasicBalloonTipPositioner;

/**
 * Positions a balloon tip centred horizontally on the component it is attached to, with its tip in
 * the middle of its bottom edge.
 * <p>
 * The balloon is placed above the attach point: the top edge of the component, or the fixed attach
 * location when one is enabled (only its vertical part is used, since the balloon is always
 * centred). With orientation correction on, a balloon with no room above is flipped below the
 * component (or below the fixed attach location), its tip then on its top edge. Offset correction
 * keeps it inside the top-level container.
 */
public class Center_Positioner extends BasicBalloonTipPositioner {

	/**
	 * @param hO	preferred horizontal offset of the tip, in pixels
	 * @param vO	preferred vertical offset (the height of the tip), in pixels
	 */
	public Center_Positioner(int hO, int vO) {
		super(hO, vO);
	}

	@Override
	protected void determineLocation(Rectangle attached) {
		int balloonWidth = balloonTip.getPreferredSize().width;
		int balloonHeight = balloonTip.getPreferredSize().height;

		// Both flags are reset on every call, so a balloon that was flipped earlier goes back
		// above once it has room.
		flipX = false;
		flipY = false;
		hOffset = balloonWidth / 2;
		// The tip sits at the balloon's middle. For example, a 120-pixel balloon on a component at
		// x 40 with width 200 gets x = 40 + 100 - 60 = 80.
		x = attached.x + attached.width / 2 - hOffset;

		int attachY = attached.y;
		if (fixedAttachLocation) {
			// attachLocationY is a fraction of the height. For example, 0.5 on a component at y
			// 100 with height 40 gives 120.
			attachY = (int) (attached.y + attached.height * attachLocationY);
		}
		y = attachY - balloonHeight;

		if (orientationCorrection && y < 0) {
			flipY = true;
			// A flipped balloon starts where its tip points: at the fixed attach point, or at the
			// bottom edge of the component.
			y = fixedAttachLocation ? attachY : attached.y + attached.height;
		}

		if (offsetCorrection) {
			applyOffsetCorrection();
		}
	}
}
