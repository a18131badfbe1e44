package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Supplies the "ogscript" and "window" script globals and caches their templates by name.
 */
public abstract class AbstractOGScriptCommandsFactory<T> implements IOGScriptObjectFactory<T> {

    /**
     * The cache is created lazily and is not synchronized; concurrent first calls may each build
     * the templates.
     */
    public Map<String, Object> templates = null;
    
    /**
     * Returns the script templates for the given script object name, caching them once created
     */
	@Override
    public Object getGlobalScriptTemplates(String name, IStyledElementContext<T> context){
        if (templates == null) {
            templates = new HashMap<String, Object>();
        } else {
            Object result = templates.get(name);
            if(result != null) {
                return result;
            }
        }
        Object result = null;
        // Only "ogscript" has templates; any other name returns null and nothing is cached.
        if ("ogscript".equals(name)){
            result = new SimpleTemplateReader(true).readChoices(RossTalkCommands.class.getResource("templates/OGScriptCommands.xml"));
        }
        // don't add nulls. An error in creating here or the caller's
        // attempt to use the script would result in a later exception
        // and probably a meaningful message
        if(result != null) {
            templates.put(name, result);
        }
        return result;
    }

    /**
     * When called, if the script object is "ogscript" or "window", will generate and return a new OGScript commands
     * object to be called with that command.
     * 
     * @param name Name of the script object being requested
     * @param context Context the command is being called on
     */
    @Override
    public Object createGlobalObject(String name, IStyledElementContext<T> context) {
        // "window" and "ogscript" map to the same kind of object, but a new instance is created on
        // each call.
        if ("ogscript".equals(name) || "window".equals(name)) {
            return getOgScriptCommands(context);
        }
        return null;
    }
    
    /**
     * A new instance of a class that extends {@code AbstractOGScriptCommands}.
     */
    protected abstract AbstractOGScriptCommands<T> getOgScriptCommands(IStyledElementContext<T> context);
}
