package com.tallarix.common.oglml.wizard;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes button actions to a BasicWizardModel and tells registered listeners about page moves,
 * finish and cancel.
 */
public class BasicWizardController implements IWizardController {

    // All data for the UI is stored in the model.
    private BasicWizardModel model;

    // registered event listeners for model changes
    private List<IWizardEventListener> eventListeners;

    /**
     * Creates a controller for the given wizard model.
     */
    public BasicWizardController(BasicWizardModel model) {
        this.model = model;
        this.eventListeners = new ArrayList<IWizardEventListener>();
    }

    /**
     * Calls verifyData before moving, so a subclass can keep the user on the current page by
     * returning false. On the last page the model ignores the out-of-range index, so the page
     * stays the same even after a successful check.
     */
    @Override
    public void performNext() {
        int currentPage = model.getCurrentPageIndex();
        if (!verifyData()) {
            return;
        }
        // The index is bumped without a bound check because setCurrentPageIndex drops any index
        // outside 0 to count - 1.
        currentPage++;
        model.setCurrentPageIndex(currentPage);
        notifyListeners(WizardEvent.EventTypes.PAGE_UPDATE, "");
    }

    /**
     * Goes back to the previous pane. This method should ONLY be called if the
     * previous button is depressed. The model will properly update the wizard
     * accordingly.
     */
    @Override
    public void performPrevious() {
        // On the first page the index becomes -1, which the model ignores, so going back from page
        // 0 does nothing.
        int currentPage = model.getCurrentPageIndex();
        currentPage--;
        model.setCurrentPageIndex(currentPage);
        notifyListeners(WizardEvent.EventTypes.PAGE_UPDATE, "");
    }

    /**
     * This will allow the extending class to verify the user input
     * in the panels and take appropriate action output of false prevents advancing.
     */
    protected boolean verifyData() {
        return true;
    }

    /**
     * Cancels the wizard. In practice, the wizard can't do the cancelling.
     * Instead, the case where the cancel is valid is when cancelling is the
     * only action. i.e. first page of a wizard. The wizard will override this
     * with a cancel action (cancel always dismisses the panel).
     */
    @Override
    public void performCancel() {
        notifyListeners(WizardEvent.EventTypes.CANCEL, "");
    }

    /**
     * Moves to the specified page in the wizard. This allows a page to be called
     * without processing previous pages. The specified page will be shown whether
     * it is backward or forward from the current page. NOTE: This call is useful
     * because many times you may be able an error on a previous page and it could
     * be much simpler to do that way instead of going back one page at a time. It
     * is also important to consider the "green" path. What if the user wants to go
     * ahead several pages for some reason or another? i.e. they know they dont
     * need to go through whole wizard, they just want to ahead. With this call, it
     * is possible to "guide" the user through a "green" path. This and the page
     * specific will require a bit of thought into how the wizard would be built.
     * But there in general are only 2 paths, i.e. and "error" path and a "green"
     * path.
     */
    @Override
    public boolean requestPageChange(int pageIndex) {
        // Returns true even when the model rejects the index, for example with -1, an index past
        // the end or no pages. Compare getCurrentPageIndex afterward to tell whether the page
        // really changed.
        model.setCurrentPageIndex(pageIndex);
        notifyListeners(WizardEvent.EventTypes.PAGE_UPDATE, "");
        return true;
    }

    /**
     * Finishes the wizard. For this class, the finish button will alway be visible
     * and can always be pressed. If the wizard only has one panel, you can simply
     * override this method to set the wizard to done. The wizard state will be
     * updated accordingly. If the wizard is on the last panel, this method should
     * be called. Sub classes can do whatever they want in their own implementation
     * of this method. Since the wizard has just finished, it is not supposed to do
     * any work besides housekeeping. Use the prior step's performNext method to do
     * "work."
     */
    @Override
    public void performFinish() {
        notifyListeners(WizardEvent.EventTypes.FINISH, "");
    }

    @Override
    public IWizardModel getModel() {
        return model;
    }

    @Override
    public void addEventListener(IWizardEventListener listener) {
        eventListeners.add(listener);
    }

    @Override
    public void removeEventListener(IWizardEventListener listener) {
        eventListeners.remove(listener);
    }

    /**
     * Listeners get called in the order they were added, and each one gets its own event object. A
     * listener that adds or removes listeners during the callback changes the list while it is
     * being iterated, which makes ArrayList throw ConcurrentModificationException.
     */
    private void notifyListeners(WizardEvent.EventTypes type, String message) {
        for (IWizardEventListener listener : eventListeners) {
            listener.wizardEvent(new WizardEvent(type, this, message));
        }
    }
}
