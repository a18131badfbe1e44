/*
 * Turns an api element into script that runs in the element's context scope. The script text comes
 * from the element body or from a src URL, and Rhino compiles and executes it. An optional
 * contentfunction is then called, and the XML element it yields is rendered in place of the api
 * element. The script runs at once when the element is immediate or has a contentfunction;
 * otherwise it is queued as an onload task and no components are returned.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.URLLayoutDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptUtils;
import com.tallarix.common.oglml.ogscript.OGScriptElementFactory;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.ContextUtils;
import com.tallarix.common.oglml.utils.ParserWithInput;
import com.tallarix.common.oglml.utils.XMLUtils;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class APIElementFactory implements IStyledElementFactory {
	public static final String TAG_NAME = "api";
	/**
	 * Returns the script text for src, or null when src is null or empty or reading fails. A
	 * relative src (no ":/" and no leading "#") is first resolved against the context's srcurl
	 * attribute when that is a URL, so the cache lookup and the fetch both use the absolute form.
	 */
	public static String fetchScriptCache(IStyledElementContext context, Element refElement, String src)
			throws MalformedURLException {

		if ((src == null) || (src.isEmpty())) {
			return null;
		}

		String retScript = null;

		if ((src != null) && (src.indexOf(":/") < 0) && (!(src.startsWith("#")))) {
			Object baseObj = context.getAttribute("srcurl");
			if (baseObj instanceof URL) {
				src = ((new URL((URL) baseObj, src)).toExternalForm());
			}
		}

		retScript = URLLayoutDescriptor.getCachedScript(refElement.getOwnerDocument(), src);
		// Open the URL for reading...
		if (retScript == null) {
			URL url = ContextUtils.getFromPath(context, src);
			InputStream is = null;
			try {
				is = url.openStream();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int input = is.read();
				while (input >= 0) {
					baos.write(input);
					input = is.read();
				}

				retScript = new String(baos.toByteArray(), "UTF-8");
			} catch (IOException io) {
				return null;
			} finally {
				/*
				 * just going to make sure of a save close as we're not doing anything with the
				 * errors anyway
				 */
				if (is != null) {
					try {
						is.close();
					} catch (Exception ex) {
						/* ignore error */
					}
				}
			}
		}

		// Strip an "editlock=" header line if present.
		if ((retScript != null) && (retScript.startsWith("editlock="))) {
			// Drops everything up to the first newline. With "editlock=x\ncode" the result is
			// "code"; with no newline, indexOf gives -1 and substring(0) returns the text
			// unchanged.
			return (retScript.substring(retScript.indexOf('\n') + 1));
		}
		// And return the code as-is.
		return (retScript);
	}

	@Override
	public Component[] getStyledElement(final Element element, final IStyledElementContext context)
			throws OGLMLException {
		// Carries the element built by the contentfunction out of the runnable, whose run returns
		// nothing. It stays empty when there is no function, the function returns nothing usable,
		// or the script fails.
		AtomicReference<Element> ref = new AtomicReference<>();
		final Runnable onload = new Runnable() {
			@Override
			public void run() {
				if (context == null || context.isClosed()) {
					return;
				}
				context.getContextScope();

				String scriptText = XMLUtils.getSimpleTextContent(element);

				if (element.hasAttribute("src")) {
					String src = BasicIDFixer.fix(element.getAttribute("src"), context);

					if ((src != null) && (!(src.isEmpty()))) {
						try {
							// A failed fetch yields null here and replaces the inline body text.
							scriptText = fetchScriptCache(context, element, src);
						} catch (MalformedURLException mue) {
							/* IGNORE */
						}
					}
				}

				String text = BasicIDFixer.fix(scriptText, context);

				Context.enter();
				try {
					String scriptID = BasicIDFixer.fix(element.getAttribute("id"), context);

					// Rhino uses this as the script name: "Element API", or "Element API: " plus
					// the fixed id.
					if ((scriptID == null) || (scriptID.isEmpty())) {
						scriptID = "Element API";
					} else {
						scriptID = "Element API: " + scriptID;
					}

					Context cx = Context.getCurrentContext();
					cx.getWrapFactory().setJavaPrimitiveWrap(false);
					Script sc = cx.compileString(text, scriptID, 1, null);
					sc.exec(cx, context.getContextScope());

					if (element.hasAttribute("contentfunction")) {
						String funcName = BasicIDFixer.fix(element.getAttribute("contentfunction"), context);
						if ((funcName != null) && (!(funcName.isEmpty()))) {
							Object function = context.getContextScope().get(funcName);

							if (function instanceof Function) {
								Function func = (Function) function;
								Object ret = func.call(cx, context.getContextScope(), null, new Object[] {});
								if (ret instanceof Wrapper) {
									ret = ((Wrapper) ret).unwrap();
								}

								if (ret instanceof Document) {
									ret = ((Document) ret).getDocumentElement();
								}

								// Any other result is used through its string form. Only text
								// starting with "<" and ending with ">" is parsed, with a UTF-8
								// declaration added if missing, and its root becomes the result;
								// other strings render nothing.
								if ((ret != null) && (!(ret instanceof Element))) {
									String retStr = ret.toString().trim();
									if (retStr.startsWith("<") && (retStr.endsWith(">"))) {
										if (!retStr.startsWith("<?xml")) {
											retStr = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>"
													+ retStr;
										}
										ParserWithInput pwi = ParserWithInput.getParserWithInput();
										Document doc = pwi.getParser().parse(pwi.createInput(retStr));

										ret = doc.getDocumentElement();
									}
								}

								if (ret instanceof Element) {
									// Moves the result into the api element's own document.
									element.getOwnerDocument().adoptNode((Element) ret);
									ref.set((Element) ret);
								}
							}
						}
					}

					// else leave for other scripts to handle.
				} catch (Exception ex) {

					// Failures are reported only through the OGScriptUtils debug hook when one is
					// set, and the element then renders nothing.
					IOGScriptUtils utils = (IOGScriptUtils) context.getAttribute("OGScriptUtils");

					if (utils != null) {
						utils.debug("OGScript exception in " + text + "\n\n\nEXCEPTION:\n" + ex.getMessage());
					}

					return;
				} finally {
					Context.exit();
				}
			}
		};

		// A contentfunction forces the script to run now because its result must become this
		// element's components. immediate="true" also runs it now; in every other case it waits
		// for onload.
		if (("true".equals(BasicIDFixer.fix(element.getAttribute("immediate"), context)))
				|| (element.hasAttribute("contentfunction"))) {
			onload.run();
			Element ret = ref.get();
			if (ret != null) {
				// The attribute names returned here are removed from the api element by a later
				// onload task, so they stay on it only while the built content is rendered.
				final String[] copied = XMLUtils.copyAttributes(ret, element);
				if ((copied != null) && (copied.length > 0)) {
					OGScriptElementFactory.addOnLoad(context, new Runnable() {
						@Override
						public void run() {
							XMLUtils.removeAttributes(element, copied);
						}
					});
				}

				// The context's main element factory renders the built element, and its components
				// stand in for the api element.
				return ((Component[]) context.getOglmlElementFactory().getStyledElement(ret, context));
			}

			return (new Component[] {});
		}

		OGScriptElementFactory.addOnLoad(context, onload);

		return (new Component[] {});
	}
}
