package com.tallarix.common.oglml.wizard;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.widgets.help.HelpControl;
import com.tallarix.swingbean.PageScrollingViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.table.TableCellRenderer;

/**
 * The wizard GUI.
 * 
 */
public class RossWizard extends JPanel implements IWizardEventListener {

    /** The help control. */
    public final HelpControl helpControl = new HelpControl(null, "", -1, -1, "");
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;
    /** The controller. */
    private IWizardController controller;
    /** the padding to apply to the left and right side of the wizard */
    private static final int WIZARD_SIDE_PADDING = 16;
    /** padding on the buttons */
    private static final int BUTTONBAR_PADDING = 5;
    /** padding on left and right of progressbar */
    private static final int PROGRESSBAR_PADDING_LEFT_RIGHT = 50;
    /** the height/width of the help panel, square */
    private static int helpControlDim;
    /** the width of the scrollbar in the tab pane */
    private static int scrollbarWidth;
    /** The width of the buttons */
    private static int buttonWidth;
    /** The height of the buttons */
    private static int buttonHeight;
    /** The minimum width of the buttons */
    private static int minButtonWidth;
    /** the height below which the wizard shows the reduced layout */
    private static final int MAX_REDUCED_HEIGHT = 300;
    /** The height of the horizontal progress bar */
    private static final int PROGRESS_BAR_HEIGHT = 8;
    /** The height of the progress bar in the reduced height layout */
    private static final int REDUCED_PROGRESS_BAR_HEIGHT = 5;
    /** The content of the current page. */
    private RossWizardPage rossWizardPage;
    /** The table storing the tab list. */
    private JTable tabsTable;
    /**
     * The previous button, which, when enabled, allows the user to go back to a
     * previous step
     */
    private JButton previousButton;
    /** The next button, which allows the user to go to the next step. */
    private JButton nextButton;
    /** The finish button, which completes the wizard. */
    private JButton finishButton;
    /** shows the progress of the wizard */
    private JProgressBar progressBar;
    /** large text from page getPageTitle() call */
    private JLabel pageTitleLabel = new JLabel();
    /** large text from page getWizardTitle() call */
    private JLabel wizardTitleLabel = new JLabel();
    /** panel that contains the button (previous/next/finish/) */
    private JPanel buttonArea;
    /** panel in the header containing the help icon and the optional close button */
    private JPanel helpPanel = new JPanel();
    /** contains the button area and the currently selected page */
    private JPanel buttonsPagePanel;
    /** a close button */
    private JButton closeButton;
    /** true while the reduced height layout is shown */
    private boolean isReducedHeight;
    /** button text for previous button */
    private final static String PREVIOUS_BUTTON_TEXT = " Previous";
    /** button text for next button */
    private final static String NEXT_BUTTON_TEXT = "Continue ";
    /** button text for finish button */
    private final static String FINISH_BUTTON_TEXT = "Finish";

    /** Text constant to relate to styling of the next button */
    private static final String ANCHOR_EAST = "east";
    /** Text constant to relate to styling of the previous button */
    private static final String ANCHOR_WEST = "west";

    /** The control formatter. */
    private ControlFormatter cf = ControlFormatter.getDefault();
    
    

    /** Close button delegate. */
    public interface ICloseDelegate {
        /**
         * User asked to close the window
         */
        void closeWizard();
    }

    /**
     * The sizes are static, so every constructed wizard overwrites them for all instances, and the
     * last font mode seen wins. The large-font sizes are larger in every dimension: buttons are
     * 140x34 instead of 110x25, and the help icon is 45 instead of 31.
     */
    public RossWizard() {
    	if (UIUtils.isLargeFonts()) {
    		helpControlDim = 45;
    		scrollbarWidth = 18;
    		buttonWidth = 140;
    		buttonHeight = 34;
    		minButtonWidth = 120;
    	} else {
    		helpControlDim = 31;
    		scrollbarWidth = 10;
    		buttonWidth = 110;
    		buttonHeight = 25;
    		minButtonWidth = 90;
    	}
    	
    	
    }

    /**
     * Instantiates a new wizard.
     * 
     * @param _controller the controller
     */
    public RossWizard(final IWizardController _controller) {
    	this();
        setController(_controller);
    }

