package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.ContextRevealHandler;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.OGLMLContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.elementfactories.AbstractElementFactory;
import com.tallarix.common.oglml.elementfactories.DefaultElementFactory;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.ogscript.AbstractOGScriptCommands;
import com.tallarix.common.oglml.ogscript.AbstractOGScriptCommandsFactory;
import com.tallarix.common.oglml.ogscript.AttributeChangeHandler;
import com.tallarix.common.oglml.ogscript.ButtonActionHandler;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.ogscript.LassoActionHandler;
import com.tallarix.common.oglml.ogscript.MouseDragValueHandler;
import com.tallarix.common.oglml.ogscript.MouseDropHandler;
import com.tallarix.common.oglml.ogscript.OGScriptCommands;
import com.tallarix.common.oglml.ogscript.ResizeActionHandler;
import com.tallarix.common.oglml.ogscript.StandardKeyHandlers;
import com.tallarix.common.oglml.ogscript.StandardMouseHandlers;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The context of an {@link OGLMLContainer}: without a parent it is the root context of the panel,
 * with a parent it is the plain sub-context that containers and context tags create beneath it.
 */
public class OGLMLContainerContext extends AbstractStyledElementContext<Component>
{
	private static final Logger logger = LoggerFactory.getLogger(OGLMLContainerContext.class);

	/**
	 * Builds every element through the DefaultElementFactory and gives what it builds the common
	 * container attributes (ids, handler attributes, containertype, scroll ...).
	 */
	private static final IStyledElementFactory<Component> ELEMENT_FACTORY = new AbstractElementFactory()
	{
		@Override
		public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException
		{
			// The default factory builds first; the container attributes are then applied to
			// whatever it returns.
			return applyContainerAttributes(element, context, DefaultElementFactory.getDefault().getStyledElement(element, context));
		}
	};

	/**
	 * The root container. Every sub-context is given the same one, so a failed partial rebuild at
	 * any depth falls back to the whole panel.
	 */
	private final OGLMLContainer container;

	private ControlFormatter controlFormatter;

	private IRevealListener revealListener;

	/**
	 * Creates the root context of a container, with the script handlers and globals installed.
	 * @param container the root container
	 */
	public OGLMLContainerContext(OGLMLContainer container)
	{
		// The chained constructor sets no parent. Only the root context gets the handler map and
		// script set-up below; sub-contexts made through the protected constructor get neither.
		this(null, container);

		// Each family of handler names maps to one shared processor instance, for example every
		// mouse handler name to the same StandardMouseHandlers.
		Map<String, IOGScriptHandlerProcessor<Component>> installers = new HashMap<String, IOGScriptHandlerProcessor<Component>>();
		IOGScriptHandlerProcessor<Component> mouse = new StandardMouseHandlers();
		for (String handler : StandardMouseHandlers.HANDLERS)
			installers.put(handler, mouse);
		IOGScriptHandlerProcessor<Component> keys = new StandardKeyHandlers();
		for (String handler : StandardKeyHandlers.HANDLERS)
			installers.put(handler, keys);
		IOGScriptHandlerProcessor<Component> lasso = new LassoActionHandler();
		installers.put(LassoActionHandler.H_ON_LASSO_START, lasso);
		installers.put(LassoActionHandler.H_ON_LASSO_STOP, lasso);
		installers.put(LassoActionHandler.H_ON_LASSO_OVER, lasso);
		installers.put(LassoActionHandler.H_ON_LASSO_OUT, lasso);
		installers.put(ButtonActionHandler.H_ON_ACTION, new ButtonActionHandler());
		installers.put(ResizeActionHandler.H_ON_RESIZE, new ResizeActionHandler());
		installers.put(MouseDragValueHandler.H_DRAG_VALUE, new MouseDragValueHandler());
		installers.put(MouseDropHandler.H_MOUSE_DROP, new MouseDropHandler());
		installers.put(AttributeChangeHandler.H_ATTRIBUTE_CHANGE, new AttributeChangeHandler());
		putAttribute(AttributeScope.SCOPE_LOCAL, IContextAttributes.KEY_OGSCRIPT_HANDLER_INSTALLER_MAP, installers);

		initOGScript();
	}

	protected OGLMLContainerContext(IStyledElementContext<Component> parentContext, OGLMLContainer container)
	{
		super(parentContext);
		this.container = container;
	}

