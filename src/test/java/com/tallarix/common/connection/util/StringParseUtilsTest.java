/*
 * Tests StringParseUtils.parseBytes: hex pairs separated by spaces or commas, in either case,
 * become bytes, and any token that is not one byte makes the whole result null.
 */
package com.tallarix.common.connection.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class StringParseUtilsTest {

	@Test
	public void parsesSpacedHexBytes() {
		assertArrayEquals(new byte[] { 0x01, 0x02, (byte) 0xFF }, StringParseUtils.parseBytes("01 02 ff"));
		assertArrayEquals(new byte[] { 0x0D, 0x0A }, StringParseUtils.parseBytes("0D,0A"));
	}

	@Test
	public void rejectsTextThatIsNotAByte() {
		assertNull(StringParseUtils.parseBytes("01 zz"));
		// As hex, 100 is 256, which does not fit in a byte.
		assertNull(StringParseUtils.parseBytes("100"));
	}
}
