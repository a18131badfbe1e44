package com.tallarix.common.oglml.widgets;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTextField;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.styles.BalloonTipStyle;

/**
 *
 * Used to facilitate the ability to FILL the container with the trigger component, and then
 * when activated, display an overlay balloon edit control over the top of that.
 *
 */
public class OverlayBalloonTipControl extends BalloonTipControl {
	protected JComponent trigger;
	protected JComponent overlay;
	protected JComponent balloon;

	/**
	 * Constructor
	 *
	 * @param triggerComponent JComponent used as the trigger; the overlay is sized to fit over the top of it.
	 */
	public OverlayBalloonTipControl(JComponent triggerComponent) {
		trigger = triggerComponent;
		overlay = new JTextField();
		balloon = overlay;

		// set its size
		overlay.setSize(trigger.getSize());

		addTrigger(trigger);
	}

	/*
	 * (non-Javadoc)
	 * @see com.tallarix.common.oglml.widgets.BalloonTipControl#createBalloonContents()
	 */
	@Override
	protected Component createBalloonContents() {
		// No contents here. The balloon is built from the balloon field in createBalloonTip.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.tallarix.common.oglml.widgets.BalloonTipControl#createBalloonTip(javax.swing.JComponent, java.lang.String, javax.swing.JComponent, java.awt.Rectangle)
	 */
	@Override
	protected BalloonTip createBalloonTip(JComponent trigger, String title, 
			JComponent contents, Rectangle offsetRect) {
		new BalloonTipStyle() {
			private Insets insets = new Insets(0, 0, 0, 0);

			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			}

			public Insets getBorderInsets(Component c) {
				return insets;
			}
		};

		BalloonTip bt = new BalloonTip(trigger, // attachedComponent
			balloon,
			new BalloonTipStyle() { // style
				// The negative top inset pulls the balloon up by 10 pixels so it sits over the
				// trigger instead of below it. The style draws no border.
				private Insets insets =	new Insets(-10, 0, 0, 0);

				public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				}

				public Insets getBorderInsets(Component c) {
					return insets;
				}
			}, 
			BalloonTip.Orientation.LEFT_BELOW, /* orientation */ 
			BalloonTip.AttachLocation.ALIGNED, /* attach location */
			0 /* horizontal offset */, 0 /* vertical offset */,
			false /* show close button */);

		return bt;
	}

	/*
	 * (non-Javadoc)
	 * @see com.tallarix.common.oglml.widgets.BalloonTipControl#popup(javax.swing.JComponent)
	 */
	@Override
	public void popup(JComponent jc) {
		super.popup(jc);

		// Focus goes to the overlay after the balloon is shown, so typing goes straight into the
		// overlay edit field.
		overlay.requestFocusInWindow();
	}

	/**
	 * Get trigger
	 *
	 * @return JComponent containing trigger
	 */
	public JComponent getTrigger() {
		return trigger;
	}

	/**
	 * Get overlay
	 *
	 * @return JComponent to use as the overlay / overlay contents
	 */
	public JComponent getOverlay() {
		return overlay;
	}
}
