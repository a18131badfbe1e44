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

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

/**
 * The vdcp object of a panel's scripts against the project's VDCP trigger service, and against a
 * loopback peer that acknowledges every frame and counts the connections.
 */
public class VDCPCommandsTest {

	private static void press(PanelFixture panel, String id) throws Exception {
		onEdt(() -> {
			((AbstractButton) panel.byId(id)).doClick();
			return null;
		});
	}

	private static void put(PanelFixture panel, String key, Object value) {
		panel.container.getContext().putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, key, value);
	}

	/** Waits for a value the panel's script stored with ogscript.putObject. */
	private static String result(PanelFixture panel, String key) throws Exception {
		waitFor(() -> panel.container.getContext().getNamedScopeAttribute("panel.objects", key) != null);
		return onEdt(() -> panel.container.getContext().getNamedScopeAttribute("panel.objects", key).toString());
	}

	private static int freePort() throws IOException {
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return probe.getLocalPort();
		}
	}

	@Test
	public void clipCuedAndPlayedOnTheTriggerServiceFiresItsGpi() throws Exception {
		int port = freePort();
		try (PanelFixture panel = PanelFixture.open(getClass(), "vdcp.xml")) {
			IStyledElementContext<?> root = panel.container.getContext();
			// as a host does: the service is asked for, and starts with the on-load commands
			onEdt(() -> {
				OGScriptElementFactory.getLocalVDCPService(root, port);
				((AbstractStyledElementContext<?>) root).runOnLoads(new RebuildEvent(panel.container));
				return null;
			});
			put(panel, "port", port);
			press(panel, "clip");

			assertEquals("true|null|cam1|null", result(panel, "list"));
			assertEquals("true|cam1|null|null", result(panel, "cue"));
			assertEquals("true|null|null|null", result(panel, "play"));
			assertEquals("true|null|cam1|null", result(panel, "active"));
			assertEquals("true|null|cam1 0:0:0:1|null", result(panel, "info"));
			assertEquals("true|cam1|0:0:0:1|null", result(panel, "duration"));
			assertEquals("true|null|null|null", result(panel, "stop"));
			assertEquals("cam1:null;", result(panel, "fired"));
			assertEquals("ran;", result(panel, "taken"));
		}
	}

	/** One connection of the acknowledging peer: the bodies of the frames it got, in hex. */
	private static final class Connection {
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
			put(panel, "port", peer.getLocalPort());

			put(panel, "keepAlive", false);
			press(panel, "transport");
			assertEquals("true|null|null|null", result(panel, "continuePlay"));
			waitFor(() -> connections.size() == 5 && connections.stream().allMatch(c -> c.closed));

			onEdt(() -> panel.container.getContext().getNamedScope("panel.objects").remove("continuePlay"));
			put(panel, "keepAlive", true);
			press(panel, "transport");
			assertEquals("true|null|null|null", result(panel, "continuePlay"));
			// cued without asking the peer for the clip's duration, which it does not answer
			assertEquals("true|Channel1A|null|null", result(panel, "cue"));
			assertEquals("true|null|null|null", result(panel, "pause"));
			assertEquals("true|null|null|null", result(panel, "rewind"));
			assertEquals(6, connections.size());
			Connection session = connections.get(5);
			assertFalse(session.closed);
			synchronized (session) {
				// open and select port 2, still, stop and cue, pause, fast forward, step back and rewind,
				// continue
				assertEquals("32010200 222202 1204 1200 a224094368616e6e656c3141 1208000000 1208050000 1207ff 1208fb0000 1206 ",
						session.frames.toString());
			}

			press(panel, "endSession");
			assertEquals("false", result(panel, "ended"));
			waitFor(() -> session.closed);
		}
	}
}
