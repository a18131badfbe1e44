package com.tallarix.common.oglml.ogscript;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes values to an output stream in network byte order (big-endian): single bytes, 16 and 32 bit
 * integers, byte arrays and strings. Every value goes straight to the stream, without a buffer of
 * its own. Subclasses choose the stream: FileOutputBuilder a file, MessageBuilder a byte array.
 * MessageParser reads the same values back.
 */
public class OutputBuilder {

	/**
	 * Null until setOutputStream is called, so any write before that throws a
	 * NullPointerException.
	 */
	private DataOutputStream out;

	/**
	 * Sets the stream the following values are written to.
	 */
	protected void setOutputStream(OutputStream outputStream) {
		// Each call wraps the new stream, and later values go only to it.
		out = new DataOutputStream(outputStream);
	}

	/**
	 * Writes the low 8 bits of the value, so both -1 and 255 give 0xFF.
	 */
	public void writeByte(int value) throws IOException {
		out.writeByte(value);
	}

	/**
	 * Writes the low 16 bits of the value, high byte first.
	 */
	public void writeShort(int value) throws IOException {
		out.writeShort(value);
	}

	/**
	 * Writes the value as 4 bytes, high byte first.
	 */
	public void writeInt(int value) throws IOException {
		out.writeInt(value);
	}

	/**
	 * Writes every byte of the array with no length in front, so the reader must know the count.
	 */
	public void writeByteArray(byte[] bytes) throws IOException {
		out.write(bytes);
	}

	/**
	 * Writes the UTF-8 bytes of the string, with no length and no terminator.
	 */
	public void writeString(String value) throws IOException {
		out.write(value.getBytes(StandardCharsets.UTF_8));
	}
}
