/*
 * Expands %...% placeholders in ID strings against an IStyledElementContext. The static fix
 * methods take the fixer stored in the context under "idFixer", or a shared default instance, and
 * call fixID. fixID applies regex substitutions (constant lookups, Rhino script evaluation,
 * panel-relative paths) and then literal tokens. It repeats these passes until one leaves the
 * string unchanged.
 */
package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.SimpleSubScope;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;

public class BasicIDFixer {
	
	/**
	 * Matches %const['name']% and captures the name; the character class excludes quotes and
	 * brackets, so the two-key form below never matches this pattern.
	 */
	protected static String REG_GLOBAL_LOOKUP = "\\Q%const['\\E([A-Za-z0-9_.\\-]+)\\Q']%\\E";
	protected static String REG_PRIVATE_LOOKUP = "\\Q%const['\\E([A-Za-z0-9_.\\-]+)\\Q']['\\E([A-Za-z0-9_.\\-]+)\\Q']%\\E";
	protected static String REG_EVAL = "\\Q%eval[\\E(.+?)\\Q]%\\E";
	private static final String REG_PANEL_REL = "\\Q%panel-path[\\E *(.+?)\\Q]%\\E";
	
	private static BasicIDFixer defaultFixer = new BasicIDFixer();
	
	public static String fix(String data, IStyledElementContext srcContext, IStyledElementContext dstContext) {
		if (data == null) {
			return null;
		}
		
		if (dstContext == null || srcContext == null) {
			return fix(data, srcContext);
		}
		
		// If the source and destination contexts resolve the data to the same text, the unexpanded
		// data is returned; otherwise the source-resolved text is.
		if (fix(data, srcContext).equals(fix(data, dstContext))) {
			return data;
		}
		
		return fix(data, srcContext);
	}
	
	
	public static String fix(Object idObj, IStyledElementContext context) {
		
		if (idObj == null) {
			return null;
		}
		
		if (context == null) {
			return idObj.toString();
		}
		
		String id = idObj.toString();
		
		BasicIDFixer fixer = getIDFixer(context);
		if (fixer != null) {
			try {
				id = fixer.fixID(id, context);
			} catch (OGLMLException e) {
				return id;
			}
			// A null from a context-supplied fixer becomes an empty string; the default branch
			// below returns its result as is.
			if (id == null) {
				return "";
			}
			return id;
		} else {
			try {
				id =  defaultFixer.fixID(id, context);
			} catch (OGLMLException e) {
				return id;
			}
			return id;
		}
	}
	
	public static BasicIDFixer getIDFixer(IStyledElementContext context) {
		Object obj = context.getAttribute("idFixer");
		if (obj instanceof BasicIDFixer) {
			return (BasicIDFixer) obj;
		}
		return null;
	}

	protected String getReplacementValue(IStyledElementContext context, String regex, Matcher match, Object helper) throws OGLMLException {
		// Each branch identifies its pattern by comparing the regex string itself, so callers must
		// pass these exact constants. A null return makes applyRegex delete the placeholder.
		if (REG_GLOBAL_LOOKUP.equals(regex)) {
			Object obj = context.getAttribute("lookup");
			if (obj instanceof Map) {
				Object value = ((Map<?, ?>)obj).get(match.group(1));
				if (value != null) {
					return value.toString();
				}
			} 
		} else if (REG_PRIVATE_LOOKUP.equals(regex)) {
			// For %const['grp']['k']% the map is read from the attribute idLookup-grp under key k.
			Object obj = context.getAttribute("idLookup-" + match.group(1));
			if (obj instanceof Map) {
				Object value = ((Map<?, ?>)obj).get(match.group(2));
				if (value != null) {
					return value.toString();
				}
			} 
		} else if (REG_PANEL_REL.equals(regex)) {
			try {
				// Resolves the captured path against the context's document URL and re-encodes
				// spaces; a malformed path falls through to null.
				return new URI(ContextUtils.getFromPath(context, match.group(1)).toString().replace(" ", "%20")).toASCIIString();
			} catch (MalformedURLException | URISyntaxException e) {}
		} else if (REG_EVAL.equals(regex)) {
			// Every Context.enter needs a matching Context.exit, hence the finally. A script error
			// is printed and yields null, which removes the placeholder.
			Context cx = Context.enter();
			try {
				String src = match.group(1);
				Script sc = cx.compileString(src, "Script Evaluation", 1, null);
				cx.initStandardObjects();
				cx.getWrapFactory().setJavaPrimitiveWrap(false);
				SimpleSubScope scope = new SimpleSubScope(context.getContextScope(), null);
				Object result = sc.exec(cx, scope);
				if (result == null) {
					return null;
				}
				return result.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				Context.exit();
			}
		}
		return null;
	}

