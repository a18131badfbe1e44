/*
 * Lets a script drive a wizard by answering BasicWizardModel's queries through script functions
 * named by the FUNC_ constants. Each override calls the ScriptableHelper with one of those names
 * and uses the script's value when it is non-null, otherwise the inherited answer. Pages are
 * lightweight index holders that route every question back to the per-index methods here. Those
 * methods pass the index as the only script argument and use the inherited page's value as the
 * default. A script can also pick a page's component by id from among the inherited pages rather
 * than by position.
 */
package com.tallarix.common.oglml.elementfactories.wizard;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.ScriptableHelper;
import com.tallarix.common.oglml.wizard.BasicWizardModel;
import com.tallarix.common.oglml.wizard.IWizardPage;

import java.awt.Component;

import javax.swing.JComponent;

/***
 * Script Wizard Model
 * 
 */
public class ScriptWizardModel extends BasicWizardModel {

	@SuppressWarnings("unused")
	private class ScriptWizardPage implements IWizardPage {

		private int pageIndex;

		public ScriptWizardPage(int pageIndex) {
			this.pageIndex = pageIndex;
		}
		public String getPageTitle() {
			return ScriptWizardModel.this.getPageTitle(pageIndex);
		}

		public String getMessage() {
			return ScriptWizardModel.this.getMessage(pageIndex);
		}

		public String getHelp() {
			return ScriptWizardModel.this.getHelp(pageIndex);
		}

		public String getHelpTitle() {
			return ScriptWizardModel.this.getHelpTitle(pageIndex);
		}

		public Component getComponent() {
			return ScriptWizardModel.this.getComponent(pageIndex);
		}
		
	}

	/**
	 * Each string is passed to the ScriptableHelper as the name of the script function to call.
	 */
	protected static final String FUNC_IS_TABS_VISIBLE = "isTabsVisible";
	protected static final String FUNC_IS_PROGRESS_BAR_VISIBLE = "isProgressBarVisible";
	protected static final String FUNC_IS_FINISH_VISIBLE = "isFinishVisible";
	protected static final String FUNC_IS_DONE = "isDone";
	protected static final String FUNC_IS_CANCEL_VISIBLE = "isCancelVisible";
	protected static final String FUNC_HAS_PREVIOUS_PAGE = "hasPreviousPage";
	protected static final String FUNC_HAS_NEXT_PAGE = "hasNextPage";
	protected static final String FUNC_GET_TITLE = "getWizardTitle";
	protected static final String FUNC_GET_PAGE_TITLE = "getPageTitle";
	protected static final String FUNC_GET_PAGE_COUNT = "getPageCount";
	protected static final String FUNC_GET_MESSAGE = "getMessage";
	protected static final String FUNC_GET_MAX_PROGRESS = "getMaxProgress";
	protected static final String FUNC_GET_HELP_TITLE = "getHelpTitle";
	protected static final String FUNC_GET_HELP = "getHelp";
	protected static final String FUNC_GET_CURRENT_PROGRESS = "getCurrentProgress";
	protected static final String FUNC_GET_CURRENT_PAGE_INDEX = "getCurrentPageIndex";
	protected static final String FUNC_GET_COMPONENT_ID = "getComponentId";
	protected static final String FUNC_CAN_FINISH = "canFinish";
	protected static final String FUNC_CAN_CANCEL = "canCancel";
	private ScriptableHelper sh;
	private IStyledElementContext ctx;

	public ScriptWizardModel(IStyledElementContext ctx, ScriptableHelper sh) {
		this.sh = sh;
		this.ctx = ctx;
	}

	@Override
	public String getWizardTitle() {
		// Here the inherited title is handed to the helper as its default value, instead of being
		// checked for null afterwards as the numeric and boolean getters do.
		return sh.callString(FUNC_GET_TITLE, null, super.getWizardTitle());
	}

	@Override
	public int getPageCount() {
		// A null result means the script gave no count. For example, a script returning 3 yields
		// three pages, while null falls back to the inherited count. The check has to come before
		// the Integer is unboxed on return.
		Integer result = sh.callInteger(FUNC_GET_PAGE_COUNT, null, null);
		if(result == null) {
			return super.getPageCount();
		}
		return result;
	}
	
	@Override
	public IWizardPage getCurrentPage() {
		return getPage(getCurrentPageIndex());
	}

	@Override
	public int getCurrentPageIndex() {
		Integer result = sh.callInteger(FUNC_GET_CURRENT_PAGE_INDEX, null, null);
		if(result == null) {
			return super.getCurrentPageIndex();
		}
		return result;
	}

	@Override
	public boolean hasNextPage() {
		// All the boolean queries follow the same rule: a non-null script result wins and null
		// defers to BasicWizardModel, checked before unboxing.
		Boolean result = sh.callBoolean(FUNC_HAS_NEXT_PAGE, null, null);
		if(result == null) {
			return super.hasNextPage();
		}
		return result;
	}

	@Override
	public boolean hasPreviousPage() {
		Boolean result = sh.callBoolean(FUNC_HAS_PREVIOUS_PAGE, null, null); 
		if(result == null) {
			return super.hasPreviousPage();
		}
		return result;
	}

