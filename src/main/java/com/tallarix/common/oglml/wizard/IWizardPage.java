package com.tallarix.common.oglml.wizard;

import java.awt.Component;

/**
 * Interface for a wizard page, this will define everything needed by the wizard
 * to display the page on the wizard.
 */
public interface IWizardPage {

    /**
     * This should be a title string appropriate for the page. This may be null.
     */
    public abstract String getPageTitle();

    /**
     * Returns a string valid for the page, possibly null.
     */
    public abstract String getMessage();

    /**
     * Help to be displayed to the user for this page. This help will be displayed
     * whenever the user requests. Before going to another page, once the message
     * has changed it will be swapped out. This allows us to minimize the memory
     * foot print.
     *
     * @return A help string valid for the page.
     */
    public abstract String getHelp();

    /**
     * Returns the Help title if any.
     */
    public abstract String getHelpTitle();

    /**
     * The pages component. This will be a graphical user interface component. This
     * can be one GUI component or a group of components. This is not used by the
     * wizard to enable and disable buttons.
     */
    public abstract Component getComponent();

}
