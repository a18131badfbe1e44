package com.tallarix.common.oglml.ogscript;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.AbstractStyledElementContext;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


import org.junit.jupiter.api.Test;

/**
 * The vdcp object of a panel's scripts against the project's VDCP trigger service, and against a
 * loopback peer that acknowledges every frame and counts the connections.
 */
public class VDCPCommandsTest {

	@Test
	public void clipCuedAndPlayedOnTheTriggerServiceFiresItsGpi() throws Exception {
		int port = PanelFixture.freePort();
		try (PanelFixture panel = PanelFixture.open(getClass(), "vdcp.xml")) {
			IStyledElementContext<?> root = panel.container.getContext();
			// as a host does: the service is asked for, and starts with the on-load commands
			onEdt(() -> {
				// The service is requested before the on-load commands run, in the order a host
				// uses.
				OGScriptElementFactory.getLocalVDCPService(root, port);
				((AbstractStyledElementContext<?>) root).runOnLoads(new RebuildEvent(panel.container));
				return null;
			});
			panel.put("port", port);
			panel.press("clip");

			assertEquals("true|null|cam1|null", panel.result("list"));
			assertEquals("true|cam1|null|null", panel.result("cue"));
			assertEquals("true|null|null|null", panel.result("play"));
			assertEquals("true|null|cam1|null", panel.result("active"));
			assertEquals("true|null|cam1 0:0:0:1|null", panel.result("info"));
			assertEquals("true|cam1|0:0:0:1|null", panel.result("duration"));
			assertEquals("true|null|null|null", panel.result("stop"));
			// The GPI fired once, for cam1.
			assertEquals("cam1:null;", panel.result("fired"));
			assertEquals("ran;", panel.result("taken"));
		}
	}

	/** One connection of the acknowledging peer: the bodies of the frames it got, in hex. */
	private static final class Connection {
		/**
		 * The reading thread and the test both synchronize on the connection to use these frames.
		 */
		final StringBuilder frames = new StringBuilder();
		volatile boolean closed;
	}

	@Test
	public void sessionKeepAliveHoldsOneConnectionUntilTurnedOff() throws Exception {
		List<Connection> connections = new CopyOnWriteArrayList<Connection>();
		try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
				PanelFixture panel = PanelFixture.open(getClass(), "vdcp.xml")) {
			Thread acceptor = new Thread(() -> {
				try {
					while (true) {
						Socket socket = peer.accept();
						Connection connection = new Connection();
						connections.add(connection);
						new Thread(() -> {
							try (Socket s = socket) {
								DataInputStream in = new DataInputStream(s.getInputStream());
								while (true) {
									// Bytes before a 0x02 are skipped. The byte after it is the
									// body length, and after the body one more byte is read and
									// ignored.
									if (in.readUnsignedByte() != 0x02)
										continue;
									byte[] body = new byte[in.readUnsignedByte()];
									in.readFully(body);
									in.readByte();
									synchronized (connection) {
										for (byte b : body)
											connection.frames.append(String.format("%02x", b));
										connection.frames.append(' ');
									}
									// Every frame is acknowledged with 0x04.
									s.getOutputStream().write(0x04);
								}
							} catch (IOException e) {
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
			panel.put("port", peer.getLocalPort());

			panel.put("keepAlive", false);
			panel.press("transport");
			assertEquals("true|null|null|null", panel.result("continuePlay"));
			// Without keep-alive, each of the five commands opens its own connection and closes it
			// again.
			waitFor(() -> connections.size() == 5 && connections.stream().allMatch(c -> c.closed));

			// Removed so that the next result waits for the second run's value.
			onEdt(() -> panel.container.getContext().getNamedScope("panel.objects").remove("continuePlay"));
			panel.put("keepAlive", true);
			panel.press("transport");
			assertEquals("true|null|null|null", panel.result("continuePlay"));
			// cued without asking the peer for the clip's duration, which it does not answer
			assertEquals("true|Channel1A|null|null", panel.result("cue"));
			assertEquals("true|null|null|null", panel.result("pause"));
			assertEquals("true|null|null|null", panel.result("rewind"));
			// With keep-alive, the whole second run shares one sixth connection.
			assertEquals(6, connections.size());
			Connection session = connections.get(5);
			// The session stays open until endSession is pressed.
			assertFalse(session.closed);
			synchronized (session) {
				// open and select port 2, still, stop and cue, pause, fast forward, step back and rewind,
				// continue
				assertEquals("32010200 222202 1204 1200 a224094368616e6e656c3141 1208000000 1208050000 1207ff 1208fb0000 1206 ",
						session.frames.toString());
			}

			panel.press("endSession");
			assertEquals("false", panel.result("ended"));
			waitFor(() -> session.closed);
		}
	}
}
