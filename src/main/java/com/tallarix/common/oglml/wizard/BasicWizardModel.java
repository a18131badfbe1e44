package com.tallarix.common.oglml.wizard;

import java.util.LinkedList;
import java.util.List;

/**
 * This class is a basic implementation of a wizard model. This class does most of the heavy lifting,
 * most sub classes will only need to set the message and provide a means of manipulating data fields
 * between wizard panels.
 */
public class BasicWizardModel implements IWizardModel {
    /**
     * Stays null until the first addPage, so every reader has to treat null the same as an empty
     * list.
     */
    private List<IWizardPage> wizardPages; // list of wizard pages

    private String title; // Wizard title
    /**
     * Always 0 when there are no pages, so getCurrentPage returns null in that case instead of
     * failing.
     */
    private int currentPageIndex; // The index of the currently shown page
    private boolean canCancel = true;
    private boolean tabsVisible;
    private boolean done;

    private boolean finishVisible = true; // Default behavior has the finish button always visible
    private boolean cancelVisible = true; // Default behavior has the cancel button always visible
    private boolean progressBarVisible = true;

    /**
     * Creates a new wizard model. There is no default wizard frame, any new pages
     * need to be "built into" the default model. Typically, other models will
     * extend this one and set up their own pages.
     */
    public BasicWizardModel() {
    }

    /**
     * Returns the wizard's title.
     */
    @Override
    public String getWizardTitle() {
        return title;
    }

    /**
     * Returns the number of pages in the wizard.
     */
    @Override
    public int getPageCount() {
        return (wizardPages == null) ? 0 : wizardPages.size();
    }

    /**
     * This returns the current page displayed to the user.
     */
    @Override
    public IWizardPage getCurrentPage() {
        return getPage(getCurrentPageIndex());
    }

    /**
     * This will return the current page index. The client will get this and adjust
     * it appropriately
     */
    @Override
    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    /**
     * True if there is a next page to show.
     */
    @Override
    public boolean hasNextPage() {
        // With no pages this works out as 0 < -1, which is false, so an empty wizard reports that
        // it can finish.
        return getCurrentPageIndex() < getPageCount() - 1;
    }

    /**
     * True if the model is past the first page and can go back.
     */
    @Override
    public boolean hasPreviousPage() {
        return getCurrentPageIndex() > 0;
    }

    /**
     * Returns the page at the specified index. If the user requests an invalid
     * page, returning NULL is valid.
     */
    @Override
    public IWizardPage getPage(int page) {
        if (wizardPages == null) {
            return null;
        }
        if (page < 0 || page >= wizardPages.size()) {
            return null;
        }
        return wizardPages.get(page);
    }

    /**
     * returns the maximum number of steps to be reached in the wizard
     */
    @Override
    public int getMaxProgress() {
        return getPageCount();
    }

    /**
     * Returns the current progress of the wizard
     */
    @Override
    public int getCurrentProgress() {
        // Progress counts from 1 while the index counts from 0. The third page, index 2, shows
        // progress 3 out of getMaxProgress.
        return getCurrentPageIndex() + 1; // The +1 is for page and progress correlation
    }

    /**
     * True if the wizard can be cancelled.
     */
    @Override
    public boolean canCancel() {
        return canCancel;
    }

    /**
     * True if the wizard can be finished. A finish is valid if the wizard is on the
     * last page. This model treats all panels the same, i.e. it doesnt require an
     * explicit finish panel to return a valid 'true'.
     */
    @Override
    public boolean canFinish() {
        // True on the last page and also when there are no pages at all. It does not look at
        // isFinishVisible or at the done flag.
        return !hasNextPage();
    }

    /**
     * True if the tabs are to be visible.
     */
    @Override
    public boolean isTabsVisible() {
        return tabsVisible;
    }

    /**
     * This returns the done state of the wizard.
     */
    @Override
    public boolean isDone() {
        return done;
    }

    /**
     * This will add a page to the end of the page list.
     */
    public void addPage(IWizardPage page) {
        // Null pages are dropped without a word, so the count only goes up for real pages. Adding
        // the same page twice puts it in the list twice.
        if (page == null){
            return;
        }
        if (wizardPages == null) {
            wizardPages = new LinkedList<IWizardPage>();
        }
        wizardPages.add(page);
    }

    /**
     * Removes the first equal page only. If the page was before the current one, the index keeps
     * its number and so points at the next page along.
     */
    public void removePage(IWizardPage page) {
        if (page == null){
            return;
        }
        if (wizardPages == null){
            return;
        }
        wizardPages.remove(page);

        // Pulls the index back onto the last remaining page, or to 0 when the list is now empty.
        // For example, removing one page of three while on index 2 leaves the index at 1.
        if (this.currentPageIndex >= wizardPages.size()){
            if (wizardPages.size() > 0){
                this.currentPageIndex = wizardPages.size() - 1;
            } else {
                this.currentPageIndex = 0;
            }
        }
    }

    /**
     * This will modify the current page index. Nothing happens if no pages have
     * been added.
     *
     * @param currentPageIndex New index. Invalid indexes will be ignored.
     */
    public void setCurrentPageIndex(int currentPageIndex) {
        if (wizardPages == null){
            return;
        }
        // Out-of-range values are ignored without any error, and callers such as performNext and
        // performPrevious count on that to stay in bounds.
        if (currentPageIndex >= 0 && currentPageIndex < getPageCount()) {
            this.currentPageIndex = currentPageIndex;
        }
    }

    /**
     * See canCancel for more details.
     *
     * @param canCancel the canCancel to set
     */
    public void setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
    }

    /**
     * This will set the tab's visibility state.
     *
     * @param tabsVisible The new tab visible flag.
     */
    public void setTabsVisible(boolean tabsVisible) {
        this.tabsVisible = tabsVisible;
    }

    /**
     * This will allow the model to modify done state.
     */
    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * Allows the model to set the title of the wizard.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean isCancelVisible() {
        return cancelVisible;
    }

    @Override
    public boolean isFinishVisible() {
        return finishVisible;
    }

    @Override
    public boolean isProgressBarVisible() {
        return progressBarVisible;
    }

    /**
     * This will allow the finish button to be turned on or off.
     *
     * @param finishVisible default true, pass false to turn finish off.
     */
    public void setFinishVisible(boolean finishVisible) {
        this.finishVisible = finishVisible;
    }

    /**
     * This will allow the cancel button to be turned on or off.
     *
     * @param cancelVisible default true, pass false to turn cancel off.
     */
    public void setCancelVisible(boolean cancelVisible) {
        this.cancelVisible = cancelVisible;
    }

    /**
     * This will allow the progress bar visibility to be toggled.
     * @param progressBarVisible false turns the progress bar off.
     */
    public void setProgressBarVisible(boolean progressBarVisible) {
        this.progressBarVisible = progressBarVisible;
    }

}
