package com.tallarix.common.oglml.format;

import com.tallarix.common.connection.util.cache.CacheableFileInfo;
import com.tallarix.common.connection.util.cache.ConnectionInfo;
import com.tallarix.common.connection.util.cache.GarbageCollectingCache;
import com.tallarix.common.connection.util.cache.ICacheableInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.lnf.Paint9;
import com.tallarix.common.lnf.util.IconCreationException;
import com.tallarix.common.lnf.util.IconFactory;
import com.tallarix.common.lnf.util.ImageIconWithProperties;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptorProvider;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.Icon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Applies an icon to a button/label/etc via a URL.  If the URL is not a fully
 * qualified URL or file, it will be interpretted <b>relative to</b> the current
 * <code>srcurl</code> value found in the {@link IStyledElementContext}
 * supplied when the formatter was constructed (which must have this value to
 * accept relative URLs).  This means urls like <i>./myfile.png</i> or
 * <i>mydir/moredata/theFile.png</i> can be used.  As long as the current 
 * <code>srcurl</code> value is specified and is a URL (not a File), the
 * concatenation of the current <code>srcurl</code> value and the specified url
 * suffix will be retrieved.
 * 
 */
public class IconURLSubFormatter extends AbstractIconSubFormatter
    implements IAttributeDescriptorProvider {
    /** Forced cache reference time. */
    public static final int FORCE_CACHE_TIME = 10000;
    
    public IconURLSubFormatter() {
    }
   
    
    public String[] getPrefixes() {
        return new String[] {
           "i-u:", "hi-u:", "di-u:", "bg-u:", "mask-u:", "overlay-u:",
           "alt-u:"
        };
    }
    
    
    /**
     * Tells the system we are using a URL to a cached file
     *  
     * @param context the current context to attach the cache cleanup to
     * @param file the cached file to find (or to create if necessary)
     * @return the cached url to utilize, after this method has been called so
     * that the number of references has been incremented and the image has
     * been identified so it can be retrieved later.
     * @throws FileNotFoundException if the file doesn't exist.
     */
    public ICacheableInfo locateCachedFile(IStyledElementContext context,
        File file) throws FileNotFoundException, URISyntaxException {
        
        // Without an open context there is nothing to tie the cache reference's release to, so no
        // file entry is made. The caller then falls back to the HTTP cache.
        if (context == null || context.isClosed()) {
            return null;
        }
        
        final String fileStr = file.getAbsolutePath();
        final GarbageCollectingCache cache = GarbageCollectingCache.getGlobal();
        
        // Entries in the global cache are keyed by absolute path. Any non-file entry under that
        // key is replaced.
        Object cachedVersion = cache.get(fileStr);
        if (!(cachedVersion instanceof CacheableFileInfo)) {
            // Not cached yet; create and register a new entry
            cachedVersion = new CacheableFileInfo(file);
            cache.put(fileStr, (CacheableFileInfo)cachedVersion);
        }
        
        // The release is registered only when a reference was actually added. Closing the context
        // then balances exactly one addReference.
        if (cache.addReference(fileStr, context)) {
            // If we successfully added a cache reference...
            context.addElementToCleanUp(new IMustBeClosed() {
                public void close() {
                    cache.removeReference(fileStr, context);
                }
            });
        }
        
        return (ICacheableInfo)cachedVersion;
    }
    
    
    /**
     * Generates an icon from the specified command; returns null if it cannot
     * be generated.  This <i>might</i> result it a URLConnection if the system
     * was able to open it and the connection information should be stored in
     * the icon as {@link ConnectionInfo} for later use (such as converting to
     * an array of bytes).
     * 
     * @param ownerFormatter control context related to specified URL (to see if
     * the URL is a relative URL and should be modified/expanded to a full URL)
     * @param httpCache the cache manager to get the connection from
     * @param cmd the url command to generate from
     * @return an icon matching the specified command; null if the command is
     * invalid the file/URL it points to has disappeared.
     */
    protected Icon getIcon(ControlFormatter ownerFormatter, 
        ICacheableInfoFactory httpCache,
        String cmd) throws IllegalArgumentException {
        if (cmd == null || cmd.isEmpty())
            return null;
        try {
            
            Dimension forcedDimension = null;

            String imgURL = cmd;
            // Form "thumb:WxH:url", where the size may use "x" or "," as the separator. For
            // example, "thumb:64x48:a.png" gives a 64 by 48 bound and the URL "a.png". A missing
            // colon, or fewer than two numbers, throws an unchecked exception that is not caught
            // here.
            if (imgURL != null && imgURL.startsWith("thumb:")) {
                imgURL = imgURL.substring("thumb:".length());
                String dim = imgURL.substring(0, imgURL.indexOf(':'));
                imgURL = imgURL.substring(dim.length() + 1);
                String[] dims = dim.split("[,x]+");
                forcedDimension = new Dimension(
                    Integer.parseInt(dims[0]),
                    Integer.parseInt(dims[1]));
            }
            
            // A value without ":/" is treated as relative and resolved against the context's
            // "srcurl", but only when that is a URL. Otherwise it is passed on unchanged.
            if (imgURL != null && imgURL.indexOf(":/") < 0) {
                IStyledElementContext context = ownerFormatter.getContext();
                if (context != null) {
                    Object baseURLObj = context.getAttribute("srcurl");
                    if (baseURLObj instanceof URL) {
                        imgURL = new URL((URL)baseURLObj, imgURL).toExternalForm();
                    }
                }
            }
            
            ICacheableInfo info = null;
            // Spaces are escaped so that URI parsing accepts local paths containing them.
            if (imgURL != null && imgURL.toLowerCase().startsWith("file:/")) {
                info = locateCachedFile(ownerFormatter.getContext(), 
                    new File(new URI(imgURL.replace(" ", "%20"))));
            }
            if (info == null) {
                info = httpCache.getCacheableInfo(imgURL);
            }
           
            if (info == null) {
                return null;
            }
            // The created object is cached on the connection, so a previously built icon is reused
            // without decoding again.
            ConnectionInfo connInfo = info.attemptConnection(true);
            if (connInfo == null) {
                return null;
            }

            Object completeObject = connInfo.getCreatedObject();
            if (completeObject instanceof Icon) {
                if (!(completeObject instanceof ImageIconWithProperties))
                    return (Icon)completeObject;
                ImageIconWithProperties ico = (ImageIconWithProperties)completeObject;
                // ThumbSize records the bound a cached icon was built for. A cached icon is therefore
                // rebuilt when it carries a different thumb size (or none) from the one requested.
                if (!Objects.equals(forcedDimension, ico.getClientProperty("ThumbSize"))) {
                    // if the requested size doesn't match the cached value (how we tell
                    // that we're using a thumbnail), we need to recreate the icon
                } else {
                    return (Icon)completeObject;
                }
            }

            // GIFs are built from the raw bytes. Other types go through the factory by file
            // extension, and a creation failure is only logged. The stale or null object then
            // falls through and may be returned as-is.
            if (imgURL.toLowerCase().endsWith(".gif")) {
                completeObject = new ImageIconWithProperties(connInfo.getCachedBytes());
            } else {
                try {
                    String ext = imgURL.substring(imgURL.lastIndexOf(".") + 1);
                    completeObject = IconFactory.getDefault().createIcon(ext, connInfo.getInputStream());
                } catch (IconCreationException e) {
                    log.warn("Unable to create icon: " + e.getMessage());
                }
            }
            
            if (completeObject instanceof ImageIconWithProperties) {
                if (forcedDimension != null) {
                    ImageIconWithProperties ico = (ImageIconWithProperties)completeObject;
                    ico.putClientProperty("ThumbSize", forcedDimension);
                    // Images are only shrunk, never enlarged. After resizing, the cached bytes are
                    // dropped because they no longer match the image held.
                    if (ico.getIconHeight() > forcedDimension.height ||
                        ico.getIconWidth() > forcedDimension.width) {
                        // resize...store the result
                        BufferedImage bi = new BufferedImage(forcedDimension.width, forcedDimension.height,
                            BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g2 = (Graphics2D)bi.getGraphics();
                        Paint9.paintBackgroundImage(g2, 0, 0,
                            forcedDimension.width, forcedDimension.height,
                            ico.getImage(), 
                            "shrink", "center");
                        ico.setImage(bi);
                        connInfo.clearCachedBytes();
                    }
                }
                ((ImageIconWithProperties)completeObject).putClientProperty("ConnectionInfo", connInfo);
            }
            connInfo.setCreatedObject(completeObject);
            return (Icon)completeObject;
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URL: " + cmd, e);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URL: " + cmd, e);
        }
    }
    
    void displayMetadata(Node root) {
        displayMetadata(root, 0);
    }
    
    void indent(int level) {
        for(int i = 0; i < level; i++) {
            System.out.print("    ");
        }
    }
    
    /**
     * Prints a DOM node and its children to standard output as indented XML, four spaces per
     * level. Nodes without children are self-closed.
     */
    void displayMetadata(Node node, int level) {
        indent(level);
        System.out.print("<" + node.getNodeName());
        NamedNodeMap map = node.getAttributes();
        if (map != null) {
            int length = map.getLength();
            for(int i = 0; i < length; i++) {
                Node attr = map.item(i);
                System.out.print(" " + attr.getNodeName() + "=\"" +
                    attr.getNodeValue() + "\"");
            }
        }
        
        Node child = node.getFirstChild();
        if (child == null) {
            System.out.println("/>");
            return;
        }
        System.out.println(">");
        while (child != null) {
            displayMetadata(child, level + 1);
            child = child.getNextSibling();
        }
        indent(level);
        System.out.println("</" + node.getNodeName() + ">");
    }
    
    
    /**
     * Shared by all instances and built lazily on first lookup. The null check is not
     * synchronized.
     */
    private static Map<String, IAttributeDescriptor> descriptors = null;
    protected void generateDescriptors() {
        if (descriptors != null)
            return;
        descriptors = new HashMap<String, IAttributeDescriptor>();
        descriptors.put("i-u:", new SimpleAttributeDescriptor("i-u:",
            "Icon (URL)", null, IAttributeDescriptor.CLASS_URI, "Icons"));
        descriptors.put("hi-u:", new SimpleAttributeDescriptor("hi-u:",
            "Hover Icon (URL)", null, IAttributeDescriptor.CLASS_URI, "Icons"));
        descriptors.put("di-u:", new SimpleAttributeDescriptor("di-u:",
            "Drag Icon (URL)", null, IAttributeDescriptor.CLASS_URI, "Icons"));
        descriptors.put("bg-u:", new SimpleAttributeDescriptor("bg-u:",
            "Background (URL)", null, IAttributeDescriptor.CLASS_URI, "Background"));
        descriptors.put("mask-u:", new SimpleAttributeDescriptor("mask-u:",
            "Mask (URL)", null, IAttributeDescriptor.CLASS_URI, "Background"));
        descriptors.put("overlay-u:", new SimpleAttributeDescriptor("overlay-u:",
            "Focus/Active Overlay (URL)", null, IAttributeDescriptor.CLASS_URI, "Background"));
        descriptors.put("alt-u:", new SimpleAttributeDescriptor("alt-u:",
            "Alternative Image (URL)", null, IAttributeDescriptor.CLASS_URI, "Icons"));
    }
    
    public IAttributeDescriptor getDescriptor(String attributeID) {
        generateDescriptors();
        return descriptors.get(attributeID);
    }
       
    public String[] getAttributeIDs() {
        return getPrefixes();
    }
    
    private static Logger log = LoggerFactory.getLogger(
            IconURLSubFormatter.class);
}
