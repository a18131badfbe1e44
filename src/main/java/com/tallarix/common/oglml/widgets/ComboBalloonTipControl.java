package com.tallarix.common.oglml.widgets;

import com.tallarix.common.lnf.UIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.CustomBalloonTip;
import net.java.balloontip.styles.BalloonTipStyle;

/**
 * Combo style control made of a label and an arrow button that shows its contents
 * in a balloon tip popup below the label.
 */
public abstract class ComboBalloonTipControl extends com.tallarix.common.oglml.widgets.BalloonTipControl {
    /**
     * Owner object shared by all combo controls, so that only a single owner instance
     * is kept instead of one per control.
     */
    protected static Object defaultComboOwner = new Object();
    
    // Child components (Label, button, panel, size override)
    private JComponent label;
    private JButton trigger;
    private JPanel buttonAndLabel;
    private int menuWidth;
    // Border sizes for the UI
    private static EmptyBorder padding = new EmptyBorder(1, 1, 1, 1);
    /**
     * Create a ComboBalloonTip Popup control
     */
    public ComboBalloonTipControl(){
        this(new JLabel(" "));
    }
    /**
     * Create a ComboBalloonTip Popup control.
     * @param label The component that should be used as the label in the combo.
     */
    public ComboBalloonTipControl(final JComponent label) {
        super("");

        // Plumb the owner for the triggers
        label.addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                // Only keep the owner while the label is displayable, so it can be released
                // once the label is removed from the hierarchy
                if(ComboBalloonTipControl.this.label.isDisplayable()) {
                    setOwner(defaultComboOwner);
                } else {
                    setOwner(null);
                }
            }
        });
        // If this is already on the hierachy, then set it here and let's go
        if(label.isDisplayable()) {
            setOwner(defaultComboOwner);
        }
        // Setup the text field with the borders bgcolors etc
        label.setName("Label.ComboTextLook");
        // The field must be set before any hierarchy event fires, since the listener above reads
        // this.label rather than the parameter.
        this.label = label;
        // The first trigger from the superclass is treated as the arrow button; the cast assumes
        // the base class creates a JButton there.
        this.trigger = (JButton)super.getTriggers()[0];

        // Setup focus handling. Notify the parent container any time we get focus
        label.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // Will be on if the popup is visible already or not. This just does the border
                buttonAndLabel.putClientProperty("focusState", true);
                buttonAndLabel.repaint();
            }
            @Override
            public void focusLost(FocusEvent e) {
                // Let the container know that we've changed focus info
                buttonAndLabel.putClientProperty("focusState", buttonAndLabel.getClientProperty("PopupVisible"));
                // Paint the border
                buttonAndLabel.repaint();
            }
        });

        // Setup focus handling for this guy too
        trigger.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                ComboBalloonTipControl.this.label.putClientProperty("ShowFocus", Boolean.TRUE);
                ComboBalloonTipControl.this.label.repaint();
            }
            @Override
            public void focusLost(FocusEvent e) {
                ComboBalloonTipControl.this.label.putClientProperty("ShowFocus", Boolean.FALSE);
                ComboBalloonTipControl.this.label.repaint();
            }
        });
        trigger.setName("Button.ArrowDownLook");
        // Set the rollover props
        if(!UIUtils.isClassicUI()) {
            MouseAdapter ma = new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    super.mouseEntered(e);
                    buttonAndLabel.putClientProperty("hoverState", true);
                    buttonAndLabel.repaint();
                }
                public void mouseExited(MouseEvent e) {
                    super.mouseExited(e);
                    buttonAndLabel.putClientProperty("hoverState", false);
                    buttonAndLabel.repaint();
                }
            };
            label.addMouseListener(ma);
            trigger.addMouseListener(ma);
        }
        // Once a user presses the button, go ahead and make the popup show
        // up
        trigger.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                popup(label);
            }
        });

        // Now add a border that remains
        UIUtils.formatComboBoxButton(trigger);
        UIUtils.formatComboText(label);


        // Create the parent panel of everything
        buttonAndLabel = new JPanel(new BorderLayout());
        buttonAndLabel.putClientProperty("ComboBalloonTipControl", this);
        // Classic UI doesn't get this padding
        if(!UIUtils.isClassicUI()) {
            buttonAndLabel.setBorder(padding);
            buttonAndLabel.putClientProperty("hasBorder", true);
        }
        // And now it's done
        buttonAndLabel.add(label, BorderLayout.CENTER);
        // The label is added as a second trigger, so clicking it also opens the popup.
        super.addTrigger(label);
        buttonAndLabel.add(trigger, BorderLayout.EAST);
        // Restyle the label and hide the popup when the enabled state changes
        buttonAndLabel.addPropertyChangeListener("enabled", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if(buttonAndLabel.isEnabled()) {
                    UIUtils.formatComboText(ComboBalloonTipControl.this.label);
                } else {
                    // We're disabled
                    ComboBalloonTipControl.this.label.setBackground(UIManager.getDefaults().getColor("TextField.inactiveBackground"));
                    ComboBalloonTipControl.this.label.setForeground(UIManager.getDefaults().getColor("TextField.inactiveForeground"));
                    // Disabling closes an open popup, so it cannot be used while the combo is
                    // inactive.
                    hide();
                }
            }
        });
    }
    /**
     * Gets the component that is the combo
     * @return The combobox component.
     */
    public JComponent getComboControl()
    {
        return this.buttonAndLabel;
    }
    /**
     * Gets the component that is the label
     * @return The combobox label.
     */
    public JComponent getLabel()
    {
        return this.label;
    }

    /**
     * Gets the select button that pops up the balloon tip
     * @return The combobox button.
     */
    public JButton getButton()
    {
        return this.trigger;
    }
    protected BalloonTip createBalloonTip(JComponent trigger, String txt, JComponent contents, Rectangle offsetRect)
    {
        // The balloon is attached to the whole panel rather than the trigger, so it lines up under
        // both label and button.
        BalloonTip bt = new CustomBalloonTip(buttonAndLabel, contents , offsetRect,
                        new BalloonTipStyle() {
                            // A negative top inset pulls the contents up by 8 pixels so the
                            // balloon sits flush against the combo.
                            private Insets insets = new Insets(-8,3,0,0);

                            public void paintBorder(Component c, Graphics g, int x, int y,int width, int height) {
                            }

                            public Insets getBorderInsets(Component c) {
                                return insets;
                            }}, BalloonTip.Orientation.LEFT_BELOW, BalloonTip.AttachLocation.ALIGNED, 0, 0, false);
        return bt;
    }
    /**
     * Hides the balloon tip popup
     */
    public void hide() {
        super.hide();

        // Boolean.FALSE | hasFocus() reduces to trigger.hasFocus(), so the label keeps its focus
        // look while the arrow button still holds focus.
        label.putClientProperty("ShowFocus", Boolean.FALSE | trigger.hasFocus());
        buttonAndLabel.putClientProperty("PopupVisible", Boolean.FALSE);
        if(!UIUtils.isClassicUI()) {
            buttonAndLabel.putClientProperty("focusState", label.isFocusOwner());
        }
        buttonAndLabel.repaint();
    }
    /**
     * Pops up the Balloon Tip
     */
    public void popup(JComponent trigger) {
        // A disabled combo never opens, whichever trigger asked.
        if(!buttonAndLabel.isEnabled()){
            return;
        }

        trigger.requestFocus();
        // Compute the width and height of the menu
        setMenuWidth(buttonAndLabel.getWidth()-3);
        Container root = buttonAndLabel.getTopLevelAncestor();
        if(root != null) {
            Point rootLocation = root.getLocationOnScreen();
            Point myLocation = buttonAndLabel.getLocationOnScreen();
            // This is the distance from the root's top to 10 pixels below the combo. For a 600
            // high root with the combo 100 to 124 from its top, this gives 134, so the height is
            // min(200, max(50, 466)) = 200.
            double myPosition = myLocation.getY()+buttonAndLabel.getHeight()+10-rootLocation.getY();
            setMenuHeight(Math.min(200, Math.max(50, root.getHeight() - (int)myPosition)));
        } else {
            // With no top-level ancestor, no limit can be worked out, so -1 is passed on.
            setMenuHeight(-1);
        }
        super.popup(buttonAndLabel);
        label.putClientProperty("ShowFocus", Boolean.TRUE);
        buttonAndLabel.putClientProperty("PopupVisible", Boolean.TRUE);
        if(!UIUtils.isClassicUI()) {
            buttonAndLabel.putClientProperty("focusState", true);
        }
        buttonAndLabel.repaint();
    }
    public int getMenuWidth() {
        // A negative width falls back to the contents' preferred width. Either way the result is
        // never smaller than the combo itself.
        return (int)Math.max(buttonAndLabel.getWidth(), (menuWidth < 0) ? super.getBalloonContents().getPreferredSize().getWidth() : menuWidth);
    }
    /**
     * Sets the width of the combo menu.
     * @param menuWidth Width of combo menu.
     */
    public void setMenuWidth(int menuWidth) {
        this.menuWidth = menuWidth;
    }

}
