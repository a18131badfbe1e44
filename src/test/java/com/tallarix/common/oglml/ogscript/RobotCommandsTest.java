/*
 * Runs a camera robot peer on a loopback ServerSocket, with one thread per accepted connection. It
 * passes the peer's port to robot.xml through the root context and clicks "send" on the event
 * thread. Once the "ng" result appears, it checks the panel results and the exact sequence of
 * frames the peer received.
 */
package com.tallarix.common.oglml.ogscript;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

/**
 * The robot object of a panel's scripts against a camera robot peer on loopback, which answers each
 * framed "nnn command" with "nnn OK 12 34 command", or "nnn NG 5" when the command starts with BAD.
 */
public class RobotCommandsTest {

	@Test
	public void cambotRepliesReachTheCallback() throws Exception {
		List<String> received = new CopyOnWriteArrayList<String>();
		try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
				PanelFixture panel = PanelFixture.open(getClass(), "robot.xml")) {
			// Loops on accept until the ServerSocket is closed at the end of the try block. The
			// resulting IOException then ends the thread.
			Thread acceptor = new Thread(() -> {
				try {
					while (true) {
						Socket socket = peer.accept();
						new Thread(() -> {
							try (Socket s = socket) {
								InputStream in = s.getInputStream();
								OutputStream out = s.getOutputStream();
								StringBuilder frame = new StringBuilder();
								// A byte 2 starts a new frame and a byte 3 ends it. For example,
								// "\2000 MOVE 1\3" gives the command "000 MOVE 1", the body "MOVE
								// 1" and the reply "\2000 OK 12 34 MOVE 1\3".
								for (int b; (b = in.read()) >= 0;) {
									if (b == 2) {
										frame.setLength(0);
									} else if (b == 3) {
										String command = frame.toString();
										received.add(command);
										// The first four characters, such as "000 ", are echoed
										// back unchanged in front of the reply.
										String body = command.substring(4);
										String reply = body.startsWith("BAD") ? "NG 5" : "OK 12 34 " + body;
										out.write(("\2" + command.substring(0, 4) + reply + "\3").getBytes(StandardCharsets.US_ASCII));
									} else {
										frame.append((char) b);
									}
								}
							} catch (IOException e) {
								// the sender went away
							}
						}).start();
					}
				} catch (IOException e) {
					// the test is over
				}
			});
			// A daemon thread, so that a blocked accept cannot keep the JVM alive.
			acceptor.setDaemon(true);
			acceptor.start();
			panel.container.getContext().putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "port", peer.getLocalPort());
			onEdt(() -> {
				((AbstractButton) panel.byId("send")).doClick();
				return null;
			});

			// "ng" is the last result to be written, so once it exists the other results can be
			// read.
			waitFor(() -> panel.container.getContext().getNamedScopeAttribute("panel.objects", "ng") != null);
			assertEquals("127.0.0.1:" + peer.getLocalPort(), panel.result("target"));
			assertEquals("true|MOVE 1|12,34,MOVE,1|null", panel.result("ok"));
			assertEquals("false|BAD 2|null|null", panel.result("ng"));
			// one connection per command, each ended with GB
			waitFor(() -> received.size() == 8);
			assertEquals(List.of("000 PRESET 1", "001 GB", "000 PRESET 2", "001 GB", "000 MOVE 1", "001 GB", "000 BAD 2", "001 GB"), received);
		}
	}

}
