package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class ContextUtils {

	/**
	 * Resolves relativePath against "srcurl" and returns the parent directory of a file: URL.
	 * Otherwise it falls back to the selectedDir system property, or null. relativePath must not
	 * be null.
	 */
	public static File getDirectory(IStyledElementContext ctx, String relativePath) {
		URL urlToUse = null;
		Object documentURLObj = ctx.getAttribute("srcurl");
		if (documentURLObj instanceof URL) {
			try {
				urlToUse = new URL((URL)documentURLObj, relativePath);
			} catch (MalformedURLException e) {
			}
		} else if (! relativePath.isEmpty()) {
			try {
				urlToUse = new URL(relativePath);
			} catch (MalformedURLException e) {
			}
		} else {
			urlToUse = null;
		}
		
		if (urlToUse != null && urlToUse.toExternalForm().startsWith("file:/")) {
			File theFile;
			try {
				theFile = new File(new URI(urlToUse.toExternalForm().replace(" ", "%20")));
				return theFile.getParentFile();
			} catch (URISyntaxException e) {
			}

		}
		
		String fileStr = System.getProperty("com.tallarix.graphnav.editor.selectedDir");
		if (fileStr != null) {
			return new File(fileStr);
		}
				
		return null;
	}
	
	/**
	 * Get a URL for a path, resolved against the document URL of the context if there is one
	 * @param ctx context data (to obtain a parent path against, which could be null if we don't have one yet...)
	 * @param relativePath path to resolve based on the context
	 * @return a URL for this path, or null if the path is null
	 * @throws MalformedURLException if there's a problem creating the URL
	 */
	public static URL getFromPath(IStyledElementContext ctx, String relativePath) throws MalformedURLException {
		
		if (relativePath == null) {
			return null;
		}
		
		// Without a usable context or "srcurl", the path must already be an absolute URL, or
		// MalformedURLException is thrown.
		relativePath = relativePath.replace(" ", "%20"); //spaces are not allowed in URLs
		relativePath = relativePath.replace("\\", "/"); //URLs use forward slashes
		
		if (ctx == null || ctx.isClosed()) {
			return new URL(relativePath);
		}
		
		Object srcUrl = ctx.getAttribute("srcurl");
				
		if (srcUrl instanceof URL) {
			URL url = new URL((URL)srcUrl, relativePath);
			return url;
		} else { //relative path
			URL url = new URL(relativePath);
			return url;
		}
				
	}
	
	
	/**
	 * Get a java.io.File reference for the requested path
	 * @param ctx context providing the document path to resolve against
	 * @param relativePath from that context
	 * @return file ref for that path, can be null
	 */
	public static File getAsFile(IStyledElementContext ctx, String relativePath) {
		
		if (relativePath == null) {
			return null;
		}
				
		//see if it already exists
		if (relativePath.indexOf('/') == 0 || relativePath.matches("^\\w\\Q:\\E.*$")){
			try {
				File file = new File(relativePath);
				if (file != null && file.exists()) {
					return file;
				}
			} catch (Exception e) {			
			}
		}
		
		try {
			URL url = ContextUtils.getFromPath(ctx, relativePath);
			
			String external = url.toExternalForm().replace(" ", "%20");
			
			if (external.startsWith("file:/")) {
				File myFile = new File(new URI(external));
				if (! relativePath.isEmpty()) {
					return myFile;
				}
				// An empty path resolves to the document itself, so its parent is the document's
				// directory.
				return myFile.getParentFile(); //if given empty, give directory to the document...
			}

		} catch (URISyntaxException | MalformedURLException e) {
		}
		
		// Last resort: a path containing a separator is tried as a plain file relative to the
		// working directory.
		if (relativePath.indexOf('/') >= 0 || relativePath.indexOf('\\') >= 0 ) { //haven't exited by this point, must not be file URL...
			try {
				File file = new File(relativePath);
				if (file != null && file.exists()) {
					return file;
				}
			} catch (Exception e) {			
			}
			return null;
		}
		
		return null;
	}
	
	
	public static String getContextPath(IStyledElementContext ctx) {
		if (ctx == null || ctx.isClosed()) {
			return null;
		}

		try {
			// Resolving "." against "srcurl" gives the document's directory with a trailing slash.
			URL relative = getFromPath(ctx, ".");
			if (relative == null) {
				return null;
			}
			return relative.toURI().toASCIIString().replace(" ", "%20");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Take a URI (for a file, perhaps) and see if we can make it relative to the given context (i.e. within the same directory).  If so, give a relative path.  Else, send back the given URI String and let the application handle it...
	 * @param ctx context to look in
	 * @param uri uri to return relative to the context, or as an absolute URI String if that is not possible
	 * @return relative path if possible (simply by taking out the prefix)
	 */
	public static String getRelativePath(IStyledElementContext ctx, URI uri) {
		if (ctx == null || ctx.isClosed()) {
			return uri.toASCIIString();
		}

		Object documentURLObj = ctx.getAttribute("srcurl");
		if (documentURLObj instanceof URL) {
			try {
				String documentURLStr = ((URL)documentURLObj).toURI().toASCIIString().replace(" ", "%20");
				// Takes a plain prefix match on the document's directory. For example,
				// "file:/a/b/doc.xml" and "file:/a/b/img/x.png" give "img/x.png", so
				// subdirectories are relativized too.
				documentURLStr = documentURLStr.substring(0, documentURLStr.lastIndexOf('/'));
				String uriStr = uri.toASCIIString();
				if (uriStr.startsWith(documentURLStr + "/")) {
					return uriStr.substring(documentURLStr.length() + 1);
				}
			} catch (URISyntaxException e) {
			}
		}
		return uri.toASCIIString();
	}
	
}
