/*
 * Runs a fake AMP peer on loopback port 3811 for each test, presses panel buttons whose scripts
 * use the amp object, and checks both the script results and the exact lines the peer received.
 * startPeer binds the server before any panel opens. Its acceptor thread gives each connection a
 * new list in connections and a false flag in closed, then serves the connection on its own
 * thread. serve records every line except status queries and keeps a transport state per
 * connection, so status replies follow the last transport command. stopPeer closes the server
 * socket, which makes accept throw and ends the acceptor loop.
 */
package com.tallarix.common.oglml.ogscript;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The amp object of a panel's scripts against an AMP peer on 127.0.0.1 (the sender always uses
 * port 3811). The peer answers every byte as two hex characters: ACK 1001 to the session lines and
 * to the commands, 15 status bytes that follow the transport state, and the clip and folder lists,
 * a duration and a thumbnail.
 */
public class AMPCommandsTest {

	/**
	 * Folder where the thumbnail test asks the script to write its image.
	 */
	@TempDir
	Path dir;

	private ServerSocket server;
	/** The lines each connection got, without the status queries. */
	private final List<List<String>> connections = new CopyOnWriteArrayList<List<String>>();
	/**
	 * Entry i turns true once connection i's serving thread ends; it shares its index with
	 * connections.
	 */
	private final List<Boolean> closed = new CopyOnWriteArrayList<Boolean>();
	/**
	 * PNG bytes of a 2 by 2 image, sent back as the thumbnail data.
	 */
	private byte[] image;

