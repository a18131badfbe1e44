/*
 * Calls the utility classes directly, the way an embedding program would. FileUtils backups and
 * copies run in a fresh JUnit temporary directory. XMLHelper parses text, bytes, files and URLs,
 * and XMLDebug output is compared as text. NodeDataTracker keeps data per node, list and tree
 * transfer handlers copy to a private clipboard, ScrollingGridViewer pages a grid, and
 * ConnectionLookupManager edits a hosts lookup and a document. Swing pieces are built and driven
 * inside onEdt, which returns plain values for the assertions, and the lookup test opens hosts.xml
 * only to get a context.
 */
package com.tallarix.common.oglml.utils;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.LookupElementFactory;
import com.tallarix.swingbean.ScrollingGrid;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The utilities as a program that embeds the library calls them.
 */
public class LibraryUtilsTest {

	/**
	 * JUnit injects a new empty directory for each test, which is why the missing-file test can
	 * expect a directory holding zero entries.
	 */
	@TempDir
	Path dir;

	@Test
	public void fileUtilsNumbersBackupsAndFindsTheMostRecent() throws Exception {
		File source = dir.resolve("panel.grid").toFile();
		Files.writeString(source.toPath(), "first");
		// No backup exists before the first createBackup, so the lookup gives null.
		assertNull(FileUtils.getMostRecentBackup(source));

		// Backups are numbered from .bak0 upward, and each holds the content the source had when
		// it was made.
		File first = FileUtils.createBackup(source);
		Files.writeString(source.toPath(), "second");
		File second = FileUtils.createBackup(source);

		assertEquals("panel.grid.bak0", first.getName());
		assertEquals("panel.grid.bak1", second.getName());
		assertEquals("first", Files.readString(first.toPath()));
		assertEquals("second", Files.readString(second.toPath()));
		assertEquals(second, FileUtils.getMostRecentBackup(source));
		// After .bak0 and .bak1 the next name is .bak2, one past the highest number.
		assertEquals("panel.grid.bak2", FileUtils.getNextBackupName(source).getName());

		File longer = dir.resolve("longer").toFile();
		Files.writeString(longer.toPath(), "a much longer text");
		// Copying the five-byte file over the longer one must leave exactly "first", with no tail
		// of the old text left behind.
		FileUtils.copyFile(first, longer);
		assertEquals("first", Files.readString(longer.toPath()));
	}

	@Test
	public void backingUpAFileThatIsNotThereGivesNoBackup() throws Exception {
		File missing = dir.resolve("missing.grid").toFile();
		assertNull(FileUtils.createBackup(missing));
		// Backing up a missing file creates nothing at all in the directory.
		assertEquals(0, dir.toFile().list().length);
	}

	@Test
	public void xmlHelperParsesTextBytesFilesAndUrls() throws Exception {
		assertEquals("abs", XMLHelper.parseXML("<abs><label/></abs>").getDocumentElement().getTagName());
		assertEquals("lookup", XMLHelper.parseXML("<lookup/>".getBytes(StandardCharsets.UTF_8)).getDocumentElement().getTagName());

		File file = dir.resolve("layout.xml").toFile();
		// CDATA content is read as text, so "a<b" comes back literally instead of being parsed as
		// markup.
		Files.writeString(file.toPath(), "<table><![CDATA[a<b]]></table>");
		assertEquals("a<b", XMLHelper.parseXML(file).getDocumentElement().getTextContent());
		assertEquals("table", XMLHelper.parseXML(file.toURI().toURL()).getDocumentElement().getTagName());
		// A String argument may be XML text or a URI string, and both are parsed.
		assertEquals("table", XMLHelper.parseXML(file.toURI().toString()).getDocumentElement().getTagName());
		// An argument of an unsupported type gives null.
		assertNull(XMLHelper.parseXML(Integer.valueOf(1)));
	}

	@Test
	public void xmlDebugWritesIndentedXmlWithoutComments() throws Exception {
		Document doc = XMLHelper.parseXML("<abs id=\"a\"><!-- note --><label name=\"x\"/></abs>");
		String text = XMLDebug.sendXMLToString(doc.getDocumentElement());
		// The output uses an XML 1.1 declaration, CRLF line ends and five-space indentation, and
		// it drops comments.
		assertTrue(text.startsWith("<?xml version=\"1.1\" encoding=\"UTF-8\"?>\r\n"), text);
		assertTrue(text.contains("<abs id=\"a\">\r\n     <label name=\"x\"/>\r\n</abs>"), text);
		assertFalse(text.contains("note"), text);
	}

	@Test
	public void nodeDataTrackerKeepsDataPerNodeOfADocument() throws Exception {
		Document doc = XMLHelper.parseXML("<abs><label/><button/></abs>");
		Element label = (Element)doc.getElementsByTagName("label").item(0);
		Element button = (Element)doc.getElementsByTagName("button").item(0);
		NodeDataTracker tracker = NodeDataTracker.getNodeDataTracker(label);
		// One tracker serves every node of a document, so a lookup through the label and one
		// through the document give the same instance.
		assertSame(tracker, NodeDataTracker.getNodeDataTracker(doc));

		tracker.setUserData(label, "component", "the label");
		tracker.setUserData(button, "component", "the button");
		assertEquals("the label", tracker.getUserData(label, "component"));
		// Setting a null value removes the entry.
		tracker.setUserData(label, "component", null);
		assertNull(tracker.getUserData(label, "component"));

		tracker.setUserData(label, "component", "again");
		// clear(node, false) drops only that node's data; the button's entry survives. clear(doc,
		// true) drops everything, and the next lookup creates a new tracker.
		assertTrue(NodeDataTracker.clear(label, false));
		assertNull(tracker.getUserData(label, "component"));
		assertEquals("the button", tracker.getUserData(button, "component"));

		assertTrue(NodeDataTracker.clear(doc, true));
		assertNull(tracker.getUserData(button, "component"));
		assertNotSame(tracker, NodeDataTracker.getNodeDataTracker(doc));
	}

