/*
 * Shows a ScrollingGrid with a button on each side that pages it back or forward by one, plus an
 * initially empty toolbar panel above for callers to fill. The constructor builds the whole
 * layout: the grid in the centre, the buttons at west and east, and the toolbar at north. Both
 * buttons take a look-and-feel arrow icon when one is registered, else a padded text arrow, and
 * then share one ControlFormatter style.
 */
package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.swingbean.ScrollingGrid;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class ScrollingGridViewer extends JPanel {
    private static final long serialVersionUID = 673410376985834903L;
    private JPanel toolbarPanel;
    private ScrollingGrid grid;

    public ScrollingGridViewer(ScrollingGrid grid) {
        setLayout(new BorderLayout());

        this.grid = grid;
        add(grid, BorderLayout.CENTER);

        toolbarPanel = new JPanel();
        JPanel topPane = new JPanel(new BorderLayout());
        JButton leftButton = null;
        // A null icon means the look and feel has none, so the text button in the else branch is
        // used.
        Icon icon = UIManager.getIcon("ArrowButton.images.left");
        if (icon != null) {
            leftButton = new JButton();
            leftButton.putClientProperty("bgImage", icon);
            // Keeps a width of at least 45, or the button's own larger width, with the height
            // fixed at 35.
            leftButton.setPreferredSize(new Dimension(Math.max(45, leftButton.getPreferredSize().width), 35));
        } else
            leftButton = new JButton("       <       ");
        JButton rightButton = null;
        icon = UIManager.getIcon("ArrowButton.images.right");
        if (icon != null) {
            rightButton = new JButton();
            rightButton.putClientProperty("bgImage", icon);
            rightButton.setPreferredSize(new Dimension(Math.max(45, rightButton.getPreferredSize().width), 35));
        } else
            rightButton = new JButton("       >       ");
        leftButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The page is computed from the current one with no bounds check, so from page 0
                // this passes -1 to scrollToPage.
                ScrollingGridViewer.this.grid.scrollToPage(ScrollingGridViewer.this.grid.getPage() - 1, true);
            }
        });
        rightButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ScrollingGridViewer.this.grid.scrollToPage(ScrollingGridViewer.this.grid.getPage() + 1, true);
            }
        });
        String buttonStyle = "<style:toggleButton;size:small;look:label;bdr#777777;m:0,0,0,0;bg-fill:shrink;>";
        ControlFormatter.getDefault().formatControl(buttonStyle, leftButton);
        ControlFormatter.getDefault().formatControl(buttonStyle, rightButton);
        add(leftButton, BorderLayout.WEST);
        add(rightButton, BorderLayout.EAST);
        // The toolbar fills the centre of topPane, which sits at north, so it spans the full width
        // above the grid and both buttons.
        topPane.add(toolbarPanel, BorderLayout.CENTER);
        add(topPane, BorderLayout.NORTH);
    }

    /**
     * Passes the call straight to the grid and returns its result.
     */
    public boolean scrollToComponent(Component comp, boolean animate) {
        return grid.scrollToComponent(comp, animate);
    }

    public ScrollingGrid getScrollingGrid() {
        return grid;
    }

    public JPanel getToolbarPanel() {
        return toolbarPanel;
    }
}
