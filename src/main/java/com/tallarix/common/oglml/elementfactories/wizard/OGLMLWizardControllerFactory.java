package com.tallarix.common.oglml.elementfactories.wizard;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.AbstractElementFactory;
import com.tallarix.common.oglml.utils.ScriptableHelper;
import com.tallarix.common.oglml.wizard.IWizardController;

import java.util.Map;

import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;

/**
 * Lazily created shared instance; the check is unsynchronized.
 */
public class OGLMLWizardControllerFactory{


	private static OGLMLWizardControllerFactory shared = null;
	
	public static OGLMLWizardControllerFactory getDefault() {
		if(shared == null){
			shared = new OGLMLWizardControllerFactory();
		}
		
		return shared;
	}
	
	/**
	 * Create the correct controller based on the element and context
	 * @param element the xml element
	 * @param context the execution context
	 * @return the controller
	 * @throws OGLMLException thrown in the event of failure.
	 */
	public IWizardController createController(Element element, IStyledElementContext context) throws OGLMLException{
		Map<String, String> configMap = AbstractElementFactory.getConfigMap(element,context);
		
		// A "w.model" config entry selects a script-backed controller built from that script
		// object; otherwise the plain controller is used.
		if(configMap != null && configMap.containsKey("w.model")){
			ScriptableObject so = ScriptableHelper.createScriptableObject(configMap.get("w.model"),context);	
			// The controller is constructed before init, so createWizardModel can use the script
			// helper set in the constructor.
			ScriptWizardController ctrl= new ScriptWizardController(context,so);
		
			ctrl.init(element, context);
			
			
		
			return ctrl;
		}else{
			OGLMLWizardController ctrl = new OGLMLWizardController();		
			ctrl.init(element, context);
		
			return ctrl;
		}
	}
	
}
