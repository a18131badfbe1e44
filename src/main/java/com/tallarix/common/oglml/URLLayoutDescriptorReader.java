package com.tallarix.common.oglml;

import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class URLLayoutDescriptorReader implements ILayoutDescriptorReader {
private String url;
private ICacheableInfoFactory cache;

public URLLayoutDescriptorReader(String url, ICacheableInfoFactory cache) {
	super();
	this.url = url;
	this.cache = cache;
	}

public ILayoutDescriptor getLayoutDescriptor() throws IOException {
	try {
		// A "#id" fragment selects a sub-element; the field keeps the full URL, so every
		// call selects the same sub-element. For example, "a.xml#main"
		// yields the element with id main from a.xml.
		int idIndex = url.indexOf("#");
	if (idIndex < 0) {
		// Construction only stores the URL; loading is deferred until first use through checkInit.
		return new URLLayoutDescriptor(url, null, cache);
		}
	else {
		String idPart = url.substring(idIndex+1);
		String baseUrl = url.substring(0, idIndex);
		URLLayoutDescriptor desc = new URLLayoutDescriptor(baseUrl, null, cache);
		return new SubElementLayoutDescriptor(idPart, desc);
		}
		}
	catch (ParserConfigurationException e) {
		throw new IOException(e.getMessage(), e);
		}
	catch (SAXException e) {
		throw new IOException(e.getMessage(), e);
		}

	}
}