	public ControlFormatter getControlFormatter()
	{
		// Created on first use and cached. A sub-context's formatter is derived from its parent's,
		// which is created on demand in turn up to the root, whose parent formatter is null.
		if (controlFormatter == null)
		{
			IStyledElementContext<Component> parent = getParentContext();
			controlFormatter = ControlFormatter.createForContext(parent == null ? null : parent.getControlFormatter(), this);
		}
		return controlFormatter;
	}

	public IStyledElementFactory<Component> getOglmlElementFactory()
	{
		return ELEMENT_FACTORY;
	}

	public IRevealListener getRootRevealListener()
	{
		// Sub-contexts defer upward, so the whole tree shares the single reveal handler of the
		// root, created on first request.
		if (getParentContext() != null)
			return getParentContext().getRootRevealListener();
		if (revealListener == null)
			revealListener = new ContextRevealHandler(this);
		return revealListener;
	}

	public IReloadableContainer getRootContainer()
	{
		return container;
	}

	/**
	 * A context tag's sub-context keeps the ids that start with '.' to itself.
	 */
	public IStyledElementContext<Component> createSubContext(Element element)
	{
		OGLMLContainerContext subContext = new OGLMLContainerContext(this, container);
		// Only a "context" tag, matched in any letter case, starts a new id root; a null element
		// or any other tag gives a plain sub-context.
		if (element != null && "context".equalsIgnoreCase(element.getTagName()))
			subContext.setIdRoot(true);
		return subContext;
	}

	public boolean isUIThread()
	{
		return SwingUtilities.isEventDispatchThread();
	}

	/**
	 * Work handed over on the UI thread itself is queued behind the current event, so that
	 * callers that requeue themselves until loads finish do not recurse.
	 */
	public void runInUIThread(Runnable run, boolean wait)
	{
		// When not waiting, and always when already on the UI thread, the task is queued rather
		// than run inline. invokeAndWait is only used from other threads, because called on the
		// event dispatch thread it throws an Error.
		if (!wait || isUIThread())
		{
			SwingUtilities.invokeLater(run);
			return;
		}
		try
		{
			SwingUtilities.invokeAndWait(run);
		}
		catch (InterruptedException ex)
		{
			// The interrupt status is restored; the queued task may still run later.
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException ex)
		{
			// A failure inside the task is logged with its cause and not passed on to the caller.
			logger.error("UI thread task failed", ex.getCause());
		}
	}

	/**
	 * The component's rebuilder (or the source itself, when it is a reloadable container) rebuilds
	 * its part; when it cannot, the whole container is built again.
	 */
	public void rebuild(final Object source, final RebuildEvent event)
	{
		// Off the UI thread, the rebuild is queued and the method returns at once, before anything
		// has been rebuilt.
		if (!isUIThread())
		{
			runInUIThread(() -> rebuild(source, event), false);
			return;
		}
		Object rebuilder = source;
		if (source instanceof JComponent)
			rebuilder = ((JComponent) source).getClientProperty(IReloadableContainer.CLIENT_PROPERTY_REBUILDER);
		try
		{
			if (!(rebuilder instanceof IReloadableContainer) || !((IReloadableContainer) rebuilder).rebuild(event))
				container.rebuild(event);
		}
		catch (OGLMLException ex)
		{
			// Build errors are logged rather than thrown, because this may be running as a queued
			// task with no caller to receive them.
			logger.error("Rebuild failed", ex);
		}
	}

	protected void refreshRebuiltComponentInEDT(Object reloadedObj, RebuildEvent evt)
	{
		// A reloadable container is refreshed through its parent object; OGLMLContainer returns
		// itself.
		Object comp = reloadedObj instanceof IReloadableContainer ? ((IReloadableContainer) reloadedObj).getParentObject() : reloadedObj;
		if (comp instanceof Component)
		{
			((Component) comp).revalidate();
			((Component) comp).repaint();
		}
		// Onload scripts run after the revalidate and repaint have been requested.
		runOnLoads(evt);
	}

	/**
	 * Scripts get ogscript/window as {@link OGScriptCommands} bound to their own context.
	 */
	protected AbstractOGScriptCommandsFactory createOgScriptCommandsFactory()
	{
		return new AbstractOGScriptCommandsFactory<Component>()
		{
			@Override
			protected AbstractOGScriptCommands<Component> getOgScriptCommands(IStyledElementContext<Component> context)
			{
				// A new commands object is created for each request, bound to the context passed
				// in rather than to this one.
				return new OGScriptCommands(context);
			}
		};
	}
}
