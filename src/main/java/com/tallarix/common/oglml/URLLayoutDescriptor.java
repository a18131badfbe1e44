/*
 * Loads an XML layout from a URL and keeps per-Document caches of layout descriptors and scripts,
 * stored as DOM user data under descriptorCache and scriptCache. Content is fetched through an
 * ICacheableInfoFactory, falling back to HttpInfoCache.getDefault(), and the stream passes through
 * EncPanelUtils before XMLLayoutDescriptor.init receives it. checkInit loads the URL lazily when
 * isInitialized is false. isInitialized also turns false once the last connection reports itself
 * invalid.
 */
package com.tallarix.common.oglml;

import com.tallarix.common.connection.util.cache.CacheableHttpInfo;
import com.tallarix.common.connection.util.cache.ConnectionInfo;
import com.tallarix.common.connection.util.cache.HttpInfoCache;
import com.tallarix.common.connection.util.cache.ICacheableInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.oglml.utils.EncPanelUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class URLLayoutDescriptor extends XMLLayoutDescriptor {
protected ConnectionInfo lastConnInfo;
private String url;
private ICacheableInfoFactory cache;

/**
 * Setting user data to null removes both maps, so the next get or cache call on this document
 * starts with empty ones; a null document is ignored.
 */
public static void clearDescriptorCache(Document refDocument) {
	if (refDocument == null) return;
	refDocument.setUserData("descriptorCache", null, null);
	refDocument.setUserData("scriptCache", null, null);
	}

/**
 * Unlike the getters there is no null check here, so a null refDocument throws
 * NullPointerException. A later put with the same location replaces the earlier descriptor.
 */
public static void cacheDescriptor(Document refDocument, String location, IXMLLayoutDescriptor desc) {
	Map<String, IXMLLayoutDescriptor> descriptorCache;
	Object descriptorCacheObj = refDocument.getUserData("descriptorCache");
	// instanceof is false for null as well, so a missing entry or a non-Map value is replaced by a
	// new HashMap registered on the document before use.
	if (descriptorCacheObj instanceof Map == false) {
		descriptorCacheObj = new HashMap<String, IXMLLayoutDescriptor>();
		refDocument.setUserData("descriptorCache", descriptorCacheObj, null);
		}
	descriptorCache = (Map<String, IXMLLayoutDescriptor>)descriptorCacheObj;
	descriptorCache.put(location, desc);

	}
/**
 * Even a lookup creates and attaches the map when absent, so after any call the document holds a
 * descriptorCache map; a null location returns null without touching the document.
 */
public static ILayoutDescriptor getCachedDescriptor(Document refDocument, String location) {
	if (location == null) return null;
	Map<String, IXMLLayoutDescriptor> descriptorCache;
	Object descriptorCacheObj = refDocument.getUserData("descriptorCache");
	if (descriptorCacheObj instanceof Map == false) {
		// The cache is recreated when it is missing.
		descriptorCacheObj = new HashMap<String, IXMLLayoutDescriptor>();
		refDocument.setUserData("descriptorCache", descriptorCacheObj, null);
		}
	descriptorCache = (Map<String, IXMLLayoutDescriptor>)descriptorCacheObj;
	return descriptorCache.get(location);
	}

/**
 * Script counterpart of cacheDescriptor, keyed by location; a repeated location overwrites the
 * earlier script.
 */
public static void cacheScript(Document refDocument, String location, String script) {
	Map<String, String> scriptCache;
	Object scriptCacheObj = refDocument.getUserData("scriptCache");
	if (scriptCacheObj instanceof Map == false) {
		scriptCacheObj = new HashMap<String, String>();
		refDocument.setUserData("scriptCache", scriptCacheObj, null);
		}
	scriptCache = (Map<String, String>)scriptCacheObj;
	scriptCache.put(location, script);
	}

/**
 * Like getCachedDescriptor, a lookup attaches an empty scriptCache map when none exists.
 */
public static String getCachedScript(Document refDocument, String location) {
	if (location == null) return null;
	Map<String, String> scriptCache;
	Object scriptCacheObj = refDocument.getUserData("scriptCache");
	if (scriptCacheObj instanceof Map == false) {
		// The cache is recreated when it is missing.
		scriptCacheObj = new HashMap<String, String>();
		refDocument.setUserData("scriptCache", scriptCacheObj, null);
		}
	scriptCache = (Map<String, String>)scriptCacheObj;
	return scriptCache.get(location);
	}

/**
 * Returns the live map held by the document, so changes made through it alter that document's
 * cache directly.
 */
protected static Map<String, IXMLLayoutDescriptor> getDescriptorCache(Document refDocument) {
	Map<String, IXMLLayoutDescriptor> descriptorCache;
	Object descriptorCacheObj = refDocument.getUserData("descriptorCache");
	if (descriptorCacheObj instanceof Map == false) {
		// The cache is recreated when it is missing.
		descriptorCacheObj = new HashMap<String, IXMLLayoutDescriptor>();
		refDocument.setUserData("descriptorCache", descriptorCacheObj, null);
		}
	descriptorCache = (Map<String, IXMLLayoutDescriptor>)descriptorCacheObj;
	return descriptorCache;
	}

/**
 * Caller-supplied map that init(InputStream) installs as the new document's descriptorCache,
 * letting several descriptors share one cache.
 */
private Map<String, IXMLLayoutDescriptor> descCache = null;

/**
 * Leaves url null; setUrl must run before init() can fetch anything.
 */
public URLLayoutDescriptor() {
}
public URLLayoutDescriptor(String url) throws ParserConfigurationException, SAXException, IOException {
	this(url, null, null);
	}

/**
 * Only stores its arguments; nothing is fetched until init() or checkInit(), despite the declared
 * exceptions.
 */
public URLLayoutDescriptor(String url, 
		Map<String, IXMLLayoutDescriptor> descCache,
		ICacheableInfoFactory cache) 
				throws ParserConfigurationException, SAXException, IOException {
	super();
	this.descCache = descCache;
	this.cache = cache;
	this.url = url;
	}

public String getUrl() {
	return url;
}

public void setUrl(String url) {
	this.url = url;
}

public void initCache() throws MalformedURLException, ParserConfigurationException, SAXException, IOException {
	URL internalURL = null;
	try {
		String baseURL = url;
		if (getDocument().getDocumentElement().hasAttribute("baseurl")) 
			baseURL = getDocument().getDocumentElement().getAttribute("baseurl");
		internalURL = new URL(baseURL);
		Element docElem = getDocument().getDocumentElement();

		// CACHE: Associate base URL with Document element.
		docElem.setUserData("srcurl", internalURL, null);
		}
	catch (MalformedURLException e) {}
	
	}
/**
 * Reads the whole stream in 1024-byte chunks and decodes the bytes as UTF-8.
 */
protected String getURLAsString(String url) throws IOException {
	InputStream is = null;
	try {
		is = getURLStream(url);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte tmpBytes[] = new byte[1024];
		int amt = 0;
		// read returns -1 at end of stream, which ends the loop; zero-length reads simply repeat.
		while (amt >= 0) {
			amt = is.read(tmpBytes);
			if (amt > 0) {
				bos.write(tmpBytes, 0, amt);
				}
			}
		// Closing here and then nulling is keeps the finally block from closing twice; on an
		// exception the finally block closes quietly instead.
		is.close();
		is = null;
		return bos.toString("UTF-8");
		}
	finally {
		if (is != null) {try {is.close();}catch(Exception e){}}
		}
	}

/**
 * A null info or a null connection becomes an IOException naming the url.
 */
protected InputStream getURLStream(String url) throws IOException {
	// CACHE: Try to get a connection that will give us the file.
	ICacheableInfoFactory cache = this.cache;
	// The per-instance factory wins; without one, the shared default factory is used.
	if (cache == null) cache = HttpInfoCache.getDefault();
	ICacheableInfo info = cache.getCacheableInfo(url);			
	if (info == null) throw new IOException("Unable to connect to "+url);
	ConnectionInfo connInfo = null;
	// CacheableHttpInfo gets the two-argument attemptConnection(0, true); any other ICacheableInfo
	// gets attemptConnection(true).
	if (info instanceof CacheableHttpInfo) {
		connInfo = ((CacheableHttpInfo)info).attemptConnection(0, true);
		}
	else {
		connInfo = info.attemptConnection(true);
		}
		
	// The connection is kept in lastConnInfo so that isInitialized can check it later.
	if (connInfo != null) {
		lastConnInfo = connInfo;
		return EncPanelUtils.getDefault().initInputStream(connInfo.getInputStream());
		}
	else {throw new IOException("Unable to connect to "+url);}
	}

/**
 * True only when the superclass reports initialized and, if a connection was made, that connection
 * is still valid. With no connection recorded, for example after setDocument, the superclass
 * answer stands.
 */
@Override
public boolean isInitialized() {
	boolean initialized = super.isInitialized();
	if (initialized == false) return false;
	// Reading the field once keeps the null check and the isValid call on the same object even if
	// getURLStream replaces it meanwhile.
	ConnectionInfo lastConnInfo = this.lastConnInfo;
	if (lastConnInfo != null) {
		return lastConnInfo.isValid();
		}
	else return true;
	}

/**
 * Fetches url through getURLStream and hands the stream to the overriding init(InputStream), so
 * descCache is installed as well. The stream is closed in finally, and failures propagate to the
 * caller.
 */
public void init() throws IOException, ParserConfigurationException, SAXException {
	InputStream is = null;
	try {
		is = getURLStream(url);
		init(is);
		}
	finally {
		if (is != null) is.close();
		}
	}

/**
 * Overridden here to force load the URL if needed.
 */
@Override
protected boolean checkInit() {
	// When not initialized, init() is tried once and any error is printed rather than thrown. The
	// superclass then decides from whatever state resulted.
	if (isInitialized()) {
		return super.checkInit();
		}
	else {
		// Document wasn't initialized, it may be a URL based document
		// try to load it.
		try {
			init();
		} catch (IOException e) {
			System.err.println(e.getMessage());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		}
	return super.checkInit();
	}

/**
 * After the superclass load, the constructor's descCache replaces any descriptorCache on the new
 * document.
 */
@Override
public void init(InputStream is) throws ParserConfigurationException, SAXException, IOException {
	super.init(is);
	// A null descCache removes the entry, and the following getDescriptorCache then attaches an
	// empty HashMap, so the document always ends up holding a map.
	getDocument().setUserData("descriptorCache", descCache, null);		
	getDescriptorCache(getDocument());
	}

/**
 * Overridden to init this descriptor using a document afforded by
 * an external source allowing it to setup required caching etc.
 */
@Override
public void setDocument(Document document) {
	super.setDocument(document);
	// Emulate what happens in an {@link URLLayoutDescriptor#init(InputStream)}
		try {
			// Exceptions from initCache are printed and dropped, so setDocument never fails
			// because of caching; unlike init(InputStream), it does not install descCache.
			initCache();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
}
