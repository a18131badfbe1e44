package com.tallarix.common.oglml.widgets.help;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.widgets.BalloonTipFactory;
import com.tallarix.common.oglml.widgets.HTMLSnippetPane;
import com.tallarix.common.oglml.widgets.ZaplaxBalloonStyle;
import com.tallarix.common.oglml.widgets.ZaplaxCloseIcon;
import com.tallarix.swingbean.PageScrollingViewer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.CustomBalloonTip;

/**
 * BalloonTip derived instance which presents itself as a help widget.
 * it features a specific LnF when compared to the standard
 * CustomBalloonTip from which it is derived.
 * 
 */
public class HelpBalloonTip extends CustomBalloonTip {

    /** Size in pixels of the balloon's left and right margins */
    public static final int MESSAGE_BORDER_LEFT_RIGHT = 20;

    /** Size in pixels of the balloon's top margin */
    public static final int MESSAGE_BORDER_TOP = 10;

    /** Size in pixels of the balloon's bottom margin */
    public static final int MESSAGE_BORDER_BOTTOM = 12;

    /** The offset in pixels of the balloon's pointer to its anchoring point */
    public static final int POINTER_HORIZONTAL_OFFSET = 7;

    /** The offset in pixels of the balloon's pointer to its anchoring point */
    public static final int POINTER_VERTICAL_OFFSET = 11;

    /** Sanity check in case anyone tries to serialize us */
    private static final long serialVersionUID = -6427606532870080072L;

    /**
     * whether to constrain the Balloon height, since some screens and mobile devices
     * may not reach to the bottom of the screen.
     * Default is false (HELP in the viewer is taller than the screen, but users can
     * scroll the content)
     */
    private boolean constrainToContainer = false;

