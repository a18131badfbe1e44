package com.tallarix.common.oglml.ogscript;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads values one after the other from a byte array or an input stream, in the byte order and
 * format OutputBuilder writes them. Bytes and shorts come back unsigned, as the values that were
 * written (0 to 255, 0 to 65535); strings and byte arrays need their length in bytes. Reading past
 * the end throws java.io.EOFException.
 */
public class MessageParser {

	private InputStream inputStream;
	private DataInputStream in;

	public MessageParser(byte[] bytes) {
		this(new ByteArrayInputStream(bytes));
	}

	public MessageParser(InputStream inputStream) {
		// The stream is kept for getInputStream. DataInputStream adds no buffer, so reading from
		// that stream directly moves the position this parser reads from.
		this.inputStream = inputStream;
		in = new DataInputStream(inputStream);
	}

	/**
	 * @return the stream the values are read from
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	public int readByte() throws IOException {
		return in.readUnsignedByte();
	}

	public int readShort() throws IOException {
		// Two bytes, high byte first.
		return in.readUnsignedShort();
	}

	public int readInt() throws IOException {
		// Four bytes, high byte first, and unlike readByte and readShort the result is signed.
		return in.readInt();
	}

	public byte[] readByteArray(int length) throws IOException {
		// A negative length throws NegativeArraySizeException. When fewer than length bytes
		// remain, readFully consumes them and then throws EOFException.
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	/**
	 * Reads length bytes and decodes them as UTF-8.
	 */
	public String readString(int length) throws IOException {
		// length counts bytes, not characters; malformed UTF-8 sequences become replacement
		// characters.
		return new String(readByteArray(length), StandardCharsets.UTF_8);
	}
}
