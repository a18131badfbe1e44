package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptUtils;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.oglml.utils.ParserWithInput;
import com.tallarix.common.oglml.utils.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Factory to execute API script and use the output to build elements.
 *
 * @param <E> the element class
 */
public class BasicAPIElementFactory<E> extends AbstractGenericElementFactory<E> {
	/** The tag handled by this factory :  {@value} */
	public static final String TAG_NAME = "api";

	/** Constructor 
	 * @param eClass The element class that this factory creates
	 */
	public BasicAPIElementFactory(Class<E> eClass) {
		super(eClass);
	}

	/** Get the text excerpt to be executed
	 * 
	 * @param element The element we got
	 * @param context The context
	 * @return The script text
	 */
	protected String fetchScriptContent(Element element, IStyledElementContext<?> context) {
		return XMLUtils.getSimpleTextContent(element);
	}
	
	/** Execute the script on the element using the given context
	 * 
	 * @param element The source element
	 * @param context The context
	 * @return The element returned by execution
	 */
	protected Element executeScript(Element element, IStyledElementContext<?> context) {
		// A null or closed context yields no element, so the caller builds nothing rather than
		// running script against a dead scope.
		if(context==null || context.isClosed()) {
			return null;
		}
		context.getContextScope();
		String scriptText = fetchScriptContent(element, context);
		scriptText = StringFixerRegistry.getSingleton().fixID(scriptText, context);
		// The script text is taken after ID fixing; a null result from either step skips execution
		// and Context.enter, so the finally block never exits a context it did not enter.
		if(scriptText==null) {
			return null;
		}
		Context.enter();
		try {
			String name = StringFixerRegistry.getSingleton().fixID(element.getAttribute("id"), context);
			// The name only labels the compiled script in Rhino error messages; an empty or
			// missing id still gets the generic label.
			if(name==null || name.isEmpty())
				name = "Element API";
			else
				name = "Element API: " + name;
			
			Context cx = Context.getCurrentContext();
			// With primitive wrapping off, Java strings and numbers returned to script arrive as
			// plain JavaScript values.
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			Script sc = cx.compileString(scriptText, name, 1, null);
			// The script runs in the context scope, so any function it defines there is what the
			// contentfunction lookup below finds.
			sc.exec(cx, context.getContextScope());
			
			// now see if it defines a function used to fetch element contents
			if(!element.hasAttribute("contentfunction"))
				return null;
			String fname = StringFixerRegistry.getSingleton().fixID(element.getAttribute("contentfunction"), context);
			if(fname==null || fname.isEmpty())
				return null;
			Object fobj = context.getContextScope().get(fname);
			if(!(fobj instanceof Function))
				return null;
			
			Object ret1 = ((Function)fobj).call(cx, context.getContextScope(), null, new Object[0]);
			if(ret1 instanceof Wrapper) {
				ret1 = ((Wrapper)ret1).unwrap();
			}
			if(ret1 instanceof Document) {
				ret1 = ((Document)ret1).getDocumentElement();
			}
			// A non-Element result is turned into text; only text that starts with "<" and ends
			// with ">" is parsed as XML, and anything else falls through to a null return.
			if(ret1!=null && !(ret1 instanceof Element)) {
				String s = ret1.toString().trim();
				if(s.startsWith("<") && s.endsWith(">")) {
					// An XML declaration is prepended when missing so the parser reads the text as
					// UTF-8; text that already has its own declaration is parsed as it stands.
					if(!s.startsWith("<?xml"))
						s = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>"+s;
					ParserWithInput pwi = ParserWithInput.getParserWithInput();
					Document doc = pwi.getParser().parse(pwi.createInput(s));
					ret1 = doc.getDocumentElement();
				}
			}
			if(!(ret1 instanceof Element))
				return null;
			// The result comes from another document, so it is adopted into the api element's
			// document before the caller works with it alongside that element.
			element.getOwnerDocument().adoptNode((Element)ret1);
			return (Element) ret1;
				
		} catch(Exception ex) {
			// Any script, parse or call failure is reported through the debug utility when one is
			// registered, and the element then yields nothing.
			IOGScriptUtils utils = (IOGScriptUtils) context.getAttribute("OGScriptUtils");
			if(utils!=null) utils.debug("OGScript exception in " + scriptText+"\n\n\nEXCEPTION:\n"+ex.getMessage());
			return null;
		} finally {
			Context.exit();
		}
	}
	
	/** Build the elements from the script result; attributes copied from the result onto the "api" element are removed again once loaded
	 * 
	 * @param apiElement The original "api" element
	 * @param executionResult The result of the execution
	 * @param context The context
	 * @return The built elements
	 */
	protected E[] createElementsFromScriptResult(final Element apiElement, final Element executionResult, IStyledElementContext<E> context) throws OGLMLException {
		// A failed or empty execution yields an empty array, never null.
		if(executionResult==null) {
			return createReturnArray(0);
		}
		// Attributes copied from the result onto the api element are removed on load, so they do
		// not stay on the api element after the page finishes loading.
		final String[] copied = XMLUtils.copyAttributes(executionResult, apiElement);
		if(copied!=null && copied.length>0) {
			OGScriptStatics.addOnLoad(context, new Runnable() {
				@Override
				public void run() {
					XMLUtils.removeAttributes(apiElement, copied);
				}
			});
		}
		return context.getOglmlElementFactory().getStyledElement(executionResult, context);
	}
		
	@Override
	public E[] getStyledElement(Element element, IStyledElementContext<E> context) throws OGLMLException {
		Element e = executeScript(element, context);
		if(e==null) {
			return createReturnArray(0);
		}
		return createElementsFromScriptResult(element, e, context);
	}

}
