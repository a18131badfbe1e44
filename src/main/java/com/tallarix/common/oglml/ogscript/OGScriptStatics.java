/*
 * Lazily creates per-window services (a local GPI service, a VDCP trigger service and an HTTP
 * trigger service), stores each as a window-scope attribute on the topmost context, and keeps a
 * window-scoped list of on-load runnables plus on-close script hooks. The VDCP and HTTP getters
 * obtain their GPI service through getLocalGPIService and put their start() call on the on-load
 * list, so neither starts until that list is run. Each created service is registered through
 * addElementToCleanUp so it is closed or unhooked with the context. Script hooks run the attribute
 * text, after StringFixerRegistry substitution, as the body of a wrapper function in a
 * SimpleSubScope under Rhino.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.oglml.smartgpi.HttpTriggerService;
import com.tallarix.common.oglml.smartgpi.VDCPTriggerService;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OGScriptStatics
{
    /**
     * Used only for debug logging of script failures in the on-load and on-close hooks.
     */
    static Logger cat = LoggerFactory.getLogger(OGScriptStatics.class);

    /**
     * Passes isGlobal as true, so a newly created service is also hooked as a listener of the
     * global GPI service.
     */
    public static GPIService getLocalGPIService(final IStyledElementContext context, boolean create)
    {
        return getLocalGPIService(context, create, true);
    }


    /**
     * Returns null for a null or closed context; with create false it only returns whatever is
     * stored under "GPIService", or null if nothing is stored there.
     */
    public static GPIService getLocalGPIService(IStyledElementContext context, boolean create, boolean isGlobal)
    {
        if ((context == null) || context.isClosed())
            return null;

        // The lookup uses the context as passed, before climbing to the top; a new service is
        // stored on the topmost context.
        Object obj = context.getAttribute("GPIService");

        if (create && !(obj instanceof GPIService))
        {
            // traverse down to top level
            while (context.getParentContext() != null)
                context = context.getParentContext();
            final GPIService global = GPIService.getGlobalService();
            final GPIService service = new GPIService(true);
            // Only when isGlobal is set does the new service receive events from the global
            // service.
            if (isGlobal)
                global.addGPIListener(service);
            context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "GPIService", service);
            // On context close the service is detached from the global service; this runs whether
            // or not it was attached above.
            context.addElementToCleanUp(new IMustBeClosed()
            {
                @Override
                public void close()
                {
                    global.removeGPIListener(service);
                }
            });
            // Makes the freshly created service the value returned below.
            obj = service;
        }
        return (GPIService)obj;
    }


    /**
     * A null createPort means lookup only; a non-null port creates and schedules a service when
     * none is stored yet.
     */
    public static VDCPTriggerService getLocalVDCPService(IStyledElementContext context, final Integer createPort)
    {
        if ((context == null) || context.isClosed())
            return null;
        Object obj = context.getAttribute("VDCPService");
        if ((createPort != null) && !(obj instanceof VDCPTriggerService))
        {
            // traverse down to top level
            while (context.getParentContext() != null)
                context = context.getParentContext();
            // The third argument is true unless the system property vdcp.address is exactly
            // "false"; an unset property gives true.
            final VDCPTriggerService service = new VDCPTriggerService(createPort, getLocalGPIService(context, true), ! "false".equals(System.getProperty("vdcp.address")));
            // Starting is deferred to the topmost context's on-load list instead of happening
            // here.
            OGScriptStatics.addOnLoad(context, new Runnable()
            {
                @Override
                public void run()
                {
                    service.start();
                }
            });
            context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "VDCPService", service);
            // The service itself is the clean-up element, so it is closed together with the
            // context.
            context.addElementToCleanUp(service);
            obj = service;
        }
        return (VDCPTriggerService)obj;
    }


    public static HttpTriggerService getLocalHttpService(IStyledElementContext context, final Integer createPort) throws IOException
    {
        if ((context == null) || context.isClosed())
            return null;
        Object obj = context.getAttribute("HttpService");
        if ((createPort != null) && !(obj instanceof HttpTriggerService))
        {
            // traverse down to top level
            while (context.getParentContext() != null)
                context = context.getParentContext();

            // The service name is derived from the topmost context's "srcurl" attribute, taking
            // the path part of a URI or URL.
            Object path = context.getAttribute("srcurl");
            if (path instanceof URI)
                path = ((URI)path).getPath();
            else if (path instanceof URL)
                path = ((URL)path).getPath();
            if (path == null)
                path = "Panel Task";
            String pathStr = path.toString();
            // Example: "/panels/My%20Panel.grid" becomes "My Panel"; a value with no slash, such
            // as the "Panel Task" default, is used unchanged.
            if (pathStr.indexOf('/') >= 0)
            {
                pathStr = pathStr.substring(pathStr.lastIndexOf('/') + 1);
                pathStr = pathStr.replace("%20", " ");
                pathStr = pathStr.replace(".grid", "");
            }

            final HttpTriggerService service = new HttpTriggerService(pathStr, createPort, getLocalGPIService(context, true));
            OGScriptStatics.addOnLoad(context, new Runnable()
            {
                @Override
                public void run()
                {
                    service.start();

                }
            });
            context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "HttpService", service);
            context.addElementToCleanUp(service);
            obj = service;
        }
        return (HttpTriggerService)obj;
    }

    /**
     * Returns the collection of runnables (LinkedList) that will executed when a particular context/window is loaded
     * 
     * @return - collection of Runnables
     */
    public static Collection<Runnable> getOnLoadCommands(IStyledElementContext context)
    {
        // Reads from the context it is given; the service getters pass the topmost context, so
        // their start calls land in that window's list.
        Object obj = context.getAttribute("OnLoad");
        if (!(obj instanceof Collection))
        {
            Collection<Runnable> col = new LinkedList<Runnable>();
            context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "OnLoad", col);
            obj = col;
        }
        return (Collection<Runnable>)obj;
    }

    /**
     * Adds a runnable to the queue of commands that will be executed upon the loading of the given context/window
     */
    public static void addOnLoad(IStyledElementContext context, final Runnable runnable)
    {
        Collection<Runnable> col = getOnLoadCommands(context);
        col.add(runnable);
    }

    /**
     * Unlike the Runnable overload, queues a script that is re-fixed on every run and recompiled
     * only when the fixed text changes.
     */
    @SuppressWarnings("serial")
    public static void addOnLoad(final IStyledElementContext context, final String attribValue)
    {
        Collection<Runnable> col = OGScriptStatics.getOnLoadCommands(context);
        col.add(new Runnable()
        {
            // Created on the first run and reused on later runs of this runnable.
            private ScriptableObject scope = null;
            // Fixed text and compiled function from the previous run, used to skip recompiling
            // identical text.
            private String oldScript;
            private Function oldFunc;

            @Override
            public void run()
            {
                if (context.isClosed())
                    return;
                // Re-posts itself to the UI thread and returns, so the script body only ever runs
                // on the UI thread.
                if (!context.isUIThread())
                {
                    context.runInUIThread(this);
                    return;
                }
                String fixedScript = attribValue;
                try
                {
                    // Every enter is balanced by the Context.exit in the finally block.
                    Context cx = Context.enter();
                    if (scope == null)
                        scope = new SimpleSubScope(context);

                    // Java strings and numbers handed to the script show up as JavaScript
                    // primitives, not wrapped Java objects.
                    cx.getWrapFactory().setJavaPrimitiveWrap(false);
                    // Substitution runs on every invocation, so the resulting text can differ
                    // between runs of the same runnable.
                    fixedScript = StringFixerRegistry.getSingleton().fixID(attribValue, context);
                    Function func = oldFunc;
                    // recompile only when the fixed script text has changed
                    if ((oldFunc == null) || (!fixedScript.equals(oldScript)))
                    {
                        func = cx.compileFunction(scope, "function thisIsTheDashBoardReservedFunctionName(){\n" + fixedScript + "\n}", "on load", 1, null);
                        oldFunc = func;
                        oldScript = fixedScript;
                    }
                    // Called with a null this and no arguments.
                    func.call(cx, scope, null, new Object[]{});
                }
                catch (Exception ex)
                {
                    // Failures are logged and, when an "OGScriptUtils" attribute exists, shown
                    // through it; the exception is not rethrown.
                    cat.debug("OGScript exception in " + fixedScript, ex);
                    IOGScriptUtils utils = (IOGScriptUtils)context.getAttribute("OGScriptUtils");
                    if (utils != null)
                        utils.debug("OGScript exception in " + fixedScript + "\n\n\nEXCEPTION:\n" + ex.getMessage());
                }
                finally
                {
                    Context.exit();
                }

            }

        });
    }

    /**
     * Registers a clean-up listener on the given context/window that runs the given script when the context is closed.<br>
     * When run while the context is still open, the listener removes itself from the context first.
     * 
     * @return always null
     */
    public static IMustBeClosed addOnClose(final IStyledElementContext context, final String attribValue)
    {
        if (context == null)
            return null;
        IMustBeClosed onClose = new IMustBeClosed()
        {
            @Override
            public void close()
            {
                // If triggered while the context is still open, it unregisters itself so it does
                // not run a second time when the context closes.
                if (!context.isClosed())
                    context.removeElementToCleanUp(this);

                // ContextFactory.call enters and exits a Rhino context around the action.
                ContextFactory.getGlobal().call(new ContextAction()
                {
                    @Override
                    public Object run(Context cx)
                    {
                        String fixedScript = StringFixerRegistry.getSingleton().fixID(attribValue, context);
                        try {

                            // Unlike the on-load hook, a fresh scope and a fresh compile are made
                            // on every call.
                            SimpleSubScope scope = new SimpleSubScope(context);

                            cx.getWrapFactory().setJavaPrimitiveWrap(false);
                            Function func = cx.compileFunction(scope, "function thisIsTheDashBoardReservedFunctionName(){\n" + fixedScript + "\n}", "on load", 1, null);
                            return func.call(cx, scope, null, new Object[]{});
                        } catch (final RuntimeException ex) {
                            cat.debug("OGScript exception in " + fixedScript, ex);
                            IOGScriptUtils utils = (IOGScriptUtils) context.getAttribute("OGScriptUtils");
                            if (utils != null)
                                utils.debug("OGScript exception in " + fixedScript + "\n\n\nEXCEPTION:\n" + ex.getMessage());
                            // Unlike the on-load hook, the failure is rethrown after being
                            // reported.
                            throw ex;
                        }
                    }
                });

            }
        };
        context.addElementToCleanUp(onClose);
        return null;
    }

}
