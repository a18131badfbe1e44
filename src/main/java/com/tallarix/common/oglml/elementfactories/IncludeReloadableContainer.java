package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.oglml.ILayoutDescriptorReader;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.SubElementLayoutDescriptor;
import com.tallarix.common.oglml.URLLayoutDescriptor;
import com.tallarix.common.oglml.URLLayoutDescriptorReader;
import com.tallarix.common.oglml.XMLLayoutDescriptor;
import com.tallarix.common.oglml.context.ContextFactoryRegistry;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptElementFactory;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.ContextUtils;
import com.tallarix.common.oglml.utils.XMLUtils;

import java.awt.Component;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingWorker;

import org.w3c.dom.Element;

/**
 * This class handles the reading in of information from a source, and the
 * rebuilding of the source when requested.
 */
public class IncludeReloadableContainer implements IIncludeReloadable, IReloadableContainer, IMustBeClosed {
    
    /**
     * Produced by the last non-self rebuild; null or empty means a later rebuild builds again, and
     * a non-empty array makes rebuild return false without rebuilding.
     */
    private Component[] components;
    private Object parentObject;
    private Element element;
    private IStyledElementContext parentContext;
    private IStyledElementContext myContext;
    private String src;
    private String elementID;
    
    /**
     * Splits an URL and an ID, using the rule that the ID follows the first
     * hash in the source.
     * @param src Combined ID
     * @return String array with two elements. Element 0 is the URL part,
     * and element 1 is the ID part. When a part is absent, the element will
     * be null.
     */
    public static String[] splitURLAndID(String src) {
        // Only the first '#' splits, so "a.xml#b#c" gives "a.xml" and "b#c"; a src of "#x" gives
        // {null, "x"}, and "a.xml#" gives {"a.xml", ""}.
        String[] ret = new String[2];
        int index = src.indexOf('#');
        if (index == 0) {
            ret[1] = src.substring(1);
            return ret;
        }
        else if (index < 0) {
            ret[0] = src;
            return ret;
        }
        ret[0] = src.substring(0, index);
        ret[1] = src.substring(index + 1);
        return ret;
    }
    
    private SwingWorker<ILayoutDescriptor, Object> reloadWorker = null;
    /**
     * Attributes copied from the last included layout root onto the element, removed at the start
     * of the next build so stale ones do not linger.
     */
    private String[] copiedAttributes = null;
    
    /**
     * Constructs an IncludeReloadableContainer object with the element, and
     * the parent context.
     * @param element Source element from which to get an src attribute
     * @param context Parent context
     */
    public IncludeReloadableContainer(Element element, IStyledElementContext context) {
        // A missing src attribute gives the empty string from the DOM, which getLayoutDescriptor
        // treats as nothing to load.
        this(element, context, element.getAttribute("src"));
    }
    
    /**
     * Constructs an IncludeReloadableContainer object with the element, and
     * the parent context, plus an explicit src. The explicit src will override
     * an src attribute.
     * @param element Source element from which to get an src attribute
     * @param context Parent context
     * @param src Explicit value of src attribute
     */
    public IncludeReloadableContainer(Element element, IStyledElementContext context, String src) {
        this.element = element;
        this.src = src;
        this.parentContext = context;
        // Registering under the fixed id lets the parent context find this container by id; close
        // removes the same registration.
        if (element.hasAttribute("id")) {
            elementID = BasicIDFixer.fix(element.getAttribute("id"), context);
            parentContext.putElementById(elementID, this);
        }
    }
    
    /**
     * Gets the parent object of this container.
     * @return The parent object found while building, otherwise the parent of
     * the first produced component. When there are no produced components,
     * null is returned.
     */
    @Override
    public Object getParentObject() {
        if (parentObject != null) {
            return parentObject;
        }
        else if (components != null && components.length > 0) {
            return components[0].getParent();
        }
        return null;
    }

    /**
     * Gets the source attribute value
     * @return Attribute value, possibly the rebuild value, possibly an URL .
     */
    @Override
    public String getSrc() {
        return src;
    }

