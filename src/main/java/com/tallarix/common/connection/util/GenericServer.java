package com.tallarix.common.connection.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TCP server on a port. Every client gets its own thread, in which the
 * {@link GenericConnection.ICommandProcessor} is told of the connection, reads commands until it
 * returns false or the peer closes, and is told of the disconnection. One processor serves all
 * clients. A stopped server can be started again.
 */
public class GenericServer implements IGenericServer {
	private static final Logger logger = LoggerFactory.getLogger(GenericServer.class);

	/** Pause in ms between two attempts to open the port in {@link #startWithRetry()}. */
	private static final long RETRY_DELAY = 5000L;

	private final int port;
	private volatile GenericConnection.ICommandProcessor processor;
	/** The listening socket; null while stopped. */
	private ServerSocket serverSocket;
	/** The thread of {@link #startWithRetry()} that waits for the port; null when none. */
	private Thread retryThread;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	public GenericServer(int port) {
		this(port, null);
	}

	public GenericServer(int port, GenericConnection.ICommandProcessor processor) {
		this.port = port;
		this.processor = processor;
	}

	/**
	 * Sets the processor used for the clients that connect from now on.
	 */
	public void setProcessor(GenericConnection.ICommandProcessor processor) {
		this.processor = processor;
	}

	/**
	 * Opens the port and starts accepting clients.
	 *
	 * @throws IOException if the port cannot be opened
	 */
	@Override
	public synchronized void start() throws IOException {
		if (serverSocket != null)
			return;
		// Opened before any field changes, so a failure throws and leaves the server stopped.
		final ServerSocket ss = new ServerSocket(port);
		serverSocket = ss;
		// The thread gets this socket, not the field, so after a stop and restart an old thread
		// ends at its own closed socket.
		Thread acceptThread = new Thread(() -> acceptClients(ss), "GenericServer port " + port);
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/**
	 * Starts the server; if the port cannot be opened now, a background thread tries again every
	 * {@value #RETRY_DELAY} ms until it succeeds or the server is stopped.
	 */
	public void startWithRetry() {
		synchronized (this) {
			if (serverSocket != null || retryThread != null)
				return;
			try {
				// start takes the same monitor, which this thread already holds.
				start();
				return;
			} catch (IOException e) {
				logger.warn("Unable to listen on port {}, retrying: {}", port, e.toString());
			}
			retryThread = new Thread(this::retryStart, "GenericServer retry port " + port);
			retryThread.setDaemon(true);
			retryThread.start();
		}
	}

	/**
	 * Runs under the monitor; wait releases it, so destroyConnection can clear retryThread between
	 * attempts.
	 */
	private synchronized void retryStart() {
		Thread me = Thread.currentThread();
		while (retryThread == me) {
			try {
				wait(RETRY_DELAY);
			} catch (InterruptedException e) {
				return;
			}
			// Checked again after waking, since both a time-out and destroyConnection's notifyAll
			// end the wait.
			if (retryThread != me)
				return;
			try {
				start();
				// Clearing it ends the loop and lets a later startWithRetry begin afresh.
				retryThread = null;
			} catch (IOException e) {
				logger.debug("Still unable to listen on port {}: {}", port, e.toString());
			}
		}
	}

	@Override
	public synchronized boolean isStarted() {
		return serverSocket != null;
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
	 * Closes the port and every client connection and ends a pending {@link #startWithRetry()}.
	 * Subclasses that override {@link #stop()} or {@link #close()} call this to tear the server
	 * down.
	 */
	public void destroyConnection() {
		ServerSocket ss;
		synchronized (this) {
			ss = serverSocket;
			serverSocket = null;
			// Clearing retryThread ends a pending retry, and notifyAll wakes it from its pause.
			retryThread = null;
			notifyAll();
		}
		if (ss != null) {
			try {
				ss.close();
			} catch (IOException e) {
				logger.debug("Closing port {} failed", port, e);
			}
		}
		// The port is closed first, so a client accepted after this loop is closed by
		// acceptClients instead. The set is concurrent, so client threads may remove themselves
		// meanwhile.
		for (Socket s : clients)
			closeQuietly(s);
	}

	private void acceptClients(ServerSocket ss) {
		while (!ss.isClosed()) {
			final Socket s;
			try {
				s = ss.accept();
			} catch (IOException e) {
				if (!ss.isClosed()) {
					logger.warn("Accepting on port {} failed: {}", port, e.toString());
					// An unexpected accept failure stops the whole server, clients included, and
					// it does not restart by itself.
					stop();
				}
				return;
			}
			// Added before the check: a stop that happens later closes the client through the set,
			// while one that happened earlier is caught by the check.
			clients.add(s);
			if (ss.isClosed()) {
				// stopped while the client came in
				clients.remove(s);
				closeQuietly(s);
				return;
			}
			Thread clientThread = new Thread(() -> serveClient(s),
					"GenericServer port " + port + " client " + s.getRemoteSocketAddress());
			clientThread.setDaemon(true);
			clientThread.start();
		}
	}

	private void serveClient(Socket s) {
		// Read once, so one client keeps the same processor throughout. With none the client is
		// closed at once.
		GenericConnection.ICommandProcessor p = processor;
		try {
			if (p == null)
				return;
			DataInputStream dis = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			p.connected(s, dis, dos);
			try {
				while (p.readAndProcessCommand(s, dis, dos)) {
					// next command
				}
			} finally {
				// disconnected runs here before the outer catches, also when the peer closes with
				// an EOFException.
				closeQuietly(s);
				p.disconnected(s);
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (IOException e) {
			if (!s.isClosed())
				logger.debug("Client {} on port {} lost: {}", s.getRemoteSocketAddress(), port, e.toString());
		} finally {
			// Removed on every path, so the set only holds clients still being served.
			clients.remove(s);
			closeQuietly(s);
		}
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			logger.debug("Closing socket failed", e);
		}
	}
}
