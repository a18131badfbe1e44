package com.tallarix.common.connection.util.cache;

/**
 * A resource whose bytes are fetched from its source and kept for reuse.
 */
public interface ICacheableInfo {
	/**
	 * Fetches the resource.
	 *
	 * @param useCache true to get the copy fetched before (with the object created from it) as long
	 *        as the source reports no change; false to read the source again in any case
	 * @return the fetched content, or null if the source cannot be read
	 */
	public ConnectionInfo attemptConnection(boolean useCache);
}