    /**
     * Sets the source attribute value, and rebuilds if different.
     * @param src New source attribute value.
     */
    @Override
    public void setSrc(String src) {
        if (src == null) {
            return;
        }
        // Equal values do nothing, so setting the same src again never triggers a rebuild.
        if (!src.equals(this.src)) {
            this.src = src;
            // The element attribute is updated too, because rebuild reads src from the element,
            // not from the field.
            element.setAttribute("src", src);
            // The event source is the element, not this container, so the parent's rebuild builds
            // from cache rather than starting another background reload.
            parentContext.rebuild(this, new RebuildEvent(element));
        }
    }

    /**
     * Request a rebuild if the parent context supports rebuilds.
     * @throws OGLMLException An error has occurred
     */
    @Override
    public void rebuild() throws OGLMLException {
        rebuild(new RebuildEvent(this));
    }

    /**
     * Rebuild the contents of this container. When the event comes from this
     * container, the src attribute is resolved against the srcurl of the
     * parent context, the cached descriptor for its URL is cleared and fetched
     * again in the background, after which the parent context is asked to
     * rebuild. Otherwise, when there are no components yet, a new context is
     * created and the components are built from the layout descriptor.
     * @param evt Event indicating what source of event
     * @return True if a reload was started or there are no components,
     * otherwise false
     * @throws OGLMLException An error has occurred
     */
    @Override
    public boolean rebuild(RebuildEvent evt) throws OGLMLException {
        // We need to clean up the cache, if applicable, and then refetch.
        try {
            // A self-sourced event means an explicit reload: the cache is emptied and refetched in
            // the background, and nothing is built on this thread.
            if (evt != null && (evt.getSource() == this)) {
                final String fSrc;
                String src = BasicIDFixer.fix(element.getAttribute("src"), myContext);
                // Only relative paths are resolved: anything with a scheme such as "http:/" or
                // "file:/", or a same-document "#id", is kept as is.
                if (src != null && src.indexOf(":/") < 0 && !src.startsWith("#")) {
                    Object baseObj = parentContext.getAttribute("srcurl");
                    if (baseObj instanceof URL) {
                        src = (new URL((URL)baseObj, src)).toExternalForm();
                    }
                }
                fSrc = src;
                String[] parts = splitURLAndID(src);
                // A source that is only "#id" has no cached URL to clear, so no reload starts.
                if (parts[0] != null) {
                    // We have to clear the cache
                    clearFromCache(element, parts[0]);
                    // Only the newest reload may finish; an earlier one still running is cancelled
                    // so its done() does not trigger a second rebuild.
                    if (reloadWorker != null) {
                        reloadWorker.cancel(true);
                    }
                    reloadWorker = new SwingWorker<ILayoutDescriptor, Object>() {
                        @Override
                        protected ILayoutDescriptor doInBackground() throws Exception {
                            return getLayoutDescriptor(fSrc, parentContext, element);
                        }

                        @Override
                        protected void done() {
                            try {
                                // get() rethrows a failure from the background load; that is
                                // swallowed, and a null descriptor or cancellation skips the
                                // rebuild.
                                if (!isCancelled() && get() != null) {
                                    // The rebuild will go through this routine again,
                                    // but will fetch everything from the cache this
                                    // time.
                                    parentContext.rebuild(IncludeReloadableContainer.this, new RebuildEvent(element));
                                }
                            }
                            catch (Exception ex) {
                                // We don't want an uncaught exception to disrupt
                                // the program.
                            }
                        }
                    };
                    reloadWorker.execute();
                    return true;
                }
                else {
                    return (components == null) || (components.length == 0);
                }
            }
            
            // Existing components are kept; a non-self rebuild only builds when nothing has been
            // built yet.
            if ((components != null) && (components.length != 0)) {
                return false;
            }
            // The previous child context is closed before a new one replaces it.
            if (myContext != null) {
                myContext.close();    
            }
            Object factoryReg = parentContext.getAttribute("contextFactoryRegistry");
            // Without a registry in the parent context, the default registry creates the child
            // context.
            if (!(factoryReg instanceof ContextFactoryRegistry)) {
                factoryReg = ContextFactoryRegistry.getDefault();
            }
            myContext = ((ContextFactoryRegistry)factoryReg).createContext(
                    Component.class, parentContext,
                    element
                    );
            String src = BasicIDFixer.fix(element.getAttribute("src"), myContext);
            // Registering this container with its own context lets closing the context close it
            // too, which cancels any reload worker.
            myContext.addElementToCleanUp(this);
            parentObject = null;
            // Removes the attributes copied by the previous build; with no earlier build the array
            // is still null.
            XMLUtils.removeAttributes(element, copiedAttributes);
            ILayoutDescriptor desc = getLayoutDescriptor(src, parentContext, element);
            if (desc instanceof IXMLLayoutDescriptor) {
                // Same-document "#id" sources keep the inherited srcurl, so relative includes
                // inside them still resolve against the parent document.
                if (!src.startsWith("#")) {
                    try {
                        URL myURL = ContextUtils.getFromPath(parentContext, src);
                        if (myURL != null) {
                            myContext.putAttribute(
                                    IStyledElementContext.AttributeScope.SCOPE_LOCAL, 
                                    "srcurl", 
                                    myURL);
                        }
                    }
                    catch (MalformedURLException ex) {
                        // We ignore bad URLs
                    }
                }
                Element layoutElement = ((IXMLLayoutDescriptor)desc).getLayoutElement();
                if (layoutElement != null) {
                    // The layout element is cloned deeply because the cached descriptor is shared,
                    // and building or copying attributes must not alter the cached tree.
                    layoutElement = (Element)layoutElement.cloneNode(true);
                }
                Component[] retComps = null;
                if (layoutElement != null) {
                    retComps = createComponents(layoutElement, myContext);
                    // Copy attributes, excluding id.
                    final String[] copied = XMLUtils.copyAttributesWithExclusions(layoutElement, element, new String[] {"id"});
                    copiedAttributes = copied;
                    // Remove the copied attributes again once loading is done.
                    OGScriptElementFactory.addOnLoad(parentContext, new Runnable() {
                            @Override
                            public void run() {
                                XMLUtils.removeAttributes(element, copied);
                            }
                    });
                }
                
                if (retComps != null) {
                    for (Component comp : retComps) {
                        if (comp instanceof JComponent) {
                            JComponent jComp = (JComponent)comp;
                            // Each produced component is tagged with this element's id under
                            // "skipid"; the id may be null when the element has none.
                            jComp.putClientProperty("skipid", elementID);
                            
                            // The first produced component that names a reloadable container
                            // supplies the parent object; later ones are ignored.
                            if (parentObject == null) {
                                Object obj = jComp.getClientProperty("rebuilder");
                                if (obj instanceof IReloadableContainer) {
                                    parentObject = ((IReloadableContainer)obj).getParentObject();
                                }
                                else if (jComp instanceof IReloadableContainer) {
                                    parentObject = ((IReloadableContainer)jComp).getParentObject();
                                }
                            }
                        }
                    }
                }
                // A non-XML or null descriptor leaves components untouched, so the return value
                // reflects the previous state.
                this.components = retComps;
            }
            return (components == null) || (components.length == 0);
        }
        catch (IOException ex) {
            throw new OGLMLException(ex);
        }
    }
    
