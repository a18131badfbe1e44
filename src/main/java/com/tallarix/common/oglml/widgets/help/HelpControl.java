package com.tallarix.common.oglml.widgets.help;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.widgets.BalloonTipControl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;

import net.java.balloontip.BalloonTip;

/**
 * A UI control which spawns a BalloonTip message when clicked. <br>
 * <br>
 * Constructed with the title and message to display in the balloon itself.
 * 
 */
public class HelpControl extends JButton {

    /**
     * The balloon which displays contextual information to the user.
     */
    private final BalloonTipControl balloonControl;

    /**
     * The help text to be displayed in the menu
     */
    private String message;

    /**
     * The help message title
     */
    private String helpTitle;

    /**
     * whether to constrain the Balloon height, since some screens and mobile
     * devices may not reach to the bottom of the screen.
     * Default is false (HELP in the viewer is taller than the screen, but users
     * can scroll the content)
     */
    private boolean constrainBalloonToContainer = false;

    /**
     * Creates a help control object with the specified content.
     * 
     * @param buttonTitle the wording to display on the help button
     * @param balloonTitle the message balloon's title
     * @param menuWidth the width of the message area
     * @param menuHeight the height of the message area
     * @param message the Help or ToolTip message
     */
    public HelpControl(String buttonTitle, String balloonTitle, int menuWidth,
            int menuHeight, String message) {

        // The balloon control must exist before the setters below, because the size setters pass
        // their values on to it.
        super(buttonTitle);
        // Build the contents and Balloon for the help.
        balloonControl = createBalloonTipControl();
        // Locks the title so the control does not replace the title that createBalloonTip passes
        // in from helpTitle.
        balloonControl.setTitleLocked(true);
        // Stored locally only; the balloon reads helpTitle when it is created, so a change here
        // applies to the next balloon created.
        setTitle(balloonTitle);
        // Read lazily by createBalloonContents, so a later setMessage affects only balloons built
        // after it.
        setMessage(message);
        setMenuWidth(menuWidth);
        setMenuHeight(menuHeight);

        //set up the help button label
        if (buttonTitle != null && buttonTitle.length() > 0) {

            // An empty or null buttonTitle falls back to "?" so the button never shows a blank
            // label.
            setText(buttonTitle);
        } else {

            //set up the default text of the button to ?
            setText("?");
        }

        //Apply the graphic style of the control
        applyStyle();
    }

    /**
     * Sets the message balloon's title.
     * 
     * @param title the message balloon's title text
     */
    public void setTitle(String title) {

        helpTitle = title;
    }

    /**
     * Sets the message balloon's message text.
     * 
     * @param message the custom message
     */
    public void setMessage(String message) {

        this.message = message;
    }

    /**
     * Sets the message balloon's content width.
     * 
     * @param menuWidth the menu width
     */
    public void setMenuWidth(int menuWidth) {

        balloonControl.setMenuWidth(menuWidth);
    }

    /**
     * Sets the message balloon's content height.
     * 
     * @param menuHeight the menu height
     */
    public void setMenuHeight(int menuHeight) {

        balloonControl.setMenuHeight(menuHeight);
    }

    /**
     * Set if the balloon can be constrained to the container it is contained by
     * (JFrame for example).
     * 
     * @param constrainToContainer control the Baloon height to compensate
     *            screen height
     */
    public void setConstrainBalloonToContainer(boolean constrainToContainer) {

        this.constrainBalloonToContainer = constrainToContainer;
    }

    /**
     * @return the message balloon's title text
     */
    public String getTitle() {

        // Reads the title from helpTitle, the last value passed to setTitle.
        return helpTitle;
    }

    /**
     * Gets the message contained in the balloon (Help Message Area)
     * 
     * @return the message balloon's message text
     */
    public String getMessage() {

        return message;
    }

    /**
     * Gets the message balloon's content width.
     * 
     * @return the menu width
     */
    public int getMenuWidth() {

        return balloonControl.getMenuWidth();
    }

    /**
     * Gets the message balloon's content height.
     * 
     * @return the menu height
     */
    public int getMenuHeight() {

        return balloonControl.getMenuHeight();
    }

    /**
     * Closes this control's balloon.
     */
    public void closeBalloon() {

        balloonControl.close();
    }

    /**
     * Sets up the graphic style of the button
     */
    protected void applyStyle() {

        this.setBackground(Color.WHITE);
        this.setForeground(UIManager.getColor("Color.listbg"));
        // Client property read by the look and feel to draw the button as a round button.
        this.putClientProperty("look", "round");
        this.setFont(UIUtils.getFont(UIUtils.FontTypes.h4, true));

        //format the control
        ControlFormatter cf = ControlFormatter.getDefault();

        //set the default format
        String defaultFormat = "<nudge:0,0,0,0;m:0,0,0,0;>";
        // Clears nudge and margin to zero so surrounding layout formatting does not offset the
        // button.
        cf.formatControl(defaultFormat, this);
    }

    /**
     * Creates the ballon associated with this help control. This uses our
     * helper Balloon object so that it can set the contents of the help text.
     * 
     * @return An appropriate balloon, ready for use.
     */
    private BalloonTipControl createBalloonTipControl() {

        // Anonymous subclass so the content and balloon are built from this control's current
        // fields each time, not captured at construction.
        return new BalloonTipControl(this) {

            @Override
            protected Component createBalloonContents() {

                // Zero or negative sizes make createContent keep the content's natural size in
                // that dimension.
                return HelpBalloonTip.createContent(HelpControl.this.message,
                        getMenuWidth(),
                        getMenuHeight());
            }

            @Override
            protected BalloonTip
                    createBalloonTip(JComponent attachTo,
                            String title,
                            JComponent content,
                            Rectangle offset) {

                // The title argument is ignored in favour of helpTitle, and the constrain flag is
                // read when the balloon is created.
                return new HelpBalloonTip(attachTo,
                        HelpControl.this.helpTitle,
                        content,
                        offset,
                        HelpControl.this.constrainBalloonToContainer);
            }
        };
    }
}
