/*
 * Turns an XML task element into a task on a counting timer. The timer comes from the timerid
 * attribute, looked up in the context's timer manager, or from forcedParent when that attribute is
 * absent. A tasktype of "pause" adds a PauseTask and not this object. Any other type compiles the
 * element text into a script runnable and registers this object, whose run copies the current
 * component, event and thisObj into that runnable before delegating.
 */
package com.tallarix.common.oglml.timers;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.PauseTask;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;
import com.tallarix.common.oglml.utils.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import org.w3c.dom.Element;

public class XMLTimerTask extends ScriptRunnable implements IXMLLayoutDescriptor {

	private Element element;
	
	public XMLTimerTask(IStyledElementContext context, ICountingTimer forcedParent, Element element) throws OGLMLException {
		super(context);
		this.element = element;
		ICountingTimer parent = null;
		String timerID = null;
		if (element.hasAttribute("timerid"))
			timerID = StringFixerRegistry.getSingleton().fixID(element.getAttribute("timerid"), context);
		
		// forcedParent is used only when there is no timerid attribute; a timerid that finds no
		// timer leaves parent null.
		if (timerID == null && forcedParent != null){
			timerID = forcedParent.getID();
			parent = forcedParent;
		}
		else if (timerID != null){			
			parent = ContextTimerManager.getForContext(context, false).getTimer(timerID);
		}
		if (parent != null){
			if ("pause".equals(element.getAttribute("tasktype"))){
				String pauseLength = StringFixerRegistry.getSingleton().fixID(XMLUtils.getSimpleTextContent(element), context);
				// All-digit text is the pause length, with the condition attribute; any other text
				// is passed in the condition position with a length of 0.
				if (pauseLength.matches("^\\d+$")){
					parent.addTask(new PauseTask<ICountingTimer>(StringParseUtils.parseInt(pauseLength), context, element.getAttribute("condition")));
				}
				else{
					parent.addTask(new PauseTask<ICountingTimer>(0, context, pauseLength));
				}
				return;
			}
			runnable = RunOGScriptTask.createRunnable(context, component, element.getTextContent(),  null, timerID!=null ? "task:"+timerID : "anonymousTimerTask");
		}
		
		// runnable is set only when a parent was found, so a missing timer ends in the exception
		// below.
		if (runnable != null){
			parent.addTask(this);
		}
		else{
			throw new OGLMLException("Unable to create task for timer " + timerID);
		}
	}
	
	@Override
	public int getType() {
		return TYPE_XML;
	}

	@Override
	public Element getLayoutElement(String layoutPath) {
		return element;
	}

	@Override
	public Element getLayoutElement() {
		return element;
	}

	@Override
	public Object run() {
		// The fields are copied on every run so the script sees the values current at that call.
		runnable.component = component;
		runnable.event = event;
		runnable.thisObj = thisObj;
		return runnable.run();
	}

	private ScriptRunnable runnable = null;
}
