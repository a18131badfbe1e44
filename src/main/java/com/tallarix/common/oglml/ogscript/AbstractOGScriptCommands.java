/*
 * Exposes to panel scripts one command object per element context, registered in that context
 * under "ogscript". Its methods look up elements by id, keep strings and objects in context
 * scopes, parse and serialize XML, and do file, UDP, FTP and HTTP I/O, timers, GPI triggers and
 * listener servers. Background work runs on queue threads: a per-instance QueueThread for HTTP,
 * and window-scoped PeriodicQueueThreads, stored as context attributes, for FTP and asyncExec.
 * Results come back to script Functions on the UI thread inside an entered Rhino Context with a
 * SimpleSubScope over the context. Subclasses supply the toolkit-specific UI operations through
 * the abstract methods.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.connection.util.IGenericServer;
import com.tallarix.common.connection.util.IPeriodicRunnable;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.PeriodicQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.IComponentCollector;
import com.tallarix.common.oglml.IExitManager;
import com.tallarix.common.oglml.IReloadAndChangeContentContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.AbstractListenerElementFactory;
import com.tallarix.common.oglml.elementfactories.IIncludeReloadable;
import com.tallarix.common.oglml.elementfactories.IServerWithClose;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.smartgpi.GPIEvent;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.oglml.system.OGScriptSystem;
import com.tallarix.common.oglml.timers.ContextTimerManager;
import com.tallarix.common.oglml.timers.CountingTimer;
import com.tallarix.common.oglml.timers.ICountingTimer;
import com.tallarix.common.oglml.utils.CloseableGPIListener;
import com.tallarix.common.oglml.utils.IUrlAcceptor;
import com.tallarix.common.oglml.utils.UniversalNamespaceResolver;
import com.tallarix.common.util.BasicControlFormatter;
import com.tallarix.common.oglml.utils.ContextUtils;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.oglml.utils.XMLUtils;
import com.tallarix.common.oglml.utils.JsonParserUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * T is the toolkit's component type; componentType carries it at runtime so getComponentsById can
 * build real T[] arrays by reflection.
 */
public abstract class AbstractOGScriptCommands<T>
{
	/**
	 * Result holder filled by ftpGet and ftp and unpacked by the async FTP methods into the three
	 * callback arguments success, data and ex. success stays false whenever an exception was
	 * caught, and ex then holds it.
	 */
	public static class FTPResponse
	{
		public boolean success;
		public Object data;
		public Exception ex;
	}
	public static final String[] OBJECT_KEYS = new String[]{"ogscript", "window"};
	
	/**
	 * Attribute set at window scope after each FTP transfer chunk, holding a CopyStreamEvent, so
	 * panel code that listens to this attribute can follow progress.
	 */
	public static final String KEY_FTP_PROGRESS_ATTRIBUTE = "com.tallarix.ftp.event";
	/**
	 * Attribute name of the window-scoped queue shared by asyncFTPGet and asyncFTP; getQueueThread
	 * creates the queue under this name on demand.
	 */
	public static final String KEY_FTP_QUEUE = "com.tallarix.ftp.thread";
	public static final String KEY_TIMER_TASK_MAP = "com.tallarix.timertasks.map";
	/**
	 * Attribute name of the window-scoped queue used by asyncExec, which passes the same string
	 * literally.
	 */
	public static final String KEY_ASYNC_QUEUE = "com.tallarix.async.thread";
		
	private final IStyledElementContext<T> context;
	/**
	 * Per-instance queue on which asyncPost and asyncHTTP run; each of those methods re-invokes
	 * itself here when called from another thread.
	 */
	private final IQueueThread asyncPostQueue = new QueueThread("Async OGScript Post Thread", 10, true);
	/**
	 * Fetched from the context on the first async FTP call and cached for later calls on this
	 * instance.
	 */
	private PeriodicQueueThread ftpThread = null;
	private PeriodicQueueThread asyncExecThreads = null;
	private ContextTimerManager timerManager;
	private final Class<T> componentType;
	/**
	 * Compiled on the first http call that gets a URL starting with "http", then reused.
	 */
	private Pattern authenticatedURLPattern  = null;
	/**
	 * Created lazily by getSystem.
	 */
	private OGScriptSystem ogSystem = null;
		
