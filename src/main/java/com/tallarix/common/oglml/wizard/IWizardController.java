package com.tallarix.common.oglml.wizard;

/**
 * Contract for driving a wizard from its buttons. An implementation owns the model that getModel
 * returns and sends its events to the listeners added here.
 */
public interface IWizardController {

    /**
     * Moves to the next pane if there is one. This method should ONLY be called if
     * the next button is depressed. If an error is detected, the wizard will
     * return without changing pages. The error will be reported in the status bar
     * at the bottom of the wizard. It is up to the panel implementation to
     * determine the error. i.e. is it required to proceed? Or is it warning that,
     * if ignored, may cause some minor side effect. In this way, the wizard can be
     * extended to handle unforeseen circumstance and provide feedback to the user.
     */
    public abstract void performNext();

    /**
     * Goes back to the previous pane. This method should ONLY be called if the
     * previous button is depressed. The model will properly update the wizard
     * accordingly.
     */
    public abstract void performPrevious();

    /**
     * Cancels the wizard. In practice, the wizard can't do the cancelling.
     * Instead, the case where the cancel is valid is when cancelling is the
     * only action. i.e. first page of a wizard. The wizard will override this
     * with a cancel action (cancel always dismisses the panel).
     */
    public abstract void performCancel();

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
    public abstract boolean requestPageChange(int pageIndex);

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
    public abstract void performFinish();

    /**
     * Use this method to get the data model for this controller
     */
    public abstract IWizardModel getModel();

    /**
     * add an event listener
     */
    public abstract void addEventListener(IWizardEventListener listener);

    /**
     * remove an event listener
     */
    public abstract void removeEventListener(IWizardEventListener listener);
}
