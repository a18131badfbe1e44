/*
 * A CustomBalloonTip fixed to left-above orientation that uses a ZaplaxBalloonStyle, a restyled
 * title label and its own close button drawn with ZaplaxCloseIcon. The style is created inside the
 * super call before FOREGROUND_COLOR is read, so the title and the icon take the colour just
 * loaded from UIManager. While painting, the style calls getTitle and getTitleHeight to place its
 * title divider.
 */
package com.tallarix.common.oglml.widgets;

import com.tallarix.common.lnf.UIUtils;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.CustomBalloonTip;

public class ZaplaxBalloonTip extends CustomBalloonTip {
		
	private JLabel titleLabel;
	private JButton closeButton;
	
	public ZaplaxBalloonTip(JComponent trigger, String title, JComponent contents, Rectangle offsetRect) {
		super(trigger, contents, offsetRect, new ZaplaxBalloonStyle(), BalloonTip.Orientation.LEFT_ABOVE, BalloonTip.AttachLocation.ALIGNED, ZaplaxBalloonStyle.HORIZONTAL_OFFSET, ZaplaxBalloonStyle.VERTICAL_OFFSET, false);
		
		//restyle the default title label
		titleLabel = BalloonTipFactory.addTitle(this, title);
		titleLabel.setForeground(ZaplaxBalloonStyle.FOREGROUND_COLOR);
		titleLabel.setFont(UIUtils.getFont(UIUtils.FontTypes.h2,false));
		titleLabel.setBorder(new EmptyBorder(ZaplaxBalloonStyle.TITLE_PADDING));
				
		closeButton = new JButton();
		// This must run after closeButton is assigned; otherwise the null check inside
		// setCloseButtonBorder skips the border entirely.
		setCloseButtonBorder(ZaplaxBalloonStyle.CLOSE_BUTTON_PADDING_TOP, 0, ZaplaxBalloonStyle.CLOSE_BUTTON_PADDING_BOTTOM, ZaplaxBalloonStyle.CLOSE_BUTTON_PADDING_RIGHT);
		closeButton.setContentAreaFilled(false);
		closeButton.setIcon(new ZaplaxCloseIcon(18, ZaplaxBalloonStyle.FOREGROUND_COLOR));
		closeButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				ZaplaxBalloonTip.this.closeBalloon();
			}
			
		});
		// Set as the balloon's close button, which places it at the top right, beside the title.
		setCloseButton(closeButton);
	}
	
	/**
	 * This returns the label's laid-out height, which is 0 until layout has happened.
	 */
	public int getTitleHeight() {
		return titleLabel.getHeight();
	}
	
	public String getTitle() {
		return titleLabel.getText();
	}
	
	/**
	 * Changing the padding changes the button's size, so the location is refreshed.
	 */
	public void setCloseButtonBorder(int top, int left, int bottom, int right) {
		if(closeButton != null) {
			closeButton.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
			this.refreshLocation();
		}
	}

	/**
	 * Removes whichever listener getActionListeners lists first and then adds act, so any other
	 * listeners stay attached.
	 */
	public void setCloseButtonActionListener(ActionListener act) {
		//replace the first listener with the given one
		ActionListener[] listeners = closeButton.getActionListeners();
		closeButton.removeActionListener(listeners[0]);
		closeButton.addActionListener(act);
		
	}
}
