package com.tallarix.common.oglml.elementfactories.wizard;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.ScriptableHelper;
import com.tallarix.common.oglml.wizard.BasicWizardModel;
import com.tallarix.common.oglml.wizard.WizardEvent;
import com.tallarix.common.oglml.wizard.WizardEvent.EventTypes;

import org.mozilla.javascript.ScriptableObject;

/**
 * Gives each navigation step first to a script function; the base behaviour runs only when the
 * script returns nothing or "default".
 */
public class ScriptWizardController extends OGLMLWizardController implements IMustBeClosed {

	public static final String ATTRIB_WIZARD = "model";

	//script functions in the wizard model also known as the Controller
	protected static final String FUNC_PERFORM_FINISH = "performFinish";
	protected static final String FUNC_PERFORM_NEXT = "performNext";
	protected static final String FUNC_REQUEST_PAGE_CHANGE = "requestPageChange";
	protected static final String FUNC_VALIDATE_PAGE = "validatePage";
	protected static final String FUNC_PERFORM_PREVIOUS = "performPrevious";
	protected static final String FUNC_PERFORM_CANCEL = "performCancel";

	private ScriptableHelper sh;

	public ScriptWizardController(IStyledElementContext ctx, ScriptableObject so) {
		sh = new ScriptableHelper(so);
		// Exposes this controller to the script as property "model"; the same script object is
		// also stored in the local context scope under that name.
		sh.setScriptProperty(ATTRIB_WIZARD, new ScriptWizardScriptIntegration(this));

		//so the tags can reference the instance in use.
		ctx.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, ATTRIB_WIZARD, so);
	}

	@Override
	protected BasicWizardModel createWizardModel(){
		return new ScriptWizardModel(getWizardContext(), sh);  
	}

	@Override
	public void close() {
		super.close();
	}


	@Override
	public void performNext(){
		// The result is interpreted as true (a page update), false (a message update with a null
		// message), or any other text (shown as the message).
		String b = sh.callString(FUNC_PERFORM_NEXT, null, "default");

		if(b != null && !"default".equals(b)){
			if(sh.isTrue(b)){
				//move to the next if its ok..
				fireWizardEvent(new WizardEvent(EventTypes.PAGE_UPDATE,this,getModel().getCurrentPage()));
			}else{
				if(sh.isFalse( b)){
					//make it an empty message in the no message can be returned...
					b = null;
				}
				
				//if its not true or false
				fireWizardEvent(new WizardEvent(EventTypes.MESSAGE_UPDATE,this, b));
			}
			return; //someone else has done the model checks
		}else{
			super.performNext();
		}

	}


	@Override
	public void performFinish(){
		
			// A null result falls back to the base finish. A Boolean never equals "default", so
			// only null triggers the fallback.
			Boolean b = sh.callBoolean(FUNC_PERFORM_FINISH, null, null);

			if(b != null && !"default".equals(b)){
				// A false result cancels the finish silently, and the model's done flag is not
				// set.
				if(b ){
					fireWizardEvent(new WizardEvent(EventTypes.FINISH,this,null));
				}
				return; //someone else has done the model checks
			}else{
				super.performFinish();
			}
		 
	}


	@Override
	public void performCancel(){
		// Same contract as finish: a null result runs the base cancel. True fires CANCEL without
		// setting the model done.
		Boolean b = sh.callBoolean(FUNC_PERFORM_CANCEL, null, null);

		if(b != null && !"default".equals(b)){
			if(b){
				fireWizardEvent(new WizardEvent(EventTypes.CANCEL,this,null));
			}
			return; //someone else has done the model checks
		}else{
			super.performCancel();
		}
	}


	@Override
	public void performPrevious(){
		
			String b = sh.callString(FUNC_PERFORM_PREVIOUS, null, "default");

			if(b != null && !"default".equals(b)){
				//move to the previous if its ok..
				if(sh.isTrue(b)){
					fireWizardEvent(new WizardEvent(EventTypes.PAGE_UPDATE,this,getModel().getCurrentPage()));
				}else{
					if(sh.isFalse( b)){
						//make it an empty message in the no message can be returned...
						b = null;
					}
					//if its not true or false,assume its a message
					fireWizardEvent(new WizardEvent(EventTypes.MESSAGE_UPDATE,this,b));
				}

				return; //someone else has done the model checks
			}else{

				super.performPrevious();
			}

		
	}

	
	@Override
	public boolean requestPageChange(int page){
		
			
			// Validation runs first and receives the current page index rather than the requested
			// one. A null result skips validation; false blocks the change with no message; other
			// text blocks it with that text as the message.
			String validateMessage = sh.callString(FUNC_VALIDATE_PAGE, new Object[]{getModel().getCurrentPageIndex()}, null);
			
			if (validateMessage != null) {
				if(!sh.isTrue(validateMessage)) {
					if (sh.isFalse(validateMessage)) {
						validateMessage = null;
					}
					fireWizardEvent(new WizardEvent(EventTypes.MESSAGE_UPDATE, this, validateMessage));
					return false;
				}
			}

			//then pages
			String b = sh.callString(FUNC_REQUEST_PAGE_CHANGE, new Object[]{page}, null);

			if(b != null && !"default".equals(b)){
				//move to the next if its ok..
				if(sh.isTrue(b)){
					fireWizardEvent(new WizardEvent(EventTypes.PAGE_UPDATE, this, getModel().getCurrentPage()));
					return true;
				} else {
					if(sh.isFalse( b)){
						//make it an empty message in the no message can be returned...
						b = null;
					}
					fireWizardEvent(new WizardEvent(EventTypes.MESSAGE_UPDATE, this, b));
					 return false;
				}

				
			}else{
				return super.requestPageChange(page);
							
			}



	}


}
