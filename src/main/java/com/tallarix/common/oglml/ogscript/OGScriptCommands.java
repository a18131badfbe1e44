package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.connection.util.IGenericServer;
import com.tallarix.common.connection.util.IPeriodicRunnable;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.PeriodicQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.IComponentCollector;
import com.tallarix.common.oglml.IExitManager;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.IReloadAndChangeContentContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.AbstractElementFactory;
import com.tallarix.common.oglml.elementfactories.IIncludeReloadable;
import com.tallarix.common.oglml.elementfactories.ListenerElementFactory;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.smartgpi.GPIEvent;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.oglml.system.OGScriptSystem;
import com.tallarix.common.oglml.timers.ContextTimerManager;
import com.tallarix.common.oglml.timers.CountingTimer;
import com.tallarix.common.oglml.timers.ICountingTimer;
import com.tallarix.common.oglml.utils.ContextUtils;
import com.tallarix.common.oglml.utils.IUrlAcceptor;
import com.tallarix.common.oglml.utils.JsonParserUtils;
import com.tallarix.common.oglml.utils.UniversalNamespaceResolver;
import com.tallarix.common.oglml.utils.XMLUtils;
import com.tallarix.common.oglml.widgets.BalloonTipControl;
import com.tallarix.common.oglml.widgets.ImagePane;
import com.tallarix.swingbean.ui.AbsoluteLayoutManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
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

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import netscape.javascript.JSObject;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Commands exposed to OGScript as the {@code ogscript} object of a context.
 */
public class OGScriptCommands extends AbstractOGScriptCommands<Component>
{
  /** The attribute key under which FTP progress events are stored */
  public static final String KEY_FTP_PROGRESS_ATTRIBUTE = "com.tallarix.ftp.event";

  /** The attribute key of the {@link PeriodicQueueThread} used for FTP operations */
  public static final String KEY_FTP_QUEUE = "com.tallarix.ftp.thread";

  /** A key used as the attribute key for storing the timer map */
  public static final String KEY_TIMER_TASK_MAP = "com.tallarix.timertasks.map";

  /** The attribute key of the {@link PeriodicQueueThread} used for async exec calls */
  public static final String KEY_ASYNC_QUEUE = "com.tallarix.async.thread";
  
  /** 
   * A class that is returned from the {@link OGScriptCommands#ftp(String, int, String, String, String, String, boolean, Object)} methods
   * that is used to return basic status of the FTP operation.
   */
  public static class FTPResponse extends AbstractOGScriptCommands.FTPResponse {
    // success (if the FTP operation was successful), data (the data upon its completion) and ex
    // (any exception it threw) are the fields of AbstractOGScriptCommands.FTPResponse
  }
  
	private IStyledElementContext context;
	
	/**
	 * The asynchronous post thread handler.
	 * <p> This is only used by asynchronous post and HTTP requests 
	 */
	private IQueueThread asyncPostQueue = new QueueThread("Async OGScript Post Thread", 10, true);

  /**
   * A thread used for FTP interface calls
   */
  private PeriodicQueueThread ftpThread = null;
  
  /**
   * A thread used for async exec calls interface calls
   */
  private PeriodicQueueThread asyncExecThreads = null;

	private ContextTimerManager timerManager;
	
	private Pattern authenticatedURLPattern = null;
	private OGScriptSystem ogSystem = null;
	
