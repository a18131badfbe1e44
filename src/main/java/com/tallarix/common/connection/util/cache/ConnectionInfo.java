package com.tallarix.common.connection.util.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The content of a resource as fetched once: its bytes, the object its user built from them (an
 * icon, say) so that it need not be built again, and whether it is still the current content of
 * the resource.
 */
public class ConnectionInfo {
	/**
	 * Volatile so clearing and invalidating on one thread are seen by readers on others without a
	 * lock.
	 */
	private volatile byte[] cachedBytes;
	private volatile Object createdObject;
	private volatile boolean valid = true;

	/**
	 * Package-private: only the fetchers of this package create content.
	 */
	ConnectionInfo(byte[] bytes) {
		this.cachedBytes = bytes;
	}

	/**
	 * @return a new stream over the fetched bytes, or null once they have been cleared
	 */
	public InputStream getInputStream() {
		// Read once into a local, so a concurrent clearCachedBytes() between the check and the use
		// cannot make this throw.
		byte[] bytes = cachedBytes;
		return (bytes == null) ? null : new ByteArrayInputStream(bytes);
	}

	/**
	 * @return the fetched bytes, or null once they have been cleared
	 */
	public byte[] getCachedBytes() {
		return cachedBytes;
	}

	/**
	 * Drops the bytes, e.g. once the object built from them no longer matches them.
	 */
	public void clearCachedBytes() {
		cachedBytes = null;
	}

	public Object getCreatedObject() {
		return createdObject;
	}

	public void setCreatedObject(Object createdObject) {
		this.createdObject = createdObject;
	}

	/**
	 * @return false once the resource has been fetched again with a different content
	 */
	public boolean isValid() {
		return valid;
	}

	/** Marks this content as replaced by a newer one. */
	void invalidate() {
		valid = false;
	}
}
