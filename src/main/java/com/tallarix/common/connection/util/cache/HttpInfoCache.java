package com.tallarix.common.connection.util.cache;

import java.io.File;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cache of URL resources: file: URLs become {@link CacheableFileInfo}s, every other URL a
 * {@link CacheableHttpInfo}. One resource per URL is kept (softly, so the memory can be reclaimed
 * when it runs short) and shared by all who ask for that URL.
 */
public class HttpInfoCache implements ICacheableInfoFactory {
	private static final Logger logger = LoggerFactory.getLogger(HttpInfoCache.class);

	private static final HttpInfoCache defaultCache = new HttpInfoCache();

	/**
	 * Keyed by the URL string as given, so two spellings of one URL get separate resources and
	 * separate copies.
	 */
	private final Map<String, SoftReference<ICacheableInfo>> infos = new HashMap<String, SoftReference<ICacheableInfo>>();

	/**
	 * @return the cache shared by the whole process
	 */
	public static HttpInfoCache getDefault() {
		return defaultCache;
	}

	@Override
	public synchronized ICacheableInfo getCacheableInfo(String url) {
		SoftReference<ICacheableInfo> ref = infos.get(url);
		// A reference cleared by the collector counts as a miss; the new resource starts with no
		// copy and no validators.
		ICacheableInfo info = (ref == null) ? null : ref.get();
		if (info != null)
			return info;
		URL u;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			logger.warn("Invalid URL {}: {}", url, e.getMessage());
			return null;
		}
		if ("file".equalsIgnoreCase(u.getProtocol())) {
			File file;
			try {
				// toURI() decodes percent escapes, so "a%20b" becomes the file "a b"; the fallback
				// uses the raw path.
				file = new File(u.toURI());
			} catch (URISyntaxException | IllegalArgumentException e) {
				// e.g. unescaped spaces in the path
				file = new File(u.getPath());
			}
			info = new CacheableFileInfo(file);
		} else {
			info = new CacheableHttpInfo(u);
		}
		// Overwrites any entry whose reference was cleared.
		infos.put(url, new SoftReference<ICacheableInfo>(info));
		return info;
	}
}
