package com.tallarix.common.oglml.wizard;

import java.awt.Component;

/**
 * Basic implementation of a wizard page.
 */
public class BasicWizardPage implements IWizardPage {

    /**
     * Help title, this is only valid if the help is.
     */
    private String helpTitle;

    /**
     * Help string, this data will be set before the transition to another wizard
     * page. So pressing the help button will show this.
     */
    private String help;

    /**
     * Title of the page, defaults to null, sub classes must initialize a valid
     * title before use.
     */
    private String title;

    /**
     * The component of the page. This component will hold the pages data.
     */
    private Component comp;

    /**
     * The message displayed to the user on the header during the wizard lifecycle.
     */
    private String message;

    /*
     * ===========================================================================
     * Constructors
     * ===========================================================================
     */
    /**
     * Default constructor. Does nothing, sub classes must initialize page data.
     */
    public BasicWizardPage() {
        // does nothing
    }

    /**
     * Creates a page and initializes all of the default values.
     *
     * @param title     A title for the panel.
     * @param helpTitle A help title if any. This will only be valid if there is
     *                  help for this page
     * @param help      The help to be displayed if the user requests help.
     * @param comp      The component holding this panels data.
     * @param message   The header message for this page.
     */
    public BasicWizardPage(String title, String helpTitle, String help, Component comp, String message) {
        // All values are stored exactly as passed, and any of them may be null. getHelp and
        // getHelpTitle hand back null in that case.
        this.helpTitle = helpTitle;
        this.help = help;
        this.title = title;
        this.comp = comp;
        this.message = message;
    }

    /*
     * ===========================================================================
     * Overridden Methods from Parent
     * ===========================================================================
     */
    /**
     * Returns the page's title.
     */
    @Override
    public String getPageTitle() {
        return title;
    }

    /**
     * Returns this page's header message, or the message on this page.
     */
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * Returns the page's help, null if no help is available.
     */
    @Override
    public String getHelp() {
        return help;
    }

    /**
     * Returns the component of this page.
     */
    @Override
    public Component getComponent() {
        return comp;
    }

    /*
     * ===========================================================================
     * Members
     * ===========================================================================
     */
    /**
     * Used by clients to change default help.
     *
     * @param help The new help for this page.
     */
    public void setHelp(String help) {
        // Replaces the help text that getHelp returns. Nothing here tells a wizard that is already
        // showing the page, so the new text is picked up only on the next read.
        this.help = help;
    }

    /**
     * Used by clients to change default help title.
     *
     * @param helpTitle New title for this pages help.
     */
    public void setHelpTitle(String helpTitle) {
        this.helpTitle = helpTitle;
    }

    /**
     * Used by clients to change default title.
     *
     * @param title New title for this page.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Used by a client to change page component.
     *
     * @param comp To be used as the user components in the mid-section of this page.
     */
    public void setComponent(Component comp) {
        // Replacing the component does not update a container that already holds the old one. The
        // new component only shows once the wizard asks for it again.
        this.comp = comp;
    }

    /**
     * Sets this page's header message to the specified message
     * @param message the new message for this page
     */
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getHelpTitle() {
        return helpTitle;
    }
}
