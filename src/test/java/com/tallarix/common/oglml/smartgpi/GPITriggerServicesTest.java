/*
 * Checks that the triggers declared in gpi.xml can be fired from outside the panel, once over HTTP
 * and once over the GPI line protocol. The HTTP test asks for the local HTTP service on a free
 * port inside onEdt and runs the panel's on-load commands. It then reads the index page, the
 * static files, the ajax routes and a trigger link, and checks the values the panel's scripts
 * record after each request. The GPI test builds a server around the panel's local GPI service,
 * writes text lines to it over a loopback socket and checks which lines fired. Both tests release
 * their panel and server through try blocks.
 */
package com.tallarix.common.oglml.smartgpi;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.connection.util.GenericServer;
import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.AbstractStyledElementContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The HTTP trigger service and the GPI receiver, started as a host starts them for a panel, fire
 * the panel's remote trigger script and gpi button.
 */
public class GPITriggerServicesTest {

	/**
	 * Class.getResourceAsStream resolves a relative path against HttpTriggerService's package, so
	 * this returns the bytes the service should serve for that path.
	 */
	private static byte[] resource(String path) throws IOException {
		try (InputStream in = HttpTriggerService.class.getResourceAsStream(path)) {
			return in.readAllBytes();
		}
	}

	/** Reads a page of the service, giving up after five seconds. */
	private static byte[] get(HttpURLConnection connection) throws IOException {
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		// Redirects are not followed, so the caller can read the 302 status and Location header of
		// the trigger link itself.
		connection.setInstanceFollowRedirects(false);
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static byte[] get(String url) throws IOException {
		return get((HttpURLConnection) new URL(url).openConnection());
	}

	private static String getText(String url) throws IOException {
		return new String(get(url), StandardCharsets.UTF_8);
	}

	@Test
	public void httpPageListsTheTriggersAndItsLinksFireThem() throws Exception {
		int port = PanelFixture.freePort();
		try (PanelFixture panel = PanelFixture.open(getClass(), "gpi.xml")) {
			IStyledElementContext<?> root = panel.container.getContext();
			// as a host does: the service is asked for, and starts with the on-load commands
			onEdt(() -> {
				// onEdt runs a block that returns a value, so setup done only for its effect
				// returns null.
				OGScriptStatics.getLocalHttpService(root, port);
				((AbstractStyledElementContext<?>) root).runOnLoads(new RebuildEvent(panel.container));
				return null;
			});
			String base = "http://127.0.0.1:" + port;

			String page = getText(base + "/");
			assertTrue(page.contains("<title>gpi.xml Triggers</title>"), page);
			assertTrue(page.contains("onclick=\"javascript: send('/ajax/cam1');\">Camera One</button>"), page);
			assertTrue(page.contains("onclick=\"javascript: send('/ajax/take');\">Take It</button>"), page);
			// Each static path must come back byte for byte as the classpath resource at the same
			// relative path.
			for (String path : new String[] { "style/styles.css", "style/styles-2.css", "images/widgets/dot.png" })
				assertArrayEquals(resource(path), get(base + "/" + path), path);

			// A trigger path with no value segment reports and records the value as null.
			assertEquals("Sent cam1 : null", getText(base + "/ajax/cam1"));
			assertEquals("cam1:null;", panel.result("fired"));
			// A segment after the trigger name is passed as its value, so the recorded string
			// grows from "cam1:null;" to "cam1:null;cam1:on;".
			assertEquals("Sent cam1 : on", getText(base + "/ajax/cam1/on"));
			waitFor(() -> "cam1:null;cam1:on;".equals(root.getNamedScopeAttribute("panel.objects", "fired")));

			// The /triggers/ form fires the trigger and then redirects the browser back to the
			// index "/".
			HttpURLConnection link = (HttpURLConnection) new URL(base + "/triggers/take").openConnection();
			get(link);
			assertEquals(302, link.getResponseCode());
			assertEquals("/", link.getHeaderField("Location"));
			assertEquals("ran;", panel.result("taken"));
		}
	}

	@Test
	public void gpiReceiverLinesFireTheTriggers() throws Exception {
		int port = PanelFixture.freePort();
		try (PanelFixture panel = PanelFixture.open(getClass(), "gpi.xml")) {
			GenericServer server = GPIReceiver.createGPIServer(port, OGScriptStatics.getLocalGPIService(panel.container.getContext(), true));
			// The server must be started before the client socket connects to the port.
			server.start();
			try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
				OutputStream out = client.getOutputStream();
				// Three CRLF lines: the prefix is matched in either case ("GPI" and "gpi"), the
				// text after the colon is the value, and "hello" has no prefix and must fire
				// nothing, so "fired" ends as just "cam1:off;".
				out.write("GPI cam1:off\r\nhello\r\ngpi take\r\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
				assertEquals("cam1:off;", panel.result("fired"));
				assertEquals("ran;", panel.result("taken"));
			} finally {
				// Closing in finally releases the port even when an assertion above fails.
				server.close();
			}
		}
	}
}
