package com.tallarix.common.oglml.elementfactories;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.PanelFixture;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The listener tag: a TCP server, a TCP client and a UDP listener running their tasks on connect,
 * message and disconnect, replying through this, and the delimiter types that cut messages.
 */
public class ListenerTagTest {

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	@TempDir
	Path dir;

	private final Map<String, Integer> ports = new LinkedHashMap<>();

	private static int freePort(boolean udp) throws IOException {
		if (udp)
			try (DatagramSocket socket = new DatagramSocket(0, LOOPBACK)) {
				return socket.getLocalPort();
			}
		try (ServerSocket socket = new ServerSocket(0, 1, LOOPBACK)) {
			return socket.getLocalPort();
		}
	}

	/** The layout with a free port for each listener, and the given port for the client. */
	private PanelFixture open(int clientPort) throws Exception {
		String layout = new String(getClass().getResourceAsStream("listener-tag.xml").readAllBytes(), StandardCharsets.UTF_8);
		for (String name : new String[] { "SERVER", "UDP", "FIXEDLEN", "VARLEN", "LSBF", "HEX", "DEC", "STRING" }) {
			ports.put(name, freePort("UDP".equals(name)));
			layout = layout.replace("@" + name + "@", String.valueOf(ports.get(name)));
		}
		layout = layout.replace("@CLIENT@", String.valueOf(clientPort));
		return PanelFixture.open(Files.writeString(dir.resolve("listener-tag.xml"), layout).toString());
	}

	private Socket connect(String listener) throws IOException {
		Socket socket = new Socket(LOOPBACK, ports.get(listener));
		socket.setSoTimeout(5000);
		return socket;
	}

	/** True once the listener's port refuses connections (a closed port may take a moment). */
	private boolean refused(String listener) {
		try {
			connect(listener).close();
			return false;
		} catch (ConnectException e) {
			return true;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String read(Socket socket, int length) throws IOException {
		byte[] bytes = new byte[length];
		new DataInputStream(socket.getInputStream()).readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void toggle(PanelFixture panel) throws Exception {
		onEdt(() -> {
			((JToggleButton) panel.byId("server")).doClick();
			return null;
		});
	}

	@Test
	public void serverClientAndUdpListenersAnswerThroughThis() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 1, LOOPBACK); PanelFixture panel = open(peer.getLocalPort())) {
			peer.setSoTimeout(5000);
			try (Socket client = peer.accept()) {
				client.setSoTimeout(5000);
				assertEquals("HI\n", read(client, 3), "the client's connect task writes hex bytes");
				client.getOutputStream().write("abc*".getBytes(StandardCharsets.UTF_8));
				assertEquals("abc", read(client, 3), "its message task echoes what came before the delimiter");
			}
			waitFor(() -> "disconnected".equals(panel.container.getContext().getNamedScopeAttribute("panel.objects", "client")));

			assertThrows(ConnectException.class, () -> connect("SERVER").close(), "autostart=\"false\"");
			toggle(panel);
			assertTrue(onEdt(() -> ((JToggleButton) panel.byId("server")).isSelected()));
			try (Socket socket = connect("SERVER")) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				assertEquals("hello", in.readLine());
				socket.getOutputStream().write("ping\n".getBytes(StandardCharsets.UTF_8));
				assertEquals("echo:ping", in.readLine());
			}
			waitFor(() -> "disconnected".equals(panel.container.getContext().getNamedScopeAttribute("panel.objects", "server")));
			toggle(panel);
			waitFor(() -> refused("SERVER"));

			try (DatagramSocket udp = new DatagramSocket(0, LOOPBACK)) {
				udp.setSoTimeout(5000);
				byte[] ping = "dgram".getBytes(StandardCharsets.UTF_8);
				udp.send(new DatagramPacket(ping, ping.length, LOOPBACK, ports.get("UDP")));
				DatagramPacket reply = new DatagramPacket(new byte[64], 64);
				udp.receive(reply);
				assertEquals("udp:dgram", new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	public void eachDelimiterTypeCutsTheMessagesAndClosingThePanelClosesThePorts() throws Exception {
		try (PanelFixture panel = open(freePort(false))) {
			String[][] cases = {
					{ "FIXEDLEN", "abcdefgh", "[abcd][efgh]" },
					{ "VARLEN", "\u0000\u0003abc\u0000\u0002de", "[abc][de]" },
					{ "LSBF", "\u0003\u0000abc", "[abc]" },
					{ "HEX", "0Aabcdefghij", "[abcdefghij]" },
					{ "DEC", "10abcdefghij", "[abcdefghij]" }, };
			for (String[] c : cases) {
				try (Socket socket = connect(c[0])) {
					OutputStream out = socket.getOutputStream();
					out.write(c[1].getBytes(StandardCharsets.ISO_8859_1));
					assertEquals(c[2], read(socket, c[2].length()), c[0]);
				}
			}
			try (Socket socket = connect("STRING")) {
				socket.getOutputStream().write("junk\u00ff\u00feoneEND".getBytes(StandardCharsets.ISO_8859_1));
				DataInputStream in = new DataInputStream(socket.getInputStream());
				assertEquals("[one]", in.readUTF(), "the sync word skips what comes before it; writeString(.., true) sends UTF");
				socket.getOutputStream().write("\u00ff\u00fetwoEEND".getBytes(StandardCharsets.ISO_8859_1));
				assertEquals("[twoE]", in.readUTF(), "a repeated first byte of the delimiter still starts it");
			}
		}
		waitFor(() -> refused("FIXEDLEN"));
	}
}
