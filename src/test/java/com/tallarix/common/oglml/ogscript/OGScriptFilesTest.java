/*
 * Copies the panel resources files.xml and items.xml into a fresh JUnit temporary folder, together
 * with a five-byte five.txt, and opens files.xml from there, so the script's relative paths
 * resolve against that folder. Each test presses a panel button and then checks two things: the
 * text the script stores as a panel result, and the files it leaves on disk. An upload handler
 * placed in the root context's local scope records the upload calls. The test waits for those
 * calls rather than reading them straight after the button's result.
 */
package com.tallarix.common.oglml.ogscript;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.util.ISimpleContext.AttributeScope;

import java.awt.Component;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ogscript's file and XML functions from a panel script, with paths relative to the panel.
 */
public class OGScriptFilesTest {

	@TempDir
	Path dir;

	private PanelFixture open() throws Exception {
		for (String name : new String[] { "files.xml", "items.xml" })
			try (InputStream in = getClass().getResourceAsStream(name)) {
				Files.copy(in, dir.resolve(name));
			}
		// "hello" is five bytes, which the script reports as "five.txt 5". The keep test checks
		// that this content is unchanged.
		Files.writeString(dir.resolve("five.txt"), "hello");
		return PanelFixture.open(dir.resolve("files.xml").toString());
	}

	@Test
	public void filesAreReadWrittenParsedAndUploaded() throws Exception {
		// A thread-safe list, because the handler adds entries on whatever thread runs the script
		// while the test thread reads them.
		List<Object> uploads = new CopyOnWriteArrayList<>();
		try (PanelFixture panel = open()) {
			IUploadHandler handler = new IUploadHandler() {
				public void doFileUpload(File file, Component target) {
					uploads.add(file);
					uploads.add(target);
				}

				public void doFileUpload(File file) {
					uploads.add(file);
				}
			};
			// The handler has to be in place under this attribute name before the button is
			// pressed, and the context is touched only on the event thread.
			onEdt(() -> panel.container.getContext().putAttribute(AttributeScope.SCOPE_LOCAL, "OGScriptUploadHandler", handler));
			panel.press("files");
			assertEquals("five.txt 5 true 0 0|true true true false|root root fromText fromBytes true|b 1 1 true true <s/> true|5 AB 258 7",
					panel.result("files"));
			// The ü checks that the text was written as UTF-8.
			assertEquals("text \u00fc", Files.readString(dir.resolve("out/text.txt"), StandardCharsets.UTF_8));
			assertArrayEquals("ABC".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(dir.resolve("out/bytes.bin")));
			assertTrue(Files.readString(dir.resolve("out/node.xml")).contains("<x:thing>t</x:thing>"));
			// Two entries come from one call of the two-argument overload, with the file first and
			// the target component second.
			waitFor(() -> uploads.size() == 2);
			assertEquals(dir.resolve("five.txt").toFile(), uploads.get(0));
			assertSame(panel.container, uploads.get(1));
		}
	}

	@Test
	public void saveToFileWithoutOverwriteLeavesAnExistingFileAlone() throws Exception {
		try (PanelFixture panel = open()) {
			panel.press("keep");
			// The existing five.txt keeps "hello", while out/new.txt, which did not exist, is
			// written.
			assertEquals("false true", panel.result("kept"));
			assertEquals("hello", Files.readString(dir.resolve("five.txt")));
			assertEquals("new", Files.readString(dir.resolve("out/new.txt")));
		}
	}
}