    /**
     * A controller must be set before this is called, because the header, tab list, pages and
     * buttons all read from controller.getModel(). This method is also re-run for a REFRESH_ALL
     * event.
     */
    public void init() {
        ComponentAdapter resizeAdapter = new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent _e) {
                // Only a change of layout type triggers a rebuild here. A resize that keeps the
                // same side of MAX_REDUCED_HEIGHT leaves the button area as it is.
                updateLayout(false);
            }

            @Override
            public void componentShown(final ComponentEvent _e) {
                updateLayout(false);
            }
        };
        addComponentListener(resizeAdapter);

        // Clears children from a previous init so that a rebuild does not stack a second header,
        // tab list and page area.
        removeAll();
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createMatteBorder(5, 0, 0, 0, UIManager.getColor("Color.selected")));
        setOpaque(true);
        setBackground(UIManager.getColor("Color.wizardBG"));

        addHeaderPanel();
        // The tab list is optional. When it is hidden, tabsTable stays null, and updateCurrentPage
        // checks for that.
        if (controller.getModel().isTabsVisible()) {
            addTabArea();
        }
        buttonsPagePanel = new JPanel();
        buttonsPagePanel.setLayout(new BorderLayout());
        add(buttonsPagePanel, BorderLayout.CENTER);
        // The buttons and progress bar must exist before updateCurrentPage sets their state and
        // before updateLayout places them into buttonsPagePanel.
        createButtonArea();

        addComponentsOfAllPages();
        // rossWizardPage is only created inside addComponentsOfAllPages, so that call has to come
        // first.
        buttonsPagePanel.add(rossWizardPage, BorderLayout.CENTER);
        updateCurrentPage();

        // Forced because isReducedHeight may already equal the computed type, and the freshly
        // cleared button area would otherwise stay empty.
        updateLayout(true);
    }
    
    

    /**
     * Add all the components from all the pages to the page container so it's not
     * necessary to add them as they become the visible page.
     */
    private void addComponentsOfAllPages() {
        // Every page component is registered up front under its index, so switching pages only
        // changes which one is shown.
        int numberOfPages = controller.getModel().getPageCount();
        rossWizardPage = new RossWizardPage();
        for (int i = 0; i < numberOfPages; i++) {
            IWizardPage page = controller.getModel().getPage(i);
            // Pages the model returns as null are skipped and simply have no registered component.
            if (page != null) {
                rossWizardPage.setContentComponent(page.getComponent(), i);
            }
        }
    }

    /**
     * Add the area containing list of tabs.
     */
    private void addTabArea() {
        Vector<Vector<String>> tabRows = new Vector<Vector<String>>();
        for (int i = 0; i < controller.getModel().getPageCount(); i++) {
            Vector<String> row = new Vector<String>();
            // The first column shows one-based numbers, so row 0 reads "1.", while selection
            // indices stay zero-based and match page indices.
            row.add(new StringBuilder(Integer.toString(i + 1)).append(".").toString());
            row.add(controller.getModel().getPage(i).getPageTitle());
            tabRows.add(row);

        }
        // header

        Vector<String> col = new Vector<String>();
        col.add("Page Number");
        col.add("Page Title");

        tabsTable = new JTable(tabRows, col) {
            /** serialVersionUID. */
            private static final long serialVersionUID = -1289121897483224552L;

            // The tab table is only used for selection, so no cell can be edited.
            public boolean isCellEditable(final int _row, final int _column) {
                return false;
            }
        };

        tabsTable.setSelectionBackground(UIManager.getColor("Color.selected"));
        tabsTable.setShowGrid(false);
        tabsTable.setIntercellSpacing(new Dimension(0, 0));
        tabsTable.setBackground(UIManager.getColor("Color.wizardBG"));
        tabsTable.setForeground(UIManager.getColor("Color.wizardFG"));
        tabsTable.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Without a header, the table shows just the numbered page rows.
        tabsTable.setTableHeader(null);

        // apply TabCellRenderer renderer to all columns
        for (int i = 0; i < tabsTable.getColumnCount(); i++) {
            tabsTable.getColumnModel().getColumn(i).setCellRenderer(new TabCellRenderer());
        }

        // apply sufficient height to all rows to show all the text
        for (int row = 0; row < tabsTable.getRowCount(); row++) {
            int rowHeight = tabsTable.getRowHeight();

            for (int column = 0; column < tabsTable.getColumnCount(); column++) {
                Component comp = tabsTable.prepareRenderer(tabsTable.getCellRenderer(row, column), row, column);
                rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
            }

            tabsTable.setRowHeight(row, rowHeight);
        }

        // set the width of column to the maximum size required by the content
        // add up all the cell widths to get the total table width
        int tableWidth = 0;
        // Each column is as wide as its widest rendered cell, and tableWidth is the sum. For
        // example, widths of 30 and 120 give 150 before any scrollbar allowance.
        for (int column = 0; column < tabsTable.getColumnCount(); column++) {
            int width = 0;
            for (int row = 0; row < tabsTable.getRowCount(); row++) {
                TableCellRenderer renderer = tabsTable.getCellRenderer(row, column);
                Component comp = tabsTable.prepareRenderer(renderer, row, column);
                width = Math.max(comp.getPreferredSize().width, width);
            }
            tabsTable.getColumnModel().getColumn(column).setPreferredWidth(width);
            tableWidth += width;
        }
        
        Component tabsScrollPane = null;
        if (UIUtils.isTouchUI()) {
            // On a touch UI, 30 is added and the result is raised to at least 150. For example,
            // content 100 wide becomes 130 and then 150, while 200 becomes 230.
            tableWidth += 30;
            PageScrollingViewer pageScroll = new PageScrollingViewer(tabsTable, true, false, true);
            pageScroll.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, UIManager.getColor("Color.wizardScrollTouchBorder")));
            tableWidth = tableWidth < 150 ? 150 : tableWidth;  // set dimensions of table but at least 150 wide
            JPanel scrollBagroundContainer = new JPanel();
            scrollBagroundContainer.setBackground(UIManager.getColor("Color.wizardBG"));
            scrollBagroundContainer.setLayout(new BorderLayout());
            scrollBagroundContainer.setOpaque(true);
            scrollBagroundContainer.add(pageScroll, BorderLayout.CENTER);
            tabsScrollPane = scrollBagroundContainer;
        } else {
            // a scrollpane with some space on top
            // the border inside the scrollpane will have colour tablezebra

            tableWidth += scrollbarWidth;
            JScrollPane scrollPane = new JScrollPane(tabsTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setBackground(UIManager.getColor("Color.wizardBG"));
            scrollPane.setBorder(BorderFactory.createMatteBorder(12, 0, 0, 0, UIManager.getColor("Color.tablezebra")));
            scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(scrollbarWidth, 0));
            tabsScrollPane = scrollPane;
        }
        // Only the width matters here. BorderLayout.WEST takes the preferred width and stretches
        // the height to fill the panel.
        tabsScrollPane.setPreferredSize(new Dimension(tableWidth, Integer.MAX_VALUE));

        tabsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        tabsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent _e) {
                // Skips selection events where the row already matches the current page, such as
                // those caused by updateCurrentPage selecting the row itself. This keeps the
                // controller from being asked to change to the page it is already on.
                if (RossWizard.this.controller.getModel().getCurrentPageIndex() != tabsTable.getSelectedRow()) {
                    // The page change is deferred until the selection event has finished
                    // dispatching, so the controller's response and any reverting of the selection
                    // happen outside the listener call.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            setCurrentPageToSelection();
                        }
                    });
                }
            }
        });

        add(tabsScrollPane, BorderLayout.WEST);
    }

    /**
     * Sets the current page to selection in tabs.
     */
    protected void setCurrentPageToSelection() {
        int currentPage = controller.getModel().getCurrentPageIndex();
        // If the controller rejects the change, the selection is moved back to the current page.
        // The resulting selection event matches the current index and therefore triggers nothing
        // further.
        if (currentPage != tabsTable.getSelectedRow() && !controller.requestPageChange(tabsTable.getSelectedRow())) {
            // revert selection back to current (selected) page if rejected
            tabsTable.getSelectionModel().setSelectionInterval(currentPage, currentPage);
        }
    }

    /**
     * Sets the controller.
     * 
     * @param _controller the new controller
     */
    public void setController(final IWizardController _controller) {
        // The old controller is detached so it stops sending events to this view. Re-setting the
        // same controller only adds this listener again.
        if (_controller != controller && controller != null) {
            controller.removeEventListener(this);
        }
        controller = _controller;
        // The argument must not be null, because addEventListener is called on it directly.
        controller.addEventListener(this);
    }

    /**
     * Gets the controller.
     * 
     * @return the controller
     */
    public IWizardController getController() {
        return controller;
    }

    /**
     * optional, set a close delegate that will be called when the user clicks on
     * the 'close' button
     * 
     * @param _closeDelegate the close delegate that will be called if the user
     *        activates the close button
     */
    public void addCloseButton(final ICloseDelegate _closeDelegate) {
        // The button and its delegate are created only once. A delegate passed in a later call is
        // ignored while the button exists.
        if (null == closeButton) {
            closeButton = new JButton();
            closeButton.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 0));
            closeButton.setContentAreaFilled(false);
            closeButton.setIcon(UIUtils.getCloseSmallIcon());
            closeButton.setMargin(new Insets(10, 10, 10, 10));
            cf.formatControl("<nudge:0,0,0,0;>", closeButton);
            
            closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent _event) {
                    _closeDelegate.closeWizard();
                }
            });
        }
        // The close button is only placed in the reduced layout, so a rebuild is forced to show it
        // at once. In the normal layout it is kept aside until the wizard is short again.
        updateLayout(true);
    }

    /**
     * Adds the header panel, which is composed of: - large text with wizard title -
     * help icon - large text with page title
     */
    private void addHeaderPanel() {
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new GridBagLayout());
        headerPanel.setOpaque(true);
        headerPanel.setBackground(UIManager.getColor("Color.wizardBG"));
        // The header has a one-pixel divider below it and WIZARD_SIDE_PADDING on both sides.
        headerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("Color.lightdivider")),
                new EmptyBorder(0, WIZARD_SIDE_PADDING, 0, WIZARD_SIDE_PADDING)));

        Icon arrow = UIUtils.getTriangleRightIcon();

        wizardTitleLabel.setText(controller.getModel().getWizardTitle());
        wizardTitleLabel.setFont(UIUtils.getFont(UIUtils.FontTypes.h1, false));
        wizardTitleLabel.setIcon(arrow);
        wizardTitleLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        wizardTitleLabel.setIconTextGap(12);
        // we want the wizard title left aligned
        // calculate the insets so it won't overlap the help button
        headerPanel.add(wizardTitleLabel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.WEST,
                        new Insets(0, 0, 0, helpControlDim + WIZARD_SIDE_PADDING), 0, 0));

        // The page title is drawn in the same large font as the wizard title, but in the
        // "Color.controlbg" colour, to set it apart.
        pageTitleLabel.setFont(UIUtils.getFont(UIUtils.FontTypes.h1, false));
        pageTitleLabel.setForeground(UIManager.getColor("Color.controlbg"));
        pageTitleLabel.setBorder(new EmptyBorder(0, 7, 0, 0));
        
        // the page title is placed right after the wizard title
        Insets pageTitleInsets = new Insets(0,
                wizardTitleLabel.getPreferredSize().width,
                0,
                helpControlDim + WIZARD_SIDE_PADDING);
        // The wizard title, page title and help panel all share grid cell 0,0 and are separated
        // only by insets and anchors. The page title's left inset is the wizard title width
        // measured here, so a later wizard title change does not move the page title. The right
        // inset, helpControlDim + WIZARD_SIDE_PADDING, keeps both titles clear of the help icon.
        headerPanel.add(pageTitleLabel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.WEST,
                        pageTitleInsets, 0, 0));

        // set the helpControl to a fixed square size, placed at the right of the header
        helpControl.setPreferredSize(new Dimension(helpControlDim, helpControlDim));
        helpPanel.setLayout(new BorderLayout());
        helpPanel.setBorder(new EmptyBorder(7, 7, 7, 7));
        helpPanel.add(helpControl);
        // Fixed at its preferred square size and anchored east in the shared cell, the help panel
        // sits at the right end over the title area.
        headerPanel.add(helpPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(headerPanel, BorderLayout.NORTH);
    }

    /**
     * Adds the progress bar.
     */
    private void createProgressBar() {
        progressBar = new JProgressBar();
        progressBar.setMinimum(0);
        // The maximum comes from the model when the bar is created. updateProgressBar can raise it
        // later.
        progressBar.setMaximum(controller.getModel().getMaxProgress());
        progressBar.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, UIManager.getColor("Color.lightdivider")));
        progressBar.setUI(new BasicProgressBarUI());
        progressBar.setForeground(UIManager.getColor("Color.selected"));
        progressBar.setBackground(UIManager.getColor("Color.wizardBG"));
    }

    /**
     * Adds the previous/next/finish buttons
     */
    private void createButtonArea() {
        // contains the buttons and optional progress bar
        buttonArea = new JPanel(new BorderLayout());
        buttonArea.setOpaque(true);
        buttonArea.setBackground(UIManager.getColor("Color.wizardBG"));

        previousButton = new JButton(PREVIOUS_BUTTON_TEXT);
        nextButton = new JButton(NEXT_BUTTON_TEXT);
        finishButton = new JButton(FINISH_BUTTON_TEXT);
        applyButtonStyle(previousButton, ANCHOR_WEST, UIManager.getColor("Color.buttonbg"), UIManager.getColor("Color.wizardFG"));
        applyButtonStyle(nextButton, ANCHOR_EAST, UIManager.getColor("Color.buttonbg"), UIManager.getColor("Color.wizardFG"));
        // Finish has no anchor and uses its background as its border colour, since the border
        // colour is null.
        applyButtonStyle(finishButton, null, UIManager.getColor("Color.selected"), null);

        createProgressBar();

        // hook button listeners up to their respective actions
        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent _event) {
                controller.performNext();
            }
        });
        previousButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent _event) {
                controller.performPrevious();
            }
        });
        finishButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent _event) {
                controller.performFinish();
            }
        });
    }

    /**
     * stylise a button with the given background and border colour, a fixed preferred size,
     * a certain minimum size and no nudge or margin.
     * 
     * @param _button the button, can not be null
     * @param _anchorCoordinate null or one of the ANCHOR_ constants
     * @param _bgColour the normal background colour of the button
     * @param _borderColour the color of the button border to be used when it is normal (not highlighted),
     *        the background colour is used if null.
     */
    private void applyButtonStyle(final JButton _button, final String _anchorCoordinate, final Color _bgColour, final Color _borderColour) {
        _button.setBorderPainted(false);
        // only the classic UI paints an opaque button background
        if (!UIUtils.isClassicUI()) {
            _button.setOpaque(false);
        } else {
            _button.setOpaque(true);
        }
        // The preferred size is fixed, so long text does not widen the button. The minimum width
        // lets the layout shrink it below the system default.
        _button.setPreferredSize(new Dimension(buttonWidth, buttonHeight)); // override preferred size so the button
                                                                            // mustn't be too wide, even if text is long
        _button.setMinimumSize(new Dimension(minButtonWidth, buttonHeight)); // override size so button can get smaller
                                                                             // than system default
        _button.setBackground(_bgColour);
        _button.setForeground(UIManager.getColor("Color.activetext"));
        if (_borderColour != null) {
            updateButtonBorderColour(_button, _borderColour);
        } else {
            updateButtonBorderColour(_button, _bgColour);
        }
        String style = "<nudge:0,0,0,0;m:0,0,0,0;>";
        cf.formatControl(style, _button);
    }

    /**
     * Update layout, switching between the reduced height layout (buttons on the
     * right side) and the normal layout (buttons at the bottom).
     * 
     * @param _forceLayout rebuild the layout even if the layout type has not changed
     */
    private void updateLayout(final boolean _forceLayout) {
        // A touch UI always uses the reduced layout. Otherwise, a height under 300 switches to it.
        // A height of 0 before the panel is shown also counts as reduced.
        boolean layoutAsReduceH = getHeight() < MAX_REDUCED_HEIGHT || UIUtils.isTouchUI();
        if (_forceLayout || isReducedHeight != layoutAsReduceH) {

            // detach the button area before rebuilding it
            buttonsPagePanel.remove(buttonArea);
            // buttonArea is detached and emptied before either layout adds buttons back. A
            // component can only have one parent, so stale constraints from the other layout must
            // not linger.
            buttonArea.removeAll();
            buttonsPagePanel
                    .setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, UIManager.getColor("Color.lightdivider")));

            if (layoutAsReduceH) {
                if (null != closeButton) {
                    helpPanel.add(closeButton, BorderLayout.EAST);
                    helpPanel.setBorder(new EmptyBorder(7, 7, 7, 0));
                }
                buttonsPagePanel.add(buttonArea, BorderLayout.EAST);
                buttonArea.setLayout(new BorderLayout());
                buttonArea.add(previousButton, BorderLayout.PAGE_START);
                // In the reduced layout the bar has zero preferred width and takes the width of
                // the button column.
                progressBar.setPreferredSize(new Dimension(0, REDUCED_PROGRESS_BAR_HEIGHT));
                JPanel subButtonArea = new JPanel();
                // The 10-pixel vertical gap separates Finish, Next and the optional progress bar
                // at the bottom of the right-hand column. Previous stays at the top.
                subButtonArea.setLayout(new BorderLayout(0, 10));
                subButtonArea.add(finishButton, BorderLayout.NORTH);
                subButtonArea.add(nextButton, BorderLayout.CENTER);
                if (controller.getModel().isProgressBarVisible()) {
                    subButtonArea.add(progressBar, BorderLayout.SOUTH);
                }
                buttonArea.add(subButtonArea, BorderLayout.SOUTH);
            } else {

                // don't show close button - close button is optional and because it would clutter up the overall
                // layout, it will be only shown if the wizard is too short to show text message and page components

                if (null != closeButton) {
                    helpPanel.remove(closeButton);
                }

                buttonsPagePanel.add(buttonArea, BorderLayout.SOUTH);
                GridBagLayout layout = new GridBagLayout();
                GridBagConstraints layoutConstraints = new GridBagConstraints();
                buttonArea.setLayout(layout);
                buttonArea.setBorder(new EmptyBorder(5, 5, 5, 5));

                // previous button, optionally progressbar, finish button, next button
                layoutConstraints.fill = GridBagConstraints.NONE;
                layoutConstraints.weightx = 0.0;
                layoutConstraints.anchor = GridBagConstraints.WEST;
                layoutConstraints.gridx = 0;
                layoutConstraints.gridy = 0;
                buttonArea.add(previousButton, layoutConstraints);
                // The height is set even when the bar is hidden, so it is already right if the
                // layout is rebuilt with the bar visible.
                progressBar.setPreferredSize(new Dimension(0, PROGRESS_BAR_HEIGHT));
                if (controller.getModel().isProgressBarVisible()) {
                    layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
                    layoutConstraints.weightx = 1.0;
                    layoutConstraints.gridx = 1;
                    layoutConstraints.insets = new Insets(0, PROGRESSBAR_PADDING_LEFT_RIGHT, 0,
                            PROGRESSBAR_PADDING_LEFT_RIGHT);
                    buttonArea.add(progressBar, layoutConstraints);
                } else {
                    // if the progress bar is to be hidden, give the 'previous'
                    // button the spare width so the other buttons stay on the right
                    layoutConstraints = layout.getConstraints(previousButton);
                    layoutConstraints.weightx = 1.0;
                    layout.setConstraints(previousButton, layoutConstraints);
                }
                layoutConstraints.fill = GridBagConstraints.NONE;
                layoutConstraints.anchor = GridBagConstraints.EAST;
                layoutConstraints.weightx = 0.0;
                layoutConstraints.gridx = 2;
                // BUTTONBAR_PADDING spaces Finish from Next, and Next sits flush at the right
                // edge.
                layoutConstraints.insets = new Insets(0, 0, 0, BUTTONBAR_PADDING);
                buttonArea.add(finishButton, layoutConstraints);
                layoutConstraints.gridx = 3;
                layoutConstraints.insets = new Insets(0, 0, 0, 0);
                buttonArea.add(nextButton, layoutConstraints);
            }

            // This is recorded only after a rebuild, so the next resize compares against the
            // layout that is actually shown.
            isReducedHeight = layoutAsReduceH;
            revalidate();
            repaint();
        }
    }

    /** set the border colour on a button */
    private void updateButtonBorderColour(final JButton _button, final Color _color) {
        // a look and feel without the wizard palette (any standard one) has no colour to set
        if (_color == null)
            return;
        // Builds the formatter style tag that holds the border colour, for example "<bdr" + colour
        // text + ";>".
        String style = "<bdr" + ControlFormatter.colorToString(_color) + ";>";
        cf.formatControl(style, _button);
    }

    /**
     * Disabled buttons always get the neutral background and divider border, whatever colours are
     * passed in. A null border colour falls back to the background colour.
     */
    private void styleEnabledDisabledButton(final JButton _button, final Color _bgColour, final Color _borderColour) {
        if (_button.isEnabled()) {
            _button.setBackground(_bgColour);
            if (_borderColour != null) {
                updateButtonBorderColour(_button, _borderColour);
            } else {
                updateButtonBorderColour(_button, _bgColour);
            }
        } else {
            _button.setBackground(UIManager.getColor("Color.buttonbg"));
            updateButtonBorderColour(_button, UIManager.getColor("Color.lightdivider"));
        }
    }

    /**
     * Update current page. Needs to be called every time the visible page
     * changes, when a new page of the wizard is activated
     */
    protected void updateCurrentPage() {
        // update the table (just in case)
        int currentPageIndex = controller.getModel().getCurrentPageIndex();
        // The row is only selected if it exists and is not already selected. A page index beyond
        // the tab rows leaves the selection alone.
        if (tabsTable != null && tabsTable.getSelectedRow() != currentPageIndex
                && currentPageIndex < tabsTable.getRowCount()) {
            tabsTable.setRowSelectionInterval(currentPageIndex, currentPageIndex);
        }
        IWizardPage newPage = controller.getModel().getCurrentPage();
        // With no current page, the component, title, help, progress and button states all keep
        // their previous values.
        if (newPage == null) {
            return;
        }
        // The component is registered again, because the page may now return a different one than
        // at init.
        rossWizardPage.setContentComponent(newPage.getComponent(), currentPageIndex);
        rossWizardPage.setMessage(newPage.getMessage());
        rossWizardPage.showContentComponentAt(currentPageIndex);

        // update page title
        pageTitleLabel.setText(controller.getModel().getCurrentPage().getPageTitle());

        // get the help message for this page
        updatePageHelpMessage(null);

        if (progressBar != null) {
            progressBar.setValue(controller.getModel().getCurrentProgress());
        }
        updateButtonsState();
        revalidate();
        repaint();
    }

    /** Utility method that updates the states of the buttons. */
    private void updateButtonsState() {
        IWizardModel model = controller.getModel();

        // Enabled states are set before styling, because styleEnabledDisabledButton reads
        // isEnabled.
        nextButton.setEnabled(model.hasNextPage());
        previousButton.setEnabled(model.hasPreviousPage());
        finishButton.setEnabled(model.canFinish());
        styleEnabledDisabledButton(previousButton, UIManager.getColor("Color.buttonbg"), UIManager.getColor("Color.wizardFG"));
        styleEnabledDisabledButton(nextButton, UIManager.getColor("Color.buttonbg"), UIManager.getColor("Color.wizardFG"));
        styleEnabledDisabledButton(finishButton, UIManager.getColor("Color.selected"), null);

    }

    /**
     * If a wizard componenet has changed, update the GUI to display this.
     */
    private void updatePageComponent() {
        // The current page must not be null here, since its component and message are read without
        // a check.
        rossWizardPage.setContentComponent(controller.getModel().getCurrentPage().getComponent(), controller.getModel().getCurrentPageIndex());
        rossWizardPage.showContentComponentAt(controller.getModel().getCurrentPageIndex());
        rossWizardPage.setMessage(controller.getModel().getCurrentPage().getMessage());


        revalidate();
        repaint();
    }

    /** Update help message */
    private void updatePageHelpMessage(String newValue) {
        // With no current page, the help icon keeps its old title, message and visibility.
        if (controller.getModel().getCurrentPage() != null) {

            // An empty or null payload falls back to the page's own help text.
            if (newValue == null || newValue.isEmpty()) {
                newValue = controller.getModel().getCurrentPage().getHelp();
            }
            String helpTitle = controller.getModel().getCurrentPage().getHelpTitle();
            String helpMessage = newValue;
            // Any open balloon is closed before new help text is set.
            helpControl.closeBalloon();
            helpControl.setTitle(helpTitle);
            helpControl.setMessage(helpMessage);

            // An empty or null message hides the help icon completely.
            if (helpMessage != null && helpMessage.length() > 0) {
                helpControl.setVisible(true);
            } else {
                // if message is empty string, hide
                helpControl.setVisible(false);
            }
        }
    }

    /** Update page page message */
    private void updatePageMessage(String newValue) {
        if (rossWizardPage != null) {
            // An empty payload restores the page's own message, so an empty string cannot be shown
            // as a message.
            if (newValue == null || newValue.isEmpty()) {
                rossWizardPage.setMessage(controller.getModel().getCurrentPage().getMessage());
            } else {
                rossWizardPage.setMessage(newValue);
            }
        }
    }

    /** Update page page title */
    private void updatePageTitle(String newValue) {
        // As with the message, an empty or null value restores the page's own title.
        if (newValue == null || newValue.isEmpty()) {
            pageTitleLabel.setText(controller.getModel().getCurrentPage().getPageTitle());
        } else {
            pageTitleLabel.setText(newValue);
        }
    }

    /** Update wizard title */
    private void updateWizardTitle(String newValue) {
        if (newValue == null || newValue.isEmpty()) {
            wizardTitleLabel.setText(controller.getModel().getWizardTitle());
        } else {
            wizardTitleLabel.setText(newValue);
        }
    }

    /** Update progress bar on current page (from index and max) */
    private void updateProgressBar(Integer newValue) {
        if (progressBar != null) {
            // A null value means "re-read from the model".
            int value = newValue == null ? getController().getModel().getCurrentProgress() : newValue;
            // The maximum is raised to fit the value, never clipped. For example, a model maximum
            // of 10 with a value of 12 gives a maximum of 12 and a full bar.
            int max = Math.max(getController().getModel().getMaxProgress(), value);
            progressBar.setMaximum(max);
            progressBar.setValue(value);
        }
    }

    /**
     * This method is called each time an event has to be processed by the GUI. <br>
     * Depending on the kind of event that has taken place, it will update the
     * relative part of the look and feel.
     * 
     * @param _event the event to process.
     */
    public void wizardEvent(final WizardEvent _event) {
        switch (_event.getEventType()) {

        case PAGE_UPDATE: // the current page changed
            updateCurrentPage();
            break;
        case MESSAGE_UPDATE:
            // A non-null payload of any type is used through toString. A null payload falls back
            // to the page's own message.
            updatePageMessage(_event.getPayload() != null ? _event.getPayload().toString() : null);
            break;
        case BUTTON_STATE_CHANGE: // 'previous', 'next', etc
            // enabled states of buttons have changed
            updateButtonsState();
            break;

        case COMPONENT_UPDATE: // the component of the current page changed
            updatePageComponent();
            break;

        case HELP_UPDATE: // change content of help text
            updatePageHelpMessage(_event.getPayload() != null ? _event.getPayload().toString() : null);
            break;

        case PAGE_TITLE: // change the large title text
            updatePageTitle(_event.getPayload() != null ? _event.getPayload().toString() : null);
            break;

        case WIZARD_TITLE: // change title of wizard
            updateWizardTitle(_event.getPayload() != null ? _event.getPayload().toString() : null);
            break;

        case PROGRESS: // change of progress bar value
            // A payload that is not a Number, including null, is treated as null, and the progress
            // is then read from the model.
            updateProgressBar(_event.getPayload() instanceof Number ? ((Number) _event.getPayload()).intValue() : null);
            break;
        case REFRESH_ALL: // rebuild the wizard
            // Rebuilds the whole panel from the model, including the tab list and all page
            // components.
            init();
            break;
        }
    }

    /**
     * custom cell render class for tha table that will hold page numbers and page
     * titles
     * 
     */
    private class TabCellRenderer extends JLabel implements TableCellRenderer {
        /** serialVersionUID. */
        private static final long serialVersionUID = 8855597408311666680L;

        /**
         * Constructor.
         */
        public TabCellRenderer() {
            super();
            this.setLayout(new BorderLayout());
        }

        /**
         * Gets the table cell renderer component.
         * 
         * @return the table cell renderer component
         */
        public Component getTableCellRendererComponent(final JTable _table, final Object _oValue,
                final boolean _bIsSelected, final boolean _bHasFocus, final int _irow, final int _irColumn) {
            // One renderer instance is reused for every cell of its column, so a null value keeps
            // the text of the cell painted before it.
            if (_oValue != null) {
                String s = _oValue.toString();
                setText(s);
            }

            // set the border of the page number column
            if (_irColumn == 0) {
                // Column 0 holds the right-aligned page number with extra left padding. Each
                // column has its own renderer instance, so this alignment does not spill into the
                // title column.
                setBorder(new EmptyBorder(2, 16, 2, 10));
                setHorizontalAlignment(SwingConstants.RIGHT);
            } else {
                setBorder(new EmptyBorder(2, 0, 2, 15));
            }

            // set the background and foreground colors
            if (_bIsSelected) {
                setBackground(tabsTable.getSelectionBackground());
                if (_irColumn == 0) {
                    // Only the number column changes foreground. Titles keep the foreground the
                    // label already had.
                    setForeground(tabsTable.getForeground());
                }
            } else {
                setBackground(tabsTable.getBackground());
                if (_irColumn == 0) {
                    setForeground(UIManager.getColor("Color.controlbg"));
                }
            }

            // set the font
            setFont(tabsTable.getFont());
            // The label must be opaque for the selection and table background colours set above to
            // be painted.
            setOpaque(true);
            return this;
        }
    }
}
