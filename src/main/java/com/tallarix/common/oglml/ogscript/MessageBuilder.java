package com.tallarix.common.oglml.ogscript;

import java.io.ByteArrayOutputStream;

/**
 * Builds a binary message in memory with the write methods of OutputBuilder; the bytes written so
 * far are available from toByteArray.
 */
public class MessageBuilder extends OutputBuilder {

	/**
	 * Everything OutputBuilder writes ends up in this buffer; toByteArray returns a copy of it.
	 */
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public MessageBuilder() {
		setOutputStream(bytes);
	}

	/**
	 * @return the number of bytes written so far
	 */
	public int size() {
		return bytes.size();
	}

	public byte[] toByteArray() {
		return bytes.toByteArray();
	}
}
