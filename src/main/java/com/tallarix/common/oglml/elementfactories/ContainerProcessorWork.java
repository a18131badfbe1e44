package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class ContainerProcessorWork extends OGLMLContainerWorkQueue.OGLMLWork
{
	public static boolean isBlockingBuild(IStyledElementContext context)
	{
		return OGLMLContainerWorkQueue.isBlockingBuild(context);
	}
	
	/**
	 * Blocking builds always continue; otherwise a paused queue for this context stops the loop.
	 */
	public static boolean buildCanContinue(IStyledElementContext context)
	{
		if (isBlockingBuild(context) == true) {
			return true;
		}
		// If not blocking we have to check that this context hasn't paused the queue of work
		OGLMLContainerWorkQueue queue = OGLMLContainerWorkQueue.getQueue(context);
		if (queue != null && queue.isPaused() == true) {
			return false;
		}
		return true;
	}
	
	private Element element;
	
	private IStyledElementContext context;

	private int index;
	
	private NodeList childNodes; 
	
	public ContainerProcessorWork(Element element,
								  IStyledElementContext context)
	{
		this.element = element;
		this.context = context;
	}

	protected boolean continueProcessingTags()
	{
		return true;
	}
	
	public void run()
	{
		// A closed context ends work, skipping tagProcessingComplete.
		if (context.isClosed() == true) {
			return;
		}
		// The child nodes are fetched lazily on the first run rather than in the constructor
		if (childNodes == null) {
			childNodes = element.getChildNodes();
		}
		boolean isInQueue = false;
		// index persists across runs, so a re-queued run continues after the last child handled
		// instead of restarting.
		while (index < childNodes.getLength() && continueProcessingTags() == true) {
			Node node = childNodes.item(index);
			// Advance before processing so a child that stops the build is not processed again on
			// resume.
			index++;
			if (node instanceof Element) {
				// If we are not in a blocking build we put our self back in the queue
				if (!isInQueue && isBlockingBuild(context) == false) {
					isInQueue = true;
					OGLMLContainerWorkQueue.invokeFirst(context, this);
				}
				Element childElement = (Element) node;
				processChildElement(childElement, context);
				if (buildCanContinue(context) == false) {
					// The build is not longer allowed continue
					return ;
				}
				if (isInQueue) {
					// The queued run carries on with the next child
					return ;
				}
			}
		}
		// Reached only after every child was visited without a stop.
		tagProcessingComplete();
	}
	
	protected void tagProcessingComplete()
	{
		// Hook for subclasses
	}
	
	protected void processChildElement(Element child, IStyledElementContext context)
	{
		// The created components are handed to an overridable function that decides
		// what to do with them.
		Component[] comps = null;
		try
		{
			comps = (Component[]) context.getOglmlElementFactory().getStyledElement(child, context);
		}
		catch (OGLMLException ex)
		{
			comps = new Component[] { AbstractElementFactory.displayBadValueException(child, context, ex) };
		}
		processChildComponents(comps, child, context);
	}
	
	protected void processChildComponents(Component[] comps, Element child, IStyledElementContext context)
	{
		// Overload me
	}
}
