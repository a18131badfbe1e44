/*
 * Parses XML into a DOM from a File, a URL, or a byte array or character sequence holding either
 * inline XML or a path. Text starting with "<" is parsed directly; other text is opened as a file
 * path or resolved through the element context. Every parser gets a resource resolver that
 * supplies empty content for external entities and DTDs. Inputs that cannot be turned into a
 * stream return null, and any stream opened is closed in the finally block.
 */
package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.ContextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSResourceResolver;

public class XMLHelper {

	public static Document parseXML(Object file) throws Exception {
		return parseXML(file,null);
	}

	public static Document parseXML(Object file,IStyledElementContext context) throws Exception {
		InputStream is = null;
		try {
			// Byte arrays are decoded as UTF-8 and then handled like any other text.
			if (file instanceof byte[]) file = new String((byte[]) file,"UTF-8");
			if (file instanceof File) {
				is = new FileInputStream((File) file);
			} else if (file instanceof URL) {
				is = ((URL) file).openStream();
			} else if (file instanceof CharSequence) {
				String fileS = file.toString();
				if (fileS.startsWith("<")) {
					DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
					LSParser parser = ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS,null);
					parser.getDomConfig().setParameter("cdata-sections", Boolean.TRUE);
					parser.getDomConfig().setParameter("split-cdata-sections", Boolean.TRUE);
					blockExternalResources(ls,parser);
					LSInput input = ls.createLSInput();
					input.setStringData(fileS);
					return parser.parse(input);
				}
				// A backslash after the first character marks a local file path; otherwise the
				// text is looked up through the context, which may be null.
				if (fileS.indexOf('\\') > 0) {
					is = new FileInputStream(new File(fileS));
				} else {
					URL url = ContextUtils.getFromPath(context,fileS);
					if (url != null) is = url.openStream();
				}
			}
			// Unsupported input types and unresolved paths end here with null.
			if (is == null) return null;
			DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
			LSParser parser = ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS,null);
			parser.getDomConfig().setParameter("cdata-sections", Boolean.TRUE);
			parser.getDomConfig().setParameter("split-cdata-sections", Boolean.TRUE);
			blockExternalResources(ls,parser);
			LSInput input = ls.createLSInput();
			input.setByteStream(is);
			return parser.parse(input);
		} catch(Exception e) {
			throw e;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch(Exception e) {
				}
			}
		}
	}

	// Resolves external entities and DTDs to empty content so parsing never loads them
	private static void blockExternalResources(final DOMImplementationLS ls,LSParser parser) {
		parser.getDomConfig().setParameter("resource-resolver", new LSResourceResolver() {
			public LSInput resolveResource(String type,String namespaceURI,String publicId,String systemId,String baseURI) {
				LSInput empty = ls.createLSInput();
				empty.setStringData("");
				return empty;
			}
		});
	}
}
