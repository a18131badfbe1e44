/*
 * Reads a file into a ConnectionInfo and returns that same object while the file's modification
 * time and length match the last read. A fresh read replaces the cached object after calling
 * invalidate on the old one; a failed read logs and returns null.
 */
package com.tallarix.common.connection.util.cache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file whose bytes are kept until the file changes (its modification time or length differs
 * from when it was read).
 */
public class CacheableFileInfo implements ICacheableInfo {
	private static final Logger logger = LoggerFactory.getLogger(CacheableFileInfo.class);

	private final File file;
	private ConnectionInfo current;
	private long readModified;
	private long readLength;

	public CacheableFileInfo(File file) {
		this.file = file;
	}

	@Override
	public synchronized ConnectionInfo attemptConnection(boolean useCache) {
		// Both values are taken before reading, so a change made during the read makes the next
		// call read again.
		long modified = file.lastModified();
		long length = file.length();
		if (useCache && (current != null) && (modified == readModified) && (length == readLength))
			return current;
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			logger.warn("Unable to read {}: {}", file, e.toString());
			// The earlier ConnectionInfo and its recorded time and length stay as they were.
			return null;
		}
		if (current != null)
			current.invalidate();
		current = new ConnectionInfo(bytes);
		readModified = modified;
		readLength = length;
		return current;
	}
}
