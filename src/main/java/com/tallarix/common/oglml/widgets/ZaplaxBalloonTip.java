package com.tallarix.common.oglml.widgets;

import com.tallarix.common.lnf.UIUtils;

import java.awt.GridBagConstraints;
import java.awt.Insets;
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
		// The values 18 and 9 match ZaplaxBalloonStyle.HORIZONTAL_OFFSET and VERTICAL_OFFSET.
		super(trigger, title, contents, offsetRect, new ZaplaxBalloonStyle(), BalloonTip.Orientation.LEFT_ABOVE, BalloonTip.AttachLocation.ALIGNED, 18, 9, false);
		
		//restyle the default title label
		titleLabel = (JLabel)this.getComponent(0);
		titleLabel.setForeground(ZaplaxBalloonStyle.FOREGROUND_COLOR);
		titleLabel.setFont(UIUtils.getFont(UIUtils.FontTypes.h2,false));
		titleLabel.setBorder(new EmptyBorder(ZaplaxBalloonStyle.TITLE_PADDING));
				
		closeButton = new JButton();
		// The superclass constructor may call this override before closeButton is assigned, so the
		// null check makes that early call a no-op. The call is repeated here to apply the border
		// for real.
		setCloseButtonBorder(ZaplaxBalloonStyle.CLOSE_BUTTON_PADDING_TOP, 0, ZaplaxBalloonStyle.CLOSE_BUTTON_PADDING_BOTTOM, ZaplaxBalloonStyle.CLOSE_BUTTON_PADDING_RIGHT);
		closeButton.setContentAreaFilled(false);
		closeButton.setIcon(new ZaplaxCloseIcon(18, ZaplaxBalloonStyle.FOREGROUND_COLOR));
		closeButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				ZaplaxBalloonTip.this.closeBalloon();
			}
			
		});
		this.add(closeButton, new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.NORTHEAST,0,new Insets(0, 0, 0, 0),0,0));
	}
	
	public int getTitleHeight() {
		return titleLabel.getHeight();
	}
	
	public String getTitle() {
		return titleLabel.getText();
	}
	
	@Override
	public void setCloseButtonBorder(int top, int left, int bottom, int right) {
		if(closeButton != null) {
			closeButton.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
			this.refreshLocation();
		}
	}

	@Override
	public void setCloseButtonActionListener(ActionListener act) {
		//replace the first listener with the given one
		ActionListener[] listeners = closeButton.getActionListeners();
		closeButton.removeActionListener(listeners[0]);
		closeButton.addActionListener(act);
		
	}
}