    /**
     * Creates a new instance of HelpBalloonTip with the specified parameters.
     * 
     * @param attachTo the component to which the balloon is attached (in this
     *            case, the help button)
     * @param title the message balloon's title text
     * @param contents the component containing the help content
     * @param offset the balloon's offset from the {@code attachTo} component
     * @param useConstrainedSize Constrain the Balloon dimensions to the top
     *            container size or not
     */
    public HelpBalloonTip(JComponent attachTo, String title,
            JComponent contents, Rectangle offset, boolean useConstrainedSize) {
        // The style passed here only satisfies the super constructor; it is replaced by setStyle
        // below, so the look is decided by ZaplaxBalloonStyle.
        super(attachTo, contents, offset, new HelpBalloonTipStyle(),
                BalloonTip.Orientation.RIGHT_BELOW,
                BalloonTip.AttachLocation.ALIGNED, POINTER_VERTICAL_OFFSET,
                POINTER_HORIZONTAL_OFFSET, false);

        // Must be set before the balloon is first positioned, since refreshLocation reads it
        // through checkBallonSize.
        this.constrainToContainer = useConstrainedSize;

        // Replaces the HelpBalloonTipStyle given to super, so changes made to that class do not
        // show on this balloon unless this call is removed.
        setStyle(new ZaplaxBalloonStyle()); // apply balloon tip stuff (this
                                            // override by default)

        // set the secondary colours for the title label
        JLabel titleLabel = BalloonTipFactory.addTitle(this, title);
        titleLabel.setForeground(UIManager.getColor("Color.legacy.control"));
        titleLabel.setFont(UIUtils.getFont(UIUtils.FontTypes.h2, false));
        titleLabel.setBorder(new EmptyBorder(ZaplaxBalloonStyle.TITLE_PADDING));

        // set up the close button with its icon and add an action listener
        JButton close = new JButton();
        // The close button padding puts the close icon in line with the title padding.
        close.setBorder(BorderFactory.createEmptyBorder(ZaplaxBalloonStyle.CLOSE_BUTTON_PADDING_TOP, 0,
                ZaplaxBalloonStyle.CLOSE_BUTTON_PADDING_BOTTOM, ZaplaxBalloonStyle.CLOSE_BUTTON_PADDING_RIGHT));
        close.setContentAreaFilled(false);
        close.setIcon(new ZaplaxCloseIcon(18,
                UIManager.getColor("Color.legacy.control")));
        // Margin of 10 on every side enlarges the click target around the 18 pixel icon.
        close.setMargin(new Insets(10, 10, 10, 10));
        close.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // Closing is left to the balloon itself; the HelpControl that owns it is not
                // notified from here.
                closeBalloon();
            }
        });

        // add it far right close to the title label
        this.add(close, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    /** {@inheritDoc} */
    public void refreshLocation() {

        //According to the attachment point of the ballon, constrain its size
        checkBallonSize();

        // Sizing runs before the superclass positions the balloon, so placement uses the preferred
        // size that may have just been reduced.
        super.refreshLocation();
    }

    /**
     * Retrieves the first label of the balloon which is not the given content
     * component.
     * 
     * @param contentComponent the result component previously set in
     *            setContents() or setUpdatedContents()
     * @return the balloon's message label, or {@code null} if message layout is
     *         not yet complete
     */
    private JLabel getLabel(JComponent contentComponent) {

        // Returns the first match in child order, so if there are several labels the earliest
        // added one wins.
        for (Component child : this.getComponents()) {

            if ((child instanceof JLabel) && (child != contentComponent)) {
                return (JLabel) child;
            }
        }
        return null;
    }

    /**
     *  Check if its size is suited to the place where it will be placed
     */
    private void checkBallonSize() {

        //Ensure that the ballon is constrained on request
        if (!constrainToContainer) {
            // When unconstrained the preferred size is never touched, and the balloon can extend
            // past the bottom of the window.
            return;
        }

        //get the point positioned below the component it is bound to
        Point balloonPoint = SwingUtilities.convertPoint(attachedComponent,
                this.getLocation(),
                this);

        //get the attached component rectangle
        Rectangle offset = getOffset();
        Rectangle attachedRect = new Rectangle(balloonPoint.x + offset.x,
                balloonPoint.y + offset.y,
                offset.width,
                offset.height);

        //the balloon-ified component size
        int balloonWidth = this.getPreferredSize().width;
        // Each call to getPreferredSize reads the size that an earlier pass may have set, so
        // repeated refreshes start from the reduced size instead of the content's natural size.
        int balloonHeight = this.getPreferredSize().height;

        //get the container size it will contain the balloon
        Dimension containerSize = this.getTopLevelContainer().getSize();

        //if the component will be below the component it is bound to
        int posY = attachedRect.y + attachedRect.height;

        //test if baloon can be contained in the screen
        if (posY + balloonHeight > containerSize.getHeight()) {

            //resize the balloon to be within the screen
            balloonHeight = (int) containerSize.getHeight() - posY;
        }

        //resize the balloon to stay in the screen space
        if (balloonWidth > containerSize.getWidth()) {

            // Only the width is clamped; the horizontal position is not checked, so a balloon that
            // fits in width can still extend past the right edge.
            balloonWidth = (int) containerSize.getWidth();
        }

        //Resize the balloon according to the new estimated size
        this.setPreferredSize(new Dimension(balloonWidth, balloonHeight));
    }

    /**
     * Create the help balloon content according to some parameters.
     * 
     * @param message the help message to display
     * @param menuWidth the prefered menuWidth
     * @param menuHeight the prefered menuHeight
     * @return the help balloon content
     */
    public static JComponent createContent(String message, int menuWidth,
            int menuHeight) {

        //Create the help content panel
        HTMLSnippetPane helpPane = new HTMLSnippetPane(null);

        //set the help on it
        helpPane.setText(message);

        // add some padding around the text panel
        Border b = helpPane.getBorder();
        // Example: a 200x100 text area becomes 240x122 inside this padding, 20+200+20 wide and
        // 10+100+12 tall, plus whatever the pane's own border adds.
        Border b1 = new EmptyBorder(MESSAGE_BORDER_TOP,
                MESSAGE_BORDER_LEFT_RIGHT,
                MESSAGE_BORDER_BOTTOM,
                MESSAGE_BORDER_LEFT_RIGHT);

        //Set it to the balloon content
        helpPane.setBorder(new CompoundBorder(b, b1));

        // wrap it up in a scrolling panel if we have more text than we can show
        JComponent ret;
        // Touch UIs get page scrolling instead of scroll bars; both paths use the same one pixel
        // top rule in Color.buttonbg.
        if (UIUtils.isTouchUI()) {
            PageScrollingViewer scrollPane = new PageScrollingViewer(helpPane,
                    true, false, true);
            scrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
                    UIManager.getColor("Color.buttonbg")));

            ret = scrollPane;
        } else {
            // scrolling
            JScrollPane scroll = new JScrollPane(helpPane);
            // The pane and its viewport are both made non-opaque so the balloon fill shows through
            // behind the text.
            scroll.setOpaque(false);
            scroll.getViewport().setOpaque(false);
            scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            scroll.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
                    UIManager.getColor("Color.buttonbg")));

            ret = scroll;
        }

        // either use the value given us, or grab it from our content
        // (copied so the content's own preferred size is not changed)
        Dimension d = new Dimension(ret.getPreferredSize());

        // Zero or negative means "not given": the content's own preferred width is kept. For
        // example, with menuWidth 0 and menuHeight 300, a natural 260x900 becomes 260x300.
        if (menuWidth > 0) {
            d.width = menuWidth;
        }

        if (menuHeight > 0) {
            d.height = menuHeight;
        }

        //set up the preferred size according to the previous parameters
        ret.setPreferredSize(d);

        return ret;
    }
}
