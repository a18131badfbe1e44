/*
 * A button that opens the wizard defined by its XML element in an application-modal dialog, either
 * on click or when a reveal reports the show state. Each launch builds a fresh controller through
 * OGLMLWizardControllerFactory in a subcontext of the element, registers this button as its
 * listener and wraps the controller in a RossWizard. The latest dialog and controller are kept in
 * fields. FINISH and CANCEL events dispose that dialog, and WIZARD_TITLE events retitle it.
 */
package com.tallarix.common.oglml.elementfactories.wizard;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IOGLMLAttribute;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.wizard.IWizardController;
import com.tallarix.common.oglml.wizard.IWizardEventListener;
import com.tallarix.common.oglml.wizard.RossWizard;
import com.tallarix.common.oglml.wizard.WizardEvent;
import com.tallarix.swingbean.RossButton;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class OGLMLWizardLaunchingButton  extends RossButton implements IRevealListener,IWizardEventListener , IOGLMLAttribute{

	private static Logger cat = LoggerFactory.getLogger(OGLMLWizardLaunchingButton.class);
	/**
	 * Holds the most recent dialog and controller; each launch replaces both, so dismissWizard
	 * acts only on the dialog stored last.
	 */
	private JDialog wizardDialog;
	private IWizardController wizardController;
	private static final long serialVersionUID = -6782301514690344319L;

	private IStyledElementContext context;	
	private Element xmlElement;
	public OGLMLWizardLaunchingButton(Element xmlElement,IStyledElementContext context) {
		this.xmlElement = xmlElement;
		this.context = context;
		
		// The button text is the element's name attribute, resolved through BasicIDFixer in the
		// given context.
		setText( BasicIDFixer.fix(xmlElement.getAttribute("name"),context));
		
		addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				launchWizard();
			}
			
		});
	
	}

	/**
	 * Opens the wizard of the element in a modal dialog over this button's window. The dialog is
	 * built on the Swing event thread, since a reveal may come from another thread, and it is
	 * closed by the wizard's FINISH and CANCEL events.
	 */
	public void  launchWizard(){
		SwingUtilities.invokeLater(() -> {
			// The wizard is built in a subcontext of this element, as the inline wizard is.
			IStyledElementContext wizardContext = context.createSubContext(xmlElement);
			try {
				wizardController = OGLMLWizardControllerFactory.getDefault().createController(xmlElement, wizardContext);
			} catch (OGLMLException e) {
				cat.error("Cannot create the wizard", e);
				return;
			}
			wizardController.addEventListener(this);
			RossWizard wizard = new RossWizard(wizardController);
			wizard.init();

			// The owner is the window that holds this button. Being APPLICATION_MODAL, setVisible
			// blocks until the dialog closes, while other Swing events are still dispatched in the
			// meantime.
			wizardDialog = new JDialog(SwingUtilities.getWindowAncestor(this),
					wizardController.getModel().getWizardTitle(), Dialog.ModalityType.APPLICATION_MODAL);
			// Closing the dialog from its window frame disposes it directly, without going through
			// dismissWizard.
			wizardDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			wizardDialog.getContentPane().add(wizard);
			// Sized by the dialogwidth and dialogheight attributes and centred on this button.
			setDialogSize(wizardDialog, this);
			wizardDialog.setVisible(true);
		});
	}


	private void setDialogSize(JDialog dialog,Component c){
		
		// Resolves dialogwidth and dialogheight in a new subcontext of the element, then passes
		// both values to UIUtils.setDialogSize with c as the reference component.
		IStyledElementContext wizardContext  = context.createSubContext( xmlElement) ;
		
		int width = StringParseUtils.parseIntSafe(BasicIDFixer.fix(xmlElement.getAttribute("dialogwidth"), wizardContext));
		int height = StringParseUtils.parseIntSafe(BasicIDFixer.fix(xmlElement.getAttribute("dialogheight"), wizardContext));
		
		UIUtils.setDialogSize(dialog, c, width, height);
	}


	@Override
	public void revealStateChange(IStyledElementContext executionContext,
			String id, int state, boolean passFocus) {
			
		// Only the show state launches the wizard; other reveal states are ignored, and each show
		// opens another dialog.
		if(state == REVEAL_STATE_SHOW){
			launchWizard();
		}	
	}

	public void dismissWizard(){
		// Does nothing before the first launch, when no dialog has been stored.
		if(wizardDialog != null){
			wizardDialog.setVisible(false);
			wizardDialog.dispose();
		}
	}

	@Override
	public void wizardEvent(WizardEvent event) {
		
		// Event types other than WIZARD_TITLE, FINISH and CANCEL are ignored.
		switch(event.getEventType()){
			case WIZARD_TITLE:
				if(wizardDialog != null && wizardController != null){
					// A non-null payload supplies the new title; otherwise the model's own wizard
					// title is applied again.
					String title = (event.getPayload() != null) ? (event.getPayload().toString()) : wizardController.getModel().getWizardTitle();
					wizardDialog.setTitle(title);
				}
				break;
		
			case FINISH:
			case CANCEL:
				// Dismissal is queued on the event thread rather than run inside this listener
				// call.
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						dismissWizard();
					}
				});
				break;
		}
	}

}