	@BeforeEach
	public void startPeer() throws IOException {
		BufferedImage small = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(small, "png", png);
		image = png.toByteArray();

		server = new ServerSocket();
		// The sender connects to this fixed port, so the bind fails if anything else already holds
		// it.
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 3811));
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					List<String> lines = new CopyOnWriteArrayList<String>();
					// Only the acceptor thread adds to connections and closed, so the index taken
					// before the add is the position of the new entry in both lists.
					int index = connections.size();
					connections.add(lines);
					closed.add(false);
					new Thread(() -> {
						try (Socket s = socket) {
							serve(s, lines);
						} catch (IOException e) {
							// the sender went away
						}
						// Set after try-with-resources has closed the socket, so a test that sees
						// true knows the session has ended.
						closed.set(index, true);
					}).start();
				}
			} catch (IOException e) {
				// the test is over
			}
		});
		// A daemon thread, so an acceptor still blocked in accept never keeps the JVM alive.
		acceptor.setDaemon(true);
		acceptor.start();
	}

	@AfterEach
	public void stopPeer() throws IOException {
		server.close();
	}

	/**
	 * Writes each ASCII byte as two upper-case hex digits; for example, "AB" gives "4142".
	 */
	private static String hex(String text) {
		StringBuilder sb = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.US_ASCII))
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	/** An entry of a clip or folder list: a byte count, then a two-byte length and the name. */
	private static String listEntry(String name) {
		// For "clipA" this gives "8214", then "0007" (the name length plus the two length bytes),
		// then "0005", then "636C697041".
		return String.format("8214%04X%04X", name.length() + 2, name.length()) + hex(name);
	}

	private void serve(Socket socket, List<String> lines) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
		OutputStream out = socket.getOutputStream();
		String state = "stop";
		int clips = 0;
		int folders = 0;
		// Requests end with a line break and readLine strips it; replies are written without one.
		for (String line; (line = in.readLine()) != null;) {
			// A command starts after the eight characters of "CMDS" and its four-digit length, and
			// it is lower-cased so that hex letters match in either case; for example,
			// "CMDS0004200f" gives "200f". CRAT, STOP and other lines get "" and the default 1001
			// reply.
			String command = line.startsWith("CMDS") ? line.substring(8).toLowerCase() : "";
			String reply = "1001";
			// A status query is answered and never recorded, so connections only holds the
			// commands the tests compare.
			if (command.equals("61200f")) {
				StringBuilder status = new StringBuilder("7F20");
				int first = state.equals("play") ? 0x01 : state.equals("stop") ? 0x20 : state.equals("eject") ? 0x10 : 0;
				int second = state.equals("fastForward") ? 0x10 : state.equals("rewind") ? 0x14 : 0;
				// Byte 1 holds the play, stop or eject bit and byte 2 the wind bits; after a play
				// command the reply starts "7F20" "00" "01" "00", followed by zeros.
				for (int i = 0; i < 15; i++)
					status.append(String.format("%02X", i == 1 ? first : i == 2 ? second : 0));
				reply = status.toString();
			} else {
				lines.add(line);
				if (command.equals("2001"))
					state = "play";
				else if (command.equals("2000"))
					state = "stop";
				else if (command.equals("200f"))
					state = "eject";
				else if (command.startsWith("2111"))
					state = "fastForward";
				else if (command.startsWith("2121"))
					state = "rewind";
				else if (command.startsWith("a217"))
					reply = "8417" + "05300100";
				else if (command.startsWith("a209")) {
					// The length counts the image bytes plus the three zero bytes that come before
					// them.
					StringBuilder data = new StringBuilder(String.format("8209%04X000000", image.length + 3));
					for (byte b : image)
						data.append(String.format("%02X", b));
					reply = data.toString();
				} else if (command.equals("a2140000"))
					reply = listEntry("clipA");
				else if (command.equals("a11501"))
					reply = ++clips < 2 ? listEntry("clipB") : "8000";
				else if (command.equals("a02a"))
					reply = listEntry("news");
				else if (command.equals("202b"))
					reply = ++folders < 2 ? listEntry("sport") : "8000";
			}
			out.write(reply.getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
	}

	@Test
	public void transportCueAndRecordCommandsGoOutOnOneSession() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "amp.xml")) {
			// Both buttons use one amp session, so all their commands arrive on the single
			// connection checked below.
			panel.press("transport");
			for (String key : new String[] { "play", "stop", "eject", "fastForward", "rewind", "cue", "cueAt" })
				assertEquals("true|true|null", panel.result(key), key);
			panel.press("record");
			for (String key : new String[] { "record", "recordWithName", "recordFor", "recordWithNameFor" })
				assertEquals("true|true|null", panel.result(key), key);

			assertEquals(1, connections.size());
			assertEquals(List.of("CRAT0007204Vid1", "CMDS00042001", "CMDS00042000", "CMDS0004200f", "CMDS0006211166", "CMDS0006212166",
					"CMDS00164a14000400024142",
					// ID, then the time code 00:45:10:15 as frames, seconds, minutes, hours
					"CMDS00264e1400090E0002151045004142", "CMDS00042001",
					"CMDS0004A002", "CMDS00042002", "CMDS0016AA02000400024142", "CMDS00042002",
					"CMDS0004A002", "CMDS00042002", "CMDS0012A41D00300000",
					"CMDS0016AA02000400024142", "CMDS00042002", "CMDS0012A41D10003001"), connections.get(0));

			// Closing sends STOP0000 and ends the socket, so the last recorded line is read only
			// after closed turns true.
			panel.press("close");
			assertEquals("record", panel.result("state"));
			waitFor(() -> closed.get(0));
			assertEquals("STOP0000", connections.get(0).get(connections.get(0).size() - 1));
		}
	}

	@Test
	public void timeCodesWithFramesPassBeforeAnyFrameRateIsSet() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "amp.xml")) {
			panel.press("frames");
			assertEquals("true|true|null", panel.result("cueAt"));
			assertEquals("true|true|null", panel.result("recordFor"));
			// The count taken before the bad time code lets the assertion that follows show that
			// the refused call sent nothing.
			int sent = connections.get(0).size();
			assertEquals("false|false|null", panel.result("recordForBadTime"), "a time code without frames is refused");
			assertEquals(sent, connections.get(0).size(), "before recording starts");
		}
	}

	@Test
	public void folderListsDurationAndThumbnailComeBack() throws Exception {
		Path thumbnail = dir.resolve("thumb.jpg");
		try (PanelFixture panel = PanelFixture.open(getClass(), "amp.xml")) {
			// The script reads the target file path from the local attribute "thumbnail".
			panel.container.getContext().putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "thumbnail", thumbnail.toString());
			panel.press("info");
			assertEquals("true|true|null", panel.result("folder"));
			assertEquals("true|clipA,clipB|null", panel.result("clips"));
			assertEquals("true|news,sport|null", panel.result("folders"));
			assertEquals("true|true|null", panel.result("thumbnail"));
			assertEquals("true|0,1,30,5|null", panel.result("durationArray"));
			// 1 min 30 s and 5 frames at the default 29.97 frames per second
			assertEquals("true|90166|null", panel.result("durationLong"));
			// The written file must decode as an image 2 pixels wide, the size the peer sent.
			assertEquals(2, ImageIO.read(thumbnail.toFile()).getWidth());
		}
	}
}