	protected String applyRegex(String id, IStyledElementContext context, String regex, Object helper) throws OGLMLException {
		Pattern pat = Pattern.compile(regex);
		Matcher match = pat.matcher(id);
		
		// The matcher walks the original string while id is rewritten. String.replace swaps every
		// occurrence of the matched text, so a repeated placeholder is resolved once and later
		// finds of it change nothing.
		while (match.find()) {
			String replacement = getReplacementValue(context, regex, match, helper);
			if (replacement != null) {
				id = id.replace(match.group(0), replacement);
			} else {
				id = id.replace(match.group(0),"");
			}
		}
		return id;
	}

	/**
	 * Replaces the %...% placeholders in the given ID, repeating until nothing changes
	 * @param id ID to process
	 * @param context context used to resolve the placeholders
	 * @return equivalent version of ID to keep
	 * @throws OGLMLException If there was an issue 'fixing' the ID
	 */
	public String fixID(String id, IStyledElementContext context) throws OGLMLException {
		String oldID = id;

		do {
			// With no % left there is nothing to expand; this is also how the loop ends once every
			// placeholder is gone.
			if (id.indexOf('%') < 0) {
				//that was easy
				return id;
			}
			oldID = id;
			// Steps later in a pass expand tokens that earlier substitutions produced, and
			// anything still left is handled on the next pass.
			id = applyRegex(id, context, REG_GLOBAL_LOOKUP, null);
			id = applyRegex(id, context, REG_PRIVATE_LOOKUP, null);
			id = applyRegex(id, context, REG_EVAL, null);
			id = applyRegex(id, context, REG_PANEL_REL, null);
			
	
			if (id != null) {
				
				// Uses the osgi.install.area system property with a trailing slash added, or an
				// empty string if it is unset.
				if (id.indexOf("%app-path%") >= 0) {
					String replacement = System.getProperty("osgi.install.area");
					if (replacement == null) {
						replacement = "";
					} else {
						if (! replacement.endsWith("/")) {
							replacement += "/";
						}
					}
					id = id.replace("%app-path%", replacement);
				}
				
				if (id.indexOf("%panel-path%") >= 0) {
					String replacement = ContextUtils.getContextPath(context);
					if (replacement == null) {
						replacement = "";
					} else {
						if (! replacement.endsWith("/")) {
							replacement += "/";
						}
					}
					id = id.replace("%panel-path%", replacement);
				}
				
				
				
				// %id% and %fully-qualified-id% come from the ContextID and FullyQualifiedID
				// attributes, or become empty when these are absent.
				if (id.indexOf("%id%") >= 0) {
					Object ctxID = context.getAttribute("ContextID");
					if (ctxID != null) {
						id = id.replace("%id%", ctxID.toString());
					}
					else {
						id = id.replace("%id%", "");
					}
				}

				if (id.indexOf("%fully-qualified-id%") >= 0) {
					Object ctxID = context.getAttribute("FullyQualifiedID");
					if (ctxID != null) {
						id = id.replace("%fully-qualified-id%", ctxID.toString());
					}
					else {
						id = id.replace("%fully-qualified-id%", "");
					}
				}
			}
			
		} while (! oldID.equals(id));
		
		
		return id;
		
		
		
	}

}
