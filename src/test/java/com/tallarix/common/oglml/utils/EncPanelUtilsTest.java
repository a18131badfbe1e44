/*
 * Writes a small panel through the default EncPanelUtils output stream and checks the stored bytes
 * carry the "encoded" text but not the label name. It then reads those bytes back through the
 * input stream and gets the original panel. Plain unencoded XML passed to the same input stream
 * also comes back unchanged.
 */
package com.tallarix.common.oglml.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class EncPanelUtilsTest {

	private static final String PANEL = "<abs><label name=\"Hello\"/></abs>";

	@Test
	public void encodedPanelReadsBackAsOriginal() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream at the end of the try writes all output before the bytes are
		// inspected below.
		try (OutputStream out = EncPanelUtils.getDefault().initOutputStream(bytes, true)) {
			out.write(PANEL.getBytes(StandardCharsets.UTF_8));
		}
		// ISO_8859_1 maps every byte to exactly one char, so indexOf searches the raw stored bytes
		// and no decoding error can occur.
		String stored = bytes.toString(StandardCharsets.ISO_8859_1);
		assertNotEquals(-1, stored.indexOf("encoded"));
		assertEquals(-1, stored.indexOf("Hello"));

		try (InputStream in = EncPanelUtils.getDefault().initInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals(PANEL, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		try (InputStream in = EncPanelUtils.getDefault().initInputStream(new ByteArrayInputStream(PANEL.getBytes(StandardCharsets.UTF_8)))) {
			assertEquals(PANEL, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
