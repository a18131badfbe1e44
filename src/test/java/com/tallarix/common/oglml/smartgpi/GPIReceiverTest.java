package com.tallarix.common.oglml.smartgpi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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

public class GPIReceiverTest {

	private ServerSocket server;
	private Socket client;
	private Socket accepted;
	private DataInputStream dis;
	private DataOutputStream dos;
	private final List<GPIEvent> events = new CopyOnWriteArrayList<GPIEvent>();
	private GPIReceiver receiver;

	@BeforeEach
	public void connect() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		accepted = server.accept();
		dis = new DataInputStream(accepted.getInputStream());
		dos = new DataOutputStream(accepted.getOutputStream());
		GPIService service = new GPIService(false);
		service.addGPIListener(events::add);
		receiver = new GPIReceiver(service);
	}

	@AfterEach
	public void close() throws IOException {
		client.close();
		accepted.close();
		server.close();
	}

	private void send(String text) throws IOException {
		OutputStream out = client.getOutputStream();
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	@Test
	public void gpiLineFromClientBecomesEvent() throws IOException {
		send("\r\nGPI cam1:on\r\n");

		assertTrue(receiver.readAndProcessCommand(accepted, dis, dos));
		assertEquals(1, events.size());
		assertEquals("cam1", events.get(0).getTrigger());
		assertEquals("on", events.get(0).getState());
	}

	@Test
	public void stateIsOptionalAndOtherLinesAreIgnored() throws IOException {
		send("hello there\ngpi take\n");

		assertTrue(receiver.readAndProcessCommand(accepted, dis, dos));
		assertTrue(events.isEmpty());
		assertTrue(receiver.readAndProcessCommand(accepted, dis, dos));
		assertEquals("take", events.get(0).getTrigger());
		assertNull(events.get(0).getState());
	}
}
