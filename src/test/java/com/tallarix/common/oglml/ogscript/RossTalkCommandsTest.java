/*
 * Runs a RossTalk peer on a loopback ServerSocket before each test and closes it after. Each
 * accepted connection gets a Connection record and its own serving thread. The tests pass the port
 * to rosstalk.xml, press a button, and compare the script's results with the raw text each
 * connection received and with how many connections were opened. The per-connection records also
 * show whether each sender closed its connection, which the idle-close test relies on.
 */
package com.tallarix.common.oglml.ogscript;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.PanelFixture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rosstalk object of a panel's scripts against a RossTalk peer on loopback.
 */
public class RossTalkCommandsTest {

	/**
	 * One accepted connection: what it received and whether the sender has closed it. Lines ending
	 * in '?' are answered with "ANS line" and CRLF (EMPTY? with CRLF alone), "WAIT ME" with
	 * "dataEND", and the two-byte messages 01 x with an odd x with 10 x 7F.
	 */
	private static final class Connection {
		/**
		 * Written by the serving thread and read by the test thread, always under this
		 * Connection's monitor.
		 */
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		/**
		 * Volatile, because serve's thread sets it and waitFor on the test thread reads it.
		 */
		volatile boolean closed;

		synchronized String text() {
			// ISO-8859-1 maps each byte to exactly one char, so control bytes such as 1 or 9
			// survive as '\1' and '\t' for the comparisons.
			return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
		}

		/** Holds the reply to STATUS? back a little, so that the sends queued after it wait. */
		private static void pause() {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		void serve(Socket socket) throws IOException {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			StringBuilder pending = new StringBuilder();
			byte[] buf = new byte[256];
			// The loop ends when read returns -1 because the sender closed its side, and only then
			// is closed set.
			for (int n; (n = in.read(buf)) > 0;) {
				synchronized (this) {
					received.write(buf, 0, n);
				}
				pending.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
				// Handles every complete message in pending. An incomplete tail, such as one byte
				// 1 or a line without CRLF, waits for the next read.
				for (boolean more = true; more;) {
					more = false;
					// For example, pending "\1\3" has the odd byte 3, so the peer writes 10 03 7F,
					// which the script reports as 16,3,127. The pair "\1\2" is consumed without
					// any reply.
					if (pending.length() >= 2 && pending.charAt(0) == 1) {
						if (pending.charAt(1) % 2 == 1)
							out.write(new byte[] { 0x10, (byte) pending.charAt(1), 0x7F });
						pending.delete(0, 2);
						more = true;
					} else if (pending.indexOf("WAIT ME") == 0) {
						out.write("dataEND".getBytes(StandardCharsets.ISO_8859_1));
						pending.delete(0, 7);
						more = true;
					} else if (pending.indexOf("\r\n") >= 0) {
						String line = pending.substring(0, pending.indexOf("\r\n"));
						if (line.equals("STATUS?"))
							pause();
						if (line.equals("EMPTY?"))
							out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
						else if (line.endsWith("?"))
							out.write(("ANS " + line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
						// The + 2 also removes the CRLF after the line.
						pending.delete(0, line.length() + 2);
						more = true;
					}
				}
				out.flush();
			}
			closed = true;
		}
	}

	private ServerSocket server;
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();

	@BeforeEach
	public void startPeer() throws IOException {
		// The backlog of 50 and the loopback address match the other peers in these tests. Port 0
		// is read back by each test.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					Connection connection = new Connection();
					// Added before its thread starts, so the list order is the order of accept.
					connections.add(connection);
					new Thread(() -> {
						try (Socket s = socket) {
							connection.serve(s);
						} catch (IOException e) {
							// A reset or other read error also counts as closed, so waitFor can
							// end.
							connection.closed = true;
						}
					}).start();
				}
			} catch (IOException e) {
				// the test is over
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	@AfterEach
	public void stopPeer() throws IOException {
		// Closing the ServerSocket makes accept throw, which ends the acceptor.
		server.close();
	}

	@Test
	public void everySendFormReachesThePeerAndCallsBack() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "rosstalk.xml")) {
			panel.put("port", server.getLocalPort());
			panel.press("send");

			assertEquals("127.0.0.1:" + server.getLocalPort(), panel.result("target"));
			assertEquals("true|GPI 1|null|null", panel.result("text"));
			assertEquals("true|STATUS?|ANS STATUS?\\r\\n|null", panel.result("query"));
			assertEquals("true|WAIT ME|dataEND|null", panel.result("terminator"));
			assertEquals("true|EMPTY?|\\r\\n|null", panel.result("empty"));
			assertEquals("true|01 02|null|null", panel.result("asBytes"));
			assertEquals("true|01,03|16,3,127|null", panel.result("asBytesReply"));
			assertEquals("true|1,4|null|null", panel.result("bytes"));
			assertEquals("true|1,5|16,5,127|null", panel.result("bytesReply"));
			// The script's "queued" result must parse as a number greater than zero.
			assertTrue(Double.parseDouble(panel.result("queued")) > 0);

			// all on the default group's one connection, text with CRLF added
			assertEquals(1, connections.size());
			// Text sends get CRLF added. "WAIT ME" and the byte messages go out as given, with no
			// separator.
			assertEquals("GPI 1\r\nSTATUS?\r\nMAIN:AUX 2\r\nEMPTY?\r\nWAIT ME\1\2\1\3\1\4\1\5", connections.get(0).text());
		}
	}