	private static String copied(JComponent comp) throws Exception {
		// A private Clipboard keeps the copy away from the system clipboard.
		Clipboard clipboard = new Clipboard("test");
		comp.getTransferHandler().exportToClipboard(comp, clipboard, TransferHandler.COPY);
		return (String)clipboard.getData(DataFlavor.stringFlavor);
	}

	@Test
	public void draggedListItemsCarryTheirObjects() throws Exception {
		String text = onEdt(() -> {
			// An ObjectChoice exports its object ("cam-1") rather than its label, a plain item
			// exports itself, and the selected items are joined with "\n".
			JList<Object> list = new JList<Object>(new Object[] { new ObjectChoice<String>("Camera one", "cam-1"), "plain" });
			list.setTransferHandler(new ListObjectTransferHandler());
			list.setSelectedIndices(new int[] { 0, 1 });
			return copied(list);
		});
		assertEquals("cam-1\nplain", text);
	}

	@Test
	public void draggedTreeNodesCarryTheirObjects() throws Exception {
		String text = onEdt(() -> {
			// Row 0 is the root and rows 1 and 2 are the leaves. A leaf with an object exports
			// that object, and a leaf whose object is null exports its name, "Leaf B".
			SimpleTreeNode root = new SimpleTreeNode(null, "root", null);
			new SimpleTreeNode(root, "Leaf A", "a-object");
			new SimpleTreeNode(root, "Leaf B", null);
			JTree tree = new JTree(root);
			tree.setTransferHandler(new SimpleTreeNodeTransfer());
			tree.setSelectionRows(new int[] { 1, 2 });
			return copied(tree);
		});
		assertEquals("a-object\nLeaf B", text);
	}

	@Test
	public void scrollingGridViewerPagesWithItsButtons() throws Exception {
		List<Integer> pages = onEdt(() -> {
			ScrollingGrid grid = new ScrollingGrid(1, 2);
			for (int i = 0; i < 5; i++)
				grid.add(new JButton("cell " + i));
			ScrollingGridViewer viewer = new ScrollingGridViewer(grid);
			BorderLayout layout = (BorderLayout)viewer.getLayout();
			// The viewer's paging arrows are its WEST and EAST components.
			JButton left = (JButton)layout.getLayoutComponent(BorderLayout.WEST);
			JButton right = (JButton)layout.getLayoutComponent(BorderLayout.EAST);
			right.doClick();
			int afterOne = grid.getPage();
			// From page 1, two more right clicks stop at page 2, so a click past the last page
			// leaves the page unchanged; one left click then returns to page 1.
			right.doClick();
			right.doClick();
			int atEnd = grid.getPage();
			left.doClick();
			return List.of(afterOne, atEnd, grid.getPage());
		});
		assertEquals(List.of(1, 2, 1), pages);
	}

	@Test
	public void connectionLookupManagerAddsAHostToTheLookupAndTheDocument() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "hosts.xml")) {
			IStyledElementContext<Component> ctx = panel.container.getContext();
			Document doc = XMLHelper.parseXML("<abs><label/></abs>");
			Map<String, String> attributes = new LinkedHashMap<String, String>();
			attributes.put("host", "127.0.0.1");
			attributes.put("port", "7788");
			ConnectionLookupManager manager = ConnectionLookupManager.getDefault();
			manager.addHostToLookup("cam1", doc.getDocumentElement(), attributes, ctx);
			// Adding "cam1" again with port 7789 replaces the earlier port instead of adding a
			// second entry.
			attributes.put("port", "7789");
			manager.addHostToLookup("cam1", doc.getDocumentElement(), attributes, ctx);

			assertEquals("7789", LookupElementFactory.findLookup("hosts", ctx).get("cam1.port"));
			// The lookup is stored in a meta element inserted as the root's first child, holding a
			// lookup with id "hosts" whose two entries end with cam1.port = 7789.
			Element meta = (Element)doc.getDocumentElement().getFirstChild();
			assertEquals("meta", meta.getTagName());
			Element lookup = (Element)meta.getFirstChild();
			assertEquals("lookup", lookup.getTagName());
			assertEquals("hosts", lookup.getAttribute("id"));
			NodeList entries = lookup.getElementsByTagName("entry");
			assertEquals(2, entries.getLength());
			assertEquals("cam1.port", ((Element)entries.item(1)).getAttribute("key"));
			assertEquals("7789", entries.item(1).getTextContent());

			Collection<Map<String, String>> hosts = manager.getLookupHostsForVisualLogic(doc.getDocumentElement(), ctx);
			// Reading back groups the entries into one map per host name.
			assertEquals(List.of(Map.of("name", "cam1", "host", "127.0.0.1", "port", "7789")), List.copyOf(hosts));

			// Removing the only host, given any element of the document, takes out the whole meta
			// element and leaves the label first again.
			manager.removeHostFromLookup("cam1", (Element)doc.getElementsByTagName("label").item(0));
			assertEquals(0, doc.getElementsByTagName("meta").getLength());
			assertEquals("label", ((Element)doc.getDocumentElement().getFirstChild()).getTagName());
		}
	}
}
