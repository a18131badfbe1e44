/*
 * Presses buttons of data.xml whose scripts call ogscript's data, clipboard, message and other
 * functions, and compares the text results they leave. Some steps act on the root context on the
 * event dispatch thread: putting a window-scope attribute to wake a listener, and storing a close
 * log and an exit manager before the close steps. The debugging test swaps System.out for a buffer
 * while the rest button runs and restores it in finally.
 */
package com.tallarix.common.oglml.ogscript;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.common.oglml.IExitManager;
import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.context.IContextAttributes;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext.AttributeScope;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


import org.junit.jupiter.api.Test;

/**
 * ogscript's panel data, clipboard, message and remaining functions from panel scripts.
 */
public class OGScriptDataTest {

	@Test
	public void panelDataIsStoredFoundAndHeard() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "data.xml")) {
			IStyledElementContext<Component> root = panel.container.getContext();
			// Waits until the element with id "data" is registered before its button is pressed.
			waitFor(() -> root.getElementsById("data") != null);
			panel.press("data");
			// The last field of the result is the panel's own source URL.
			String srcurl = getClass().getResource("data.xml").toExternalForm();
			assertEquals("inner|outer.inner|Hello|value||secret||7 7||" + srcurl, panel.result("data"));
			// the string went into the lookup map above; the private string stays in the inner context
			panel.press("outside");
			assertEquals("outer|outer|value|", panel.result("outside"));

			// The listener's result is expected to list the key, null and the new value "first".
			onEdt(() -> root.putAttribute(AttributeScope.SCOPE_WINDOW, "watched", "first", true));
			assertEquals("watched null first", panel.result("heard"));
		}
	}

	@Test
	public void clipboardTakesAndGivesText() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "data.xml")) {
			panel.press("clipboard");
			assertEquals("copied by a panel", panel.result("pasted"));
			// The text must reach the system clipboard too, not only come back through the script.
			assertEquals("copied by a panel", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		}
	}

	@Test
	public void messagesAreBuiltParsedAndCopied() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "data.xml")) {
			panel.press("messages");
			assertEquals("9 255 4660 -2 hi 3 2 772 true true", panel.result("messages"));
		}
	}

	@Test
	public void debugPathsColoursSendersAndClosing() throws Exception {
		List<String> closeLog = new CopyOnWriteArrayList<>();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try (PanelFixture panel = PanelFixture.open(getClass(), "data.xml")) {
			IStyledElementContext<Component> root = panel.container.getContext();
			onEdt(() -> root.putAttribute(AttributeScope.SCOPE_LOCAL, "closeLog", closeLog));
			// Auto-flush is on, so the debug line is already in the buffer when it is read.
			System.setOut(new PrintStream(printed, true));
			try {
				panel.press("rest");
				// Resolving the resource as a File requires data.xml to lie in a directory, not in
				// a jar.
				String dir = new File(getClass().getResource("data.xml").toURI()).getParentFile().toURI().toString();
				assertEquals(System.getProperty("user.name") + "|" + dir + "|0,1,0.5|120,1,0.5|#FF0000|#3366CC|true|true|true|true|false|false",
						panel.result("rest"));
			} finally {
				System.setOut(out);
			}
			// trim drops the line break that follows the printed text.
			assertEquals("debug from a panel", printed.toString().trim());

			// with the exit manager a host hands in, closePanel asks it
			List<String> asked = new CopyOnWriteArrayList<>();
			// The exit manager only records "exit", so the close press can be checked without
			// closing anything.
			onEdt(() -> root.putAttribute(AttributeScope.SCOPE_LOCAL, IContextAttributes.KEY_EXIT_MANAGER, (IExitManager) () -> asked.add("exit")));
			panel.press("close");
			assertEquals("true", panel.result("close"));
			assertEquals(List.of("exit"), asked);

			onEdt(() -> {
				// Closing the container itself must run the close handler, which writes "closed
				// true" into the list stored earlier.
				panel.container.close();
				return null;
			});
			assertEquals(List.of("closed true"), closeLog);
		}
	}
}