	public OGScriptCommands(IStyledElementContext context) 
	{
		super(context, Component.class);
		this.context = context;
		// the ogscript variable is contextual and should not apply to the parent/containers
		context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "ogscript", this);
	}
	
  /**
   * Returns the timer manager used by this context.
   * 
   * @return	The timer manager to be used by this context.
   */
  public ContextTimerManager getTimerManager() 
  {
    // A timer manager is never created here. When none exists, the lookup result (possibly null)
    // is returned and not cached, so callers such as isTimerRunning must tolerate what the manager
    // returns.
    if (this.timerManager != null)
      return this.timerManager;

    // we aren't creating a new timer manager if one doesn't already exist - don't set this
    // as the timer manager!
    return ContextTimerManager.getForContext(context, false);
  }
  
  
	/**
	 * Adds a listener that will get callbacks when the attribute changes.
	 * 
	 * @param attribute the attribute to listen for.
	 * @param listener the method that gets called when that attribute changes.
	 * @return the listener that can be used to stop listening at a later point.
	 */
	public PropertyChangeListener addAttributeListener(String attribute, Function listener) {
	  return addAttributeListener(null, attribute, listener);
	}
	

	/**
	 * Adds a listener that will get callbacks when the attribute changes.
	 * 
	 * @param tObj the scope of the thisObj
	 * @param attribute the attribute to listen for.
	 * @param listener the method that gets called when that attribute changes.
	 * @return the listener that can be used to stop listening at a later point.
	 */
	public PropertyChangeListener addAttributeListener(final Scriptable tObj, final String attribute, final Function listener) {
	  // Without an explicit this object, the listener's own parent scope is used as both scope and
	  // this.
	  final Scriptable thisObj = tObj == null ? listener.getParentScope() : tObj;
	  
	  AttributeChangeHandler.ContextAttributeListener pcl = new AttributeChangeHandler.ContextAttributeListener() {
      private Scriptable scope;
      @Override
      public void propertyChange(final PropertyChangeEvent evt) {
        // Attribute changes can be fired from any thread, so the script callback is always moved
        // onto the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            doCallback(evt);
          }
        });
      }
      
      public void doCallback(final PropertyChangeEvent evt) {
        ContextFactory.getGlobal().call(new ContextAction() {
          public Object run(Context cx) {
            // The scope is created on the first callback and reused, so variables a callback
            // defines persist to later calls of the same listener.
            if (scope == null) {
              if (thisObj == null) {
                scope = new SimpleSubScope(context);
              } else {
                scope = thisObj;
              }
            }
            
            // The script receives the attribute name and the full change event.
            return listener.call(cx, scope, thisObj, new Object[] {attribute, evt});
          }
        });
      }
      @Override
      public void close() {
        // Closing removes this listener from the context, so the returned object is the handle
        // scripts use to stop listening.
        context.removePropertyChangeListener(attribute, this);
      }
    };
    
    context.addPropertyChangeListener(attribute, pcl);
    
    return pcl;
	}
	
	/**
	 * Returns a reference to the ogscript component in OGScriptCommands.
	 * 
	 * @return the OGScriptCommands object
	 */
	public OGScriptCommands ogscript() {
	  return this;
	}
	
	/**
	 * Gets the ImagePane for a specified id.
	 * 
	 * @param id the element id to find
	 * @return the image pane that has the id
	 */
	public ImagePane getImageById(String id) {
	  Collection<Object> objs = context.getElementsById(id);
	  
    if (objs != null) {
      for (Object obj : objs) {
        if (obj instanceof ImagePane)
          return (ImagePane)obj;
      }
    }
	  
	  return null;
	}
	
	/**
   * Gets the IGenericServer for a specified id.
   * 
   * @param id the element id to find
   * @return the generic server that has the id
   */
  public IGenericServer getListenerById(String id) {
    Collection<Object> objs = context.getElementsById(id);
    
    if (objs != null) {
      for (Object obj : objs) {
        if (obj instanceof IGenericServer)
          return (IGenericServer)obj;
      }
    }
    
    return null;
  }
  
  /**
   * Gets the IUrlAcceptor for a specified id.
   * 
   * @param id the element id to find
   * @return the URL accpetor that has the id
   */
  public IUrlAcceptor getBrowserById(String id) {
    Collection<Object> objs = context.getElementsById(id);
    
    if (objs != null) {
      for (Object obj : objs) {
        if (obj instanceof IUrlAcceptor)
          return (IUrlAcceptor)obj;
      }
    }
    
    return null;
  }
	
	/**
	 * Gets the IIncludeReloadable for a specified id.
	 * 
	 * @param id the element id to find
	 * @return the reloadable that has the id
	 */
	public IIncludeReloadable getIncludeById(String id) {
    Collection<Object> objs = context.getElementsById(id);
    
    if (objs != null) {
      for (Object obj : objs) {
        if (obj instanceof IIncludeReloadable)
          return (IIncludeReloadable)obj;
      }
    }
    
    return null;
  }
	
	
	/**
	 * Get all objects associated with an ID.
	 * 
	 * @param id the element id to find
	 * @return an array of the elements that match against the specified ID
	 */
	public Object[] getAllById(String id) {
	  Collection<Object> col = context.getElementsById(id);
	  if (col != null)
	    return col.toArray();
	  return new Object[0];
	}
	
	
	/**
	 * Returns the current build number.
	 *  
	 * @return the build number
	 */
	public String getBuild() {
		return System.getProperty("DashBoard.build");
	}
	

	
	/**
	 * Get all components associated with an ID.
	 * 
	 * @param id the element id to find
	 * @return an array of the components that match against the specified ID
	 */
	public Component[] getComponentsById(String id) {
	  Collection<Object> col = context.getElementsById(id);
	  if (col != null) {
	    Collection<Component> comps = new ArrayList<Component>(col.size());
	    
	    for (Object comp : col) {
	      collectComponents(comp, comps);
	    }
	    
	    return comps.toArray(new Component[comps.size()]);
	  }
	  return new Component[0];
	}
	
	
	/**
	 * Objects that know their own sub-components expand themselves into the collector. Plain
	 * components are added as they are, and anything else is skipped.
	 */
	private void collectComponents(Object comp, Collection<Component> collector) {
    if (comp instanceof IComponentCollector) {
      ((IComponentCollector)comp).collectComponents(comp, collector);
    } else if (comp instanceof Component) {
      collector.add((Component)comp);
    }
	}
	/**
	 * Reloads part of a current document associated with a specific id.
	 * 
	 * @param id the element id to find and to rebuild
	 */
	public void reload(String id) {
		// A null id rebuilds the whole context instead of a single element.
		if (id == null) {
			context.rebuild(null, new RebuildEvent(context));
			return;
		}
		
    Collection<Object> objs = context.getElementsById(id);
    
    if (objs != null) {
      // The ids are copied to an array first because a rebuild can change the collection being
      // iterated.
      for (Object obj : objs.toArray()) {
        
        if (obj != null) {
              context.rebuild(obj, new RebuildEvent(obj));
        }
      }
    }
	}


  /**
   * Call requestFocusInWindow on the components associated with this method, in addition, if the component is a JTextComponent 
   * it will select all the text in the text component.
   * 
   * @param id the element id to find 
   */
	public void focus(String id) {
	  focus(id, true);
	}
	
  /**
   * Call requestFocusInWindow on the components associated with this method, in addition, if the component is a JTextComponent 
   * it will select all the text in the text component.
   * 
   * @param id the element id to find 
   * @param select Whether to select the text if the component is a {@link JTextComponent}
   */
  public void focus(final String id, final boolean select) {
    // Swing components may only be touched on the event thread. Calls from other threads are
    // reposted there and return at once, so the effect happens later. The same pattern is used by
    // the other UI methods below.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          focus(id, select);
        }
      });
      return;
      
    }
    
    Component[] comps = getComponentsById(id);
    
    if (comps != null && comps.length > 0) {
      for (Component comp : comps) {
        if (comp.isFocusable()) {
          comp.requestFocusInWindow();
          if (comp instanceof JTextComponent && select) {
            ((JTextComponent)comp).selectAll();
          }
        }
      }
    }
  }

  /**
   * Sets a component enabled state.
   * 
   * @param id the ID of the component
   * @param enabled true to enable, false, to disable
   */
  public void setEnabled(final String id, final boolean enabled) {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          setEnabled(id, enabled);
        }
      });
      return;
      
    }
    
    Component[] comps = getComponentsById(id);
    
    if (comps != null && comps.length > 0) {
      for (Component comp : comps) {
        comp.setEnabled(enabled);
      }
    }
  }
  

	/**
	 * Reveals a part of a document that has been hidden.
	 * 
	 * @param id the IDs of the components to reveal with
	 */
	public void reveal(String id) {
	  reveal(id, true);
	}
	/**
   * Reveals a part of a document that has been hidden.
   * 
   * @param id the IDs of the components to reveal with
   * @param passFocus whether focus is passed to the revealed part
   */
	public void reveal(final String id, final boolean passFocus) {
	  if (!SwingUtilities.isEventDispatchThread()) {
	    SwingUtilities.invokeLater(new Runnable() {
	      @Override
	      public void run() {
	        reveal(id, passFocus);
	      }
	    });
	    return;
	  }
	  
		// The numbers 0 and 1 passed to the reveal listener select reveal versus hide, and hide
		// always passes focus.
		context.getRootRevealListener().revealStateChange(context, id, 0, passFocus);
	}
	
  /**
   * Hides a part of a document.
   * 
   * @param id The ID of the component that is been modified
   */
  public void hide(final String id) {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          hide(id);
        }
      });
      return;
      
    }
    
    context.getRootRevealListener().revealStateChange(context, id, 1, true);
  }
  

	/**
	 * Get the file size (in bytes) of a relative URL
	 * 
	 * @param filePath the path of the file to get the size of, local paths are resolved relative to the panel document, not the application directory
	 * @return size of the file
	 */
	public long getFileSize(String filePath) {
	  File f = getFile(filePath);
	  if (f != null && f.exists())
	    return f.length();
	  
		return 0;
	}
	
	/**
	 * Gets the file modification date of a given file.
	 * 
	 * @param filePath the file path to check
	 * @return modification date
	 */
	public long getModificationDate(String filePath) {
    File f = getFile(filePath);
    if (f != null && f.exists())
      return f.lastModified();
    
    return 0;
	}
	
	/** 
	 * Get the file at the given relative path
	 * 
	 * @param filePath the path of the file to get the size of, local paths are resolved relative to the panel document, not the application directory
	 * @return the file for the provided path
	 */
	public File getFile(String filePath) {
	  return ContextUtils.getAsFile(context, filePath);
	}
	

	/**
	 * Gets the attribute at the current context level (will search through parents)
	 * 
	 * @param id the attribute to serach for
	 * @return the attribute value associated with the given id or null
	 */
	public Object getAttribute(String id) {
		return context.getAttribute(id);
	}
	
	/**
	 * Gets the attribute at the given scope
	 * 
	 * @param scope the name of the scope
	 * @param id the attribute to serach for
	 * @return the attribute value associated with the given id or null
	 */
	public Object getScopedAttribute(String scope, String id) {
		return context.getNamedScopeAttribute(scope, id);
	}
	
	/**
	 * Build ID representation based on the hierarchy level of the elements
	 * 
	 * @return The hierarchy fully qualified ID for this level of the hierarchy chain, or null if none is set
	 */
	public String getFullyQualifiedContextId() {
	  // Only the local level is searched, so a parent's fully qualified id is never returned for
	  // this level.
	  Object ret = context.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "FullyQualifiedID");
    if (ret != null)
      return ret.toString();
    else
      return null;
	}

	/**
	 * This gets the unique ID that represents the context for this level of the hierarchy.
	 * <p>This feature is useful if you want to create named variables that are related to the context level.</p>
	 * 
	 * @return The ID for this level of the hierarchy chain
	 */
  public String getContextId() {
    Object ctxID = context.getAttribute("ContextID");
    if (ctxID != null)
      return ctxID.toString();
    else
      return null;
  }

  /**
	 * @param id the string to get
	 * @return the string with the given id stored in the attribute map.
	 */
  public String getString(String id) {
    Object obj = context.getAttribute("lookup");
    // Strings are only read when "lookup" is a map. Any other value there gives null.
    if (obj instanceof Map<?, ?>) {
      Object value = ((Map<?, ?>)obj).get(id);
      if (value != null) {
        return value.toString();
      }
    }
    
    return null;
  }

  /**
   * Gets an object that is stored into the panel level attribute list based on an identifier.
   * 
   * @param id the identifier of the object stored
   * @return An object stored into the panel object list via id, or null if none exists
   */
  public Object getObject(String id) {
    if (id != null) {
      // A missing id or a missing "panel.objects" scope gives null.
      Map<String, Object> map = context.getNamedScope("panel.objects");
      
      if (map != null) {
        return map.get(id);
      }
    }
    
    return null;
  }
  
  /**
   * Places an object that is stored into the panel level attribute list based on an identifier.
   * 
   * @param id the identifier of the object stored
   * @param value the object to associate with the given identifier or null to remove an object from the list
   */
  public void putObject(String id, Object value) {
    // A null value removes the entry. A null id does nothing in either case.
    if (id != null && value != null) {
      // The named scope is created at window level, so objects put here are shared by every
      // context in the window.
      context.createNamedScope(IStyledElementContext.AttributeScope.SCOPE_WINDOW, "panel.objects");
      context.putNamedScopeAttribute("panel.objects", id, value);
    } else if (id != null) {
      Map<String, Object> map = context.getNamedScope("panel.objects");
      
      if (map != null) {
        map.remove(id);
      }
    }
  }
  
  /**
   * Copies the specified content into the user's clipboard.
   * 
   * @param text The content to place in the clipboard
   */
  public void copyText(String text) {
    if (text == null) {
      return;
    }
    StringSelection stringSelection = new StringSelection(text);
    // A null owner is passed, so the clipboard sends no ownership-loss notice.
    Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
    clpbrd.setContents(stringSelection, null);
  }
  
  /**
   * Pastes the current clipboard set within the user's operating system.
   * 
   * @return The paste data in text, or null if none could be located
   */
  public String pasteText() {
    String result = null;
 
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    Transferable contents = clipboard.getContents(null);
    boolean hasTransferableText = (contents != null) && contents.isDataFlavorSupported(DataFlavor.stringFlavor);
 
    if (hasTransferableText) {
      try {
        // Clipboard contents that cannot be read as text give null instead of an error.
        result = (String) contents.getTransferData(DataFlavor.stringFlavor);
      }
      catch (UnsupportedFlavorException | IOException ex) {
        // ignore problems with text
      }
    }
    
    return result;
  }

	/**
	 * Stores off the given string for later use in the current level with the given id.
	 * 
	 * @param id the string id to get later
	 * @param value the value to store
	 */
	public void putString(String id, String value) {
	  // A null id or value is ignored, not stored. Unlike putObject, a null value does not remove
	  // anything.
	  if (id != null && value != null) {
  	  Object obj = context.getAttribute("lookup");
  	  // The map is created at the local scope only when no "lookup" attribute is visible. An
  	  // inherited parent map is written into instead of shadowed.
  	  if (!(obj instanceof Map<?, ?>)) {
  	    obj = new HashMap<String, String>();
  	    context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "lookup", obj);
  	  }
  	  @SuppressWarnings("unchecked")
  	  Map<String, String> strs = (Map<String, String>)obj;
  	  strs.put(id, value);
	  }
	}
	
	/**
	 * The pervious get and put string commands place the items on the element factories scope, which may be visible to the panel and other scripts.
	 * <p>Both the put and get interfaces allow a specific owner identifier (string), that is used as part of the attribute identifier so
	 * other entities that would not be inline with the fully qualified ID value would not be able to fetch the value(s).</p>
	 * 
	 * @param lookupID The unique owner identifier that can be used to identify the instance of an attribute
	 * @param id The identifier of the attribute
	 * @return The string that is associated with the owner identifier and the attribute identifier
	 */
	public String getPrivateString(String lookupID, String id) {
	  // The owner id becomes part of the attribute name. For example, owner "abc" is stored under
	  // "idLookup-abc". Strings with different owners never share a map.
	  Object obj = context.getAttribute("idLookup-" + lookupID);
    if (obj instanceof Map<?, ?>) {
      Object value = ((Map<?, ?>)obj).get(id);
      
      if (value != null) {
        return value.toString();
      }
    }
    return null;
	}
	
	/**
	 * The pervious get and put string commands place the items on the element factories scope, which may be visible to the panel and other scripts.
	 * <p>Both the put and get interfaces allow a specific owner identifier (string), that is used as part of the attribute identifier so
   * other entities that would not be inline with the fully qualified ID value would not be able to fetch the value(s).</p>
   * 
   * @param lookupID The unique owner identifier that can be used to identify the instance of an attribute
   * @param id The identifier of the attribute
   * @param value The string that is associated with the owner identifier and the attribute identifier
	 */
	public void putPrivateString(String lookupID, String id, String value) {
	  if (id != null && value != null) {
      Object obj = context.getAttribute("idLookup-" + lookupID);
      if (!(obj instanceof Map<?, ?>)) {
        obj = new HashMap<String, String>();
        context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "idLookup-" + lookupID, obj);
      }
      @SuppressWarnings("unchecked")
      Map<String, String> strs = (Map<String, String>)obj;
      strs.put(id, value);
    }
	}
	
	/**
	 * This runs the given XPath against the given source.
	 * 
	 * @param expression the XPath expression to run
	 * @param source the context source to run from
	 * @return all the nodes that match the given XPath expression starting from the given source
	 */
	public NodeList runXPath(String expression, Object source) {
	  if (expression == null) {
	    return null;
	  }
	  
    XPathFactory fact = XPathFactory.newInstance();
    XPath path = fact.newXPath();
    try {
      // A namespace resolver is added only when the expression contains a prefix (a ':' after the
      // first character) and the source is a DOM node. It resolves prefixes from the node's own
      // document.
      if (source instanceof Node && expression.indexOf(':') > 0) {
        path.setNamespaceContext(new UniversalNamespaceResolver(source instanceof Document ? (Document)source : ((Node)source).getOwnerDocument()));
      }
      
      // An invalid expression is logged through debug and returns null instead of throwing.
      return (NodeList)path.evaluate(expression, source, XPathConstants.NODESET);
      
    } catch (XPathExpressionException e) {
      debug(e.getMessage());
    }
    
	  return null;
	}
	

	/**
	 * Pauses a thread for a given amount of millis
	 * 
	 * @param time the time to pause for
	 * @return true if the pause happened, false if called on the event dispatch thread
	 * @throws InterruptedException the pause got interrupted
	 */
	public boolean pause(long time) throws InterruptedException {
		// Sleeping on the Swing event thread would freeze the UI, so the call is refused there and
		// returns false.
		if (SwingUtilities.isEventDispatchThread()) {
			return false;
		}
		
		Thread.sleep(time);
		
		return true;
	}
	
	/**
	 * Reads in an XML document.
	 * 
	 * @param file the file to read the XML from, this could be a file, url or string
	 * @return the read XML document
	 */
	public Document parseXML(Object file) {
	  InputStream is = null;
	  try {
	    // Byte input is decoded as UTF-8 and then handled like text.
	    if (file instanceof byte[]) {
	      file = new String((byte[])file, "UTF-8");
	    }
      
	    if (file instanceof File) {
	      is = new FileInputStream((File)file);
      } else if (file instanceof URL) {
	      is = ((URL)file).openStream();
      } else if (file instanceof CharSequence) {
        String fileS = file.toString();
        // Text starting with '<' is parsed as XML content. Text containing a backslash after its
        // first character is taken as a local file path. Anything else is resolved as a
        // panel-relative URL.
        if (fileS.startsWith("<")) {
          DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
          LSParser parser = ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
          // CDATA sections are kept as CDATA nodes, and any sequence that would end one early is
          // split into separate sections.
          parser.getDomConfig().setParameter("cdata-sections", Boolean.TRUE);
          parser.getDomConfig().setParameter("split-cdata-sections", Boolean.TRUE);
          // The external resource resolver is installed on every parser. It is needed for both
          // string and stream input.
          blockExternalResources(ls, parser);
          
          LSInput input = ls.createLSInput();
          input.setStringData(fileS);
          return parser.parse(input);
        } else if (fileS.indexOf('\\') > 0) {
          is = new FileInputStream(new File(fileS));
        } else {
          URL url = ContextUtils.getFromPath(context, fileS);
          if (url != null) {
            is = url.openStream();
          }
        }
      }

	    if (is != null) {
        DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
        LSParser parser = ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
        parser.getDomConfig().setParameter("cdata-sections", Boolean.TRUE);
        parser.getDomConfig().setParameter("split-cdata-sections", Boolean.TRUE);
        blockExternalResources(ls, parser);
        
        LSInput input = ls.createLSInput();
        input.setByteStream(is);
        return parser.parse(input);
      }
    } catch (FileNotFoundException e) {
      debug(e.getMessage());
    } catch (MalformedURLException e) {
      debug(e.getMessage());
    } catch (IOException e) {
      debug(e.getMessage());
    } catch (ClassCastException e) {
      debug(e.getMessage());
    } catch (ClassNotFoundException e) {
      debug(e.getMessage());
    } catch (InstantiationException e) {
      debug(e.getMessage());
    } catch (IllegalAccessException e) {
      debug(e.getMessage());
    } finally {
	    if (is != null) {
	      try {
	        is.close();
	      } catch (Exception ignored) {}
	    }
	  }
    
 	  return null;
	}
	
	/**
	 * Resolves every external resource (DTDs, external entities) to empty content so parsing never loads outside data.
	 */
	private static void blockExternalResources(final DOMImplementationLS ls, LSParser parser) {
	  // Every external DTD or entity request is answered with an empty input, so parsing never
	  // reads from the network or the disk.
	  parser.getDomConfig().setParameter("resource-resolver", new LSResourceResolver() {
	    @Override
	    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
	      LSInput empty = ls.createLSInput();
	      empty.setStringData("");
	      return empty;
	    }
	  });
	}
	
	/**
	 * This method will send a UDP packet to the given host and port with the given data.
	 * 
	 * @param host The host to send the UDP packet to
	 * @param port The port that the UDP packet should be sent to
	 * @param data The data for the packet
	 * @return True if successful, otherwise, false
	 * @throws IOException Thrown if data cannot be sent
	 */
	public boolean sendUDPString(String host, int port, String data) throws IOException
	{
	  if (data == null) {
	    return false;
	  }
	  
	  return sendUDPBytes(host, port, data.getBytes("UTF-8"));
	}
	
	/**
	 * This method will send a UDP packet to the given host and port with the given data.
	 * 
	 * @param host The host to send the UDP packet to
	 * @param port The port that the UDP packet should be sent to
	 * @param data The data for the packet
	 * @return True if successful, otherwise, false
	 * @throws IOException Thrown if data cannot be sent
	 */
	public boolean sendUDPAsBytes(String host, int port, String data) throws IOException
	{
	  if (data == null) {
	    return false;
	  }
	  
	  // Spaces are turned into commas before parsing, so "01 02 0A" and "01,02,0A" are read the
	  // same way.
	  byte[] bytes = StringParseUtils.parseBytes(data.replace(' ', ','));
	  
	  if (bytes != null) {
	    return sendUDPBytes(host, port, bytes);
	  }
	  
	  return false;
	}

  /**
   * This method will send a UDP packet to the given host and port with the given data.
   * 
   * @param host The host to send the UDP packet to
   * @param port The port that the UDP packet should be sent to
   * @param data The data for the packet
   * @return True if successful, otherwise, false
   * @throws IOException Thrown if an IO exception occurs
   */
  public boolean sendUDPBytes(String host, int port, byte[] data) throws IOException
  {
    // Empty or null data sends nothing and returns false. A new socket is opened for every packet.
    if(data == null || data.length == 0) {
      return false;
    }
    
    DatagramPacket dp = new DatagramPacket(data, data.length);
    // The host is trimmed of surrounding spaces before it is resolved.
    dp.setSocketAddress(new InetSocketAddress(host.trim(), port));
    DatagramSocket sender = new DatagramSocket();
    sender.send(dp);
    sender.close();
    return true;
  }
	
	/**
	 * Starts a file upload through the "OGScriptUploadHandler" attribute of the context, if that attribute is an
	 * <code>IUploadHandler</code>.
	 *   
	 *   @param file The file (or path resolved against the panel) to pass to the upload handler, or null.
	 */
	public void upload(final Object file) {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          upload(file);
        }
      });
      return;
    }
    
	  // Nothing happens unless the context has an upload handler. A file that cannot be resolved
	  // is passed on as null.
	  Object uploadHandler = context.getAttribute("OGScriptUploadHandler");
	  if (uploadHandler instanceof IUploadHandler) {
	    File myFile = null;
	    if (file instanceof File) {
	      myFile = (File)file;
	    } else if (file != null) {
	      myFile = ContextUtils.getAsFile(context, file.toString());
	    }
	    ((IUploadHandler)uploadHandler).doFileUpload(myFile, context.getRootContainer() instanceof Component ? (Component)context.getRootContainer() : null);
	  }
	}

	
	/**
	 * Appends the given XML to the container with the given \p id
	 * 
	 * @param id the id to search for
	 * @param content the XML (string or element) to add to the document
	 * 
	 * @return Whether commit was applied to one or more objects
	 * @throws OGLMLException if updating a container fails
	 */
	public boolean appendXml(String id, Object content) throws OGLMLException {
	  return appendXML(id, content);
	}
	
  /**
   * Appends the given XML to the container with the given \p id
   * 
   * @param id the id to search for
   * @param content the XML (string or element) to add to the document
   * 
   * @return Whether commit was applied to one or more objects
   * @throws OGLMLException if updating a container fails
   */
  public boolean appendXML(String id, Object content) throws OGLMLException {
    return setOrAppendXML(id, content, false);
  }

  /**
   * Sets the given XML to the container with the given \p id
   * 
   * @param id the id to search for
   * @param content the XML (string or element) to set in the document
   * 
   * @return Whether commit was applied to one or more objects
   * @throws OGLMLException if updating a container fails
   */
  public boolean setXml(String id, Object content) throws OGLMLException {
    return setXML(id, content);
  }
  
  /**
   * Sets the given XML to the container with the given \p id
   * 
   * @param id the id to search for
   * @param content the XML (string or element) to set in the document
   * 
   * @return Whether commit was applied to one or more objects
   * @throws OGLMLException if updating a container fails
   */
  public boolean setXML(String id, Object content) throws OGLMLException {
    return setOrAppendXML(id, content, true);
  }
  
  /**
   * Uses the viewport of the parent to scroll to the component that matches the provided id
   * 
   * @param id the id of the component to scroll to
   */
  public void scrollTo(final String id) {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          scrollTo(id);
        }
      });
      return;
    }
    
    Component[] comps = getComponentsById(id);
    
    if (comps != null) {
      Component parent;
      for (Component comp : comps) {
        parent = comp.getParent();
        // The nearest enclosing viewport is found. Components outside a scroll pane are skipped.
        while (parent != null && !(parent instanceof JViewport)) {
          parent = parent.getParent();
        }
        if (parent != null) {
          // The component's position is converted into the coordinates of the scrolled view, then
          // used as the new view position, which brings its upper left corner to the top left of
          // the viewport.
          Point pt = SwingUtilities.convertPoint(comp.getParent(), comp.getLocation(), ((JViewport)parent).getView());
          ((JViewport)parent).setViewPosition(new Point(pt.x, pt.y));
        }
      }
    }
  }
  
  /**
   * Sets or appends XML content on all containers with the given id.
   * 
   * @param id the id to search for
   * @param content the XML as a string or element
   * @param replace true to replace the content, false to append
   * @return Whether commit was applied to one or more objects
   * @throws OGLMLException if updating a container fails
   */
  public boolean setOrAppendXML(String id, Object content, boolean replace) throws OGLMLException {
    String text = null;
	  Element elem = null;
	  if (content instanceof CharSequence) {
	    text = content.toString();
	  } else if (content instanceof Element) {
	    elem = (Element)content;
	  } else {
	    // Content that is neither text nor a DOM element is ignored and returns false.
	    return false;
	  }
	  
	  boolean ret = false;
	  Object[] objs = getAllById(id);
	  
	  if(objs != null) {
	  for (int i = 0; i < objs.length; i++) {
	    IReloadAndChangeContentContainer reloadable = null;
	    // A matching object may be the container itself, or a Swing component carrying the
	    // container in its "rebuilder" client property.
	    if (objs[i] instanceof IReloadAndChangeContentContainer) {
	      reloadable = (IReloadAndChangeContentContainer)objs[i];
	    } else if (objs[i] instanceof JComponent) {
	      Object toCheck = ((JComponent)objs[i]).getClientProperty("rebuilder");
	      if (toCheck instanceof IReloadAndChangeContentContainer) {
	        reloadable = (IReloadAndChangeContentContainer)toCheck;
	      }
	    }
	    
	    if (reloadable != null) {
	      if (text != null) {
	        if (replace) {
	          // The result is true if at least one container accepted the change. The || form
	          // still applies the change to every remaining container after the first success.
	          ret = reloadable.setXml(text) || ret;
	        } else {
	          ret = reloadable.append(text) || ret;
	        }
	      } else if (elem != null) {
	        if (replace) {
	          ret = reloadable.setXml(elem) || ret;
	        } else {
	          ret = reloadable.append(elem) || ret;
	        }
	      }
	    }
	  }
	  }
	  
	  return ret;
	}
  

	/**
	 * Modifies the style associated with the component with the specified id
	 * 
	 * @param id The identifier of the component to modify
	 * @param newStyle The new style to apply to the component
	 */
	public void setStyle(final String id, final String newStyle)
	{
	  if (newStyle == null || id == null) {
	    return;
	  }
	  
	  if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          setStyle(id, newStyle);
        }
      });
      return;
    }
	  
	  String styleToUse = newStyle;
	  // The style is wrapped in angle brackets when they are missing. For example, "bg#FF0000"
	  // becomes "<bg#FF0000>", the form the formatter expects.
	  if (!styleToUse.startsWith("<")) {
	    styleToUse = "<" + styleToUse;
	  }
    if (!styleToUse.endsWith(">")) {
      styleToUse = styleToUse + ">";
    }
	  
    Component[] col = getComponentsById(id);
    
    if (col != null && col.length > 0) {
      for (Component comp : col) {
        // Each component is styled with the formatter of the context that built it, so nested
        // panels keep their own style rules.
        getContextForComponent(comp).getControlFormatter().formatControl(styleToUse, comp);
        comp.repaint();
      }
    }
	}
	
	
	private IStyledElementContext getContextForComponent(Component comp) {
    while(comp != null) {
      if (comp instanceof JComponent) {
        JComponent jC = (JComponent)comp;
        // The nearest ancestor carrying a "populatedContext" property decides the context. If
        // there is none, this object's own context is used.
        Object ctx = jC.getClientProperty("populatedContext");
        if (ctx instanceof IStyledElementContext) {
          return (IStyledElementContext)ctx;
        }
      }
      comp = comp.getParent();
    }
    
    return context;
  }
	
  /**
   * Rename the component with the specified id with the given name.
   * 
   * @param id The identifier of the component to modify
   * @param newName The new name to apply against the component, if this includes formatting information and the name of the component
   *        can support in-line format changes, the appearance will also change.
   */
  public void rename(final String id, final String newName) {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          rename(id, newName);
        }
      });
      return;
    }
    
    Component[] col = getComponentsById(id);
    
    if (col != null && col.length > 0) {
      String namePart = null, stylePart = null;
      
      // Formatting markup in the new name is also applied as a style, while the text shown has the
      // markup removed.
      if (newName != null && context.getControlFormatter().containsFormatting(newName)) {
        stylePart = newName;
      }
      namePart = context.getControlFormatter().removeFormatInfo(newName);
      
      for (Component comp : col) {
        if (comp instanceof AbstractButton) {
          ((AbstractButton)comp).setText(namePart);
        } else if (comp instanceof JLabel) {
          ((JLabel)comp).setText(namePart);
        } else if (comp instanceof JEditorPane) {
          ((JEditorPane)comp).setText(namePart);
        } 
        if (comp instanceof JComponent) {
          Object obj = ((JComponent)comp).getClientProperty(BalloonTipControl.PROP_BALLOON_TIP_CONTROL);
          if (obj instanceof BalloonTipControl) {
            // only set the name if change isn't locked (the title will remain locked on the component until it is manually unlocked)
            if (!((BalloonTipControl)obj).isTitleLocked()) {
              ((BalloonTipControl)obj).setTitle(namePart);
            }
          }
        }
        
        JTabbedPane tpComp = null;
        Component tComp = null;
        if (comp.getParent() instanceof JTabbedPane) {
          tComp = comp;
          tpComp = (JTabbedPane)comp.getParent();
        } else if (comp.getParent() instanceof JViewport && comp.getParent().getParent().getParent() instanceof JTabbedPane) {
          tComp = comp.getParent().getParent();
          tpComp = (JTabbedPane)comp.getParent().getParent().getParent();
        }
        if (tpComp != null) {
          // The tab title changes together with the component text, so a component shown as a tab
          // keeps a matching label.
          tpComp.setTitleAt(tpComp.indexOfComponent(tComp), namePart);
        }
        if (stylePart != null && comp instanceof Component) {
          context.getControlFormatter().formatControl(stylePart, comp);
        }
      }
    }
  }
  
  /** A mechanism to ensure there is only one thread created within a given context */
  private static Object creationMutex = new Object();
  
  /**
   * Static method to ensrure that there is only a single thread handler for a given attribute key.
   * 
   * @param context The contxt to use for updating the thread queue
   * @param attributeName The attribute name to fetch and use for fetching or haying a thread queue created
   * @return The thread queue that is attached to the attribute key, or null if the context is closed
   */
  public static PeriodicQueueThread getQueueThread(final IStyledElementContext context, final String attributeName) {
    // A closed context yields null. The callers below use the result without checking it, so they
    // rely on the context being open.
    if (context.isClosed()) {
      return null;
    }
    
    // The mutex is static, so creation is serialised across every context. Two callers can never
    // install two queues under the same key at once.
    synchronized (creationMutex) {
      Object queue = context.getAttribute(attributeName);
      // A queue stored under this key is reused unless it has been closed. This lets one window
      // share one FTP or async queue across all OGScriptCommands instances.
      if (!(queue instanceof PeriodicQueueThread) || ((PeriodicQueueThread)queue).isClosed()) {
        // The new queue runs on a single thread, so tasks given to it run strictly one at a time
        // in submission order.
        queue = new PeriodicQueueThread(new QueueThread(attributeName + " Thread", 1, true));
        final PeriodicQueueThread toClose = (PeriodicQueueThread)queue;
        // The queue is closed together with the window scope, so it does not outlive the panel
        // that created it.
        context.addElementToCleanUp(IStyledElementContext.AttributeScope.SCOPE_WINDOW, new IMustBeClosed() {
          @Override
          public void close() {
            toClose.close();
          }
        });
        context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, attributeName, queue);
      }
      return (PeriodicQueueThread)queue;
    }
    
  }
  
  /**
   * This method will download the given file over FTP on a background thread and invoke the callback when the
   * transfer has been completed.
   * 
   * @param host Site address to initiate the FTP request
   * @param port Port the FTP request should be sent to
   * @param user The user name to use in the FTP request
   * @param password The password to use with the user name for the FTP request
   * @param srcPath The path of the folder/directory on the server that holds the file
   * @param srcName The name of the file to download
   * @param binary Whether to apply a binary mode transfer
   * @param dst The destination file or folder, or null to receive the content as bytes
   * @param callback The callback to be performed once the FTP operation has completed
   */
  public void asyncFTPGet(final String host, final int port, final String user, final String password, final String srcPath, final String srcName, final boolean binary, final Object dst, final Function callback)
  {
    // The queue is fetched once and cached. If the window later closes it, this field still points
    // to the closed queue.
    if (ftpThread == null) {
      ftpThread = getQueueThread(context, KEY_FTP_QUEUE);
    }
    
    // Calls made from the FTP thread itself are dropped rather than queued, so a callback running
    // there cannot start another async FTP operation on this object.
    if (!ftpThread.isInQueueThread()) {
      ftpThread.invokeLater(new IPeriodicRunnable() {
        @Override
        public long run() {
          final FTPResponse ftpResp = ftpGet(host, port, user, password, srcPath, srcName, binary, dst);
          // A null response means the context closed before the transfer, and the callback is not
          // run at all in that case.
          if (callback != null && ftpResp != null) {
            SwingUtilities.invokeLater(new Runnable() {
              ScriptableObject scope = null;
              @Override
              public void run() {
                Context cx = Context.enter();
                if (scope == null) {
                  scope = new SimpleSubScope(context);
                }
                // Primitive wrapping is turned off so the boolean and other plain values reach the
                // script as script primitives, not as wrapped Java objects.
                cx.getWrapFactory().setJavaPrimitiveWrap(false);
                try {
                  // The callback receives three arguments: the success flag, the data (the byte
                  // array or the destination file), and the exception or null.
                  callback.call(cx, scope, null, new Object[] {ftpResp.success, ftpResp.data, ftpResp.ex});
                } finally {
                  Context.exit();
                }
              }
            });
          }
          // Returning -1 from the periodic runnable means the task runs once and is not
          // rescheduled.
          return -1;
        }
      }, 0);
    }
  }
  
  /**
   * This method will list the files of the given FTP folder on a background thread and invoke the callback when
   * the listing has been completed.
   * 
   * @param host Site address to initiate the FTP request
   * @param port Port the FTP request should be sent to
   * @param user The user name to use in the FTP request
   * @param password The password to use with the user name for the FTP request
   * @param srcPath The path of the folder/directory to list
   * @param callback The callback to be performed once the FTP operation has completed
   */
  public void asyncFTPListFiles(final String host, final int port, final String user, final String password, final String srcPath, final Function callback) 
  {
    asyncFTPListFiles(host, port, user, password, srcPath, null, callback);
  }
  
  /**
   * This method will list the files of the given FTP folder on a background thread and invoke the callback when
   * the listing has been completed.
   * 
   * @param host Site address to initiate the FTP request
   * @param port Port the FTP request should be sent to
   * @param user The user name to use in the FTP request
   * @param password The password to use with the user name for the FTP request
   * @param srcPath The path of the folder/directory to list
   * @param nameFilter The name or filter of the files to list, or blank to list all files in the folder
   * @param callback The callback to be performed once the FTP operation has completed
   */
  public void asyncFTPListFiles(final String host, final int port, final String user, final String password, final String srcPath, final String nameFilter, final Function callback) 
  {
    if (ftpThread == null) {
      ftpThread = getQueueThread(context, KEY_FTP_QUEUE);
    }
    
    if (!ftpThread.isInQueueThread()) {
      ftpThread.invokeLater(new IPeriodicRunnable() {
        @Override
        public long run() {
          boolean success = false;
          FTPFile[] ftpResp = null;
          Exception ex = null;
          
          try
          {
            ftpResp = ftpListFiles(host, port, user, password, srcPath, nameFilter);
            success = ftpResp != null;
          } catch (SocketException e) {
            ex = e;
          } catch (IOException e) {
            ex = e;
          }
          
          // Unlike asyncFTPGet, this callback also runs on failure. success is false and either
          // the exception or a null file list is passed.
          if (callback != null) {
            final boolean fSuccess = success;
            final FTPFile[] files = ftpResp;
            final Exception fEx = ex;
            SwingUtilities.invokeLater(new Runnable() {
              ScriptableObject scope = null;
              
              @Override
              public void run() {
                Context cx = Context.enter();
                if (scope == null) {
                  scope = new SimpleSubScope(context);
                }
                cx.getWrapFactory().setJavaPrimitiveWrap(false);
                try {
                  callback.call(cx, scope, null, new Object[] {fSuccess, files, fEx});
                } finally {
                  Context.exit();
                }
              }
            });
          }
          return -1;
        }
      }, 0);
    }
  }
  
  /**
   * This method lists the files of the given folder on an FTP server.
   * 
   * @param host Site address to initiate the FTP request
   * @param port Port the FTP request should be sent to
   * @param user The user name to use in the FTP request
   * @param password The password to use with the user name for the FTP request
   * @param dst The path of the folder/directory to list
   * @return Various files that can be found within the context of the provided parameters, or null if closed or the login failed
   * @throws IOException Thrown if the read operation had a failure
   * @throws SocketException Thrown if the socket cannot be connected or opened
   */
  public FTPFile[] ftpListFiles(final String host, final int port, final String user, final String password, final String dst) throws SocketException, IOException 
  {
    return ftpListFiles(host, port, user, password, dst, null);
  }
  
  /**
   * This method lists the files of the given folder on an FTP server.
   * 
   * @param host Site address to initiate the FTP request
   * @param port Port the FTP request should be sent to
   * @param user The user name to use in the FTP request
   * @param password The password to use with the user name for the FTP request
   * @param dst The path of the folder/directory to list
   * @param name The name or filter of the files to list, or blank for the listing of all files and folders
   * @return Various files that can be found within the context of the provided parameters, or null if closed or the login failed
   * @throws IOException Thrown if the read operation had a failure
   * @throws SocketException Thrown if the socket cannot be connected or opened
   */
  public FTPFile[] ftpListFiles(final String host, final int port, final String user, final String password, final String dst, final String name) throws SocketException, IOException
  {
    if (isClosed()) {
      return null;
    }
    
    FTPClient client = new FTPClient();
    try {
      // The data timeout is 60000 ms, and the 1024 * 1024 buffer is 1 MiB. The buffer size is set
      // after connecting.
      client.setDataTimeout(60000); // we should wait up to 60 seconds to receive data
      client.connect(host, port);
      client.setBufferSize(1024 * 1024); // 1mb buffer

      // enter passive mode immediately
      client.enterLocalPassiveMode();

      // A rejected login returns null, not an exception, so callers cannot tell a failed login
      // from a closed context.
      if (!client.login(user, password)) { 
        return null;
      } 
      
      
      String useDestPath = dst;
      // A folder path is given a trailing '/' before changing into it. For example, "pub" becomes
      // "pub/". A filtered listing then lists the name alone in that folder.
      if (dst != null && !dst.isEmpty()) {
        if (!useDestPath.endsWith("/")) {
        	useDestPath += "/";
        }
        if (!client.changeWorkingDirectory(useDestPath)) {
          throw new IOException("Unable to change working directory to " + useDestPath);
        }
      }
      
      
      if (name == null || name.isEmpty()) {
        return client.listFiles();
      } else {
        return client.listFiles(name);
      }
    } finally {
      // The connection is always dropped, even after a successful listing. Errors while
      // disconnecting are ignored so they do not hide the real result.
      try {
        client.disconnect();
      } catch (Exception ignored) {}
    }
  }
  
  
  /**
   * Downloads a file over FTP.
   * 
   * @param host Site address to initiate the FTP request
   * @param port Port the FTP request should be sent to
   * @param user The user name to use in the FTP request
   * @param password The password to use with the user name for the FTP request
   * @param srcPath The path of the folder/directory on the server that holds the file
   * @param srcName The name of the file to download
   * @param binary Whether to apply a binary mode transfer
   * @param dst The destination file or folder, or null to receive the content as bytes
   * @return The result of the transfer, or null if the context is closed
   */
  public FTPResponse ftpGet(final String host, final int port, final String user, final String password, final String srcPath, final String srcName, final boolean binary, final Object dst)
  {
    if (isClosed()) {
      return null;
    }
    boolean success = false;
    File destination = null;
    OutputStream os = null;
    Exception exception = null;
    byte[] retBytes = null;

    FTPClient client = new FTPClient();
    try {
      if (dst instanceof File) {
        destination = (File)dst;
      } else if (dst instanceof CharSequence) {
        destination = ContextUtils.getAsFile(context, dst.toString());
        // When the path cannot be resolved against the panel, it is used as a plain local path.
        // The context is checked again first because resolution can fail simply because the panel
        // closed meanwhile.
        if (destination == null) {
          if (isClosed()) {
            return null;
          }
          destination = new File((String)dst);
        }
      }
      
      if (destination != null) {
        // A directory destination receives a file named after the remote file.
        if (destination.isDirectory()) {
          destination = new File(destination, srcName);
        }
        // The local file is opened, and so truncated, before the connection is made. A failed
        // login or transfer can therefore leave an empty file behind.
        os = new FileOutputStream(destination);
      } else {
        // With no destination, the content is collected in memory and returned as bytes in
        // FTPResponse.data.
        os = new ByteArrayOutputStream();
      }

      client.setDataTimeout(60000); // we should wait up to 60 seconds to receive data
      client.connect(host, port);
      client.setBufferSize(1024 * 1024); // 1mb buffer

      // enter passive mode immediately
      client.enterLocalPassiveMode();
      
      client.setCopyStreamListener(new CopyStreamListener() {
        public void bytesTransferred(CopyStreamEvent event) {
          // nothing to do
        }
        public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
          CopyStreamEvent event = new CopyStreamEvent(client, totalBytesTransferred, bytesTransferred, streamSize);
          // Each progress update replaces the window-scoped attribute. Listeners on
          // KEY_FTP_PROGRESS_ATTRIBUTE see the running byte count.
          context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, KEY_FTP_PROGRESS_ATTRIBUTE, event, true);
        }
      });

      // A rejected login is not an error here: success stays false and no exception is recorded,
      // unlike ftp() which throws.
      if (client.login(user, password)) {
        String useDestPath = srcPath;
        if (srcPath != null && !srcPath.isEmpty()) {
          if (!useDestPath.endsWith("/")) {
            useDestPath += "/";
          }
          if (!client.changeWorkingDirectory(useDestPath)) {
            throw new IOException("Unable to change working directory to " + useDestPath);
          }
        }
        
        if (binary)
          client.setFileType(FTPClient.BINARY_FILE_TYPE);
        else
          client.setFileType(FTPClient.ASCII_FILE_TYPE);

        success = client.retrieveFile(srcName, os);
        if (os instanceof ByteArrayOutputStream) {
          retBytes = ((ByteArrayOutputStream)os).toByteArray();
        }
        // The stream is closed and cleared inside the try so that the finally block does not close
        // it twice.
        os.close();
        os = null;
      }
    } catch (Exception e) {
      exception = e;
    } finally {
      try {
        client.disconnect();
      } catch (Exception ignored) {
      }
      if (os != null)
        try {
          os.close();
        } catch (Exception ignored) {
        }
    }
    
    FTPResponse resp = new FTPResponse();
    // data is the in-memory bytes when no destination was given, otherwise the destination file
    // (set even when the transfer failed).
    resp.data = retBytes != null ? retBytes : destination;
    resp.ex = exception;
    resp.success = success;
    
    return resp;
    
  }
  
  /**
   * This method will FTP the provided src (either a Java file handler, or a String path) to the given DST (path and name)
   * on a background thread and invoke the callback when the transfer has been completed.
   * 
   * @param host Site address to initiate the FTP request
   * @param port Port the FTP request should be sent to
   * @param user The user name to use in the FTP request
   * @param password The password to use with the user name for the FTP request
   * @param dst The absolute path to the folder/directory to store the file content
   * @param name The name to use for the file upload.
   * @param binary Whether to apply a binary mode transfer
   * @param src The source file that is to be written onto the destination
   * @param callback The callback to be performed once the FTP operation has completed
   */
  public void asyncFTP(final String host, final int port, final String user, final String password, final String dst, final String name, final boolean binary, final Object src, final Function callback)
  {
    if (ftpThread == null) {
      ftpThread = getQueueThread(context, KEY_FTP_QUEUE);
    }
    
    if (!ftpThread.isInQueueThread()) {
      ftpThread.invokeLater(new IPeriodicRunnable() {
        @Override
        public long run() {
          FTPResponse resp = ftp(host, port, user, password, dst, name, binary, src);
          if (callback != null && resp != null) {
            SwingUtilities.invokeLater(new Runnable() {
              ScriptableObject scope = null;
              @Override
              public void run() {
                Context cx = Context.enter();
                if (scope == null) {
                  scope = new SimpleSubScope(context);
                }
                cx.getWrapFactory().setJavaPrimitiveWrap(false);
                try {
                  callback.call(cx, scope, null, new Object[] {resp.success, resp.data, resp.ex});
                } finally {
                  Context.exit();
                }
              }
            });
          }
          return -1;
        }
      }, 0);
    }
  }
  
  
  /**
   * This method will FTP the provided src (either a Java file handler, or a String path) to the given DST (path and name).
   * 
   * @param host Site address to initiate the FTP request
   * @param port Port the FTP request should be sent to
   * @param user The user name to use in the FTP request
   * @param password The password to use with the user name for the FTP request
   * @param dst The absolute path to the folder/directory to store the file content
   * @param name The name to use for the file upload.
   * @param binary Whether to apply a binary mode transfer
   * @param src The source file that is to be written onto the destination
   * @return The result of the transfer, or null if the context is closed
   */
  public FTPResponse ftp(final String host, final int port, final String user, final String password, final String dst, final String name, final boolean binary, final Object src)
  {
    if (isClosed()) {
      return null;
    }
    
    boolean success = false;
    Exception exception = null;
    // get source file
    File sourceFile = null;
    if (src instanceof File) {
      sourceFile = (File)src;
    } else if (src instanceof CharSequence) {
      sourceFile = ContextUtils.getAsFile(context, src.toString());
      if (sourceFile == null) {
        if (isClosed()) {
          return null;
        }
        sourceFile = new File((String)src);
      }
    }
    
    // Nothing is sent for a missing file or a directory. The response then has success false and
    // no exception.
    if (sourceFile != null && !sourceFile.isDirectory() && sourceFile.exists()) {
      FTPClient client = new FTPClient();
      FileInputStream fis = null;
      try {
        client.setDataTimeout(60000); // we should wait up to 60 seconds to receive data
        client.connect(host, port);
        client.setBufferSize(1024 * 1024); // 1mb buffer

        // enter passive mode immediately
        client.enterLocalPassiveMode();
        
        client.setCopyStreamListener(new CopyStreamListener() {
          public void bytesTransferred(CopyStreamEvent event) {
            // nothing to do
          }
          public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
            CopyStreamEvent event = new CopyStreamEvent(client, totalBytesTransferred, bytesTransferred, streamSize);
            context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, KEY_FTP_PROGRESS_ATTRIBUTE, event, true);
          }
        });

        if (!client.login(user, password)) { 
          throw new IOException("Unable to login to " + host + " with username " + user);
        } 
        
        
        String useDestPath = dst;
        if (dst != null && !dst.isEmpty()) {
          if (!useDestPath.endsWith("/")) {
            useDestPath += "/";
          }
          if (!client.changeWorkingDirectory(useDestPath)) {
            throw new IOException("Unable to change working directory for " + host + " to " + useDestPath);
          }
        }
        
        if (binary)
          client.setFileType(FTPClient.BINARY_FILE_TYPE);
        else
          client.setFileType(FTPClient.ASCII_FILE_TYPE);

        
        fis = new FileInputStream(sourceFile);
        // The remote name defaults to the local file name when name is null or empty.
        success = client.storeFile(name != null && !name.isEmpty() ? name : sourceFile.getName(), fis);
        
      } catch (Exception e) {
        exception = e;
      } finally {
        try {
          client.disconnect();
        } catch (Exception ignored) {}
        if (fis != null)
          try {fis.close();} catch (Exception ignored) {}
      }
      
    }
    
    FTPResponse resp = new FTPResponse();
    resp.success = success;
    // data echoes the original src argument, not the resolved File.
    resp.data = src;
    resp.ex = exception;
    
    return resp;
  }
  
  
  
	/**
	 * This method allows you to run in an asynchronous manner.
	 * 
	 * <p><blockquote><pre>
	 * ogscript.asyncExec(function()
	 * {
	 *   // do some work
	 * });
	 * </pre></blockquote></p>
	 * 
	 * @param callback the callback to execute
	 */
  public void asyncExec(final Object callback) {
    asyncExec(callback, 0);
  }

	/**
	 * This method allows you to run in an asynchronous manner.
   * 
   * <p><blockquote><pre>
   * ogscript.asyncExec(function()
   * {
   *   // do some work
   * }, 3000);
   * </pre></blockquote></p>
   * 
   * @param callback the callback to execute
   * @param delay The delay to apply to the given callback call
   */
  public void asyncExec(final Object callback, final long delay) {
    if (asyncExecThreads == null) {
      asyncExecThreads = getQueueThread(context, KEY_ASYNC_QUEUE);
    }
    
    // The delay becomes an absolute start time in milliseconds. Zero or a negative delay runs as
    // soon as the queue is free. For example, a delay of 3000 runs about three seconds after the
    // call.
    asyncExecThreads.invokeLater(new IPeriodicRunnable() {
      ScriptableObject scope = null;
      @Override
      public long run() {
        // Rhino functions run directly on the async queue thread. JavaFX page objects are instead
        // passed to the page's runCallback on the JavaFX application thread. Any other type does
        // nothing.
        if (callback instanceof Function) {
          Context cx = Context.enter();
          if (scope == null) {
            scope = new SimpleSubScope(context);
          }
          cx.getWrapFactory().setJavaPrimitiveWrap(false);
          try {
            ((Function)callback).call(cx, scope, null, new Object[0]);
          } catch(StackOverflowError e) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            e.printStackTrace(ps);
            
            String funcName = null;
            Scriptable parentScope = ((Function)callback).getParentScope();
            // To report a stack overflow, the name under which the function is stored in its
            // parent scope is looked up, so its source can be printed. If it is not found there,
            // the function object itself is printed.
            for(Object o : parentScope.getIds()) {
              if(parentScope.get(o.toString(), parentScope) == callback) {
                funcName = o.toString();
              }
            }
            
            Object source = null;
            if (funcName != null) {
              source = cx.evaluateString((Function)callback, funcName + ".toSource();", "", 1, null);
            } else {
              source = callback;
            }
            debug("STACK OVERFLOW IN : " + source + "\n\n" + baos.toString());
            // The error is rethrown after logging, so the queue thread still sees the overflow.
            throw e;
          } finally {
            Context.exit();
          }
        } else if (callback instanceof JSObject) {
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              // The web engine is read on the JavaFX thread because JavaFX objects may only be
              // touched there. Without a "web" attribute, the callback is silently dropped.
              WebEngine engine = (WebEngine)context.getAttribute("web");
              
              if (engine != null) {
                JSObject jsobj = (JSObject) engine.executeScript("window");
                jsobj.call("runCallback", callback);
              }
            }
          });
        }
        return -1;
      }
    }, delay > 0 ? System.currentTimeMillis() + delay : 0);
    
  }
  



  
	/**
	 * Posts the given data to the provided URL and calls the \p callback with the 
	 * string result of the return data from the HTTP connection. 
	 * 
   * <p>Example</p>
   * <p><blockquote><pre>
   * ogscript.asyncPost("http://localhost", "test data", function() {
   *   // do something with the xhr data
   * });
   * </pre></blockquote></p>
   * 
	 * @param urlStr the url to post to
	 * @param data the data to post
	 * @param callback the method to call with the resulting data (called in the event dispatch thread)
	 */
  public void asyncPost(final String urlStr, final String data, final Function callback) {
    asyncPost(urlStr, data, callback, false);
  }

	/**
	 * Posts the given data to the provided URL and calls the \p callback with the 
	 * string result of the return data from the HTTP connection. 
	 * 
   * <p>Example</p>
   * <p><blockquote><pre>
   * ogscript.asyncPost("http://localhost", "test data", function() {
   *   // do something with the xhr data
   * });
   * </pre></blockquote></p>
   * 
   * Example returning an object with all the information from the connection about the HTTP response:
   * <p><blockquote><pre>
   * ogscript.asyncPost("http://localhost", "test data", function() {
   *   // do something with the xhr data
   * }, true);
   * </pre></blockquote></p>
   * 
	 * @param urlStr the url to post to
	 * @param data the data to post
	 * @param callback the method to call with the resulting data (called in the event dispatch thread)
	 * @param includeResponse whether to pass an object with the whole HTTP response instead of only the data
	 */
	public void asyncPost(final String urlStr, final String data, final Function callback, final boolean includeResponse) {
	  // When called from any other thread, the whole call is requeued onto the async post queue
	  // and this call returns at once. The real work happens on the second pass, inside the queue
	  // thread.
	  if (!asyncPostQueue.isInQueueThread()) {
	    asyncPostQueue.invokeLater(new Runnable() {
        @Override
        public void run() {
          asyncPost(urlStr, data, callback, includeResponse);
        }
	    });
	    return;
	  }
	  
		// A Rhino Context is entered for the duration of the request because http builds script
		// objects when includeResponse is true. The matching exit is in the finally block.
		org.mozilla.javascript.Context.enter();
		
		try {
		  final Object result = post(urlStr, data, includeResponse);
		  
		  if (callback != null) {
		    // The callback always runs on the Swing event thread, never on the queue thread,
		    // whatever the result. A null result is passed through to the callback.
		    SwingUtilities.invokeLater(new Runnable() {
          ScriptableObject scope = null;
          @Override
          public void run() {
            Context cx = Context.enter();
            if (scope == null) {
              scope = new SimpleSubScope(context);
            }
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            try {
              callback.call(cx, scope, null, new Object[] {result});
            } finally {
              Context.exit();
            }
          }
        });
		  }
		} finally {
		  org.mozilla.javascript.Context.exit();
		}
	}

	
	/**
	 * Returns whether the given timer id is still running.  A timer that is either ticking or waiting to become ticking
	 * would qualify as <em>RUNNING</em>.
	 * 
	 * @param id the timer id to check against
	 * @return True if the timer is either ticking or waiting to tick, otherwise, false
	 */
	public boolean isTimerRunning(String id) {
	  ICountingTimer timer = getTimerManager().getTimer(id);
	  
	  if (timer != null && timer.isRunning()) {
	    return true;
	  }
	  
	  return false;
	}
	
	/**
	 * Installs the given timer in the system.  The return is the timer that should be globally accessible.  The callbacks to the 
	 * task are done in the swing event-dispatch thread.
	 * 
	 * @param id The identifier of the timer task
	 * @param repeat Whether the task runs on a regular basis
	 * @param delay The starting delay for the task
	 * @param rate The normal frequency to apply between executions
	 * @param task The task to perform when the timer fires
	 * @return The installed timer
	 */
	public ICountingTimer installTimer(String id, boolean repeat, long delay, long rate, Function task) {
	  return installTimer(id, repeat, delay, rate, false, task);
	}


  /**
   * Installs the given timer in the system.  The return is the timer that should be globally accessible.
   * 
   * @param id The identifier of the timer task
   * @param repeat Whether this timer should jump start at the first frequency or should this timer task runs on a regualar basis
   * @param delay The starting delay for the task
   * @param rate The normal frequency to apply between executions
   * @param executeInTimer False to use the Java Swing thread, while, true to use the timer task thread
   * @param task The task to perform when the timer fires
   * @return The installed timer
   */
  public ICountingTimer installTimer(final String id, final boolean repeat, long delay, long rate, boolean executeInTimer, final Function task) {    
    ScriptRunnable script = new ScriptRunnable(context) {
      ScriptableObject scope = null;
      @Override
      public Object run() {
        // One-shot timers remove themselves before running the task, so a task that reinstalls the
        // same id creates a new timer and is not destroyed afterwards.
        if (!repeat) {
          OGScriptCommands.this.getTimerManager().destroyTimer(id);
        }
        Context cx = org.mozilla.javascript.Context.enter();
        if (scope == null) {
          scope = new SimpleSubScope(oglmlContext);
        }
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        try {
          
          // The task's return value is passed back only for repeating timers. One-shot timers
          // always return false.
          Object result = task.call(cx, scope, thisObj instanceof Scriptable ? (Scriptable)thisObj : null, new Object[0]);
          if (repeat) {
            return result;
          }
          return false;
        } catch (RuntimeException ex) {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          ex.printStackTrace(pw);
          
          OGScriptCommands.this.debug(sw.toString());
          throw ex;
        } finally {
          org.mozilla.javascript.Context.exit();
        }
      }
    };

    // createTimer is given the id, so installing an id that already exists goes through the
    // manager's handling of that id.
    ICountingTimer timer = getTimerManager().createTimer(id, rate, null, false);
    timer.setExecuteTasksInTimerThread(executeInTimer);
    timer.addTask(script);
    
    // A start delay is only honoured by CountingTimer. Other timer types start at once and ignore
    // delay.
    if (delay > 0 && timer instanceof CountingTimer) {
      ((CountingTimer)timer).startTimer(false, delay);
    } else {
      timer.startTimer(false);
    }

    return timer;
  }
	


  /**
	 * Cancels the given timer by the id
	 * 
	 * @param id the timer to cancel
	 */
	public void cancelTimer(String id) {
	  getTimerManager().destroyTimer(id);
	}

	/**
	 * Posts the given data to the provided URL and returns the result of the return data from the HTTP connection. 
	 * 
   * <p>Example</p>
   * <p><blockquote><pre>
   * var myPostData = ogscript.post("http://localhost", "test data");
   * </pre></blockquote></p>
   * 
	 * @param urlStr the url to post to
	 * @param data the data to post
	 * @return the string result of the post request
	 */  
  public Object post(final String urlStr, final String data) {
	  return post(urlStr, data, false);
	}
	
  /**
   * Posts the given data to the provided URL and returns the result of the return data from the HTTP connection. 
   * 
   * <p>Example</p>
   * <p><blockquote><pre>
   * var myPostData = ogscript.post("http://localhost", "test data", true);
   * 
   * if (myPostData.responseCode == 200) {
   *   debug(myPostData.value);
   * }
   * </pre></blockquote></p>
   * 
   * @param urlStr the url to post to
   * @param data the data to post
   * @param includeResponse Whether to return an object with the whole HTTP response, not just the data
   * @return the string result of the post request
   */  
  public Object post(final String urlStr, final String data, final boolean includeResponse) {
	  // A null body turns the request into a GET. Any non-null string, even an empty one, makes it
	  // a POST.
	  String method = data == null ? "GET" : "POST";
	  // try to set content-type header
	  String contentType = null;
	  // use content-type if given for what should be sent
	  if (data != null && data.startsWith("<?xml") && data.endsWith(">")) {
	    // this might be xml
	    contentType = "text/xml";
	  }
	  return http(urlStr, method, contentType, data, includeResponse);
	}
	
		
  /**
   * Contacts the given URL using the provided HTTP \p method and \p data, and then passes the result of the HTTP call to the callback.
   * 
   * @param urlStr The HTTP URL endpoint
   * @param method The method that should be used for the HTTP call (GET, POST, PUT, etc).
   * @param reqContentType The request content type, or a map of request headers
   * @param data The data to write to the stream or null to ensure the stream is never opened. <strong>A blank string will not prevent the stream from opening.</strong>
   * @param callback The callback that should be executed once the HTTP call has completed its work
   */
  public void asyncHTTP(final String urlStr, final String method, final Object reqContentType, final Object data, final Function callback) {
    asyncHTTP(urlStr, method, reqContentType, data, callback, false);
  }


  /**
   * Contacts the given URL using the provided HTTP \p method and \p data, and then passes the result of the HTTP call to the callback.
   * 
   * @param urlStr The HTTP URL endpoint
   * @param method The method that should be used for the HTTP call (GET, POST, PUT, etc).
   * @param reqContentType The request content type, or a map of request headers
   * @param data The data to write to the stream or null to ensure the stream is never opened. <strong>A blank string will not prevent the stream from opening.</strong>
   * @param callback The callback that should be executed once the HTTP call has completed its work
   * @param includeResponse Whether the callback should pass back a JavaScript object with all the information collected from the HTTP attempt
   */
  public void asyncHTTP(final String urlStr, final String method, final Object reqContentType, final Object data, final Function callback, final boolean includeResponse) {
    // This requeues onto the same single async post queue as asyncPost, so HTTP and post requests
    // from this object run one after another, not in parallel.
    if (!asyncPostQueue.isInQueueThread()) {
      asyncPostQueue.invokeLater(new Runnable() {
        @Override
        public void run() {
          asyncHTTP(urlStr, method, reqContentType, data, callback, includeResponse);
        }
      });
      return;
    }
    
    org.mozilla.javascript.Context.enter();
    
    try {
      final Object result = http(urlStr, method, reqContentType, data, includeResponse);
      
      if (callback != null) {
        SwingUtilities.invokeLater(new Runnable() {
          ScriptableObject scope = null;
          @Override
          public void run() {
            org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
            if (scope == null) {
              scope = new SimpleSubScope(context);
            }
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            try {
              callback.call(cx, scope, null, new Object[] {result});
            } finally {
              org.mozilla.javascript.Context.exit();
            }
          }
        });
      }
    } finally {
      org.mozilla.javascript.Context.exit();
    }
  }
	
	
	/**
	 * Converts a JSON map to a String.
	 * 
	 * @param no the native object to convert to a string
	 * @return the JSON string representation of the data
	 */
	public String jsonToString(NativeObject no) {
	  
	  // The object is first turned into a Java map and then serialised in compact form (the false
	  // flag).
	  return JsonParserUtils.getDefault().serializeJSON(JsonParserUtils.getDefault().mapFromNative(no), false);
	}

	/**
	 * Contacts the given URL using the provided HTTP \p method and \p dataObj, and returns the result of the HTTP call.
	 * 
	 * @param urlStr The HTTP URL endpoint
	 * @param method The method that should be used for the HTTP call (GET, POST, PUT, etc).
	 * @param reqContentType The request content type, or a map of request headers
	 * @param dataObj The data to write to the stream or null to ensure the stream is never opened. <strong>A blank string will not prevent the stream from opening.</strong>
	 * @param includeResponse Whether to return a JavaScript object with all the information collected from the HTTP attempt
	 * @return The result of the HTTP/web server connection
	 */
	public Object http(String urlStr, String method, Object reqContentType, Object dataObj, boolean includeResponse)
	{
	  Object data = null;
	  // A native script object is serialised as JSON text before sending, so scripts can pass a
	  // plain object as the request body.
	  if (dataObj instanceof NativeObject) {
      data = jsonToString((NativeObject)dataObj);
	  } else {
	    data = dataObj;
	  }
	  
	  String uname = null;
	  String pword = null;

	  // --
	  // If we have a URL that provides the user name and password in the -- url, we will use it to provide the login 
	  // information.  However, BASIC authentication must be used for this process.
	  
	  // This will only work with "http://" or "https://" (not machine://).
	  if (urlStr != null && urlStr.startsWith("http")) {
      if (authenticatedURLPattern == null) {
        authenticatedURLPattern = Pattern.compile("^\\Qhttp\\E[s]?\\Q://\\E([^:/]+)\\Q:\\E([^@/:]+)\\Q@\\E.+$");
      }

      Matcher m = authenticatedURLPattern.matcher(urlStr);
      if (m.find() && m.groupCount() == 2) { 
        // The userinfo is removed by plain text replacement, so every occurrence of "user:pass@"
        // in the URL is removed, not only the one in the authority.
        urlStr = urlStr.replace(m.group(1) + ":" + m.group(2) + "@", "");
        uname = m.group(1);
        pword = m.group(2);
      }
	  }

	  // --
	  
		URL url;
		URLConnection conn;

		int responseCode = 200;
		OutputStream outStream = null;
		InputStream inStream = null;
		
		try {
      url = ContextUtils.getFromPath(context, urlStr);
      conn = url.openConnection();
      
      
      if (conn instanceof HttpURLConnection && (method != null && !method.isEmpty())) {
        ((HttpURLConnection)conn).setRequestMethod(method);
      }
      
      if (uname != null && pword != null) {
        String userPassword = uname + ":" + pword;
        // Base64 of "user:password" in the platform default charset. For example, "u:p" encodes to
        // "dTpw".
        String encoding = Base64.getEncoder().encodeToString(userPassword.getBytes());
        conn.setRequestProperty  ("Authorization", "Basic " + encoding);
      }
			
      // For file: URLs, no headers are set and no body is written. The data argument is then
      // ignored and the file is only read.
      if (urlStr != null && !url.toExternalForm().toLowerCase().startsWith("file:")) {
        reqContentType = JsonParserUtils.getDefault().unwrap(reqContentType);
        if (reqContentType instanceof CharSequence && !reqContentType.toString().isEmpty()) {
          conn.setRequestProperty("Content-Type", reqContentType.toString());
        } else if (reqContentType instanceof Map<?, ?>) {
          for (Map.Entry<?, ?> entry : (((Map<?, ?>)reqContentType).entrySet())) {
            String key = entry.getKey().toString();
            Object value = entry.getValue();
            if (key != null && value != null) {
              conn.setRequestProperty(key, value.toString());
            }
          }
        }
        
        // A null body means the output stream is never opened. An empty string still opens it (so
        // the request carries an empty body), but zero bytes are written.
        if (data != null) {
          if (data instanceof Node) {
            // A DOM node is turned into its text form first, so from here on data is a String or a
            // byte[] (or another object whose toString is sent).
            data = serializeXML(data);
          }
          conn.setDoOutput(true);
          outStream = conn.getOutputStream();
          
          if (data instanceof byte[]) {
            outStream.write((byte[])data);
            outStream.flush();
          } else if (data.toString().length() > 0) {
            outStream.write(data.toString().getBytes("UTF-8"));
            outStream.flush();
          }
        }
      }
			
			// The response code is read before the input stream. For non-HTTP connections it stays
			// at the default 200, so callers that check responseCode see success for file and
			// other URL types.
			if (conn instanceof HttpURLConnection) {
			  responseCode = ((HttpURLConnection)conn).getResponseCode();
			}
			
			try {
			  // HttpURLConnection throws FileNotFoundException for 404 and similar responses, and a
			  // plain IOException for other error statuses. This is treated as an empty body, so the
			  // call still returns a result (with responseCode set) instead of going to the outer catch.
			  inStream = conn.getInputStream();
			} catch (IOException e) {
			  if (!(e instanceof FileNotFoundException) && responseCode < 400) {
			    throw e;
			  }
			  inStream = null;
			}

			String contentType = conn.getContentType();
      String charSet = "UTF-8";
			if (contentType != null) {
        if (contentType.toUpperCase().indexOf("CHARSET=") >= 0) {
          // The charset is everything after "CHARSET=", matched without regard to case. For
          // example, "text/html; charset=ISO-8859-1" gives "ISO-8859-1". Any parameter that
          // follows it would be included in the name.
          charSet = contentType.substring(contentType.toUpperCase().indexOf("CHARSET=") + 8);
        }
			}
			
			byte[] readBytes = null;
			StringBuffer sb = null;
			
			if (inStream != null) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        byte[] inBytes = new byte[1024];
        int amt =0;
        long lastRead = System.currentTimeMillis();
        // The loop reads until end of stream (-1). A read that returns 0 bytes for more than 60
        // seconds after the last data aborts with an IOException, which the outer catch turns into
        // a null result.
        while (amt >= 0) {
          amt = inStream.read(inBytes);
          if (amt > 0) {
            lastRead = System.currentTimeMillis();
            bos.write(inBytes, 0, amt);
          } else if (amt == 0 && (System.currentTimeMillis() - lastRead) > 60000) {
            throw new IOException("Read timeout after more than 60 seconds");
          }
        }
        inStream.close();
        inStream = null;
        
        readBytes = bos.toByteArray();
        bos = null;
        
        // The body is decoded as text unless the content type mentions "image" or "binary". A
        // missing content type is treated as text.
        if (contentType == null || (contentType.indexOf("image") < 0 && contentType.indexOf("binary") < 0)) {
          // Character if not an image nor binary, then assume the content can be converted to a string
          InputStreamReader ir = null;
          if (charSet != null) {
            ir = new InputStreamReader(new ByteArrayInputStream(readBytes), charSet);
          } else {
            ir = new InputStreamReader(new ByteArrayInputStream(readBytes));
          }

          BufferedReader rd = new BufferedReader(ir);
          sb = new StringBuffer();

          // The text is rebuilt line by line with '\n' appended to each line. CRLF endings are
          // normalised to LF, and the result always ends with a newline when the body is not
          // empty.
          for (String line; (line = rd.readLine()) != null; ) {
            sb.append(line);
            sb.append('\n');
          }


          rd.close();
        }
			}
			
			
			// With includeResponse, the caller gets a script object carrying responseCode, url
			// and, when present, contentType, value (text) and bytes (raw). Otherwise the result
			// is the text, the raw bytes for binary content, or null when there is no body.
			if (includeResponse) {
			  // this is somewhat of a safe way to create objects
			  final Context ctx = org.mozilla.javascript.Context.getCurrentContext();
        NativeObject no = (NativeObject)ctx.newObject(ctx.initStandardObjects());
			  no.put("responseCode", no, responseCode);
			  if (contentType != null) {
			    no.put("contentType", no, contentType);
			  }
			  no.put("url", no, url.toExternalForm());
			  
			  if (sb != null) {
			    no.put("value", no, sb.toString());
			  }
			  if (readBytes != null) {
			    no.put("bytes", no, org.mozilla.javascript.Context.javaToJS(readBytes, no));
			  }

			  return no;
			} else if (sb != null){
			  return sb.toString();
			} else {
        return readBytes;
			}
		} catch (Exception e) {
			// Every failure, including a malformed URL or an I/O error, is only logged through
			// debug, and the method returns null.
			debug(e.getMessage());
		} finally {
		  if (outStream != null) {
		    try {outStream.close();} catch (Exception e){}
		  }
		  if (inStream != null) {
        try {inStream.close();} catch (Exception e){}
      }
		}
		
		return null;
	}
	
	
	/**
	 * Converts an RGB color number to an HSL array of floats (H, S, L).
	 * 
	 * @param color the RGB color value
	 * @return the array of floats as the result
	 */
	public float[] colorToHSL(int color) {
	  // The alpha bits of the int are ignored, and only the RGB part is converted.
	  Color c = new Color(color, false);
	  return ControlFormatter.RGBtoHSL(c.getRed(), c.getGreen(), c.getBlue());
	}

  /**
   * Converts a javascript color string to an HSL array of floats (H, S, L).
   * 
   * @param color a three character RGB element(#000) or a six characte RGB element (#000000)
   * @return the array of floats as the result
   */
	public float[] colorToHSL(String color) {
	  // A string the formatter cannot parse gives null instead of an array.
	  Color c = context.getControlFormatter().parseColor(color);
	  
	  if (c != null) {
	    return ControlFormatter.RGBtoHSL(c.getRed(), c.getGreen(), c.getBlue());
	  }
	  
	  return null;
	}
	
	/**
	 * Converts an HSL color to a color string (format #ABCDEF)
	 * 
	 * @param hsl the array of the HSL values
	 * @return the string representation of the color
	 */
	public String hslToColorString(float[] hsl) {
	  // At least three values (H, S, L) are required. Any extra entries are ignored.
	  if (hsl == null || hsl.length < 3) {
	    return null;
	  }
	  
	  int[] rgb = ControlFormatter.HSLtoRGB(hsl[0], hsl[1], hsl[2]);
	  Color c = new Color(rgb[0], rgb[1], rgb[2]);
	  return ControlFormatter.colorToString(c);
	}
	
	/**
   * Accesses the OGScript system object to make it easier to click into that part of the object hierarchy for the OGScript specific 
   * system calls.
   * 
   * @return The system object that is associated with the ogscript object (available by accessing ogscript.system)
   */
  public OGScriptSystem getSystem() {
    // The system object is created on first use and then shared by every later call.
    if (ogSystem == null) {
      ogSystem = new OGScriptSystem();
    }
    return ogSystem;
  }
	
	/**
	 * Lets you print out debug statements.
	 * 
	 * @param str the string to pass to the context's OGScript utilities
	 */
	public void debug(String str) {
    if (str != null) {
      // Debug output goes nowhere when the context has no OGScriptUtils. Null strings are dropped.
      IOGScriptUtils utils = (IOGScriptUtils)context.getAttribute("OGScriptUtils");
      if (utils != null) {
        utils.debug(str);
      }
    }
	}

	
	/**
	 * This allows the panel to be closed.  This method will return a value of true if the panel has succesfully been attempted to exit (the exit would be canceled
	 * if the user declines to have the panel close).
	 * 
	 * @return Whether the exit was allowed (should return false if the confirmation message can't be confirmed)
	 */
	public boolean closePanel() {
	  Object obj = context.getAttribute("ExitManager");
	  
	  if (obj instanceof IExitManager) {
	    // The exit manager decides, and may ask the user. With no exit manager, the panel stays
	    // open and false is returned.
	    return ((IExitManager)obj).exit();
	  }
	  
	  return false;
	}
	
	/**
	 * Retrieves the current user
	 * 
	 * @return current user name
	 */
	public String getCurrentUser() {
	  IOGScriptUtils utils = (IOGScriptUtils)context.getAttribute("OGScriptUtils");
	  if (utils != null) {
	    return utils.getCurrentUser();
	  }
	  // Without OGScriptUtils, the operating system user name is returned.
	  return System.getProperty("user.name");
	}
	
  /**
   * This will construct a URL that is related to the current document (if said document is not empty).  The result will be a string
   * that is URL compliant.
   * 
   * @param path The path to the relative request
   * @return The path to the request
   * @throws MalformedURLException Thrown if the path cannot be constructed (url issue)
   * @throws URISyntaxException URI Syntax Issue
   */
  public String getPanelRelativeURL(String path) throws MalformedURLException, URISyntaxException {
    URL url = ContextUtils.getFromPath(context, path);
    if (url != null) {
      // Spaces remaining after conversion to ASCII are encoded as "%20", so the result can be used
      // directly as a URL.
      return url.toURI().toASCIIString().replace(" ", "%20");
    }
    return null;
  }
	
	/**
	 * Retrieves the default local path for the panel
	 * 
	 * @return current default panel path
	 */
	public String getPanelPath() {
	  return ContextUtils.getContextPath(context);
	}
	
	/**
	 * Retrieves the application path
	 * 
	 * @return current default application path
	 */
	public String getApplicationPath() {
	  return System.getProperty("osgi.install.area");
	}
	
  /**
   * Repositions a component's upper left hand corner to the new coordinate based on a (percent, percent) of the parent container size.
   * 
   * @param id The identifier of the component to be repositioned.
   * @param aX The percentage distance in the x-direction
   * @param aY The percentage distance in the y-direction
   */
  public void repositionByPercent(String id, final int aX, final int aY) {
    reposition(id, aX, aY, true, false, false);
  }
  
  /**
   * Repositions a component's upper left hand corner to the new coordinate based on a (percent, percent) of the parent container size.
   * 
   * @param id The identifier of the component to be repositioned.
   * @param aX The percentage distance in the x-direction
   * @param aY The percentage distance in the y-direction
   * @param isCenteredX If the percent x corresponds to the point that is linked to the center of the X-axis 
   * @param isCenteredY If the percent y corresponds to the point that is linked to the center of the Y-axis 
   */
  public void repositionByPercent(String id, final int aX, final int aY, final boolean isCenteredX, final boolean isCenteredY) {
    reposition(id, aX, aY, true, isCenteredX, isCenteredY);
  }
  
  /**
   * Repositions a component's upper left hand corner to the new coordinate based on a (x, y) of the parent container's upper left hand corner.
   * 
   * @param id The identifier of the component to be repositioned.
   * @param aPoint The x, y coordinate of the new position.
   * 
   */
  public void reposition(String id, Point aPoint)
  {
    reposition(id, aPoint.x, aPoint.y);
  }
  
  /**
   * Repositions a component's upper left hand corner to the new coordinate based on a (x, y) of the parent container's upper left hand corner.
   * 
   * @param id The identifier of the component to be repositioned.
   * @param aX The x-coordinate of the new position.
   * @param aY The y-coordinate of the new position.
   * 
   */
  public void reposition(String id, final int aX, final int aY)
  {
    reposition(id, aX, aY, false, false, false);
  }
  
  

  /**
   * Moves the component so it is right in front of all other members within the parent container.
   * 
   * @param id The identifier of the component to be repositioned.
   */
  public void toTop(String id) {
    moveToTopOrBottom(id, true);
  }
  
  /**
   * Moves the component so it is right underneath of all other members within the parent container.
   * 
   * @param id The identifier of the component to be repositioned.
   */
  public void toBottom(String id) {
    moveToTopOrBottom(id, false);
  }
  
  private void moveToTopOrBottom(final String id, final boolean top) {
    if (id == null) {
      return;
    }
    
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          moveToTopOrBottom(id, top);
        }
      });
      return;
    }
    
    Component[] comps = getComponentsById(id);

    if (comps == null) {
      return;
    }

    for (Component comp : comps)
    {
      if (comp != null && comp.getParent() != null)
      {
        LayoutManager layout = comp.getParent().getLayout();
        // Stacking order changes only apply to parents using the absolute layout. Other parents
        // are simply revalidated.
        if (layout instanceof AbsoluteLayoutManager) {
          AbsoluteLayoutManager absLayout = (AbsoluteLayoutManager)layout;
          if (top) {
            absLayout.toTop(comp);
          } else {
            absLayout.toBottom(comp);
          }
        }
        comp.invalidate();
        comp.getParent().validate();
      }
    }
  }
  
  /**
   * This method creates a new message builder.
   * 
   * @return A new message builder
   * 
   */
  public MessageBuilder createMessageBuilder() {
    return new MessageBuilder();
  }
  
  /**
   * This method creates a VDCP sender for the current context.
   * 
   * @return A new VDCP sender
   * 
   */
  public VDCPCommands createVDCPSender() {
    return new VDCPCommands(context);
  }
  
  /**
   * This method creates an AMP sender for the current context.
   * 
   * @return A new AMP sender
   * 
   */
  public AMPCommands createAMPSender() {
    return new AMPCommands(context);
  }
  
  
  /**
   * This creates a new Message Parser.
   * 
   * @param input The byte[] or input stream to use for the message parser
   * @return The message parser, or null if the input is of another type
   */
  public MessageParser createMessageParser(Object input) {
    if (input instanceof byte[]) {
      return new MessageParser((byte[])input);
    } else if (input instanceof InputStream) {
      return new MessageParser((InputStream)input);
    }
    
    return null;
  }
  
  /**
   * Creates a byte array that can be used by ogscript to create endian based definitions
   * @param length The length of the byte array
   * @return A byte array (byte[]) at the size of the given length
   */
  public byte[] createByteArray(int length) {
    return new byte[length];
  }
  
  /**
   * Copies a section of the byte array given the offset and length of the results to be copied from the src to the destination.
   * 
   * @param src The source array
   * @param offset The offset into the array (from the beginning)
   * @param length The length of the array to copy
   * @return The resulting subsection of the byte array (upon success, this is guaranteed to be of length size in the return bytes array)
   */
  public byte[] copyByteArray(byte[] src, int offset, int length) {
    if (src == null) {
      return null;
    }
    
    byte[] retBytes = new byte[length];
    // System.arraycopy throws when offset plus length runs past the end of src. A negative length
    // fails while allocating the array.
    System.arraycopy(src, offset, retBytes, 0, length);
    return retBytes;
  }
  
  /**
   * This will fire the corresponding GPI trigger locally (this is NOT connected to any of the actually GPI protocols and will not query any of the GPI hardware directly).  You can receive GPI listeners
   * via the <code>addRemoteTrigger</code> method.
   * 
   * @param trigger The trigger that is being fired
   * @param state This is an optional field to be used to denote the state of the trigger (an empty string is treated as no state)
   * @param global True to fire on the global GPI service, false to fire on the local GPI service of the context
   * @return True if the trigger was fired, false if no local GPI service exists
   */
  public boolean fireGPI(String trigger, String state, boolean global) {
    // An empty state is treated as no state, so listeners see null instead of "".
    if (state != null && state.length() == 0) {
      state = null;
    }
    if (global) {
      GPIService.getGlobalService().gpiNotify(new GPIEvent(trigger, state));
    } else {
      // The local GPI service is looked up without creating it. Firing with no local listeners
      // returns false.
      GPIService service = OGScriptElementFactory.getLocalGPIService(context, false);
      if (service == null) {
        return false;
      }
      service.gpiNotify(new GPIEvent(trigger, state));
    }
    return true;
  }
  
  
  /**
   * This method serializes the raw content version of the xml document.
   * 
   * @param xml the XML node or string to serialize
   * @return The serialized string that is produced from the provided XML value.
   */
  public String serializeXML(Object xml) {
    String ret = null;
    
    if (xml instanceof CharSequence) {
      return xml.toString();
    } else if (xml instanceof Node) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      XMLUtils.writeXML(((Node)xml), bos);
      
      try {
        ret = bos.toString("UTF-8");
      } catch (UnsupportedEncodingException e) {
        // ignored
      }
    }

    return ret;
  }
  
  /**
   * Allows the user to perform an operation once the context is cleaned up.  
   * 
   * @param function The function that will be called when the context is closed.
   */
  public void addOnClose(final Function function) {
    ScriptRunnable sr = new ScriptRunnable(context) {
      private Scriptable scope;
      @Override
      public Object run() {
        ContextFactory.getGlobal().call(new ContextAction() {
          public Object run(Context cx) {
            Scriptable myThis = null;
            if (thisObj instanceof Scriptable) {
              scope = (Scriptable)thisObj;
              myThis = (Scriptable)thisObj;
            }
            if (scope == null) {
              scope = new SimpleSubScope(oglmlContext);
            }
            
            // The running action is exposed to the script as "execution" in the scope before the
            // function is called.
            scope.put("execution", scope, this);
            
            // A this object that is not a script object is wrapped as a Java object, so the
            // function still gets a usable this.
            if (myThis == null && thisObj != null) {
              myThis = cx.getWrapFactory().wrapAsJavaObject(cx, scope, thisObj, thisObj.getClass());
            }
            return function.call(cx, scope, myThis, new Object[0]);
          }
        
        });
        
        return null;
      }
    };
    
    // The function runs once, when the context cleans up its elements on close.
    context.addElementToCleanUp(new IMustBeClosed() {
      @Override
      public void close() {
        sr.run();
      }
    });
  }
  
	/**
	 * Creates a listener that is notified of every fired trigger and runs the \p listenerTask for each event.
	 * 
	 * This listener is always local to the panel/panel groups and no remote calls are made (from either side: publisher or subscribers)
	 * 
	 * @param listenerTask the task to run when a trigger is fired
	 * @return the listener, or null if the context is closed
	 * @throws OGLMLException if the listener cannot be added
	 */
	public AbstractElementFactory.CloseableGPIListener addRemoteTrigger(final Function listenerTask) throws OGLMLException {
	  return addRemoteTrigger(null, listenerTask);
	}

  /**
   * Creates a listener that can listen to the state changes of a given \p triggerID and the \p listenerTask that will be 
   * executed upon the corresponding fired event for the given trigger.
   * 
   * This listener is always local to the panel/panel groups and no remote calls are made (from either side: publisher or subscribers)
   * 
   * @param triggerID the trigger to listen for, or null for all triggers
   * @param listenerTask the task to run when the trigger is fired
   * @return the listener, or null if the context is closed
   * @throws OGLMLException if the listener cannot be added
   */
	public AbstractElementFactory.CloseableGPIListener addRemoteTrigger(final String triggerID, final Function listenerTask) throws OGLMLException {
	  return addRemoteTrigger(triggerID, null, listenerTask);
	}

  /**
   * Creates a listener that can listen to the state changes of a given \p triggerID and the \p listenerTask that will be 
   * executed upon the corresponding fired event for the given trigger.
   * 
   * This listener is always local to the panel/panel groups and no remote calls are made (from either side: publisher or subscribers)
   * 
   * @param triggerID the trigger to listen for, or null for all triggers
   * @param triggerName the name to register for the trigger
   * @param listenerTask the task to run when the trigger is fired
   * @return the listener, or null if the context is closed
   * @throws OGLMLException if the listener cannot be added
   */
	public AbstractElementFactory.CloseableGPIListener addRemoteTrigger(final String triggerID , final String triggerName, final Function listenerTask) throws OGLMLException {
    if (context.isClosed()) {
      return null; 
    }
	  AbstractElementFactory.CloseableGPIListener gpiListener = new AbstractElementFactory.CloseableGPIListener() { 
      private Scriptable scope;
  
      @Override
      public void gpiNotify(final GPIEvent event) {
        // With a trigger id set, other triggers are ignored before any work is queued for the
        // event thread.
        if (triggerID != null && !triggerID.equals(event.getTrigger())) {
          return;
        }
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            ContextFactory.getGlobal().call(new ContextAction() {
              public Object run(Context cx) {
                Scriptable myThis = null;
                if (scope == null) {
                  scope = new SimpleSubScope(context);
                }
                
                scope.put("execution", scope, this);
                scope.put("event", scope, event);

                return listenerTask.call(cx, scope, myThis, new Object[] {event});
              }
            });
          }
        });
      }
      @Override
      public void close()
      {
        // Closing unregisters the listener from both the context cleanup list and the GPI service,
        // so it is removed just once either way.
        context.removeElementToCleanUp(this);
        GPIService srv = OGScriptElementFactory.getLocalGPIService(context, false);
        if (srv != null) {
          if (triggerID != null) {
            srv.removeGPIListener(triggerID, this);
          } else {
            srv.removeGPIListener(this);
          }
        }
      }
    };

    // The listener is registered for cleanup before it is attached, so it is removed when the
    // context closes even if the script never calls removeRemoteTrigger.
    context.addElementToCleanUp(gpiListener);
    if (triggerID != null) {
      // The local GPI service is created on demand here, unlike in fireGPI.
      OGScriptElementFactory.getLocalGPIService(context, true).addGPIListener(triggerID, triggerName, gpiListener);
    } else {
      OGScriptElementFactory.getLocalGPIService(context, true).addGPIListener(gpiListener);
    }
    
    return gpiListener;
  }
  
  /**
   * Removes the remote trigger listener for the given listener.
   * 
   * This listener is always local to the panel/panel groups and no remote calls are made (from either side: publisher or subscribers).
   * @param gpiListener the listener to remove
   * @return true if successful
   * @throws OGLMLException if there is a problem
   */
  public boolean removeRemoteTrigger(final com.tallarix.common.oglml.utils.CloseableGPIListener gpiListener) throws OGLMLException {
    if (gpiListener != null) {
      gpiListener.close();
      return true;
    }
    return false;
  }
  
  /**
   * This method returns the first async executor that is attached to the given ID.
   * 
   * @param id the identifier of the executor
   * @return The executor that has the ID tag, or null if none exists
   */
  public ExecutorThread getAsyncExecById(String id) {
    Collection<Object> objs = context.getElementsById(id);
    
    if (objs != null) {
      for (Object obj : objs) {
        if (obj instanceof ExecutorThread)
          return (ExecutorThread)obj;
      }
    }
    
    return null;
  }
  
  
  /**
   * An existing executor with the same id is closed before the new one is created. A null id or a
   * closed context returns null.
   */
  public synchronized ExecutorThread createAsyncExec(String id) {
    if (isClosed()) {
      return null;
    }
    if (id != null) {
      ExecutorThread existing = getAsyncExecById(id);
      if (existing instanceof IMustBeClosed) {
        existing.close();
      }
      return new ExecutorThread(id, context);
    } else {
      return null;
    }
  }
  
  /**
   * This creates a new UDP/TCP listener that can be used to listen for data from external hardware.
   * 
   * @param id The ID for the server (if provided, an existing listener attached to the same ID is closed first).
   * @param listenerSettings The definition of the listener (a map or a native JavaScript object that represents JSON)
   * @param listenerTask The task run for each event received by the listener
   * @return A UDP/TCP listener as defined by the provided settings
   * @throws OGLMLException The listener could not be started
   */
  public ListenerElementFactory.IServerWithClose createListener(String id, Object listenerSettings, final Function listenerTask) throws OGLMLException {
    // An existing listener with the same id is closed first, so reusing an id replaces the
    // listener instead of adding a second one.
    if (id != null) {
      IGenericServer srv = getListenerById(id);
      if (srv instanceof IMustBeClosed) {
        ((IMustBeClosed)srv).close();
      }
    }
    
    Map<String, Object> settingsMap = null;
    listenerSettings = JsonParserUtils.getDefault().unwrap(listenerSettings);

    if (listenerSettings instanceof Map<?, ?>) {
      settingsMap = (Map<String, Object>)listenerSettings;
    }
    
    if (settingsMap != null) {
      if (id != null) {
        // The id argument overrides any "id" in the settings map.
        settingsMap.put("id", id);
      }
      
      OGScriptTaskQueue taskQueue = new OGScriptTaskQueue(null, null, null);
      taskQueue.addTask(new ScriptRunnable(context) {
        private Scriptable scope;
        @Override
        public Object run() {
          ContextFactory.getGlobal().call(new ContextAction() {
            public Object run(Context cx) {
              Scriptable myThis = null;
              if (thisObj instanceof Scriptable) {
                scope = (Scriptable)thisObj;
                myThis = (Scriptable)thisObj;
              }
              if (scope == null) {
                scope = new SimpleSubScope(oglmlContext);
              }
              
              scope.put("execution", scope, this);
              // "event" here refers to the event field of the running ScriptRunnable, exposed to
              // the script along with "execution".
              scope.put("event", scope, event);

              if (myThis == null && thisObj != null) {
                myThis = cx.getWrapFactory().wrapAsJavaObject(cx, scope, thisObj, thisObj.getClass());
              }
              return listenerTask.call(cx, scope, myThis, new Object[] {event});
            }
          });
          
          return null;
        }
      });
      
      
      ListenerElementFactory.IServerWithClose srv = ListenerElementFactory.getDefault().createListener(settingsMap, taskQueue, context);
      // The listener starts unless the setting "autostart" is the string "false". If starting
      // fails, the listener is closed before the exception is passed on.
      if (srv != null && !"false".equals(settingsMap.get("autostart"))) {
        try {
          srv.start();
        } catch (IOException e) {
          srv.close();
          throw new OGLMLException(e);
        }
      }
      return srv;
    }
    
    return null;
  }
  
  
  /**
   * This method creates a file output stream builder that is tied to the context.  The first parameter is the file location, while the second determines if we should append to the file, or write over the current file (false means write over the current content).
   * 
   * @param fileObj The file object that is provided by the script developer (either a String/File/URI/URL).
   * @param append The file output builder will append files (false means delete <strong>all</strong> old content and write over it)
   * @return File builder that is context aware
   * @throws UnsupportedEncodingException String encoding issue
   * @throws URISyntaxException Syntax issue
   * @throws IOException IO issue
   */
  public FileOutputBuilder createFileOutput(Object fileObj, boolean append) throws URISyntaxException, UnsupportedEncodingException, IOException {
    File destFile = null;
    if (fileObj instanceof File) {
      destFile = (File)fileObj;
    } else if (fileObj instanceof CharSequence) {
      destFile = ContextUtils.getAsFile(context, fileObj.toString());
      // A path that cannot be resolved against the panel falls back to a plain local path, unless
      // the context closed meanwhile.
      if (destFile == null) {
        if (isClosed()) {
          return null;
        }
        destFile = new File(fileObj.toString());
      }
    } else if (fileObj instanceof URI) {
      destFile = new File((URI)fileObj);
    } else if (fileObj instanceof URL) {
      destFile = new File(((URL)fileObj).toURI());
    }
    
    if (destFile == null) {
      return null;
    }
    
    return new FileOutputBuilder(context, destFile, append);
  }
  
  
  /**
   * This method creates a file parser that allows file reading based on a series of steps.
   * 
   * @param fileObj The file source object that may be either a String/File/URI/URL.
   * @return File parser that is context aware
   * @throws UnsupportedEncodingException String encoding issue
   * @throws URISyntaxException Syntax issue
   * @throws IOException IO issue
   */
  public FileInputParser createFileInput(Object fileObj) throws URISyntaxException, UnsupportedEncodingException, IOException {
    File sourceFile = null;
    if (fileObj instanceof File) {
      sourceFile = (File)fileObj;
    } else if (fileObj instanceof CharSequence) {
      sourceFile = ContextUtils.getAsFile(context, fileObj.toString());
      if (sourceFile == null) {
        if (isClosed()) {
          return null;
        }
        sourceFile = new File(fileObj.toString());
      }
    } else if (fileObj instanceof URI) {
      sourceFile = new File((URI)fileObj);
    } else if (fileObj instanceof URL) {
      sourceFile = new File(((URL)fileObj).toURI());
    }
    
    if (sourceFile == null) {
      return null;
    }
    
    return new FileInputParser(context, sourceFile);
  }

  
  
  /**
   * Returns whether the context is closed.
   */
  public boolean isClosed()
  {
    // A missing context counts as closed, so every guarded method does nothing when there is no
    // context.
    if (context == null || context.isClosed()) {
      return true;
    }
    return false;
  }
  
  /**
   * This method writes the source data to the target file, overwriting any existing file, and returns a success flag.
   * The call blocks until the write has completed.
   * 
   * @param fileObj The target file that should recieve the content (a String/File/URI/URL)
   * @param data The content of what should be written to the given destination.  The results may be a string, xml, or byte array (bytes).  The XML will be serialized
   * @return True if the write was sucessful
   * @throws UnsupportedEncodingException Byte Encoding Issue
   * @throws URISyntaxException URI Issue
   * @throws IOException Other IO Occurred
   */
  public boolean saveToFile(Object fileObj, Object data) throws URISyntaxException, UnsupportedEncodingException, IOException {
    return saveToFile(fileObj, data, true);
  }
  
  /**
   * This method writes the source data to the target file and returns a success flag.
   * The call blocks until the write has completed.
   * 
   * @param fileObj The target file that should recieve the content (a String/File/URI/URL)
   * @param data The content of what should be written to the given destination.  The results may be a string, xml, or byte array (bytes).  The XML will be serialized
   * @param overwrite Whether an existing file may be overwritten
   * @return True if the write was sucessful
   * @throws UnsupportedEncodingException Byte Encoding Issue
   * @throws URISyntaxException URI Issue
   * @throws IOException Other IO Occurred
   */
  public boolean saveToFile(Object fileObj, Object data, boolean overwrite) throws URISyntaxException, UnsupportedEncodingException, IOException {
    if (data == null || isClosed()) {
      return false;
    }
    
    
    File destFile = null;
    if (fileObj instanceof File) {
      destFile = (File)fileObj;
    } else if (fileObj instanceof CharSequence) {
      destFile = ContextUtils.getAsFile(context, fileObj.toString());
      // The closed check follows the resolve step, so a panel that closed during resolution writes
      // nothing.
      if (isClosed()) {
        return false;
      }
      if (destFile == null) {
        destFile = new File(fileObj.toString());
      }
    } else if (fileObj instanceof URI) {
      destFile = new File((URI)fileObj);
    } else if (fileObj instanceof URL) {
      destFile = new File(((URL)fileObj).toURI());
    }
    
    if ((data instanceof Node || data instanceof CharSequence || data instanceof byte[]) && destFile != null && !destFile.isDirectory()) {
      // An existing file is only replaced when overwrite is true.
      if (destFile.exists() && !overwrite) {
        return false;
      }
      
      // Missing parent folders are created first, and the write is refused if that fails.
      if (destFile.getParentFile() != null && !destFile.getParentFile().exists()) {
        // ensure that new directories could be created for the source file
        if (!destFile.getParentFile().mkdirs()) {
          return false;
        }
      }
      
      if (data instanceof Node) {
        data = serializeXML(data);
      }
      
      
      
      // Opening the stream truncates any existing file before writing.
      FileOutputStream fos = new FileOutputStream(destFile);
      try {
        if (data instanceof CharSequence) {
          // Text is always written as UTF-8.
          fos.write(data.toString().getBytes("UTF-8"));
          return true;
        } else if (data instanceof byte[]) {
          fos.write(((byte[])data));
        } else {
          return false;
        }
      } finally {
        fos.close();
      }
      return true;
    }
    
    return false;
  }
  
  
  /**
   * Sets pseudo-anchor points for JComponent/Java Swing components.  Since layout configuration is being setup in the parent container, we need to construct links between this element
   * and the parent container. Note that in cases where both the top/bottom or the left/right anchor points are locked (\p true), this will result in the Java component being resized (and having
   * the size stretch accordingly)
   * 
   * @param id The identifier of the JComponent/Java Swing component to update
   * @param top Whether to lock against the top
   * @param left Whether to lock against the left
   * @param bottom Whether to lock against the bottom
   * @param right Whether to lock against the right
   */
  public void setAnchorPoints(String id, final boolean top, final boolean left, final boolean bottom, final boolean right) {
    if (id == null) {
      return;
    }
    
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          setAnchorPoints(id, top, left, bottom, right);
        }
      });
      return;
    }
    
    Component[] comps = getComponentsById(id);

    if (comps == null) {
      return;
    }

    for (Component comp : comps)
    {
      if (comp != null && comp.getParent() != null)
      {
        LayoutManager layout = comp.getParent().getLayout();
        if (layout instanceof AbsoluteLayoutManager) {
          AbsoluteLayoutManager.AbsoluteConstraints constraints = ((AbsoluteLayoutManager)layout).getConstraints(comp);
          
          if (constraints != null) {
            Dimension dim = ((AbsoluteLayoutManager)layout).getVirtualContainerSize();
            int usableWidth = dim.width;
            int usableHeight = dim.height;
            
            // The bounds are converted to virtual coordinates so the stored constraints are in the
            // same space as getVirtualContainerSize. Mixing real and virtual units here would
            // drift whenever the panel is scaled.
            Rectangle adjustedBounds = ((AbsoluteLayoutManager)layout).realToVirtualBounds(comp.getBounds());
            
            // Calculate the position of the right edge & bottom edge
            int compRight = usableWidth - adjustedBounds.width - adjustedBounds.x;
            // This is the distance from the component's bottom edge to the container's bottom
            // edge. For example, a virtual height of 600, y = 100 and height = 50 give a bottom
            // distance of 450.
            int compBottom = usableHeight - adjustedBounds.height - adjustedBounds.y;

            if (top) {
              constraints.top = adjustedBounds.y;
            } else {
              // Each unlocked edge is set to the marker -100001. Reposition and the layout use
              // that marker to decide which edge to move, so this exact value has to stay in step
              // with the checks in reposition.
              constraints.top = -100001;
            }
            if (bottom) {
              constraints.bottom = compBottom;
            } else {
              constraints.bottom = -100001;
            }
            
            
            if (left) {
              constraints.left = adjustedBounds.x;
            } else {
              constraints.left = -100001;
            }
            if (right) {
              constraints.right = compRight;
            } else {
              constraints.right = -100001;
            }
            

            
            // When both opposite edges are locked, the height is set to the marker so the layout
            // stretches the component between them. Otherwise the current height is kept fixed.
            if ((top && bottom)) {
              constraints.height = -100001;
            } else {
              constraints.height = adjustedBounds.height;
            }
            
            // The width follows the same rule: a fixed width only when at most one horizontal edge
            // is locked.
            if (left && right) {
              constraints.width = -100001;
            } else {
              constraints.width = adjustedBounds.width;
            }
          }
        }
        // The constraints object is changed in place, so the parent must be invalidated and
        // revalidated before the layout reads the new values.
        comp.invalidate();
        comp.getParent().validate();
      }
    }
  }
  
  /**
   * Retrieves the position of the element (component) within the provided panel.
   * @param id The id of the component within the panel to retrieve the positional information
   * @return The point that is associated with component upper left x and y
   */
  public Point getPosition(String id) {
    Component[] comps = getComponentsById(id);
    
    if (comps == null) {
      return null;
    }
    
    for (Component comp : comps) {
      if (comp != null && comp.getParent() != null) {
        Point p = new Point(comp.getLocation());
        LayoutManager layout = comp.getParent().getLayout();
        if (layout instanceof AbsoluteLayoutManager) {
          AbsoluteLayoutManager.AbsoluteConstraints constraints = ((AbsoluteLayoutManager)layout).getConstraints(comp);
          if (constraints != null) {
            // The location is reported in virtual coordinates only when the component has absolute
            // constraints. Otherwise real pixel coordinates are returned.
            p = ((AbsoluteLayoutManager)layout).realToVirtualLocation(p);
          }
        }
        // Only the first matching component that has a parent is reported.
        return p;
      }
    }
    
    return null;
  }
  
  /**
   * Retrieves the size of the element (component)
   * @param id The id of the component within the panel to retrieve the size of
   * @return The size of the component
   */
  public Dimension getSize(String id) {
    Component[] comps = getComponentsById(id);
    
    if (comps == null) {
      return null;
    }
    
    for (Component comp : comps) {
      if (comp != null && comp.getParent() != null) {
        Dimension d = new Dimension(comp.getSize());
        LayoutManager layout = comp.getParent().getLayout();
        if (layout instanceof AbsoluteLayoutManager) {
          AbsoluteLayoutManager.AbsoluteConstraints constraints = ((AbsoluteLayoutManager)layout).getConstraints(comp);
          if (constraints != null) {
            // The size is converted to virtual units under an absolute layout, matching the units
            // setSize writes.
            d = ((AbsoluteLayoutManager)layout).realToVirtualSize(d);
          }
        }
        return d;
      }
    }
    
    return null;
  }
  
  /**
   * This method can set the size of the provided component identifier
   * 
   * @param id The component ID to work with  (NOTE:  the update is only applicable to some components, like JComponents/Java Swing Components); the change takes place in the next pass
   * @param width The width of the component (in pixels)
   * @param height The height of the component (in pixels)
   */
  public void setSize(String id, int width, int height) {
    setSize(id, new Dimension(width, height));
  }
  
  /**
   * This method can set the size of the provided component identifier
   * 
   * @param id The component ID to work with (NOTE:  the update is only applicable to some components, like JComponents/Java Swing Components); the change takes place in the next pass
   * @param d The size of the component
   */
  public void setSize(final String id, final Dimension d) {
    if (id == null) {
      return;
    }
    
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          setSize(id, d);
        }
      });
      return;
    }
    
    Component[] comps = getComponentsById(id);

    if (comps == null) {
      return;
    }

    for (Component comp : comps)
    {
      if (comp != null && comp.getParent() != null)
      {
        LayoutManager layout = comp.getParent().getLayout();
        if (layout instanceof AbsoluteLayoutManager) {
          AbsoluteLayoutManager.AbsoluteConstraints constraints = ((AbsoluteLayoutManager)layout).getConstraints(comp);
          
          if (constraints != null) {
            // Only components with absolute constraints change size. For others, the parent is
            // still revalidated but nothing moves.
            constraints.width = d.width;
            constraints.height = d.height;
          }
        }
        comp.invalidate();
        comp.getParent().validate();
      }
    }
  }
  
  /**
   * Repositions the components with the given id, either to an absolute position or to a percentage of the
   * parent container size, optionally centering the component on that point.
   */
  public void reposition(final String id, final int finX, final int finY, final boolean percent, final boolean centerX, final boolean centerY)
  {
    if (id == null) {
      return;
    }
    
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          reposition(id, finX, finY, percent, centerX, centerY);
        }
      });
      return;
      
    }
    
    Component[] comps = getComponentsById(id);

    if (comps == null) {
      return;
    }

    for (Component comp : comps)
    {
      if (comp != null && comp.getParent() != null)
      {
        int x = finX;
        int y = finY;
        int offsetX = 0;
        int offsetY = 0;
        LayoutManager layout = comp.getParent().getLayout();
        if (layout instanceof AbsoluteLayoutManager) {
          AbsoluteLayoutManager absLayout = (AbsoluteLayoutManager)layout;
          if (percent) {
            Dimension dim = absLayout.getVirtualContainerSize();
            double usableWidth = dim.width;
            double usableHeight = dim.height;
            
            // Percentages are scaled against the virtual container size, not the real pixel size,
            // and the result is truncated toward zero. For example, 50 percent of a virtual width
            // of 801 gives 400.
            x = (int)(((double)x / 100d) * usableWidth);
            y = (int)(((double)y / 100d) * usableHeight);
          }
          
          // Centering subtracts half of the component's virtual size, truncated toward zero. For
          // example, a width of 101 gives an offset of -50, so the given point lands near the
          // component's centre instead of its upper left corner.
          if (centerX || centerY) {
            final Dimension size = absLayout.realToVirtualSize(comp.getSize());
            // Dividing by -2d before the int cast truncates toward zero on the negative side. A
            // width of 7 gives -3, not -4.
            offsetX = centerX ? (int)(size.getWidth() / -2d) : 0;
            offsetY = centerY ? (int)(size.getHeight() / -2d) : 0;
          }
          
          final AbsoluteLayoutManager.AbsoluteConstraints constraints = ((AbsoluteLayoutManager)layout).getConstraints(comp);
          if (constraints != null) {
            // The value -100001 is the marker that setAnchorPoints writes into an unlocked edge.
            // An edge holding it is left alone. The new x goes to the left edge if that edge is
            // set, otherwise to the right edge. So moving a right-anchored component changes its
            // right distance, not its left.
            if (constraints.left != -100001) {
              constraints.left = x + offsetX;
            } else if (constraints.right != -100001) {
              constraints.right = x + offsetX;
            }
            
            
            // The vertical edge follows the same rule as the horizontal one: top is preferred,
            // bottom is used only when top holds the marker -100001, and nothing is written when
            // both hold it.
            if (constraints.top != -100001) {
              constraints.top = y + offsetY;
            } else if (constraints.bottom != -100001) {
              constraints.bottom = y + offsetY;
            }
          }
        }
        comp.invalidate();
        comp.getParent().validate();
      
      }
    }
  }
  
  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

}
