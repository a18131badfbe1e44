package com.tallarix.common.oglml.wizard;

// Context: base provider for wizard model data

public interface IWizardModel {

    /**
     * Returns the wizard's title.
     */
    public abstract String getWizardTitle();

    /**
     * Returns the number of pages in the wizard.
     */
    public abstract int getPageCount();

    /**
     * This returns the current page displayed to the user.
     */
    public abstract IWizardPage getCurrentPage();

    /**
     * This will return the current page index. The client will get this and adjust
     * it appropriately
     */
    public abstract int getCurrentPageIndex();

    /**
     * True if there is a next page to show.
     */
    public abstract boolean hasNextPage();

    /**
     * True if the model is past the first page and can go back.
     */
    public abstract boolean hasPreviousPage();

    /**
     * Returns the page at the specified index. If the user requests an invalid
     * page, returning NULL is valid.
     */
    public abstract IWizardPage getPage(int page);

    /**
     * returns the maximum number of steps to be reached in the wizard
     */
    public abstract int getMaxProgress();

    /**
     * Returns the current progress of the wizard
     */
    public abstract int getCurrentProgress();

    /**
     * True if the wizard can be cancelled.
     */
    public abstract boolean canCancel();

    /**
     * True if the wizard can be finished. A finish is valid if the wizard is on the
     * last page. This model treats all panels the same, i.e. it doesnt require an
     * explicit finish panel to return a valid 'true'.
     */
    public abstract boolean canFinish();

    /**
     * True if the tabs are to be visible.
     */
    public abstract boolean isTabsVisible();

    /**
     * This returns the done state of the wizard.
     */
    public abstract boolean isDone();

    /**
     * This will return the cancel button visibility state.
     *
     * @return the cancelVisible
     */
    public abstract boolean isCancelVisible();

    /**
     * This will return the finish button visibility state.
     *
     * @return the finishVisible
     */
    public abstract boolean isFinishVisible();

    /**
     * This will return the progress bar visibility state.
     * @return the progressBarVisible
     */
    public abstract boolean isProgressBarVisible();

}