    /**
     * Creates the components from the parent document. This is a method that
     * can be overridden, if you have conversions to do other than OgML.
     * @param layoutElement XML to use as the layout element
     * @param myContext Context to use as the context
     * @return Component array of true compnents
     * @throws OGLMLException An error has occurred
     */
    protected Component[] createComponents(Element layoutElement, IStyledElementContext myContext) throws OGLMLException {
        // This is the hook subclasses replace to produce components from the cloned layout element
        // in the new child context.
        return (Component[]) myContext.getOglmlElementFactory().getStyledElement(layoutElement, myContext);
    }

    /**
     * Gets all the component generated from this source element. Note that
     * the components may be null.
     * @return Return components as an array
     */
    public Component[] getComponents() {
        return components;
    }

    /**
     * Clears the given URL from the cache of the given reference element
     * @param refElement Element used to get the document and thus the layout
     * descriptor cache.
     * @param rawURL Given URL. No PATH lookups are done!
     * @return Removed value, a layout descriptor object
     */
    protected ILayoutDescriptor clearFromCache(Element refElement, String rawURL) {
        // The descriptor cache is a Map kept as user data on the owner document, so every include
        // in one document shares it.
        Object cache = refElement.getOwnerDocument().getUserData("descriptorCache");
        if (!(cache instanceof Map)) {
            return null;
        }
        // Keys are the URL part without any "#id", matching what getLayoutDescriptor caches under.
        Object ret = ((Map)cache).remove(rawURL);
        if (ret instanceof ILayoutDescriptor) {
            return (ILayoutDescriptor)ret;
        }
        return null;
    }
    
