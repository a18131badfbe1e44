package com.tallarix.common.connection.util.cache;

/**
 * Hands out the cacheable resource for a URL, so that every user of the same URL shares one
 * cached copy.
 */
public interface ICacheableInfoFactory {
	/**
	 * @param url an absolute URL
	 * @return the resource for url, or null if url cannot be served (e.g. it is malformed)
	 */
	public ICacheableInfo getCacheableInfo(String url);
}