	@Test
	public void eachGroupKeepsOneConnectionThatClosesWhenIdle() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "rosstalk.xml")) {
			panel.put("port", server.getLocalPort());
			panel.put("round", 1);
			panel.press("groups");

			assertEquals("true|A1?|ANS A1?\\r\\n|null", panel.result("a1"));
			assertEquals("true|WAIT ME|dataEND|null", panel.result("a2"));
			assertEquals("true|01 06|null|null", panel.result("b1"));
			assertEquals("true|01 07|16,7,127|null", panel.result("b2"));
			assertEquals("true|1,8|null|null", panel.result("b3"));
			assertEquals("true|1,9|16,9,127|null", panel.result("b4"));
			assertEquals(2, connections.size());
			String both = connections.get(0).text() + "/" + connections.get(1).text();
			// The two groups may connect in either order. The escapes \b and \t are the bytes 8
			// and 9 from the b3 and b4 sends.
			assertTrue(both.equals("A1?\r\nWAIT ME/\1\6\1\7\1\b\1\t") || both.equals("\1\6\1\7\1\b\1\t/A1?\r\nWAIT ME"), both);

			// idle connections are closed, and the next send opens a new one
			waitFor(() -> connections.get(0).closed && connections.get(1).closed);
			// Removing round 1's "a1" makes sure the "a1" read next comes from round 2.
			onEdt(() -> panel.container.getContext().getNamedScope("panel.objects").remove("a1"));
			panel.put("round", 2);
			panel.press("groups");
			assertEquals("true|A2?|ANS A2?\\r\\n|null", panel.result("a1"));
			// Four connections means the two from round 1 plus two new ones.
			waitFor(() -> connections.size() == 4);
		}
	}

	@Test
	public void sendToAPortWhereNothingListensCallsBackWithTheFailure() throws Exception {
		int deadPort;
		// Binds and closes a TCP socket to get a loopback port where nothing listens.
		try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			deadPort = unused.getLocalPort();
		}
		try (PanelFixture panel = PanelFixture.open(getClass(), "rosstalk.xml")) {
			panel.put("deadPort", deadPort);
			panel.press("dead");
			String dead = panel.result("dead");
			assertTrue(dead.startsWith("false|GPI 1|Connection refused|java.net.ConnectException"), dead);
		}
	}
}
