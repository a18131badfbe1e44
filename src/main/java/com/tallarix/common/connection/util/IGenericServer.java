package com.tallarix.common.connection.util;

import java.io.IOException;

/**
 * A network end point (a listening server, an outgoing connection or a datagram input) that can be
 * started, stopped and started again, and closed for good when its owner goes away.
 */
public interface IGenericServer {
	/**
	 * Starts the end point; starting one that is already started does nothing.
	 *
	 * @throws IOException if the end point cannot be opened (e.g. the port is in use)
	 */
	public void start() throws IOException;

	/**
	 * Stops the end point and drops its connections; it may be started again afterwards.
	 */
	public void stop();

	/**
	 * Releases the end point when its owner is closed.
	 */
	public void close();

	/**
	 * @return true between a successful start and the next stop or close
	 */
	public boolean isStarted();
}
