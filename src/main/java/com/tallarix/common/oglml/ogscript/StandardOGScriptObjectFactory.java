package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

import java.util.HashMap;
import java.util.Map;

/**
 * A basic implementation of a OGScript Object factory for creating and caching
 * default objects and resources.
 * 
 */
public class StandardOGScriptObjectFactory implements IOGScriptObjectFactory {
    /**
     * Shared key entry for VDCPCommands
     */
    public static final String KEY_VDCP_CMDS = "com.tallarix.common.oglml.ogscript.VDCP";
    /**
     * Shared key entry for AMPCommands
     */
    public static final String KEY_AMP_CMDS = "com.tallarix.common.oglml.ogscript.AMP";
	
    /**
     * The list of default object names supported by this factory
     */
    public static final String[] STANDARD_OBJECTS = {
        "rosstalk",
        "vdcp",
        "amp",
        "robot"};
    
    /**
     * The template map
     */
    private Map<String, Object> templates = null;
    
    /**
     * @see IOGScriptObjectFactory#createGlobalObject(String, IStyledElementContext)
     */
    @Override
    public Object createGlobalObject(String name, IStyledElementContext context) {
        // Each call makes a new RossTalkCommands or RobotCommands; only "vdcp" and "amp" are
        // cached as shared attributes.
        if ("rosstalk".equals(name))
            return new RossTalkCommands(context);
        else if ("vdcp".equals(name)) {
            // When a VDCPCommands is already stored under KEY_VDCP_CMDS, nothing is made and the
            // stored instance is returned.
            if (context.getAttribute(KEY_VDCP_CMDS) == null) {
                // The object is built on the root context, found by walking parents to the top,
                // but the attribute is stored through the calling context at window scope.
                IStyledElementContext ctx = context;
                while (ctx.getParentContext() != null)
                    ctx = ctx.getParentContext();
                VDCPCommands vdcp = new VDCPCommands(ctx);
                context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, KEY_VDCP_CMDS, vdcp);
                return vdcp;
            }
            return context.getAttribute(KEY_VDCP_CMDS);
        }
        else if ("amp".equals(name)) {
            // Same rule as "vdcp": an existing AMPCommands attribute is returned rather than a new
            // instance.
            if (context.getAttribute(KEY_AMP_CMDS) == null) {
                IStyledElementContext ctx = context;
                while (ctx.getParentContext() != null)
                    ctx = ctx.getParentContext();
                AMPCommands amp = new AMPCommands(ctx);
                context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, KEY_AMP_CMDS, amp);
                return amp;
            }
            return context.getAttribute(KEY_AMP_CMDS);
        }
        else if ("robot".equals(name))
            return new RobotCommands(context);
        
        // Reached for unknown names and for null.
        return null;
    }
    
    /**
     * @see IOGScriptObjectFactory#getGlobalScriptTemplates(String, IStyledElementContext)
     */
    @Override
    public Object getGlobalScriptTemplates(String name, IStyledElementContext context) {
        // Templates are cached lazily per name and the map is not synchronized, so concurrent
        // first calls may each read the same resource.
        if (templates == null)
            templates = new HashMap<String, Object>();
        else {
            Object result = templates.get(name);
            if (result != null)
                return result;
        }
        Object result = null;
        if ("rosstalk".equals(name)) {
            // Every template is looked up relative to RossTalkCommands' package, including the
            // VDCP, AMP and Robot files.
            result = new SimpleTemplateReader().readChoices(RossTalkCommands.class.getResource("templates/RossTalkCommands.xml"));
        }
        else if ("vdcp".equals(name)) {
            result = new SimpleTemplateReader().readChoices(RossTalkCommands.class.getResource("templates/VDCPCommands.xml"));
        }
        else if ("amp".equals(name)) {
            result = new SimpleTemplateReader().readChoices(RossTalkCommands.class.getResource("templates/AMPCommands.xml"));
        }
        else if ("robot".equals(name)) {
            result = new SimpleTemplateReader().readChoices(RossTalkCommands.class.getResource("templates/RobotCommands.xml"));
        }
        // A null result is not cached, so an unknown name or an unreadable template is retried on
        // every call.
        if (result != null)
            templates.put(name, result);
        return result;
    }
}
