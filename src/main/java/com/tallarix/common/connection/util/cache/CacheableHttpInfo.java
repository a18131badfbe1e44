package com.tallarix.common.connection.util.cache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A resource read through a {@link URLConnection} (http: and https:, or any other URL with a
 * handler). The bytes are kept and revalidated on every cached fetch: an HTTP server is asked
 * with If-Modified-Since / If-None-Match, and a copy whose bytes did not change is kept as it is.
 */
public class CacheableHttpInfo implements ICacheableInfo {
	private static final Logger logger = LoggerFactory.getLogger(CacheableHttpInfo.class);

	/** Connect and read timeout in ms of {@link #attemptConnection(boolean)}. */
	private static final int DEFAULT_TIMEOUT = 10000;

	private final URL url;
	private ConnectionInfo current;
	private long lastModified;
	private String etag;

	public CacheableHttpInfo(URL url) {
		this.url = url;
	}

	@Override
	public ConnectionInfo attemptConnection(boolean useCache) {
		return attemptConnection(DEFAULT_TIMEOUT, useCache);
	}

	/**
	 * Fetches the resource, see {@link ICacheableInfo#attemptConnection(boolean)}.
	 *
	 * @param timeout the connect and read timeout in ms; 0 waits as long as it takes
	 * @param useCache true to keep the copy fetched before if the source reports no change
	 * @return the fetched content, or null if the source cannot be read
	 */
	public synchronized ConnectionInfo attemptConnection(int timeout, boolean useCache) {
		ConnectionInfo cached = useCache ? current : null;
		byte[] bytes;
		URLConnection conn;
		try {
			conn = url.openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// Bypasses any cache of the URL handler, so only the validators below and the byte
			// comparison decide whether the copy is current.
			conn.setUseCaches(false);
			if (cached != null) {
				if (lastModified > 0)
					conn.setIfModifiedSince(lastModified);
				if (etag != null)
					conn.setRequestProperty("If-None-Match", etag);
			}
			// Only HTTP reports 304; other handlers always deliver the bytes, which are then
			// compared below. Asking for the response code sends the request.
			if ((cached != null) && (conn instanceof HttpURLConnection)
					&& (((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)) {
				((HttpURLConnection) conn).disconnect();
				return cached;
			}
			try (InputStream is = conn.getInputStream()) {
				bytes = is.readAllBytes();
			}
		} catch (IOException e) {
			logger.warn("Unable to read {}: {}", url, e.toString());
			return null;
		}
		// The validators change only after a successful read; a failed fetch returns null and
		// keeps those of the copy still held.
		lastModified = conn.getLastModified();
		etag = conn.getHeaderField("ETag");
		// Unchanged bytes keep the old ConnectionInfo, so the object built from it is reused and
		// stays valid.
		if ((cached != null) && Arrays.equals(bytes, cached.getCachedBytes()))
			return cached;
		// Invalidated even on an uncached fetch, so holders of the old content see isValid() turn
		// false.
		if (current != null)
			current.invalidate();
		current = new ConnectionInfo(bytes);
		return current;
	}
}
