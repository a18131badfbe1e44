/*
 * Tests URLLayoutDescriptorReader and the URLLayoutDescriptor it returns, using layouts from the
 * test resources or written into a fresh temporary directory. A fragment after # selects the
 * element with that id. A missing file is only noticed when init loads it. A file whose
 * modification time changed is read again, and an older descriptor becomes uninitialized until it
 * is next asked for an element.
 */
package com.tallarix.common.oglml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

public class URLLayoutDescriptorReaderTest {

	@TempDir
	Path dir;

	/**
	 * Reads a descriptor for the URL with a null second argument and casts it, so only URL layouts
	 * may be passed.
	 */
	private static URLLayoutDescriptor read(String url) throws IOException {
		return (URLLayoutDescriptor) new URLLayoutDescriptorReader(url, null).getLayoutDescriptor();
	}

	@Test
	public void fragmentSelectsElementOfFileLayout() throws IOException {
		String url = getClass().getResource("url-layout.xml").toExternalForm();
		ILayoutDescriptor desc = new URLLayoutDescriptorReader(url + "#controls", null).getLayoutDescriptor();

		Element element = ((IXMLLayoutDescriptor) desc).getLayoutElement();
		assertEquals("abs", element.getTagName());
		assertEquals("controls", element.getAttribute("id"));
		assertEquals("go", ((Element) element.getElementsByTagName("button").item(0)).getAttribute("id"));
	}

	@Test
	public void missingFileFailsToLoadWithIOException() throws IOException {
		// The file is never created in the empty temporary directory.
		String url = dir.resolve("missing.xml").toUri().toString();
		URLLayoutDescriptor desc = read(url);

		// the reader only stores the URL; the failure shows when the layout is loaded
		assertNull(desc.getLayoutElement());
		IOException e = assertThrows(IOException.class, desc::init);
		// The message names the URL that failed.
		assertTrue(e.getMessage().contains(url), e.getMessage());
	}

	@Test
	public void changedFileIsReloadedAndOlderCopyGoesStale() throws IOException {
		File file = dir.resolve("panel.xml").toFile();
		Files.write(file.toPath(), "<abs><label id=\"l\" name=\"one\"/></abs>".getBytes(StandardCharsets.UTF_8));
		String url = file.toURI().toString();

		URLLayoutDescriptor first = read(url);
		assertEquals("one", first.getLayoutElement("l").getAttribute("name"));
		// A second read of the unchanged file gives the same content.
		assertEquals("one", read(url).getLayoutElement("l").getAttribute("name"));
		assertTrue(first.isInitialized(), "an unchanged file leaves the loaded copy current");

		long loaded = file.lastModified();
		Files.write(file.toPath(), "<abs><label id=\"l\" name=\"second\"/></abs>".getBytes(StandardCharsets.UTF_8));
		// Both writes may fall within one second, so moving the time two seconds ahead keeps it
		// distinct even on a file system that records whole seconds.
		file.setLastModified(loaded + 2000);

		assertEquals("second", read(url).getLayoutElement("l").getAttribute("name"));
		// The newer read marks the first descriptor stale, and asking it for an element then
		// reloads the new content.
		assertFalse(first.isInitialized());
		assertEquals("second", first.getLayoutElement("l").getAttribute("name"));
	}
}
