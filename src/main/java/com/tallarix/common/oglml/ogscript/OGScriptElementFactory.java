/*
 * Turns an ogscript markup element into script hooks rather than visible components, and keeps
 * per-window registries in context attributes. getStyledElement splits the handles attribute into
 * event names. It queues onload and onclose scripts on the context, defers handles that have a
 * targetid to an on-load runnable that finds components by id and passes them to addEvents, and
 * hands the rest to the processor registered under that name. Processors come from the
 * "ogscriptHandlerInstaller" map and the on-load queue lives under "OnLoad". GPI, VDCP and HTTP
 * trigger services are created on demand on the root context and registered for clean-up.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.utils.HierarchyHashMap;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.AbstractElementFactory;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.oglml.smartgpi.HttpTriggerService;
import com.tallarix.common.oglml.smartgpi.VDCPTriggerService;
import com.tallarix.common.oglml.utils.BasicIDFixer;

import java.awt.Component;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class OGScriptElementFactory extends AbstractElementFactory {
	static Logger cat = LoggerFactory.getLogger(OGScriptElementFactory.class);
	public static final String TAG_NAME = "ogscript";
	/**
	 * Returns the processor registered for a handle name, or null when the context has no
	 * processor map or none for that name.
	 */
	public static IOGScriptHandlerProcessor getProcessor(String handle, IStyledElementContext ctx) {
		@SuppressWarnings("unchecked")
		Map<String,IOGScriptHandlerProcessor> processors = (Map<String,IOGScriptHandlerProcessor>)ctx.getAttribute("ogscriptHandlerInstaller");
		if (processors != null) return processors.get(handle);
		return null;
	}

	public static Collection<String> getProcessorList(IStyledElementContext ctx) {
		@SuppressWarnings("unchecked")
		Map<String,IOGScriptHandlerProcessor> processors = (Map<String,IOGScriptHandlerProcessor>)ctx.getAttribute("ogscriptHandlerInstaller");
		// A HierarchyHashMap is asked for its combined key set instead of keySet. Any other map
		// gives its own keys, and no map gives null.
		if (processors instanceof HierarchyHashMap) {
			return ((HierarchyHashMap<String,IOGScriptHandlerProcessor>)processors).getCombinedKeySet();
		} else if (processors != null) return processors.keySet();
		return null;
	}
	@Override
	public Component[] getStyledElement(final Element element, final IStyledElementContext context)
			throws OGLMLException {

		// The use attribute limits the element to one mode. With OfflineDevice true, use="online"
		// drops the element, and with it false or unset, use="offline" does. Any other value keeps
		// the element.
		if (element.hasAttribute("use")) {
			String useStr = element.getAttribute("use");
			boolean isOffline = Boolean.TRUE.equals(context.getAttribute("OfflineDevice"));
			if ((isOffline && "online".equals(useStr)) || (!isOffline && "offline".equals(useStr))) return null;
		}
		final Map<String,String> events = new HashMap<String,String>();
		// A script attribute takes precedence over the element's text content.
		String script = element.getTextContent();
		if (element.hasAttribute("script")) {
			script = element.getAttribute("script");
		}
		String handles = element.getAttribute("handles");

		// Handles are split on commas or semicolons and lower-cased, so "onClick; onDrop" yields
		// onclick and ondrop. A missing handles attribute is an empty string and yields one empty
		// name.
		String[] hSplit = handles.split("[,;]");
		for(String htmp:hSplit) {
			String h = htmp.trim().toLowerCase();
			// With a targetid, every handle except onload and onclose is deferred, because the
			// targets are looked up by id only when the on-load commands run.
			if (element.hasAttribute("targetid") && !"onload".equals(h) && !"onclose".equals(h))
			{
				events.put(h, script);
			}
			else
			{
				if ("onload".equals(h) || "onclose".equals(h)) {
					if ("onload".equals(h)) {
						addOnLoad(context,script);
					} else if ("onclose".equals(h)) {
						addOnClose(context,script);
					}
				} else {
					IOGScriptHandlerProcessor processor = getProcessor(h,context);
					if (processor != null) {
						// Without a target, the processor is called with a null component. Only a
						// RUN_ON_LOAD result puts the handle into events, to be attached later
						// through the targetid lookup.
						IOGScriptHandlerProcessor.HandleInstalled result = processor.attatchHandler(h, script, element, context, null);
						if (result == IOGScriptHandlerProcessor.HandleInstalled.RUN_ON_LOAD) {
							events.put(h, script);
						}
					}
				}
			}
		}
		// One on-load runnable serves all deferred handles of this element. It fixes targetid with
		// BasicIDFixer, splits it on commas or semicolons, and attaches every handle to each
		// Component found, skipping matches that are not components.
		if (!events.isEmpty()) {
			Collection<Runnable> onLoadCommands = getOnLoadCommands(context);
			onLoadCommands.add(new Runnable() {
				public void run() {
					String elementStr = BasicIDFixer.fix(element.getAttribute("targetid"), context);
					String[] idStrs = elementStr.split("[,;]");
					for(String id:idStrs) {
						@SuppressWarnings("unchecked")
						Collection<Object> objs = context.getElementsById(id);
						if (objs != null) {
							for(Object obj:objs) {
								if (obj instanceof Component) {
									addEvents(context,element,events,(Component)obj);
								}
							}
						}
					}
				}
			});
		}

		// always return an empty array
		return new Component[0];
	}

	/**
	 * Attaches each script through its registered processor and skips handles that have none.
	 * onchange also gets its own handling below for tabbed panes.
	 */
	public static void addEvents(final IStyledElementContext context, final Element element,
			Map<String,String> scripts, Component component) {
		for(String handle:scripts.keySet()) {
			IOGScriptHandlerProcessor processor = getProcessor(handle,context);
			if (processor != null) {
				processor.attatchHandler(handle, scripts.get(handle), element, context, component);
			}
		}
		// For a JTabbedPane, onchange becomes a ChangeListener whose script has %selectedIndex%
		// and %selectedName% replaced at run time. For example, selecting the third tab titled
		// Audio gives 2 and Audio; with no selection the name is empty.
		if (scripts.containsKey("onchange")) {
			String script = scripts.get("onchange");
			if (component instanceof JTabbedPane) {
				IScriptFixer fixer = new IScriptFixer() {
					public String fixScript(String str) {
						str = str.replace("%selectedIndex%",String.valueOf(((JTabbedPane)component).getSelectedIndex()));
						Component selComp = ((JTabbedPane)component).getSelectedComponent();
						String compName = "";
						if (selComp != null) {
							compName = ((JTabbedPane)component).getTitleAt(((JTabbedPane)component).getSelectedIndex());
						}
						str = str.replace("%selectedName%", compName);
						return str;
					}
				};
				final ScriptRunnable scriptRunnable = StandardMouseHandlers.createRunnable(context, component, script, fixer, "onchange");
				((JTabbedPane)component).addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						scriptRunnable.event = e;
						scriptRunnable.thisObj = e.getSource();
						scriptRunnable.run();
					}
				});
			}
		}
	}

	/**
	 * Collects every element attribute whose name is a known handle, then attaches them all to the
	 * given component. It does nothing when the use mode excludes the element or no processor map
	 * exists.
	 */
	public static void addEvents(final IStyledElementContext context, final Element element, Component component) {
		if (element.hasAttribute("use")) {
			String useStr = element.getAttribute("use");
			boolean isOffline = Boolean.TRUE.equals(context.getAttribute("OfflineDevice"));
			if ((isOffline && "online".equals(useStr)) || (!isOffline && "offline".equals(useStr))) return;
		}
		Map<String,String> events = null;
		Collection<String> attribsToCheck = getProcessorList(context);
		if (attribsToCheck == null) return;
		for(String attrib:attribsToCheck) {
			if (element.hasAttribute(attrib)) {
				if (events == null) events = new HashMap<String,String>();
				events.put(attrib, element.getAttribute(attrib));
			}
		}

		if (events != null) {
			addEvents(context, element, events, component);
		}
	}

	public static GPIService getLocalGPIService(IStyledElementContext context, boolean create) {
		return getLocalGPIService(context,create,true);
	}

	/**
	 * The lookup uses the given context, and a missing service with create false returns null.
	 * With create set, a new service is stored in window scope on the root context. It is
	 * subscribed to the global service when isGlobal is set and unsubscribed when the context is
	 * cleaned up.
	 */
	public static GPIService getLocalGPIService(IStyledElementContext context, boolean create, boolean isGlobal)
	{
		if (context == null || context.isClosed()) return null;
		Object obj = context.getAttribute("GPIService");
		if (create && !(obj instanceof GPIService)) {
			// Creation always happens on the root context, reached by following getParentContext
			// until it returns null.
			while (context.getParentContext() != null) {
				context = context.getParentContext();
			}
			final GPIService global = GPIService.getGlobalService();
			final GPIService service = new GPIService(true);
			if (isGlobal) global.addGPIListener(service);
			context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, "GPIService", service);
			context.addElementToCleanUp(new IMustBeClosed() {
				public void close() {
					global.removeGPIListener(service);
				}
			});
			obj = service;
		}
		return (GPIService)obj;
	}

	/**
	 * A non-null createPort creates a service on that port when none exists. The new service is
	 * wired to the GPI service (creating it if needed), started by an on-load command and closed
	 * with the root context. The last argument is false only when the vdcp.address system property
	 * is exactly "false".
	 */
	public static VDCPTriggerService getLocalVDCPService(IStyledElementContext context, Integer createPort)
	{
		if (context == null || context.isClosed()) return null;
		Object obj = context.getAttribute("VDCPService");
		if (createPort != null && !(obj instanceof VDCPTriggerService)) {
			while (context.getParentContext() != null) {
				context = context.getParentContext();
			}
			final VDCPTriggerService service = new VDCPTriggerService(createPort,
					getLocalGPIService(context, true), !"false".equals(System.getProperty("vdcp.address")));
			addOnLoad(context, new Runnable() {
				@Override
				public void run() {
					service.start();
				}
			});
			context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, "VDCPService", service);
			context.addElementToCleanUp(service);
			obj = service;
		}
		return (VDCPTriggerService)obj;
	}

	/**
	 * Works like getLocalVDCPService, but names the HTTP service after the panel source. It takes
	 * the last path segment of srcurl, turns %20 into spaces and removes .grid, so
	 * /panels/My%20Panel.grid becomes My Panel; without srcurl the name is Panel Task.
	 */
	public static HttpTriggerService getLocalHttpService(IStyledElementContext context, Integer createPort) throws IOException
	{
		if (context == null || context.isClosed()) return null;
		Object obj = context.getAttribute("HttpService");
		if (createPort != null && !(obj instanceof HttpTriggerService)) {
			while (context.getParentContext() != null) {
				context = context.getParentContext();
			}
			Object path = context.getAttribute("srcurl");
		    if (path instanceof URI) path = ((URI)path).getPath();
		    else if (path instanceof URL) path = ((URL)path).getPath();
		    if (path == null) path = "Panel Task";
		    String pathStr = path.toString();
		    // Only a value containing a slash is trimmed and decoded; a bare name is used
		    // unchanged.
		    if (pathStr.indexOf('/') >= 0) {
		    	pathStr = pathStr.substring(pathStr.lastIndexOf('/')+1);
		    	pathStr = pathStr.replace("%20", " ");
		    	pathStr = pathStr.replace(".grid", "");
		    }
			final HttpTriggerService service = new HttpTriggerService(pathStr, createPort,
					getLocalGPIService(context, true));
			addOnLoad(context, new Runnable() {
				@Override
				public void run() {
					service.start();
				}
			});
			context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, "HttpService", service);
			context.addElementToCleanUp(service);
			obj = service;
		}
		return (HttpTriggerService)obj;
	}


	@SuppressWarnings("unchecked")
	protected static Collection<Runnable> getOnLoadCommands(IStyledElementContext context) {
		Object obj = context.getAttribute("OnLoad");
		if (!(obj instanceof Collection)) {
			Collection<Runnable> col = new LinkedList<Runnable>();
			context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, "OnLoad",col);
			obj=col;
		}
		return (Collection<Runnable>)obj;
	}

	public static void addOnLoad(final IStyledElementContext context, final Runnable runnable) {
		Collection<Runnable> col = getOnLoadCommands(context);
		col.add(runnable);
	}

	/**
	 * Queues a script that is compiled as the body of a wrapper function and called with no
	 * arguments in a SimpleSubScope. The scope is created on the first run and reused afterwards.
	 */
	public static void addOnLoad(final IStyledElementContext context, final String attribValue) {
		Collection<Runnable> col = getOnLoadCommands(context);
		col.add(new Runnable() {
			private ScriptableObject scope = null;
			private String oldScript;
			private Function oldFunc;
			public void run() {
				if (context.isClosed()) return;
				// Off the event dispatch thread, the same runnable is re-posted with invokeLater,
				// so the script body runs on the Swing thread. A closed context skips the script
				// entirely.
				if (!SwingUtilities.isEventDispatchThread()) {
					SwingUtilities.invokeLater(this);
					return;
				}
				String fixedScript = attribValue;
				try {
				org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
				if (scope == null) {
					scope = new SimpleSubScope(context);
				}
				cx.getWrapFactory().setJavaPrimitiveWrap(false);
				fixedScript = BasicIDFixer.fix(attribValue, context);
				Function func = oldFunc;
				// recompile only when the fixed script text has changed
				if (oldFunc == null || !fixedScript.equals(oldScript)) {
					// The comparison uses the text after BasicIDFixer, so a change in what the
					// fixer produces also forces recompilation.
					func = cx.compileFunction(scope, "function thisIsTheDashBoardReservedFunctionName()"+
							"{\n" + fixedScript + "\n}", "on load", 1, null);
					oldFunc = func;
					oldScript = fixedScript;
				}
				func.call(cx, scope, null, new Object[0]);

				} catch (Exception ex) {
					// Script failures are logged at debug level and, when an OGScriptUtils is
					// present, also passed to its debug with the script text; they are not
					// rethrown.
					cat.debug("OGScript exception in "+fixedScript,ex);
					IOGScriptUtils utils = (IOGScriptUtils)context.getAttribute("OGScriptUtils");
					if (utils != null) {
						utils.debug("OGScript exception in "+fixedScript+"\n\n\nEXCEPTION:\n"+ex.getMessage());
					}
				} finally {
					org.mozilla.javascript.Context.exit();
				}
			}
		});
	}

	/**
	 * Registers a clean-up item that runs the script once when the context closes. If the context
	 * is still open, the item first removes itself from the clean-up list, and the script is
	 * compiled in a fresh scope each time.
	 */
	public static IMustBeClosed addOnClose(final IStyledElementContext context, final String attribValue) {
		if (context != null) {
			final IMustBeClosed onClose = new IMustBeClosed() {
				public void close() {
					if (!context.isClosed()) context.removeElementToCleanUp(this);
					// ContextFactory.call enters and exits the Rhino context around the action.
					// Unlike the on-load path, exceptions here are logged and then rethrown.
					ContextFactory.getGlobal().call(new ContextAction() {
						@Override
						public Object run(Context cx) {
							String fixedScript = BasicIDFixer.fix(attribValue, context);
					  		try {
					  		SimpleSubScope scope = new SimpleSubScope(context);
							cx.getWrapFactory().setJavaPrimitiveWrap(false);
							Function func = cx.compileFunction(scope,
									"function thisIsTheDashBoardReservedFunctionName()"+
							"{\n" + fixedScript + "\n}", "on load", 1, null);
							return func.call(cx, scope, null, new Object[0]);
							} catch (RuntimeException ex) {
								cat.debug("OGScript exception in "+fixedScript,ex);
								IOGScriptUtils utils = (IOGScriptUtils)context.getAttribute("OGScriptUtils");
								if (utils != null) {
									utils.debug("OGScript exception in "+fixedScript+"\n\n\nEXCEPTION:\n"+ex.getMessage());
								}
								throw ex;
							}
						}
					});
				}
			};
			context.addElementToCleanUp(onClose);
		}
		return null;
	}
}