	/**
	 * Registers this object at local scope under "ogscript" so scripts and other code can reach it
	 * through the context. componentType must be the class matching T, or the arrays built in
	 * getComponentsById get the wrong runtime type.
	 */
	protected AbstractOGScriptCommands(IStyledElementContext<T> context, Class<T> componentType)
	{
		this.componentType = componentType;
		this.context = context;
		context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "ogscript", this);		
	}

	/**
	 * Returns the timerManager field when it is set; otherwise it asks ContextTimerManager for the
	 * context's manager, passing false as the second argument.
	 */
	public ContextTimerManager getTimerManager()
	{
		if (timerManager != null)
		{
			return timerManager;
		}
		return ContextTimerManager.getForContext(context, false);
	}

	/**
	 * Passes a null this object, so the listener's parent scope becomes both this and scope.
	 */
	public PropertyChangeListener addAttributeListener(String attribute, Function listener) {
		return addAttributeListener(null, attribute, listener);
	}

	/**
	 * Registers a listener for one context attribute. Each change is passed to the UI thread and
	 * calls the script Function with (attribute, event). The returned listener can be closed to
	 * unregister it. When tObj is null, the Function's parent scope is used as this.
	 */
	public PropertyChangeListener addAttributeListener(Scriptable tObj, String attribute, final Function listener)
	{
		// thisObj can still be null when the Function has no parent scope; the callback then runs
		// in a new SimpleSubScope over the context.
		final Scriptable thisObj = tObj == null ? listener.getParentScope() : tObj;
		
		AttributeChangeHandler.ContextAttributeListener pcl = new AttributeChangeHandler.ContextAttributeListener()
		{
			// Built on the first event and reused for every later one, so variables the script
			// sets in it persist between changes.
			private Scriptable scope;

			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				// The script always runs through the context's UI thread, never directly on the
				// thread that fired the change.
				context.runInUIThread(() -> doCallback(evt), true);
			}

			public void doCallback(final PropertyChangeEvent evt)
			{
				// ContextFactory.call enters a Rhino Context for the callback and exits it
				// afterwards, so this works from any thread.
				ContextFactory.getGlobal().call(cx -> {
					if (scope == null)
					{
						if (thisObj == null)
						{
							scope = new SimpleSubScope(context);
						}
						else
						{
							scope = thisObj;
						}
					}
					return listener.call(cx, scope, thisObj, new Object[] {attribute, evt});
				});		
			}
			
			// Unregisters from the same attribute name the listener was added under.
			@Override
			public void close() {
				context.removePropertyChangeListener(attribute, this);
			}
		};
			
		context.addPropertyChangeListener(attribute, pcl);
		return pcl;
	}

	public AbstractOGScriptCommands<T> ogscript()
	{
		return this;
	}

	/**
	 * Returns the first element registered under the id that is an IGenericServer. It returns null
	 * when the id is unknown or when no element matches. getBrowserById and getIncludeById below
	 * follow the same first-match rule for their types.
	 */
	public IGenericServer getListenerById(String id)
	{
		Collection<Object> objs = context.getElementsById(id);
		if (objs != null)
		{		
			for (Object obj: objs)
			{
				if (obj instanceof IGenericServer)
				{
					return (IGenericServer) obj;
				}
			}
		}
		return null;
	}

	public IUrlAcceptor getBrowserById(String id)
	{
		Collection<Object> objs = context.getElementsById(id);
		if (objs != null)
		{		
			for (Object obj: objs)
			{
				if (obj instanceof IUrlAcceptor)
				{
					return (IUrlAcceptor) obj;
				}
			}
		}
		return null;
	}

	public IIncludeReloadable getIncludeById(String id)
	{
		Collection<Object> objs = context.getElementsById(id);
		if (objs != null)
		{		
			for (Object obj: objs)
			{
				if (obj instanceof IIncludeReloadable)
				{
					return (IIncludeReloadable) obj;
				}
			}
		}
		return null;
	}

	/**
	 * Never returns null: an unknown id gives an empty array.
	 */
	public Object[] getAllById(String id)
	{
		final Collection<Object> col = context.getElementsById(id);
		if (col != null)
		{
			return col.toArray();
		}
		return new Object[0];
	}


	/**
	 * Reads a JVM system property; null when the property is not set.
	 */
	public String getBuild()
	{
		return System.getProperty("DashBoard.build");
	}

	protected IStyledElementContext<T> getContext()
	{
		return context;
	}

	/**
	 * Flattens the elements under an id into a T[]. An IComponentCollector element adds its own
	 * components, and any other element is kept only if it is a T. An unknown id yields a
	 * zero-length T[], not null.
	 */
	public T[] getComponentsById(String id)
	{
		Collection<Object> col = context.getElementsById(id);
		if (col != null)
		{
			final Collection<T> components = new ArrayList<T>(col.size());
			for (Object component : col) 
			{
				collectComponents(component, components);
			}
			// Array.newInstance gives an array whose runtime type is componentType; because its
			// size matches, toArray fills it and returns that same array.
			@SuppressWarnings("unchecked")
			T[] retList = components.toArray((T[])Array.newInstance(componentType, components.size()));
			return retList;
		}
		@SuppressWarnings("unchecked")
		final T[] retList = (T[]) Array.newInstance(componentType, 0);
		return retList;		
	}

	/**
	 * A collector element adds its components and returns at once, so the collector itself is not
	 * added even if it is also a T.
	 */
	private void collectComponents(Object component, Collection<T> collector)
	{
		if (component instanceof IComponentCollector)
		{
			((IComponentCollector)component).collectComponents(component, collector);
			return;
		}
		if(componentType.isInstance(component))
			collector.add((T) component);
	}

	/**
	 * A null id rebuilds the whole context. Otherwise each non-null element registered under the
	 * id is rebuilt with a RebuildEvent naming that element.
	 */
	public void reload(String id)
	{
		if (id == null)
		{
			context.rebuild(null, new RebuildEvent(context));
			return;
		}
		Collection<Object> objs = context.getElementsById(id);
		if (objs != null)
		{		
			// Iterating over a snapshot keeps the loop independent of any changes that rebuild
			// makes to the id's collection.
			for (Object obj: objs.toArray())
			{
				if (obj != null)
				{
					context.rebuild(obj, new RebuildEvent(obj));
				}
			}
		}
	}

	public abstract void focus(String id);

	public abstract void focus(String id, boolean value);

	public abstract void setEnabled(String id, boolean enabled);

	public abstract void reveal(String id);

	public abstract void reveal(String id, boolean value);

	public abstract void scrollTo(String id);

	public abstract void hide(String id);

	/**
	 * The path is resolved through getFile. The result is 0 both for a missing file and for an
	 * empty one, so callers cannot tell the two apart by size.
	 */
	public long getFileSize(String filePath)
	{
		File f = getFile(filePath);
		if (f != null && f.exists())
		{
			return f.length();
		}
		return 0;
	}
	
	/**
	 * Milliseconds since the epoch from File.lastModified; 0 when the path cannot be resolved or
	 * the file does not exist.
	 */
	public long getModificationDate(String filePath)
	{
		File f = getFile(filePath);
		if (f != null && f.exists())
		{
			return f.lastModified();
		}
		return 0;
	}
	
	/**
	 * Resolves the path relative to the context through ContextUtils; the result may be null,
	 * which the callers here check for.
	 */
	public File getFile(String filePath)
	{
		return ContextUtils.getAsFile(context, filePath);
	}

	public Object getAttribute(String id)
	{
		return context.getAttribute(id);
	}

	public Object getScopedAttribute(String scope, String id)
	{
		return context.getNamedScopeAttribute(scope, id);
	}

	/**
	 * Fetches with FETCH_SCOPE_LOCAL_ONLY, so only this context's own attribute counts;
	 * getContextId below uses the default fetch instead.
	 */
	public String getFullyQualifiedContextId()
	{
		Object ret = context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "FullyQualifiedID");
		if (ret != null)
		{
			return ret.toString();
		}
		return null;
	}

	public String getContextId()
	{
		Object ctxID = context.getAttribute("ContextID");
		if (ctxID != null)
		{
			return ctxID.toString();
		}
		return null;
	}

	/**
	 * Reads the "lookup" map that putString creates. The result is the value's toString, or null
	 * when there is no map or no entry for the id.
	 */
	public String getString(String id)
	{
		Object obj = context.getAttribute("lookup");
		if (obj instanceof Map)
		{
			Object value = ((Map<?, ?>)obj).get(id);
			if (value != null)
			{
				return value.toString();
			}
		}
		return null;
	}

	/**
	 * Reads the "panel.objects" named scope that putObject creates at window scope; null id or
	 * missing scope gives null.
	 */
	@SuppressWarnings("unchecked")
	public Object getObject(String id)
	{
		if (id != null)
		{
			Map<String, Object> map = (Map<String, Object>) context.getNamedScope("panel.objects");
			if (map != null)
			{
				return map.get(id);
			}
		}
		return null;
	}

	/**
	 * A non-null value stores the object in the window-scoped "panel.objects" scope. A null value
	 * removes the id instead. A null id does nothing.
	 */
	@SuppressWarnings("unchecked")
	public void putObject(String id, Object value)
	{
		if (id != null && value != null)
		{
			context.createNamedScope(ISimpleContext.AttributeScope.SCOPE_WINDOW, "panel.objects");
			context.putNamedScopeAttribute("panel.objects", id, value);
		}
		else if (id != null)
		{
			Map<String, Object> map = (Map<String, Object>) context.getNamedScope("panel.objects");
			if (map != null)
			{
				map.remove(id);
			}
		}
	}


	public abstract void copyText(String text);

	public abstract String pasteText();

	/**
	 * Stores a string in the "lookup" map, creating that map at local scope when it is missing or
	 * is not a Map. Unlike putObject, a null value removes nothing; the call is ignored.
	 */
	public void putString(String id, String value)
	{
		if (id != null && value != null)
		{
			// Not thread safe
			Object obj = context.getAttribute("lookup");
			if (!(obj instanceof Map))
			{
				obj = new HashMap<Object, Object>();
				context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "lookup", obj);
			}
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>)obj;
			map.put(id, value);			
		}
	}

	/**
	 * Each lookupID has its own map under the attribute "idLookup-" plus lookupID; for example
	 * lookupID "a" reads attribute "idLookup-a".
	 */
	public String getPrivateString(String lookupID, String id)
	{
		Object obj = context.getAttribute("idLookup-" + lookupID);
		if (obj instanceof Map)
		{
			Object value = ((Map<?, ?>)obj).get(id);
			if (value != null)
			{
				return value.toString();
			}
		}
		return null;
	}

	/**
	 * Same storage rule as putString, applied to the map named by lookupID; a null lookupID still
	 * forms the name "idLookup-null" through string concatenation.
	 */
	public void putPrivateString(String lookupID, String id, String value)
	{
		if (id != null && value != null)
		{
			// Not thread safe
			Object obj = context.getAttribute("idLookup-" + lookupID);
			if (!(obj instanceof Map))
			{
				obj = new HashMap<Object, Object>();
				context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "idLookup-" + lookupID, obj);
			}
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>)obj;
			map.put(id, value);			
		}
	}

	/**
	 * Evaluates the expression against source as a NODESET. A null expression returns null, and so
	 * does an XPathExpressionException, whose message goes to debug.
	 */
	public NodeList runXPath(String expression, Object source)
	{		
		if (expression == null)
		{
			return null;
		}
		
		XPathFactory fact = XPathFactory.newInstance();
		XPath path = fact.newXPath();
		try
		{
			// A namespace resolver is set only for a Node source whose expression has a colon
			// after its first character; for example "//ns:item" has its colon at index 4, so
			// prefixes are resolved from the node's owner document.
			if (source instanceof Node && expression.indexOf(':') > 0)
			{
				path.setNamespaceContext(new UniversalNamespaceResolver(((Node) source).getOwnerDocument()));
			}
			return (NodeList) path.evaluate(expression, source, XPathConstants.NODESET);
		}
		catch (XPathExpressionException e)
		{
			debug(e.getMessage());
		}		
		return null;
		
	}

	/**
	 * Sleeps only off the UI thread. On the UI thread it returns false at once without waiting, so
	 * the UI is never blocked here.
	 */
	public boolean pause(long time) throws InterruptedException
	{
		if (!context.isUIThread())
		{
			Thread.sleep(time);
			return true;
		}
		return false;
	}

	/**
	 * Accepts byte[], File, URL or CharSequence. A string starting with "<" is parsed as markup. A
	 * string with a backslash after its first character, such as "C:\data\a.xml", opens as a local
	 * file. Any other string is resolved through the context. Unsupported types and caught I/O or
	 * DOM-bootstrap errors return null.
	 */
	public Document parseXML(Object file)
	{
		InputStream is = null;
		try
		{
			// Bytes are decoded as UTF-8 text first, so they take the CharSequence branch below.
			if (file instanceof byte[])
			{
				file = new String((byte[])file, "UTF-8");
			}
			if (file instanceof File)
			{				
				is = new FileInputStream((File)file);				
			}
			else if (file instanceof URL)
			{
				is = ((URL) file).openStream();
			}
			else if (file instanceof CharSequence)
			{
				String fileString = file.toString();
				// Inline markup is parsed straight from the string and returned here; no stream is
				// opened, so the finally block has nothing to close.
				if (fileString.startsWith("<"))
				{
					DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
				    LSParser parser = createLSParser(ls);
					LSInput input = ls.createLSInput();
					input.setStringData(fileString);
					Document document = parser.parse(input);					
				    return document;
				}
				else if (fileString.indexOf('\\') > 0)
				{
					is = new FileInputStream(new File(fileString));
				}
				else
				{
					// The path is resolved relative to the context; when that gives no URL, is
					// stays null and the method returns null.
					URL url = ContextUtils.getFromPath(context, fileString);
					if (url != null)
					{
						is = url.openStream();
					}
				}
			}
			// One parse path serves File, URL and resolved-path streams alike.
			if (is != null)
			{
				DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
			    LSParser parser = createLSParser(ls);
				LSInput input = ls.createLSInput();
				input.setByteStream(is);
				Document document = parser.parse(input);				
			    return document;
			}
		}
		catch (IOException | ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e)
		{
			debug(e.getMessage());
		}
		finally
		{
			// The stream is closed whether parsing succeeded or threw; a failure to close is
			// ignored.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e) { }				
			}
		}
		return null;
	}

	/**
	 * Builds a synchronous LSParser that keeps CDATA sections as CDATA nodes. It turns off
	 * external general entities, external parameter entities and external DTD loading. Each
	 * feature is set only where canSetParameter allows it, so an implementation without a feature
	 * does not throw.
	 */
	private static LSParser createLSParser(final DOMImplementationLS ls)
	{
		LSParser parser = ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
		DOMConfiguration config = parser.getDomConfig();
		config.setParameter("cdata-sections", Boolean.TRUE);
		config.setParameter("split-cdata-sections", Boolean.TRUE);
		for (String feature : new String[] {"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd"})
		{
			if (config.canSetParameter(feature, Boolean.FALSE))
			{
				config.setParameter(feature, Boolean.FALSE);
			}
		}
		// Answers every external resource request with empty input, so no DTD or entity content is
		// fetched from outside the document.
		LSResourceResolver resolver = (type, namespaceURI, publicId, systemId, baseURI) -> {
			LSInput empty = ls.createLSInput();
			empty.setStringData("");
			return empty;
		};
		config.setParameter("resource-resolver", resolver);
		return parser;
	}

	/**
	 * Sends the text as UTF-8 bytes; null data returns false without sending.
	 */
	public boolean sendUDPString(String host, int port, String data) throws IOException
	{
		if (data == null)
		{
			return false;
		}
		return sendUDPBytes(host, port, data.getBytes("UTF-8"));
	}

	/**
	 * Spaces are replaced by commas before StringParseUtils.parseBytes, so "01 02 03" reaches the
	 * parser as "01,02,03". A null parse result returns false.
	 */
	public boolean sendUDPAsBytes(String host, int port, String data) throws IOException
	{
		if (data == null)
		{
			return false;
		}
		byte[] bytes = StringParseUtils.parseBytes(data.replace(' ', ','));
		if (bytes != null)
		{
			return sendUDPBytes(host, port, bytes);
		}
		return false;
	}

	/**
	 * Sends one datagram from a new socket that try-with-resources closes. The host is trimmed
	 * first. Null or empty data returns false. true only means send returned without an exception.
	 */
	public boolean sendUDPBytes(String host, int port, byte[] data) throws IOException
	{
		if (data == null || data.length == 0)
		{
			return false;
		}
		DatagramPacket dp = new DatagramPacket(data, data.length);
		dp.setSocketAddress(new InetSocketAddress(host.trim(), port));
		try (DatagramSocket sender = new DatagramSocket();)
		{
			sender.send(dp);
		}
		return true;
	}

	/**
	 * When called off the UI thread, it re-posts itself there and returns. Nothing happens unless
	 * the context has an IUploadHandler under "OGScriptUploadHandler". A null file reaches the
	 * handler as a null File.
	 */
	public void upload(final Object file)
	{
		if (!context.isUIThread())
		{
			context.runInUIThread(() -> upload(file));
			return;
		}
		final Object uploadHandler = context.getAttribute("OGScriptUploadHandler");
		if (uploadHandler instanceof IUploadHandler)
		{
			File myFile = null;
			if (file instanceof File)
			{
				myFile = (File) file;
			}
			else if (file != null)
			{
				myFile = ContextUtils.getAsFile(context, file.toString());
			}
			doFileUpload((IUploadHandler) uploadHandler, myFile);
		}		
	}

	/**
	 * Subclasses can override this to change how the handler is invoked.
	 */
	protected void doFileUpload(IUploadHandler uploadHandler, File file)
	{
		uploadHandler.doFileUpload(file);
	}

	/**
	 * Lower-case alias that forwards to appendXML; setXml below does the same for setXML.
	 */
	public boolean appendXml(final String id, final Object content) throws OGLMLException
	{
		return appendXML(id, content);
	}

	public abstract boolean appendXML(final String id, final Object content) throws OGLMLException;

	public boolean setXml(final String id, final Object content) throws OGLMLException
	{
		return setXML(id, content);
	}

	public abstract boolean setXML(final String id, final Object content) throws OGLMLException;

	/**
	 * Returns the object cast to IReloadAndChangeContentContainer, or null when it is not one.
	 */
	protected IReloadAndChangeContentContainer isIReloadAndChangeContentContainer(final Object object) {
		return (object instanceof IReloadAndChangeContentContainer) ? (IReloadAndChangeContentContainer) object : null;
	}

	public abstract void setStyle(String id, String styleObject);

	public abstract void rename(String id, String name);

	/**
	 * Static, so one lock serializes the check-and-create in getQueueThread across every context.
	 * Two callers therefore cannot both create a queue for the same attribute.
	 */
	private static Object creationMutex = new Object();

	/**
	 * 
	 * @param context The context in which the queue thread is stored.
	 * @param attributeName The attribute name.
	 * @return a PeriodicQueue thread for the context, or null if the context is closed. A queue thread is created if necessary.
	 */
	public static PeriodicQueueThread getQueueThread(IStyledElementContext<?> context, String attributeName) 
	{
		if (context.isClosed())
		{
			return null;
		}
		synchronized(creationMutex)
		{
			Object queue = context.getAttribute(attributeName);
			// A missing queue, a foreign object or a queue that has been closed is replaced by a
			// new single-worker queue named after the attribute.
			if (!(queue instanceof PeriodicQueueThread) || ((PeriodicQueueThread)queue).isClosed())
			{			
				queue = new PeriodicQueueThread(new QueueThread(attributeName + " Thread", 1, true));								
				final PeriodicQueueThread toClose = (PeriodicQueueThread) queue;
				// The queue is closed by the context's window-scoped cleanup, so its thread stops
				// when the window is cleaned up.
				context.addElementToCleanUp(ISimpleContext.AttributeScope.SCOPE_WINDOW, new IMustBeClosed() {
					@Override
					public void close() {
						toClose.close();
					}
				});
				// Stored at window scope so every instance in the same window shares this queue.
				context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, attributeName, queue);
			}
			return (PeriodicQueueThread) queue;
		}
	}

	/**
	 * Runs ftpGet on the shared FTP queue, then calls callback(success, data, ex) on the UI
	 * thread. The callback is skipped when ftpGet returns null because the context is closed. A
	 * call made from the FTP queue thread itself is not queued and does nothing.
	 */
	public void asyncFTPGet(final String host, final int port, final String username, final String password, final String srcPath, final String srcName, final boolean binary, final Object dstFile, final Function callback)
	{
		if (ftpThread == null)
		{
			ftpThread = getQueueThread(context, KEY_FTP_QUEUE);
		}
		if (!ftpThread.isInQueueThread())
		{
			ftpThread.invokeLater(new IPeriodicRunnable() {
				
				@Override
				public long run() 
				{
					final FTPResponse ftpResp = ftpGet(host, port, username, password, srcPath, srcName, binary, dstFile);
					if (callback != null && ftpResp != null)
					{
						context.runInUIThread(new Runnable() {
							
							ScriptableObject scope = null;
							
							@Override
							public void run() 
							{
								// Each Context.enter is matched by Context.exit in finally. The
								// scope is created on the first run and kept in the Runnable.
								Context cx = Context.enter();
								if (scope == null)
								{
									scope = new SimpleSubScope(context);
								}
								// With primitive wrapping off, Java strings, numbers and booleans
								// reach the script as JavaScript primitives instead of wrapped
								// Java objects.
								cx.getWrapFactory().setJavaPrimitiveWrap(false);
								try
								{
									callback.call(cx, scope, null, new Object[] {ftpResp.success, ftpResp.data, ftpResp.ex});
								}
								finally
								{
									Context.exit();
								}
							}
						}, true);
					}
					return -1;
				}
			}, 0);			
		}
	}
	
	/**
	 * Passes a null file name, so the whole working directory is listed.
	 */
	public void asyncFTPListFiles(final String host, final int port, final String username, final String password, final String srcPath, final Function callback)
	{
		asyncFTPListFiles(host, port, username, password, srcPath, null, callback);
	}
	
	/**
	 * Runs ftpListFiles on the FTP queue. The callback gets success true only when an array came
	 * back, and it gets any IOException as the third argument. Unlike asyncFTPGet, the callback
	 * runs even when the result is null.
	 */
	public void asyncFTPListFiles(final String host, final int port, final String username, final String password, final String srcPath, final String fileName, final Function callback)
	{
		if (ftpThread == null)
		{
			ftpThread = getQueueThread(context, "com.tallarix.ftp.thread");
		}
		if (!ftpThread.isInQueueThread())
		{
			ftpThread.invokeLater(new IPeriodicRunnable() {
				
				@Override
				public long run() 
				{
					boolean success = false;
					FTPFile[] ftpResp = null;
					Exception ex = null;
					try 
					{
						ftpResp = ftpListFiles(host, port, username, password, srcPath, fileName);
						success = ftpResp != null;
					} 
					catch (IOException e) 
					{
						ex = e;
					}
					if (callback != null)
					{
						final boolean fSuccess = success;
						final FTPFile[] files = ftpResp;
						final Exception fEx = ex;
						context.runInUIThread(new Runnable() {
							
							ScriptableObject scope = null;
							
							@Override
							public void run() 
							{
								Context cx = Context.enter();
								if (scope == null)
								{
									scope = new SimpleSubScope(context);
								}
								cx.getWrapFactory().setJavaPrimitiveWrap(false);
								try
								{
									callback.call(cx, scope, null, new Object[] {fSuccess, files, fEx});
								}
								finally
								{
									Context.exit();
								}
							}
						}, true);
					}
					return -1;
				}
			}, 0);			
		}		
	}

	public FTPFile[] ftpListFiles(String host, int port, String username, String password, String srcPath) throws SocketException, IOException
	{
		return ftpListFiles(host, port, username, password, srcPath, null);
	}

	/**
	 * Connects, logs in and lists the directory. It returns null when the context is closed or the
	 * login is refused. IOExceptions, including a failed directory change, propagate to the
	 * caller. The finally block always disconnects.
	 */
	public FTPFile[] ftpListFiles(String host, int port, String username, String password, String srcPath, String fileName) throws SocketException, IOException
	{
		if (isClosed())
		{
			return null;
		}
		FTPClient client = new FTPClient();
		try
		{
			// Data timeout of 1000 * 60 ms, which is 60000 ms or one minute.
			client.setDataTimeout(1000 * 60);
			client.connect(host, port);
			// A 1048576-byte buffer, which is 1 MiB.
			client.setBufferSize(1048576);				
			// In passive mode the client opens the data connections itself.
			client.enterLocalPassiveMode();
			if (client.login(username, password))
			{
				String useDestPath = srcPath;
				if (srcPath != null && !srcPath.isEmpty())
				{
					// A path without a trailing slash gets one, so "pub" becomes "pub/" before the
					// directory change.
					if (!useDestPath.endsWith("/"))
					{
						useDestPath += "/";
					}
					if (!client.changeWorkingDirectory(useDestPath))
					{
						throw new IOException("Unable to change working directory to " + useDestPath);
					}					
				}
				// Without a file name the listing is for the working directory. With one, the name
				// alone is listed in that directory.
				if (fileName == null || fileName.isEmpty())
				{
					return client.listFiles();
				}
				else
				{
					return client.listFiles(fileName);
				}								
			}
		}
		finally
		{
			try
			{
				client.disconnect();
			}
			catch (Exception e)
			{
			}
		}		
		return null;
	}

	
	/**
	 * Downloads srcName. A File or path destination writes to that file, and a directory
	 * destination writes to srcName inside it. Any other destination, including null, collects the
	 * bytes in memory. Exceptions are caught and returned in the response rather than thrown; a
	 * closed context returns null.
	 */
	public FTPResponse ftpGet(String host, int port, String username, String password, String srcPath, String srcName, final boolean binary, final Object dstFile)
	{
		if (isClosed())
		{
			return null;
		}
		boolean success = false;
		Exception exception = null;
		OutputStream os = null;
		byte[] retBytes = null;
		FTPClient client = new FTPClient();
		File destination = null;
		try
		{
			if (dstFile instanceof File)
			{
				destination = (File) dstFile;
			}
			else if (dstFile instanceof CharSequence)	
			{
				// A string is resolved relative to the context first; only when that fails is it
				// used as a literal path.
				destination = ContextUtils.getAsFile(context, dstFile.toString());
				if (destination == null)
				{
					if (isClosed())
					{
						return null;
					}
					destination = new File((String)dstFile);
				}				
			}
			if (destination != null)
			{
				// For example, a destination directory "/tmp" with srcName "a.txt" writes to
				// "/tmp/a.txt".
				if (destination.isDirectory())
				{
					destination = new File(destination, srcName);
				}
				// The output file is opened before connecting, so an existing file is truncated
				// even when the download later fails.
				os = new FileOutputStream(destination);
			}
			else
			{
				os = new ByteArrayOutputStream();
			}
			client.setDataTimeout(1000 * 60);
			client.connect(host, port);
			client.setBufferSize(1048576);				
			client.enterLocalPassiveMode();			
			// Each chunk replaces the window-scoped progress attribute with a fresh
			// CopyStreamEvent; the single-event callback is left empty.
			client.setCopyStreamListener(new CopyStreamListener() 
			{
				@Override
				public void bytesTransferred(CopyStreamEvent event) {
				}
				
				@Override
				public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) 
				{
					CopyStreamEvent event = new CopyStreamEvent(client, totalBytesTransferred, bytesTransferred, streamSize);
					context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, KEY_FTP_PROGRESS_ATTRIBUTE, event, true);
				}
			});
			// A refused login leaves success false with no exception recorded.
			if (client.login(username, password))
			{
				String useDestPath = srcPath;
				if (srcPath != null && !srcPath.isEmpty())
				{
					if (!useDestPath.endsWith("/"))
					{
						useDestPath += "/";
					}
					if (!client.changeWorkingDirectory(useDestPath))
					{
						throw new IOException("Unable to change working directory to " + useDestPath);
					}					
				}
				if (binary)
				{
					client.setFileType(FTPClient.BINARY_FILE_TYPE);
				}
				else
				{
					client.setFileType(FTPClient.ASCII_FILE_TYPE);

				}
				// retrieveFile returns false when the server refuses the transfer, and that value
				// becomes success.
				success = client.retrieveFile(srcName, os);
				// The bytes are taken before close, and only when writing to memory.
				if (os instanceof ByteArrayOutputStream)
				{
					retBytes = ((ByteArrayOutputStream)os).toByteArray();
				}
				// Closing here and clearing os stops the finally block from closing the stream a
				// second time.
				os.close();
				os = null;
			}
		}
		catch (Exception e)
		{
			exception = e;
		}
		finally
		{
			try
			{
				client.disconnect();
			}
			catch (Exception e)
			{
			}
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		FTPResponse resp = new FTPResponse();
		// data is the downloaded bytes for an in-memory transfer, otherwise the destination File.
		// It is null when writing to memory and the login was refused.
		resp.data = retBytes != null ? retBytes : destination;
		resp.ex = exception;
		resp.success = success;
		return resp;
	}

	/**
	 * Upload counterpart of asyncFTPGet: it runs ftp on the shared FTP queue and passes (success,
	 * data, ex) to the callback on the UI thread.
	 */
	public void asyncFTP(final String host, final int port, final String username, final String password, final String destPath, final String destName, final boolean binary, final Object data, final Function callback)
	{
		if (ftpThread == null)
		{
			ftpThread = getQueueThread(context, KEY_FTP_QUEUE);
		}
		if (!ftpThread.isInQueueThread())
		{
			ftpThread.invokeLater(new IPeriodicRunnable() {
				
				@Override
				public long run() 
				{
					final FTPResponse resp = ftp(host, port, username, password, destPath, destName, binary, data);
					if (callback != null && resp != null)
					{
						context.runInUIThread(new Runnable() {
							
							ScriptableObject scope = null;
							
							@Override
							public void run() 
							{
								Context cx = Context.enter();
								if (scope == null)
								{
									scope = new SimpleSubScope(context);
								}
								cx.getWrapFactory().setJavaPrimitiveWrap(false);
								try
								{
									callback.call(cx, scope, null, new Object[] {resp.success, resp.data, resp.ex});
								}
								finally
								{
									Context.exit();
								}
							}
						}, true);
					}
					return -1;
				}
			}, 0);			
		}
	}
	
	/**
	 * Uploads a local file. The source must resolve to an existing file that is not a directory;
	 * otherwise the response has success false and no exception. A refused login is thrown and
	 * recorded in ex. data is echoed back in the response unchanged.
	 */
	public FTPResponse ftp(String host, int port, String username, String password, String destPath, String destName, final boolean binary, final Object data)
	{
		if (isClosed())
		{
			return null;
		}
		boolean success = false;
		Exception exception = null;
		File sourceFile = null;
		if (data instanceof File)
		{
			sourceFile = (File) data;
		}
		else if (data instanceof CharSequence)	
		{
			// A string is resolved relative to the context first, with a literal path as the
			// fallback.
			sourceFile = ContextUtils.getAsFile(context, data.toString());				
			if (sourceFile == null)
			{
				if (isClosed())
				{
					return null;
				}
				sourceFile = new File((String)data);
			}
		}
		if (sourceFile != null && !sourceFile.isDirectory() && sourceFile.exists())
		{			
			FileInputStream fis = null;
			FTPClient client = new FTPClient();
			try
			{
				client.setDataTimeout(1000 * 60);
				client.connect(host, port);
				client.setBufferSize(1048576);				
				client.enterLocalPassiveMode();			
				client.setCopyStreamListener(new CopyStreamListener() 
				{
					@Override
					public void bytesTransferred(CopyStreamEvent event) {
					}
					
					@Override
					public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) 
					{
						CopyStreamEvent event = new CopyStreamEvent(client, totalBytesTransferred, bytesTransferred, streamSize);
						context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, KEY_FTP_PROGRESS_ATTRIBUTE, event, true);
					}
				});
				if (client.login(username, password))
				{
					if (destPath != null && !destPath.isEmpty())
					{
						String useDestPath = destPath;
						if (!useDestPath.endsWith("/"))
						{
							useDestPath += "/";
						}
						if (!client.changeWorkingDirectory(useDestPath))
						{
							throw new IOException("Unable to change working directory for " + host + " to " + useDestPath);
						}					
					}
					if (binary)
					{
						client.setFileType(FTPClient.BINARY_FILE_TYPE);
					}
					else
					{
						client.setFileType(FTPClient.ASCII_FILE_TYPE);
					}
					fis = new FileInputStream(sourceFile);
					// An empty or null destName uses the local name; for example the file
					// "/x/report.csv" is stored as "report.csv".
					success = client.storeFile(destName != null && !destName.isEmpty() ? destName : sourceFile.getName(), fis);
				}
				else
				{
					throw new IOException("Unable to login to " + host +" with username " + username);
				}								
			}
			catch (Exception e)
			{
				exception = e;
			}
			finally
			{
				try
				{
					client.disconnect();
				}
				catch (Exception e)
				{
				}
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (Exception e)
					{
					}
				}
			}
			
		}
		FTPResponse resp = new FTPResponse();
		resp.success = success;
		resp.data = data;
		resp.ex = exception;
		return resp;		
	}

	/**
	 * Runs the callback with no delay.
	 */
	public void asyncExec(final Object callback)
	{
		asyncExec(callback, 0L);
	}

	/**
	 * Queues the callback on the window's async queue. When the context is already closed,
	 * getQueueThread returns null and nothing is queued.
	 */
	public void asyncExec(final Object callback, final long delay)
	{
		if (asyncExecThreads == null)
		{
			asyncExecThreads = getQueueThread(context, "com.tallarix.async.thread");
		}
		if (asyncExecThreads != null)
		{
			asyncExecThreads.invokeLater((IPeriodicRunnable) () ->  {
				executeCallback(callback);
				// A positive delay becomes an absolute time; for example, a delay of 500 at clock
				// time T passes T + 500. Otherwise 0 is passed.
				return -1;
			}, delay > 0 ? System.currentTimeMillis() + delay : 0L);
		}
	}

	/**
	 * Only Function callbacks run; anything else is ignored. Each call gets a new SimpleSubScope.
	 * A StackOverflowError is logged with the function's source and stack trace and then rethrown.
	 */
	protected void executeCallback(final Object callback) throws StackOverflowError {
		if (callback instanceof Function)
		{
			Context cx = Context.enter();
			ScriptableObject scope = new SimpleSubScope(context);
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			try 
			{
				((Function) callback).call(cx, scope, null, new Object[]{});
			} 
			catch (StackOverflowError e)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				String funcName = null;
				Scriptable parentScope = ((Function)callback).getParentScope();
				// Finds a name bound to this exact Function in its parent scope; if several names
				// match, the last one found wins.
				for (Object o:parentScope.getIds())
				{
					if (parentScope.get(o.toString(), parentScope) == callback)
					{
						funcName = o.toString();
					}
				}
				Object source = null; 
				if (funcName != null)
				{
					// With a name found, the source comes from evaluating name.toSource();
					// otherwise the Function object itself is logged.
					source = cx.evaluateString((Function)callback, funcName + ".toSource();", "", 1, null);
				}
				else
				{
					source = callback;
				}
				debug("STACK OVERFLOW IN : " + source + "\n\n" + baos.toString());
				throw e;
			}
			finally 
			{
				Context.exit();
			}
		}
	}

	public void asyncPost(final String urlStr, final String data, final Function callback)
	{
		asyncPost(urlStr, data, callback, false);
	}

	/**
	 * Re-posts itself on asyncPostQueue when called elsewhere. On that queue it enters a Rhino
	 * Context around post, because with includeResponse http calls Context.getCurrentContext to
	 * build its result object. The callback gets a string, bytes, a result object or null.
	 */
	public void asyncPost(final String urlStr, final String data, final Function callback, final boolean includeResponse)
	{
		if (!asyncPostQueue.isInQueueThread())
		{
			asyncPostQueue.invokeLater(() -> asyncPost(urlStr, data, callback, includeResponse));
			return;
		}
		Context.enter();
		try 
		{
			final Object result = post(urlStr, data, includeResponse);
			if (callback != null)
			{
				context.runInUIThread(new Runnable() {
					
					ScriptableObject scope = null;
					
					@Override
					public void run() {
						Context cx = Context.enter();
						if (scope == null)
						{
							scope = new SimpleSubScope(context);
						}					
						cx.getWrapFactory().setJavaPrimitiveWrap(false);
						try 
						{
							callback.call(cx, scope, null, new Object[]{result});
						} 
						finally 
						{
							Context.exit();
						}
					}
				}, true);
			}
		} 
		finally 
		{
			Context.exit();
		}


	}

	/**
	 * true only when a timer with this id exists and reports that it is running.
	 */
	public boolean isTimerRunning(final String id)
	{
		final ICountingTimer timer = getTimerManager().getTimer(id);
		if (timer != null && timer.isRunning())
		{
			return true;
		}
		return false;
	}

	/**
	 * Runs the task outside the timer thread, as executeInTimer is false.
	 */
	public ICountingTimer installTimer(final String id, final boolean repeat, final long delay, final long rate, final Function task)
	{
		return installTimer(id, repeat, delay, rate, false, task);
	}

	/**
	 * Wraps the script Function in a ScriptRunnable and installs it on a timer created under id
	 * with the given rate. A one-shot timer destroys its own id before the task runs, and the
	 * runnable then returns FALSE instead of the script's result. A positive delay is honoured
	 * only when the timer is a CountingTimer; otherwise the timer starts without it.
	 */
	public ICountingTimer installTimer(final String id, final boolean repeat, final long delay, final long rate, boolean executeInTimer, final Function task)
	{
		ScriptRunnable<T> script = new ScriptRunnable<T>(context) {
			
			ScriptableObject scope = null;
			
			@Override
			public Object run() 
			{
				// Destroying first frees the id, so a task that installs a new timer under the
				// same id does not have it removed afterwards.
				if (!repeat)
				{
					getTimerManager().destroyTimer(id);
				}			
				Context cx = Context.enter();
				if (scope == null)
				{
					scope = new SimpleSubScope(oglmlContext);
				}
				cx.getWrapFactory().setJavaPrimitiveWrap(false);
				try 
				{
					// The runnable's thisObj becomes the script's this only when it is Scriptable;
					// otherwise null is passed.
					Object result = task.call(cx, scope, thisObj instanceof Scriptable ?  (Scriptable) thisObj : null, new Object[]{});
					if (repeat)
					{
						return result;
					}
					return Boolean.FALSE;
				} 
				catch(RuntimeException ex)
				{
					StringWriter sw = new StringWriter(); 
					PrintWriter pw = new PrintWriter(sw); 
					ex.printStackTrace(pw);
					debug(sw.toString());
					throw ex;
				}
				finally 
				{
					Context.exit();
				}			
			}
		};		
		ICountingTimer timer = getTimerManager().createTimer(id, rate, null, false);
		timer.setExecuteTasksInTimerThread(executeInTimer);
		timer.addTask(script);
		if (delay > 0 && (timer instanceof CountingTimer))
		{
			((CountingTimer)timer).startTimer(false, delay);
		}
		else
		{
			timer.startTimer(false);
		}		
		return timer;
	}

	public void cancelTimer(final String id)
	{
		getTimerManager().destroyTimer(id);
	}

	public Object post(String urlStr, String data)
	{
		return post(urlStr, data, false);
	}

	/**
	 * Uses GET when data is null and POST otherwise. text/xml is set only when data starts with
	 * "<?xml" and ends with ">"; a body such as "a=1" is posted with no Content-Type set here.
	 */
	public Object post(String urlStr, String data, boolean includeResponse)
	{
		String method = data == null ? "GET" : "POST";
		String contentType = null;
		if (data != null && data.startsWith("<?xml") && data.endsWith(">"))
		{
			contentType = "text/xml";
		}
		return http(urlStr, method, contentType, data, includeResponse);
	}

	public void asyncHTTP(final String urlStr, final String method, final Object reqContentType, final Object data, final Function callback)
	{
		asyncHTTP(urlStr, method, reqContentType, data, callback, false);
	}

	/**
	 * Same threading and Rhino Context handling as asyncPost, but the method, headers and body
	 * object are passed straight to http.
	 */
	public void asyncHTTP(final String urlStr, final String method, final Object reqContentType, final Object data, final Function callback, final boolean includeResponse)
	{
		if (!asyncPostQueue.isInQueueThread())
		{
			asyncPostQueue.invokeLater(() -> asyncHTTP(urlStr, method, reqContentType, data, callback, includeResponse));
			return;
		}
		Context.enter();
		try 
		{
			final Object result = http(urlStr, method, reqContentType, data, includeResponse);
			if (callback != null)
			{
				context.runInUIThread(new Runnable() {
					
					ScriptableObject scope = null;
					
					@Override
					public void run() {
						Context cx = Context.enter();
						if (scope == null)
						{
							scope = new SimpleSubScope(context);
						}					
						cx.getWrapFactory().setJavaPrimitiveWrap(false);
						try 
						{
							callback.call(cx, scope, null, new Object[]{result});
						} 
						finally 
						{
							Context.exit();
						}
					}
				}, true);
			}
		} 
		finally 
		{
			Context.exit();
		}


	}

	/**
	 * Converts the script object to a map and serializes it as JSON text, with false passed as the
	 * serializer's flag.
	 */
	@SuppressWarnings("rawtypes")
	public String jsonToString(NativeObject no)
	{
		return JsonParserUtils.getDefault().serializeJSON(JsonParserUtils.getDefault().mapFromNative(no), false);
	}
	
	/**
	 * Performs one request and returns the body as text or bytes, or as a script object when
	 * includeResponse is set. Every caught exception is sent to debug and gives null. Both streams
	 * are closed in finally.
	 */
	public Object http(String urlStr, String method, Object reqContentType, Object dataObj, boolean includeResponse)
	{

		// A script object used as the body is sent as its JSON text.
		if (dataObj instanceof NativeObject)
		{
			@SuppressWarnings("rawtypes")
			NativeObject nativeObj = (NativeObject) dataObj;
			dataObj = jsonToString(nativeObj);
		}
		String uname = null;
		String pword = null;
		int responseCode = 200;
		OutputStream outStream = null;
		InputStream inStream = null;
		if (urlStr != null && urlStr.startsWith("http"))
		{
			if (authenticatedURLPattern == null)
			{
				// Matches an http or https URL whose authority starts with a name, a colon, a
				// password and "@". The name may not contain ":" or "/", and the password may not
				// contain "@", "/" or ":". The pattern has exactly two groups, so a match always
				// takes the branch below.
				authenticatedURLPattern = Pattern.compile("^\\Qhttp\\E[s]?\\Q://\\E([^:/]+)\\Q:\\E([^@/:]+)\\Q@\\E.+$");
			}
			Matcher m = authenticatedURLPattern.matcher(urlStr);
			if (m.find())
			{
				if (m.groupCount() == 2)
				{
					// The credentials are cut out of the URL and kept for the Authorization header
					// instead.
					urlStr = urlStr.replace(m.group(1) + ":" + m.group(2) + "@", "");
					uname = m.group(1);
					pword = m.group(2);
				}
			}
		}
		try
		{
			URL url = ContextUtils.getFromPath(context, urlStr);
			URLConnection conn = url.openConnection();
			if (conn instanceof HttpURLConnection && method != null && !method.isEmpty())
			{
			    ((HttpURLConnection)conn).setRequestMethod(method);			    
			}

			if (uname != null && pword != null)
			{
			    String userPassword = uname + ":" + pword;
			    // Basic authentication sends the Base64 of "name:password", using the platform's
			    // default charset for the bytes.
			    String encoding = Base64.getEncoder().encodeToString(userPassword.getBytes());
			    conn.setRequestProperty("Authorization", "Basic " + encoding);
			}
			// Headers and body are sent only for URLs that are not file URLs. A string content
			// type becomes the Content-Type header. A map has each non-null entry set as a header;
			// for example an entry from Accept to application/json sets Accept.
			if (urlStr != null && !url.toExternalForm().toLowerCase().startsWith("file:"))
			{
				reqContentType = JsonParserUtils.getDefault().unwrap(reqContentType);
				if (reqContentType instanceof CharSequence && !reqContentType.toString().isEmpty())
				{
					conn.setRequestProperty("Content-Type", reqContentType.toString());
				}
				else if (reqContentType instanceof Map)
				{
					for (Map.Entry<?, ?> entry: ((Map<?, ?>)reqContentType).entrySet())
					{
						String key = entry.getKey().toString();
						Object value = entry.getValue();
						if (key != null && value != null)
						{
							conn.setRequestProperty(key, value.toString());
						}
					}
				}
				if (dataObj != null)
				{
					// A DOM node is serialized to text before sending. A byte[] is written raw.
					// Anything else is written as UTF-8 text, and an empty string writes no bytes.
					if (dataObj instanceof Node)
					{
						dataObj = serializeXML(dataObj);
					}
					conn.setDoOutput(true);
					outStream = conn.getOutputStream();
					if (dataObj instanceof byte[])
					{
						outStream.write((byte[])dataObj);
						outStream.flush();
					}
					else if (dataObj.toString().length() > 0)
					{
						outStream.write(dataObj.toString().getBytes("UTF-8"));
						outStream.flush();
					}
				}
			}
			
			if (conn instanceof HttpURLConnection)
			{
				// Reading the code sends the request. Connections that are not HTTP, such as file
				// URLs, keep the default of 200.
				responseCode = ((HttpURLConnection)conn).getResponseCode();
			}
			// An HTTP error status makes getInputStream throw an IOException (FileNotFoundException
			// for some statuses); that is swallowed so the response code can still be returned
			// with no body.
			try
			{
				inStream = conn.getInputStream();
			}
			catch (IOException e)
			{
				// For example, a 503 reply whose stream throws is swallowed because 503 is at
				// least 400. An IOException with a code of 200 is rethrown to the outer catch, and
				// the method returns null.
				if (!(e instanceof FileNotFoundException) && responseCode < 400)
				{
					throw e;
				}
				inStream = null;
			}
			String contentType = conn.getContentType();
			String charSet = "UTF-8";
			if (contentType != null)
			{
				if (contentType.toUpperCase().indexOf("CHARSET=") >= 0)
				{
					// Everything after "CHARSET=" is taken, matched in any case; "text/html;
					// charset=ISO-8859-1" gives "ISO-8859-1".
					charSet = contentType.substring(contentType.toUpperCase().indexOf("CHARSET=") + 8);
				}
			}
			
			byte[] readBytes = null;
			StringBuilder sb = null;
			if (inStream != null)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] inBytes = new byte[1024];
				int amt = 0;
				long lastRead = System.currentTimeMillis();
				// Reads until end of stream. Zero-length reads count toward a 60-second limit
				// measured from the last read that returned data.
				while (amt >= 0)
				{
					amt = inStream.read(inBytes);
					if (amt > 0)
					{
						lastRead = System.currentTimeMillis();
						bos.write(inBytes, 0, amt);
					}
					else if (amt == 0)
					{
						if (System.currentTimeMillis() - lastRead > 1000 * 60)
						{
							throw new IOException("Read timeout after more than 60 seconds");
						}
					}
				}
				inStream.close();
				inStream = null;
				readBytes = bos.toByteArray();
				bos = null;
				// The body is also decoded as text unless the content type contains "image" or
				// "binary", matched case-sensitively. Lines are joined with '\n' and a final '\n'
				// is always added, so "a\r\nb" becomes "a\nb\n".
				if (contentType == null || (contentType.indexOf("image") < 0 && contentType.indexOf("binary") < 0))
				{
					InputStreamReader ir = null;
					if (charSet != null)
					{
						ir = new InputStreamReader(new ByteArrayInputStream(readBytes), charSet);
					}
					else
					{
						ir = new InputStreamReader(new ByteArrayInputStream(readBytes));
					}
					BufferedReader rd = new BufferedReader(ir);
					String line;
					sb = new StringBuilder();
					while ((line = rd.readLine()) != null) 
					{
					sb.append(line);
					sb.append('\n');
					}
					rd.close();
				}
			}
			// The result object holds responseCode and url. contentType is added when known, value
			// when text was decoded, and bytes whenever a body was read. It needs an entered Rhino
			// Context on this thread.
			if (includeResponse)
			{
				Context ctx = Context.getCurrentContext();
				@SuppressWarnings("rawtypes")
				NativeObject no = (NativeObject) ctx.newObject(ctx.initStandardObjects());
				
				no.put("responseCode", no, responseCode);
				if (contentType != null)
				{
					no.put("contentType", no, contentType);				
				}
				no.put("url", no, url.toExternalForm());
				if (sb != null)
				{
					no.put("value", no, sb.toString());
				}				
				if (readBytes != null)
				{
					no.put("bytes", no, Context.javaToJS(readBytes, no));
				}
				return no;
			}
			// Without includeResponse, decoded text wins over raw bytes; no body returns null.
			if (sb != null)
			{
				return sb.toString();
			}
			return readBytes;
		}
		catch (Exception e)
		{
			debug(e.getMessage());
		}
		finally
		{
			if (outStream != null)
			{
				try
				{
					outStream.close();
				}
				catch (Exception e)
				{
				}
			}
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return null;
	}

	/**
	 * Alpha is ignored; for example 0xFF0000 passes red 255, green 0 and blue 0 to RGBtoHSL.
	 */
	public float[] colorToHSL(int color)
	{
		Color c = new Color(color, false);
		return BasicControlFormatter.RGBtoHSL(c.getRed(), c.getGreen(), c.getBlue());
	}
	
	/**
	 * Parses the string with the context's control formatter; an unparseable color returns null.
	 */
	public float[] colorToHSL(String color)
	{
		Color c = context.getControlFormatter().parseColor(color);
		if (c != null)
		{
			return BasicControlFormatter.RGBtoHSL(c.getRed(), c.getGreen(), c.getBlue());
		}
		return null;
	}

	/**
	 * Reads the first three elements as hue, saturation and lightness; extra elements are ignored,
	 * and fewer than three return null.
	 */
	public String hslToColorString(float[] hsl)
	{
		if (hsl != null && hsl.length >= 3)
		{
			int[] rgb = BasicControlFormatter.HSLtoRGB(hsl[0], hsl[1], hsl[2]);
			Color c = new Color(rgb[0], rgb[1], rgb[2]);
			return BasicControlFormatter.colorToString(c);
		}
		return null;
	}
			
	public OGScriptSystem getSystem()
	{
		if (ogSystem == null)
		{
			ogSystem = new OGScriptSystem();
		}
		return ogSystem;
	}

	/**
	 * Forwards to the OGScriptUtils attribute; the message is dropped when it is null or when no
	 * utils object is present.
	 */
	public void debug(String message)
	{
		if (message != null)
		{
			IOGScriptUtils utils = (IOGScriptUtils) context.getAttribute("OGScriptUtils");
			if (utils != null)
			{
				utils.debug(message);
			}
		}
	}

	/**
	 * Delegates to the context's IExitManager; false when none is registered.
	 */
	public boolean closePanel()
	{
		final Object obj = context.getAttribute("ExitManager");
		if (obj instanceof IExitManager)
		{
			return ((IExitManager)obj).exit();
		}
		return false;
	}
	
	/**
	 * Falls back to the JVM's user.name property when no OGScriptUtils is present.
	 */
	public String getCurrentUser()
	{
		IOGScriptUtils utils = (IOGScriptUtils) context.getAttribute("OGScriptUtils");
		if (utils != null)
		{
			return utils.getCurrentUser();
		}
		return System.getProperty("user.name");
	}
	
	/**
	 * Resolves a path against the panel context and returns the resulting URL as an ASCII URI string.
	 * @param path A relative path to be resolved as a URL.
	 * @return the resolved URL with spaces encoded as %20, or null if the path could not be resolved.
	 * @throws MalformedURLException
	 * @throws URISyntaxException
	 */
	public String getPanelRelativeURL(final String path) throws MalformedURLException, URISyntaxException
	{
		URL url = ContextUtils.getFromPath(context, path);
		if (url != null)
		{
			return url.toURI().toASCIIString().replace(" ", "%20");
		}
		return null;
	}

	public String getPanelPath()
	{
		return ContextUtils.getContextPath(context);
	}

	/**
	 * Reads the osgi.install.area system property; null when it is not set.
	 */
	public String getApplicationPath()
	{
		return System.getProperty("osgi.install.area");
	}
	
	public abstract void repositionByPercent(String id, int xPercent, int yPercent);
	
	public abstract void repositionByPercent(String id, int xPercent, int yPercent, boolean isCenteredX, boolean isCenteredY);
		
	public abstract void reposition(String id, Point location);
	
	public abstract void reposition(String id, int x, int y);
	
	public abstract void toTop(String id);
	
	public abstract void toBottom(String id);

	public MessageBuilder createMessageBuilder()
	{
		return new MessageBuilder();
	}

	public VDCPCommands createVDCPSender()
	{
		return new VDCPCommands(context);
	}

	public AMPCommands createAMPSender()
	{
		return new AMPCommands(context);
	}

	/**
	 * Only byte[] and InputStream inputs are supported; any other input returns null.
	 */
	public MessageParser createMessageParser(Object input)
	{
		if (input instanceof byte[])
		{
			return new MessageParser((byte[]) input);
		}
		else if (input instanceof InputStream)
		{
			return new MessageParser((InputStream) input);
		}
		return null;
	}

	public byte[] createByteArray(int length)
	{
		return new byte[length];
	}

	/**
	 * Copies length bytes starting at offset; for example a 10-byte source with offset 4 and
	 * length 6 copies bytes 4 to 9. Ranges past the end make arraycopy throw.
	 */
	public byte[] copyByteArray(byte[] src, int offset, int length)
	{
		if (src == null)
		{
			return null;
		}
		byte[] retBytes = new byte[length];
		System.arraycopy(src, offset, retBytes, 0, length);
		return retBytes;
	}
	
	/**
	 * An empty state is sent as null. A global event goes to the global GPI service. A local event
	 * returns false when getLocalGPIService, called with false, gives no service; otherwise the
	 * method returns true once notified.
	 */
	public boolean fireGPI(String trigger, String state, boolean global)
	{
		if (state != null && state.length() == 0)
		{
			state = null;
		}
		if (global)
		{
			GPIService.getGlobalService().gpiNotify(new GPIEvent(trigger, state));
		}
		else
		{
			GPIService service = OGScriptStatics.getLocalGPIService(context, false);
			if (service == null)
			{
				return false;
			}
			service.gpiNotify(new GPIEvent(trigger, state));
		}
		return true;
	}
		
	/**
	 * Text is returned as is and a DOM node is written out as UTF-8; any other type returns null.
	 */
	public String serializeXML(final Object xml)
	{
		if (xml instanceof CharSequence)
		{
			return xml.toString();
		}
		if (xml instanceof Node)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XMLUtils.writeXML((Node)xml, bos);
			try {
				return bos.toString("UTF-8");
			} catch (UnsupportedEncodingException e) { }
		}
		return null;
		
	}

	/**
	 * Runs the Function during context cleanup. The runnable's thisObj is used as this and scope
	 * when it is Scriptable; otherwise it is wrapped as a Java object. The script's "execution"
	 * variable is bound to the ContextAction.
	 */
	public void addOnClose(final Function function) {
		ScriptRunnable<T> sr = new ScriptRunnable<T>(context) {
			
			private Scriptable scope;

			@Override
			public Object run() 
			{
				ContextFactory.getGlobal().call(new ContextAction() {
					
					@Override
					public Object run(Context cx) {
						Scriptable myThis = null;
						if (thisObj instanceof Scriptable)
						{
							scope = (Scriptable) thisObj;
							myThis = (Scriptable) thisObj;
						}
						if (scope == null)
						{
							scope = new SimpleSubScope(oglmlContext);
						}				
						scope.put("execution", scope, this);
						if (myThis == null && thisObj != null)
						{
							myThis = cx.getWrapFactory().wrapAsJavaObject(cx, scope, thisObj, thisObj.getClass());
						}				
						return function.call(cx, scope, myThis, new Object[]{});
					}
				});
				return null;
			}
		};
		context.addElementToCleanUp(() -> sr.run());
	}

	public CloseableGPIListener addRemoteTrigger(Function listenerTask) throws OGLMLException
	{
		return addRemoteTrigger(null, listenerTask);
	}

	public CloseableGPIListener addRemoteTrigger(String triggerID, Function listenerTask) throws OGLMLException
	{
		return addRemoteTrigger(triggerID, null, listenerTask);
	}
	
	/**
	 * Returns null when the context is closed. The listener is added for cleanup and registered
	 * with the local GPI service, which is requested with true. A null triggerID receives every
	 * trigger; otherwise only events whose trigger equals it.
	 */
	public CloseableGPIListener addRemoteTrigger(final String triggerID, String triggerName, final Function listenerTask) throws OGLMLException
	{
		if (context.isClosed())
		{
			return null;
		}
		CloseableGPIListener gpiListener = new CloseableGPIListener()
		{
			private Scriptable scope;

			@Override
			public void gpiNotify(final GPIEvent event)
			{				
				if (triggerID == null || triggerID.equals(event.getTrigger()))
				{
					// The script runs on the UI thread with "execution" bound to this listener and
					// "event" to the GPI event, which is also its argument; this is passed as
					// null.
					context.runInUIThread(() -> ContextFactory.getGlobal().call(cx -> {
						Scriptable myThis = null;
						if (scope == null)
						{
							scope = new SimpleSubScope(context);
						}
						scope.put("execution", scope, this);
						scope.put("event", scope, event);										
						return listenerTask.call(cx, scope, myThis, new Object[]{event});
					}), true);		
				}
			}

			
			// Closing removes the listener from cleanup and from the local service, using the same
			// triggerID form it was registered with.
			@Override
			public void close() 
			{		
				context.removeElementToCleanUp(this);
				GPIService srv = OGScriptStatics.getLocalGPIService(context, false);
				if (srv != null)
				{
					if (triggerID != null)
					{
						srv.removeGPIListener(triggerID, this);
					}
					else
					{
						srv.removeGPIListener(this);
					}
				}
			}		
		};
		context.addElementToCleanUp(gpiListener);
		if (triggerID != null)
		{
			OGScriptStatics.getLocalGPIService(context, true).addGPIListener(triggerID, triggerName,  gpiListener);
		}
		else
		{
			OGScriptStatics.getLocalGPIService(context, true).addGPIListener(gpiListener);
		}
		return gpiListener;		
	}
	
	/**
	 * Closes the listener; false only for a null argument.
	 */
	public boolean removeRemoteTrigger(CloseableGPIListener gpiListener) throws OGLMLException
	{
		if (gpiListener != null)
		{
			gpiListener.close();
			return true;
		}
		return false;
	}

	/**
	 * First element under the id that is an ExecutorThread, or null.
	 */
	public ExecutorThread getAsyncExecById(String id)
	{
		final Collection<Object> objs = context.getElementsById(id);
		if (objs != null)
		{
			for (Object obj: objs)
			{
				if (obj instanceof ExecutorThread)
				{
					return (ExecutorThread) obj;
				}
			}
		}
		return null;
	}

	/**
	 * Synchronized on this object, so concurrent calls for one id run one at a time. An existing
	 * executor with the id is closed before the new one is created. A null id or a closed context
	 * returns null.
	 */
	public synchronized ExecutorThread createAsyncExec(final String id)	
	{
		if (isClosed())
		{
			return null;
		}
		if (id != null)
		{
			ExecutorThread executorThread = getAsyncExecById(id);
			if (executorThread != null)
			{
				executorThread.close();
			}
			return createExecutorThread(id, context);
		}
		return null;
	}

	protected ExecutorThread createExecutorThread(final String id, IStyledElementContext<T> context) {
		return new ExecutorThread(id, context);
	}

	/**
	 * Closes any existing closable server with the id, then builds a new one from the settings.
	 * Settings that do not unwrap to a Map return null. The id is written into the settings map.
	 * The server starts unless "autostart" is the string "false"; a Boolean false is not equal to
	 * that string, so it still starts.
	 */
	public IServerWithClose createListener(String id, Object listenerSettings, final Function listenerTask) throws OGLMLException
	{
		if (id != null)
		{
			final IGenericServer srv = getListenerById(id);
			if (srv instanceof IMustBeClosed)
			{
				((IMustBeClosed)srv).close();
			}
			
		}		
		Map<String, Object> settingsMap = null;
		listenerSettings = JsonParserUtils.getDefault().unwrap(listenerSettings);
		if (listenerSettings instanceof Map)
		{
			settingsMap = (Map<String, Object>) listenerSettings;
		}
		else
		{
			return null;
		}
		if (id != null)
		{
			settingsMap.put("id", id);
		}
		OGScriptTaskQueue<T> taskQueue = new OGScriptTaskQueue<>(null, null, null);
		taskQueue.addTask(new ScriptRunnable<T>(context) {
			
			private Scriptable scope;

			@Override
			public Object run() 
			{
				ContextFactory.getGlobal().call(new ContextAction() {
					
					@Override
					public Object run(Context cx) {
						Scriptable myThis = null;
						if (thisObj instanceof Scriptable)
						{
							scope = (Scriptable) thisObj;
							myThis = (Scriptable) thisObj;
						}
						if (scope == null)
						{
							scope = new SimpleSubScope(oglmlContext);
						}				
						scope.put("execution", scope, this);
						// "event" is bound in the scope and also passed as the script's argument.
						scope.put("event", scope, event);
						if (myThis == null && thisObj != null)
						{
							myThis = cx.getWrapFactory().wrapAsJavaObject(cx, scope, thisObj, thisObj.getClass());
						}				
						return listenerTask.call(cx, scope, myThis, new Object[]{event});
					}
				});
				return null;
			}
		});
		IServerWithClose srv = AbstractListenerElementFactory.getHeadless().createListener(settingsMap, taskQueue, context);
		if (srv != null)
		{
			if (!"false".equals(settingsMap.get("autostart")))
			{
				try
				{
					srv.start();
				}
				catch (IOException e)
				{
					// When start fails, the server is closed before the IOException is rethrown as
					// an OGLMLException.
					srv.close();
					throw new OGLMLException(e);
				}
			}
		}
		return srv;
	}
	
	/**
	 * Accepts a File, a path string resolved relative to the context with a literal path as
	 * fallback, a URI or a URL. A URL is converted through toURI, and new File(URI) accepts only
	 * file URIs. Any other type, or a closed context during resolution, returns null.
	 */
	public FileOutputBuilder createFileOutput(Object fileObj, boolean append) throws URISyntaxException, UnsupportedEncodingException, IOException
	{		
		File destFile = null;
		if (fileObj instanceof File)
		{
			destFile = (File) fileObj;
		}
		else if (fileObj instanceof CharSequence)
		{
			destFile = ContextUtils.getAsFile(context, fileObj.toString());
			if (destFile == null)
			{
				if (isClosed())
				{
					return null;
				}
				destFile = new File(fileObj.toString());
			}
		}
		else if (fileObj instanceof URI)
		{
			destFile = new File((URI)fileObj);
		}
		else if (fileObj instanceof URL)
		{
			destFile = new File(((URL)fileObj).toURI());
		}
		if (destFile == null)
		{
			return null;
		}
		return new FileOutputBuilder(context, destFile, append);
	}

	/**
	 * Resolves the source with the same rules as createFileOutput and wraps it in a
	 * FileInputParser.
	 */
	public FileInputParser createFileInput(Object fileObj) throws URISyntaxException, UnsupportedEncodingException, IOException
	{		
		File sourceFile = null;
		if (fileObj instanceof File)
		{
			sourceFile = (File) fileObj;
		}
		else if (fileObj instanceof CharSequence)
		{
			sourceFile = ContextUtils.getAsFile(context, fileObj.toString());
			if (sourceFile == null)
			{
				if (isClosed())
				{
					return null;
				}
				sourceFile = new File(fileObj.toString());
			}
		}
		else if (fileObj instanceof URI)
		{
			sourceFile = new File((URI)fileObj);
		}
		else if (fileObj instanceof URL)
		{
			sourceFile = new File(((URL)fileObj).toURI());
		}
		if (sourceFile == null)
		{
			return null;
		}
		return new FileInputParser(context, sourceFile);
	}

	/**
	 * A null context counts as closed.
	 */
	public boolean isClosed() {
		if (context == null || context.isClosed())
		{
			return true;
		}
		return false;
	}

	public boolean saveToFile(Object fileObj, Object data) throws URISyntaxException, IOException
	{
		return saveToFile(fileObj, data, true);
	}
	
	/**
	 * Writes a DOM node, text or bytes to the resolved file and returns true after the write. It
	 * returns false when the file exists and overwrite is false, when the parent directories
	 * cannot be made, or when the target is a directory. Text is written as UTF-8.
	 */
	public boolean saveToFile(Object fileObj, Object data, boolean overwrite) throws URISyntaxException, IOException
	{
		if (data == null || isClosed())
		{
			return false;
		}
		File destFile = null;
		if (fileObj instanceof File)
		{
			destFile = (File) fileObj;
		}
		else if (fileObj instanceof CharSequence)
		{
			destFile = ContextUtils.getAsFile(context, fileObj.toString());
			// Closure is checked again after resolving the path, before anything is written.
			if (isClosed())
			{
				return false;
			}
			if (destFile == null)
			{
				destFile = new File(fileObj.toString());
			}
		}
		else if (fileObj instanceof URI)
		{
			destFile = new File((URI)fileObj);
		}
		else if (fileObj instanceof URL)
		{
			destFile = new File(((URL)fileObj).toURI());
		}
		if ((data instanceof Node || data instanceof CharSequence || data instanceof byte[]) && destFile != null && !destFile.isDirectory())
		{
			if (destFile.exists() && !overwrite)
			{
				return false;
			}
			// Missing parent directories are created first; a failed mkdirs returns false before
			// the file is opened.
			if (destFile.getParentFile() != null && !destFile.getParentFile().exists())
			{
				if (!destFile.getParentFile().mkdirs())
				{
					return false;
				}
			}
			if (data instanceof Node)
			{
				data = serializeXML(data);
			}
			try (FileOutputStream fos = new FileOutputStream(destFile))
			{
				if (data instanceof CharSequence)
				{
					fos.write(data.toString().getBytes("UTF-8"));
				}
				else if (data instanceof byte[])
				{
					fos.write((byte[])data);
				}
				else
				{
					// A node whose serialization gave null lands here, returning false after the
					// file has already been opened.
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public abstract void setAnchorPoints(String id, boolean top, boolean left, boolean bottom, boolean right);

	public abstract Point getPosition(String id);

	public abstract Dimension getSize(String id);

	public abstract void setSize(String id, int width, int height);

	public abstract void setSize(String id, Dimension sz);

	public abstract void reposition(String id, int finX, int finY, boolean percent, boolean centerX, boolean centerY);

	/**
	 * Shows the runtime subclass's simple name.
	 */
	@Override
	public String toString() 
	{
		return getClass().getSimpleName();
	}
}
