/*
 * Starts real peers on loopback: the JDK's HttpServer as an echo server, an Apache FtpServer with
 * one user and a write permission, and plain UDP sockets. It then opens network.xml and hands the
 * peers' ports to the panel with put before pressing a button. The assertions compare the panel
 * results that the scripts write with what the peers received or answered. Every peer is stopped
 * in a finally block or closed by try-with-resources, so a failed assertion still frees its port.
 */
package com.tallarix.common.oglml.ogscript;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.common.oglml.PanelFixture;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;


import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP, FTP, UDP and listener functions of the ogscript object, called from the buttons of a
 * panel against peers on loopback.
 */
public class OGScriptNetworkTest {

	@TempDir
	Path dir;

	/** Answers every request with its method, path, some headers and body; "/slow" answers late, "/fail" with 500. */
	private static HttpServer echoServer() throws Exception {
		// Port 0 lets the system choose a free port, which the tests read back from getAddress. A
		// backlog of 0 means the default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/fail")) {
				// A length of -1 sends the 500 status with no body at all.
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			if (exchange.getRequestURI().getPath().equals("/slow")) {
				try {
					// The 300 ms delay makes a request to /slow finish after a later request to
					// another path, so the async test can tell call order apart from completion
					// order.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					return;
				}
			}
			// Absent headers print as "null", which the expected strings rely on. For example, a
			// plain GET gives "ct=null x=null auth=null".
			String reply = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " ct=" + exchange.getRequestHeaders().getFirst("Content-Type")
					+ " x=" + exchange.getRequestHeaders().getFirst("X-Test") + " auth=" + exchange.getRequestHeaders().getFirst("Authorization") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
			// The exact body length is declared before the body is written.
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		// A cached pool handles requests concurrently, so /slow does not hold back the requests
		// after it and any ordering comes from the client side.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	@Test
	public void httpSendsMethodsHeadersBodiesAndAuthAndReadsPanelFiles() throws Exception {
		HttpServer server = echoServer();
		try (PanelFixture panel = PanelFixture.open(getClass(), "network.xml")) {
			panel.put("httpPort", server.getAddress().getPort());
			// A free port with nothing listening, for the call whose expected result is null.
			panel.put("deadPort", PanelFixture.freePort());
			panel.press("http");

			// The panel joins its answers with '|', which split takes as a regex and so needs
			// escaping.
			List<String> got = Arrays.asList(panel.result("http").split("\\|"));
			String form = "application/x-www-form-urlencoded";
			// Each entry is the echo of one request, with a newline that the script adds. The last
			// two entries are a resource URI and the contents of a file read next to the panel.
			assertEquals(Arrays.asList("PUT /put ct=text/plain x=null auth=null abc\n",
					"POST /map ct=" + form + " x=yes auth=null {\"a\":1}\n",
					"200 GET /full ct=null x=null auth=Basic dXNlcjpwdw== \n",
					"POST /post ct=" + form + " x=null auth=null data\n",
					getClass().getResource("network-data.txt").toURI().toASCIIString(),
					"panel file\n"), got);
			// a harmless mistake: nothing listens there, and http returns its failure, null
			assertEquals("null", panel.result("refused"));
			// For a 500 the script reports only the status, because the server sends no body.
			assertEquals("500", panel.result("status"), "an error status comes back with no body");
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void asyncPostAndAsyncHttpAnswerInTheOrderTheyWereCalled() throws Exception {
		HttpServer server = echoServer();
		try (PanelFixture panel = PanelFixture.open(getClass(), "network.xml")) {
			panel.put("httpPort", server.getAddress().getPort());
			panel.press("asyncHttp");
			// The slow POST is called first and answers about 300 ms later, yet its reply still
			// comes first in the result.
			assertEquals("POST /slow ct=application/x-www-form-urlencoded x=null auth=null x\n|200 DELETE /fast ct=null x=null auth=null \n",
					panel.result("async"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void ftpUploadsDownloadsListsAndReportsProgress() throws Exception {
		// The user's FTP home has a pub folder holding up.txt. The upload then writes a separate
		// up.txt at the root of home.
		Path home = Files.createDirectory(dir.resolve("home"));
		File source = Files.writeString(dir.resolve("source.txt"), "ftp data").toFile();
		Files.writeString(Files.createDirectory(home.resolve("pub")).resolve("up.txt"), "in pub");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 again. The real port is read from the started server's listener and passed to the
		// panel.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("bob");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		// Without WritePermission the upload of source.txt would be refused.
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try (PanelFixture panel = PanelFixture.open(getClass(), "network.xml")) {
			panel.put("ftpPort", factory.getListener("default").getPort());
			panel.put("ftpSource", source.getPath());
			panel.press("ftp");

			assertEquals("true ftp data 2 pub", panel.result("ftp"));
			// by name in a relative folder and with no folder
			assertEquals("1 1", panel.result("ftpByName"));
			assertEquals("ftp data", Files.readString(home.resolve("up.txt")));
			// "ftp data" is 8 bytes, so the progress callback reports 8 at the end of the
			// transfer.
			assertEquals("8", panel.result("progress"));
			assertEquals("put true, get ftp data, list false null, list true 1", panel.result("asyncFtp"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void udpSendsStringsHexTextAndBytes() throws Exception {
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				PanelFixture panel = PanelFixture.open(getClass(), "network.xml")) {
			// A 5 s timeout makes receive fail instead of hanging when a datagram never arrives.
			receiver.setSoTimeout(5000);
			panel.put("udpPort", receiver.getLocalPort());
			panel.press("udp");

			assertEquals("true true true false", panel.result("udp"));
			// Three datagrams are expected in this order: UTF-8 text, raw bytes ending in 0xff,
			// and the two bytes 'A' and 'B'.
			for (byte[] expected : new byte[][] { "text".getBytes(StandardCharsets.UTF_8), { 1, 2, (byte) 0xff }, { 'A', 'B' } }) {
				DatagramPacket packet = new DatagramPacket(new byte[100], 100);
				receiver.receive(packet);
				assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
			}
		}
	}

	@Test
	public void createListenerReplacesTheListenerOfItsIdAndItsTaskAnswers() throws Exception {
		int port;
		// Binds and closes a socket only to learn a free UDP port for the panel's listener to
		// bind.
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				PanelFixture panel = PanelFixture.open(getClass(), "network.xml")) {
			panel.put("listenPort", port);
			panel.press("listener");
			assertEquals("true false true", panel.result("listener"));

			client.setSoTimeout(5000);
			byte[] ping = "ping".getBytes(StandardCharsets.UTF_8);
			// The panel's listener task replies to the sender with "got " followed by the payload.
			client.send(new DatagramPacket(ping, ping.length, InetAddress.getLoopbackAddress(), port));
			DatagramPacket answer = new DatagramPacket(new byte[100], 100);
			client.receive(answer);
			assertEquals("got ping", new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
		}
	}
}
