package com.tallarix.common.connection.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An outgoing TCP connection to host:port, driven by an {@link ICommandProcessor}. Once started, a
 * background thread connects, hands the streams to the processor and lets it read commands until
 * it returns false or the peer closes; while the connection stays started it then connects again
 * after a pause of {@value #RECONNECT_DELAY} ms. A failed connect is retried the same way, so
 * {@link #start()} never fails.
 */
public class GenericConnection implements IGenericServer {
	private static final Logger logger = LoggerFactory.getLogger(GenericConnection.class);

	/** Pause in ms between the end of a connection (or a failed connect) and the next attempt. */
	private static final long RECONNECT_DELAY = 5000L;

	/**
	 * Drives one TCP connection: it is told when the connection opens and closes, and reads and
	 * answers the commands in between.
	 */
	public interface ICommandProcessor {
		/**
		 * Called on the connection's thread once the connection is open, before the first read.
		 */
		public void connected(Socket socket, DataInputStream dis, DataOutputStream dos);

		/**
		 * Reads one command from dis and processes it; called again and again on the connection's
		 * thread.
		 *
		 * @return false to close the connection
		 * @throws IOException on a read or write failure, which also closes the connection (an
		 *         EOFException when the peer has closed it)
		 */
		public boolean readAndProcessCommand(Socket socket, DataInputStream dis, DataOutputStream dos)
				throws IOException;

		/**
		 * Called on the connection's thread after the connection has been closed.
		 */
		public void disconnected(Socket socket);
	}

	private final String host;
	private final int port;
	private volatile ICommandProcessor processor;
	/** The thread that keeps the connection up; null while stopped. */
	private Thread connectionThread;
	/** The socket of the current attempt or connection. */
	private Socket socket;

	public GenericConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Sets the processor used from the next connection on.
	 */
	public void setProcessor(ICommandProcessor processor) {
		this.processor = processor;
	}

	@Override
	public synchronized void start() {
		if (connectionThread != null)
			return;
		connectionThread = new Thread(this::keepConnected, "GenericConnection " + host + ":" + port);
		connectionThread.setDaemon(true);
		connectionThread.start();
	}

	@Override
	public synchronized boolean isStarted() {
		return connectionThread != null;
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
	 * Ends the connection thread and closes the current socket. Subclasses that override
	 * {@link #stop()} or {@link #close()} call this to tear the connection down.
	 */
	public void destroyConnection() {
		Socket s;
		synchronized (this) {
			s = socket;
			// Clearing the thread tells the running loop it is no longer current; notifyAll cuts
			// short its reconnect pause.
			connectionThread = null;
			socket = null;
			notifyAll();
		}
		// Closed outside the lock; closing makes a connect or read in progress throw, so the
		// thread gets back to its checks.
		closeQuietly(s);
	}

	private synchronized boolean isCurrent(Thread thread) {
		return connectionThread == thread;
	}

	private void keepConnected() {
		Thread me = Thread.currentThread();
		// A thread left over from before a stop and restart is no longer current and ends, while
		// the new thread takes over.
		while (isCurrent(me)) {
			Socket s = new Socket();
			// Checked and stored under the lock, so a stop between the loop test and here cannot
			// leave a socket that destroyConnection never closes.
			synchronized (this) {
				if (connectionThread != me)
					return;
				socket = s;
			}
			try {
				s.connect(new InetSocketAddress(host, port));
				serve(s);
			} catch (IOException e) {
				// After a stop the failure comes from the closed socket and is not logged.
				if (isCurrent(me))
					logger.debug("Connection to {}:{} failed: {}", host, port, e.toString());
			} finally {
				closeQuietly(s);
			}
			synchronized (this) {
				if (connectionThread != me)
					return;
				try {
					// Waiting on this monitor lets destroyConnection end the pause at once.
					wait(RECONNECT_DELAY);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Runs the processor on an open socket until it gives up or the socket fails. */
	private void serve(Socket s) throws IOException {
		// Read once, so the same processor sees connected, the commands and disconnected. With
		// none the socket is closed and the loop reconnects after the pause.
		ICommandProcessor p = processor;
		if (p == null)
			return;
		DataInputStream dis = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		p.connected(s, dis, dos);
		try {
			while (p.readAndProcessCommand(s, dis, dos)) {
				// next command
			}
		} catch (EOFException e) {
			// the peer closed the connection
		} catch (IOException e) {
			// A closed socket means destroyConnection ended the connection; that is not logged.
			if (!s.isClosed())
				logger.debug("Connection to {}:{} lost: {}", host, port, e.toString());
		} finally {
			// The socket is closed before disconnected is called; the second close in
			// keepConnected then does nothing.
			closeQuietly(s);
			p.disconnected(s);
		}
	}

	private static void closeQuietly(Socket s) {
		// destroyConnection passes null when no attempt is running.
		if (s == null)
			return;
		try {
			s.close();
		} catch (IOException e) {
			logger.debug("Closing socket failed", e);
		}
	}
}
