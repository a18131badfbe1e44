package com.tallarix.common.connection.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives UDP datagrams on a port and hands each one to an {@link IDatagramProcessor} on a
 * background thread. Replies go out through {@link #getSocket()}. A stopped input can be started
 * again.
 */
public class GenericUDPInput implements IGenericServer {
	private static final Logger logger = LoggerFactory.getLogger(GenericUDPInput.class);

	/**
	 * Handles the datagrams of a {@link GenericUDPInput}.
	 */
	public interface IDatagramProcessor {
		/**
		 * Called on the receiving thread for every datagram.
		 *
		 * @return false to stop the input
		 */
		public boolean datagramReceived(DatagramPacket dp);
	}

	private final int port;
	private final int maxLength;
	private volatile IDatagramProcessor processor;
	/** The bound socket; null while stopped. */
	private DatagramSocket socket;

	/**
	 * @param port the UDP port to listen on
	 * @param maxLength the largest datagram in bytes; longer ones are cut to this length
	 */
	public GenericUDPInput(int port, int maxLength) {
		this.port = port;
		this.maxLength = maxLength;
	}

	public void setProcessor(IDatagramProcessor processor) {
		this.processor = processor;
	}

	/**
	 * @return the socket the datagrams arrive on, or null while the input is stopped
	 */
	public synchronized DatagramSocket getSocket() {
		return socket;
	}

	/**
	 * Binds the port and starts receiving.
	 *
	 * @throws IOException if the port cannot be bound
	 */
	@Override
	public synchronized void start() throws IOException {
		if (socket != null)
			return;
		// Bound before any field changes, so a failure throws and leaves the input stopped.
		final DatagramSocket ds = new DatagramSocket(port);
		socket = ds;
		// The thread gets this socket, so after a stop and restart an old thread ends at its own
		// closed socket.
		Thread receiveThread = new Thread(() -> receive(ds), "GenericUDPInput port " + port);
		receiveThread.setDaemon(true);
		receiveThread.start();
	}

	@Override
	public synchronized boolean isStarted() {
		return socket != null;
	}

	@Override
	public void stop() {
		destroyConnection();
	}

	@Override
	public void close() {
		destroyConnection();
	}

	/**
	 * Closes the socket, which ends the receiving thread. Subclasses that override
	 * {@link #stop()} or {@link #close()} call this to tear the input down.
	 */
	public void destroyConnection() {
		DatagramSocket ds;
		synchronized (this) {
			ds = socket;
			socket = null;
		}
		if (ds != null)
			ds.close();
	}

	private void receive(DatagramSocket ds) {
		while (!ds.isClosed()) {
			// A fresh buffer each time, so a packet handed to the processor is never overwritten
			// by the next datagram.
			DatagramPacket dp = new DatagramPacket(new byte[maxLength], maxLength);
			try {
				ds.receive(dp);
			} catch (IOException e) {
				if (!ds.isClosed()) {
					logger.warn("Receiving on port {} failed: {}", port, e.toString());
					// An unexpected receive failure stops the input, and it does not restart by
					// itself.
					stop();
				}
				return;
			}
			IDatagramProcessor p = processor;
			// With no processor datagrams are dropped and receiving goes on.
			if ((p != null) && !p.datagramReceived(dp)) {
				stop();
				return;
			}
		}
	}
}