    /**
     * Fetches from the cache. Null will be returned if the
     * object either wasn't in the cache or the object was the wrong type.
     * @param refElement Reference element to fetch the user data
     * @param rawURL Given URL
     * @return Object or null
     */
    protected static ILayoutDescriptor fetchFromCache(Element refElement, String rawURL) {
        Object cache = refElement.getOwnerDocument().getUserData("descriptorCache");
        if (!(cache instanceof Map)) {
            return null;
        }
        Object ret = ((Map)cache).get(rawURL);
        if (ret instanceof ILayoutDescriptor) {
            return (ILayoutDescriptor)ret;
        }
        return null;
    }
    
    /**
     * Gets the layout descriptor. Relative sources are resolved against the
     * srcurl attribute of the context. Descriptors loaded from an URL are
     * cached in the document of the reference element. If the source has a
     * fragment identifier (#id), the sub element with that id is described.
     * @param src Source of document
     * @param context Context whose parent URL we use to resolve the relative
     * URL
     * @param refElement Reference element whose document is used to cache
     * these things.
     * @return Desired layout descriptor, or null
     * @throws IOException If unable to load the given URL into an XMLDocument
     */
    public static ILayoutDescriptor getLayoutDescriptor(String src, IStyledElementContext context, Element refElement) throws IOException {
        if (src == null || src.isEmpty()) {
            return null;
        }
        // The null check here is redundant after the early return above; the resolution rule
        // matches the one in rebuild.
        if (src != null && src.indexOf(":/") < 0 && !src.startsWith("#")) {
            Object baseObj = context.getAttribute("srcurl");
            if (baseObj instanceof URL) {
                src = (new URL((URL)baseObj, src)).toExternalForm();
            }
        }
        String[] split = splitURLAndID(src);
        if (split[0] != null) {
            ILayoutDescriptor existing = fetchFromCache(refElement, split[0]);
            // Only XML descriptors count as cached; any other cached value is ignored and the URL
            // is loaded again.
            if (!(existing instanceof IXMLLayoutDescriptor)) {
                // Not cached yet: load it and put it into the cache.
                Object obj = context.getAttribute("urlLoader");
                ICacheableInfoFactory cache = null;
                if (obj instanceof ICacheableInfoFactory) {
                    cache = (ICacheableInfoFactory)obj;
                }
                // The full src, including any "#id", goes to the reader, while the cache key is
                // only the URL part.
                ILayoutDescriptorReader reader = new URLLayoutDescriptorReader(src, cache);
                ILayoutDescriptor newDesc = reader.getLayoutDescriptor();
                if (newDesc instanceof IXMLLayoutDescriptor) {
                    URLLayoutDescriptor.cacheDescriptor(
                            refElement.getOwnerDocument(), 
                            split[0], 
                            (IXMLLayoutDescriptor)newDesc
                            );
                    ((IXMLLayoutDescriptor)newDesc).getLayoutElement();
                }
                return newDesc;
            }
            // We have a part that is an IXMLLayoutDescriptor
            IXMLLayoutDescriptor desc = (IXMLLayoutDescriptor)existing;
            if (split[1] != null) {
                // A cached document with "#id" yields a view of the sub element with that id, not
                // the whole document.
                return new SubElementLayoutDescriptor(split[1], desc);
            }
            else {
                return desc;
            }
        }
        else if (split[1] != null) {
            // Only an ID: refer to an element of the current document.
            Object obj = context.getAttribute("documentElement");
            // The documentElement attribute only gates this branch; the descriptor itself wraps
            // the reference element's owner document.
            if (obj instanceof Element) {
                return new SubElementLayoutDescriptor(split[1], 
                        new XMLLayoutDescriptor(refElement.getOwnerDocument()));
            }
        }
        return null;
    }

    /**
     * Closes the component, and removes main reference to component.
     */
    @Override
    public void close() {
        if (parentContext != null && elementID != null) {
            parentContext.removeElementById(elementID, this);
        }
        // Cancelling here keeps a pending reload from calling back into a closed context.
        if (reloadWorker != null) {
            reloadWorker.cancel(true);
            reloadWorker = null;
        }
    }
    
}