	@Override
	public IWizardPage getPage(int page) {
		// Always builds a new wrapper, even for an index beyond the page count, so two calls for
		// the same index never give the same object.
		return new ScriptWizardPage(page);
	}

	@Override
	public int getMaxProgress() {
		Integer result = sh.callInteger(FUNC_GET_MAX_PROGRESS, null, null);
		if(result == null) {
			return super.getMaxProgress();
		}
		return result;
	}

	@Override
	public int getCurrentProgress() {
		Integer result = sh.callInteger(FUNC_GET_CURRENT_PROGRESS, null, null);
		if(result == null) {
			return super.getCurrentProgress();
		}
		return result;
	}

	@Override
	public boolean canCancel() {
		Boolean result = sh.callBoolean(FUNC_CAN_CANCEL, null, null);
		if(result == null) {
			return super.canCancel();
		}
		return result;
	}

	@Override
	public boolean canFinish() {
		Boolean result = sh.callBoolean(FUNC_CAN_FINISH, null, null);
		if(result == null) {
			return super.canFinish();
		}
		return result;
	}

	@Override
	public boolean isTabsVisible() {
		Boolean result = sh.callBoolean(FUNC_IS_TABS_VISIBLE, null, null );
		if(result == null) {
			return super.isTabsVisible();
		}
		return result;
	}

	@Override
	public boolean isDone() {
		Boolean result = sh.callBoolean(FUNC_IS_DONE, null, null);
		if(result == null) {
			return super.isDone();
		}
		return result;
	}

	@Override
	public boolean isCancelVisible() {
		Boolean result = sh.callBoolean(FUNC_IS_CANCEL_VISIBLE, null, null);
		if(result == null) {
			return super.isCancelVisible();
		}
		return result;
	}

	@Override
	public boolean isFinishVisible() {
		Boolean result = sh.callBoolean(FUNC_IS_FINISH_VISIBLE, null, null);
		if(result == null) {
			return super.isFinishVisible();
		}
		return result;
	}

	@Override
	public boolean isProgressBarVisible() {
		Boolean result = sh.callBoolean(FUNC_IS_PROGRESS_BAR_VISIBLE, null, null);
		if(result == null) {
			return super.isProgressBarVisible();
		}
		return result;
	}

	public String getMessage(int pageIndex) {
		String defaultStr = null;
		// Calls super.getPage on purpose. this.getPage returns a ScriptWizardPage whose getMessage
		// calls back into this method, so using it here would recurse without end. When there is
		// no inherited page, the default stays null.
		IWizardPage page = super.getPage(pageIndex);
		if(page != null) {
			defaultStr = page.getMessage();
		}
		return sh.callString(FUNC_GET_MESSAGE, new Object[] { pageIndex }, defaultStr);
	}
	
	public String getHelp(int pageIndex) {
		String defaultStr = null;
		IWizardPage page = super.getPage(pageIndex);
		if(page != null) {
			defaultStr = page.getHelp();
		}
		return sh.callString(FUNC_GET_HELP, new Object[] { pageIndex }, defaultStr);
	}
	
	public String getHelpTitle(int pageIndex) {
		String defaultStr = null;
		IWizardPage page = super.getPage(pageIndex);
		if(page != null) {
			defaultStr = page.getHelpTitle();
		}
		return sh.callString(FUNC_GET_HELP_TITLE, new Object[] { pageIndex }, defaultStr);
	}
	
	public Component getComponent(int pageIndex) {
		IWizardPage page = super.getPage(pageIndex);
		// Example: if the script returns "summary" for index 2, the loop scans the inherited pages
		// for a JComponent whose "id" client property equals "summary". With no match the result
		// is null, not the component at index 2.
		String componentID = sh.callString(FUNC_GET_COMPONENT_ID, new Object[] { pageIndex }, null);
		if(componentID != null) {
			// Uses the inherited count, not the script-driven getPageCount, so the search covers
			// only pages held by BasicWizardModel.
			int realPageCount = super.getPageCount();
			for(int i = 0; i < realPageCount; i++) {
				IWizardPage rp = super.getPage(i);
				if(rp != null) {
					Component comp = rp.getComponent();
					if((comp instanceof JComponent) && componentID.equals(((JComponent)comp).getClientProperty("id"))) {
						return comp;
					}
				}
			}
			return null;
		} else {
			// With no script id, an index that has no inherited page falls back to the first page.
			// The result is null only if that page is also absent.
			if(page == null) {
				page = super.getPage(0);
			}
			if(page != null) {
				return page.getComponent();
			} else {
				return null;
			}
		}
	}
	
	public String getPageTitle(int pageIndex) {
		String defaultStr = null;
		IWizardPage page = super.getPage(pageIndex);
		if(page != null) {
			defaultStr = page.getPageTitle();
		}
		return sh.callString(FUNC_GET_PAGE_TITLE, new Object[] { pageIndex }, defaultStr);
	}

} // class ScriptWizardModel
