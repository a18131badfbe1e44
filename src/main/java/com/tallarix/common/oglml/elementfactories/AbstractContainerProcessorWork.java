package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A queued work item that streams through the child Element nodes of a given
 * container tag triggering the processing of each one. A container tag can be
 * closed before all the child tags have been processed.
 * 
 *
 * @param <E>
 */
public abstract class AbstractContainerProcessorWork<E> extends OGLMLContainerWorkQueue.OGLMLWork {
	
	/**
	 * Return true if the build has been set to blocking for a bounded build
	 * or partial build.
	 * 
	 * @param aContext the context to be tested.
	 * @return true if thenext build step must be run immediately.
	 */
	public static boolean isBlockingBuild(ISimpleContext aContext) {
		return OGLMLContainerWorkQueue.isBlockingBuild(aContext);
	}
	
	/**
	 * Test to see if the current build for this context can continue.
	 * @param aContext the context who's queue is being tested.
	 * @return true if the queue for this context is not paused.
	 */
	public static boolean buildCanContinue(IStyledElementContext<?> aContext) {
		// A blocking build never pauses, whatever the state of the queue.
		if (isBlockingBuild(aContext)) return true;
		OGLMLContainerWorkQueue eQ = OGLMLContainerWorkQueue.getQueue(aContext);
		// With no queue for this context the build is treated as free to continue.
		if (eQ != null && eQ.isPaused()) return false;
		return true;
	}
	
	private Element element;
	private IStyledElementContext<E> context;
	private int index;
	private NodeList nodeList;
	/**
	 * Create the element processor and prime it for processing.
	 * 
	 * @param anElement the container Element to be processed
	 * @param aStyledElementContext the context for the container Element
	 */
	public AbstractContainerProcessorWork(Element anElement, IStyledElementContext<E> aStyledElementContext) {
		element = anElement;
		context = aStyledElementContext;
	}
	
	/**
	 * A convenience method for those sub-classes looking for a way to stop
	 * processing of tags in a build phase. If you are sub-classing an element
	 * factory for your container and your element factory has a case in the
	 * {@link #processChildComponents(Object[], Element, IStyledElementContext)} method
	 * then you can return false from this method and halt processing of the
	 * document.
	 * 
	 * @return true if processing of tags is to continue.
	 */
	protected boolean continueProcessingTags() {
		return true;
	}
	
	/**
	 * Process the child Element nodes until all have been processed. The
	 * processing will be paused if the queue is defined and there is a request
	 * to pause the queue.
	 */
	@Override
	public void run() {
		// A context closed before all children are processed ends the work without calling
		// tagProcessingComplete.
		if (context.isClosed()) return;
		// The child list is fetched only once and kept, so repeated runs of this work walk the
		// same list.
		if (nodeList == null) nodeList = element.getChildNodes();
		boolean isInQueue = false;
		while (index < nodeList.getLength() && continueProcessingTags()) {
			// The index is advanced before processing, so a resumed run continues with the next
			// node rather than repeating this one; non-Element nodes such as text are skipped.
			Node node = nodeList.item(index++);
			if (node instanceof Element) {
				// The first child Element found puts this work back at the
				// front of the queue, so it resumes ahead of later work if processing pauses; a
				// blocking build skips this and runs straight through.
				if (!isInQueue && !isBlockingBuild(context)) {
					isInQueue = true;
					OGLMLContainerWorkQueue.invokeFirst(context, this);
				}
				Element childElement = (Element) node;
				processChildElement(childElement, context);
				// Returning here leaves index and nodeList intact, so the queued copy of this work
				// picks up where this pass stopped.
				if(!buildCanContinue(context)) return;
			}
		}
		// Only reached when every node has been walked or continueProcessingTags returned false,
		// never after a pause. When this work is queued, the queued copy completes the tag.
		if (isInQueue) return;
		tagProcessingComplete();
		return;
	}
	
	/**
	 * Generate an Exception component to be placed into the child component
	 * list if a problem has been detected processing the original Element.
	 * 
	 * @param anElement The container Element being processed
	 * @param aContext The context of the container being processed
	 * @param anException The Exception that was generated.
	 * @return A component or components containing an appropriate Exception message.
	 */
	protected abstract E[] createExceptionComponent(Element anElement, IStyledElementContext<E> aContext, Exception anException);

	/**
	 * Once all the child Elements have been processed and child components generated
	 * then run any code required to correctly setup the parent container component.
	 * This method is guaranteed to be run after all of the child components
	 * have been processed.
	 */
	protected void tagProcessingComplete() {
		
	}
	
	/**
	 * Processes the child Element using a context element factory to get the
	 * child component. An Exception generated during the processing of the
	 * child Element will result in a call to {@link #createExceptionComponent}.
	 * 
	 * @param aChildElement the Element to be processed.
	 * @param aContext the context being requested.
	 */
	protected void processChildElement(Element aChildElement, IStyledElementContext<E> aContext) {
		Object[] comps = null;
		try {
			comps = aContext.getOglmlElementFactory().getStyledElement(aChildElement, aContext);
		} catch (OGLMLException ex) {
			// Only OGLMLException is turned into exception components; other exceptions pass up to
			// the caller.
			comps = createExceptionComponent(aChildElement, aContext, ex);
		}
		// The factory result is an Object array, so this cast is unchecked and relies on the
		// factory producing E components.
		processChildComponents((E[]) comps, aChildElement, aContext);
	}
	
	/**
	 * This method will be called once an Element has been processed by the
	 * context specific element factory. The sub-classes of this abstract
	 * class will be supplied with a list of child components. The sub-classes will
	 * build up the supplied component appropriately before being associated
	 * with the supplied context.
	 * 
	 * @param components The components generated for the child element
	 * @param aChildElement The child element being processed
	 * @param aContext The context for the child element
	 */
	protected void processChildComponents(E[] components, Element aChildElement, IStyledElementContext<E> aContext) {
		
	}

}
