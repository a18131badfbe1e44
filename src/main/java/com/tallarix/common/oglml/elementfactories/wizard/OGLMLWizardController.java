package com.tallarix.common.oglml.elementfactories.wizard;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.IOGLMLAttribute;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.wizard.BasicWizardModel;
import com.tallarix.common.oglml.wizard.BasicWizardPage;
import com.tallarix.common.oglml.wizard.IWizardController;
import com.tallarix.common.oglml.wizard.IWizardEventListener;
import com.tallarix.common.oglml.wizard.IWizardModel;
import com.tallarix.common.oglml.wizard.WizardEvent;
import com.tallarix.common.oglml.wizard.WizardEvent.EventTypes;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a wizard model from the child elements of a wizard tag and turns navigation calls into
 * events for registered listeners.
 */
public class OGLMLWizardController implements IWizardController, IMustBeClosed,IOGLMLAttribute{

	private IStyledElementContext wizardContext;
	private BasicWizardModel model;
	/**
	 * A copy-on-write list lets a listener add or remove listeners while an event is being fired
	 * without a concurrent modification error.
	 */
	private Collection<IWizardEventListener> listeners = new CopyOnWriteArrayList<IWizardEventListener>();
	
	/**
	 * A factory method to allow subclasses to provide their own model implementations
	 * @return the model to use
	 */
	protected BasicWizardModel createWizardModel(){
		return new BasicWizardModel();
	}
	
	/**
	 * Get the context where the wizard is operating
	 * @return the wizard context
	 */
	public IStyledElementContext getWizardContext() {
		return wizardContext;
	}
	
		
	/**
	 * Initialize the controller and build the wizard pages from the child elements
	 * @param element the xml element which defined the wizard
	 * @param context the context where the wizard is operating.
	 * @throws OGLMLException typically if the tree construction fails.
	 */
	public void init(Element element, IStyledElementContext context) throws OGLMLException{
		// Calling init again first runs close on the existing model before it is replaced.
		if(model != null){
			close();
		}
		
		// Set the context before createWizardModel, because subclasses read it through
		// getWizardContext.
		this.wizardContext = context;
		
		model = createWizardModel();

		String wizardTitle = BasicIDFixer.fix(element.getAttribute("name"), wizardContext);
		
		
		// Any value other than the exact text "false", including a missing attribute, leaves tabs
		// visible.
		boolean tabsVisible = !"false".equals( BasicIDFixer.fix(element.getAttribute("tabsvisible"), wizardContext));
		model.setTabsVisible(tabsVisible);
		
		boolean progressBarVisible = !"false".equals( BasicIDFixer.fix(element.getAttribute("progressbarvisible"), wizardContext));
		model.setProgressBarVisible(progressBarVisible);
		
		model.setTitle(wizardTitle);
		
		//Use the XML to work out the wizard pages.
		NodeList nl = element.getChildNodes();
		for(int i = 0;i < nl.getLength(); i++){
			Node n = nl.item(i);
			if( n instanceof Element){
				Element child = (Element)n;
				
				// Each child element can yield several components, and each one becomes its own
				// page with the same title, help and message.
				Component[] comps = (Component[]) context.getOglmlElementFactory().getStyledElement(child,wizardContext);
				
				if(comps != null){

					String title = BasicIDFixer.fix(child.getAttribute("name"), wizardContext);
					String help = BasicIDFixer.fix(child.getAttribute("help"), wizardContext);
					String helpTitle = BasicIDFixer.fix(child.getAttribute("helptitle"), wizardContext);
					String message = BasicIDFixer.fix(child.getAttribute("message"), wizardContext);
					
					int width = StringParseUtils.parseIntSafe(BasicIDFixer.fix(child.getAttribute("width"), wizardContext));
					int height = StringParseUtils.parseIntSafe(BasicIDFixer.fix(child.getAttribute("height"), wizardContext));

					
					for(Component c: comps){
						// A width or height of zero or less, or one that does not parse, keeps
						// that dimension of the preferred size. For example width=300 with no
						// height on a 200x150 component gives 300x150.
						if(width>0 || height >0){
							
							Dimension d = c.getPreferredSize();
							Dimension newPref = new Dimension(width>0 ? width : d.width, height > 0 ? height : d.height); 
							c.setPreferredSize(newPref);
						}
						
					
						
						BasicWizardPage page = new BasicWizardPage(title,helpTitle,help,c,message); 
						
						model.addPage(page);
						
					}
				}
			}
		}
	}
	
	/**
	 * Utility method to move to the next page
	 */
	public void performNext(){
		if(model == null){
			return;
		}
		
		// On the last page, next acts as finish.
		if(model.hasNextPage() ){
			requestPageChange(model.getCurrentPageIndex() + 1);
		}else{
			performFinish();
		}
		
	}
	
	
	/**
	 * Utility method to finish the wizard
	 */
	@Override
	public void performFinish(){
	
		if(model == null){
			return;
		}
		
		// Finish happens only when the model allows it and verifyData accepts; otherwise nothing
		// changes and no event is fired.
		if(model.canFinish()  && verifyData()){
			model.setDone(true);
			fireWizardEvent(new WizardEvent(EventTypes.FINISH,this,""));
		}
	}
	
	/**
	 * Override to verify data before finishing.
	 * @return true if the data is valid
	 */
	protected boolean verifyData(){
		return true;
	}
	
	
	/**
	 * Utility method to cancel/exit the wizard
	 */
	@Override
	public void performCancel(){
        if(model == null){
        	return;
        }
        
        model.setDone(true);
        fireWizardEvent(new WizardEvent(EventTypes.CANCEL,this,""));
	}

	/**
	 * Utility method to move back to the  previous page
	 */
	public void performPrevious(){
		
		if(model == null){
			return;
		}

		
		if(model.hasPreviousPage() ){
			requestPageChange(model.getCurrentPageIndex() -1);
			// A STATE_UPDATE event follows the PAGE_UPDATE event already fired by
			// requestPageChange.
			fireWizardEvent(new WizardEvent(EventTypes.STATE_UPDATE,this,""));
		}
		
	}
	
	public boolean requestPageChange(int page){
		if(model == null){
			return false;
		}
	
		// The PAGE_UPDATE payload is read back from the model after the index is set.
		model.setCurrentPageIndex(page);
		fireWizardEvent(new WizardEvent(EventTypes.PAGE_UPDATE,this,model.getCurrentPageIndex()));
		return true;
	}

	
	public IWizardModel getModel() {
		return model;
	}
	
	public void addEventListener(IWizardEventListener listener){
		listeners.add(listener);
	}
	
	public void removeEventListener(IWizardEventListener listener){
		listeners.remove(listener);
	}

	public void fireWizardEvent(WizardEvent event){
		for( IWizardEventListener listener: listeners){
			listener.wizardEvent(event);
		}
	}

	public void close(){
		
	}
}
