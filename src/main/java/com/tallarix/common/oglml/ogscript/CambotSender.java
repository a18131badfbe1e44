/*
 * Sends text commands over a TCP socket and waits for the matching reply. Each command is framed
 * between bytes 2 and 3 and carries a three-digit sequence number, and replies are read until one
 * carries the same number. The socket opens lazily on the first send. After an I/O error it is
 * dropped and the command is retried once on a new connection.
 */
package com.tallarix.common.oglml.ogscript;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class CambotSender {
	private String host;
	private int port;
	private Socket socket;
	
	private DataOutputStream os;
	private DataInputStream is;
	/**
	 * Next sequence number, cycling from 0 to 999.
	 */
	private int currentPrefix;
	
	public CambotSender(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	public void openSocket() throws UnknownHostException, IOException {
		if (socket != null)
			return;
		
		socket = new Socket();
		// Reads time out after 2000 ms, so a silent peer raises an IOException that leads into the
		// retry path.
		socket.setSoTimeout(2000);
		socket.connect(new InetSocketAddress(host, port), 2000);
		os = new DataOutputStream(socket.getOutputStream());
		is = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	}

	public void close() {
		try {
			if (socket != null) {
				// Sent as a retry, so a failure here throws instead of starting another attempt,
				// and the throw is swallowed below.
				sendCommand("GB", true);
				socket.close();
			}
		} catch (Exception e) {}
		socket = null;
	}

	public String sendCommand(String command) throws IOException {
		return sendCommand(command, false);

	}

	public synchronized String sendCommand(String command, boolean isRetry) throws IOException {
		try {
			openSocket();

			int myPrefix = currentPrefix;
			// Example: prefix 7 sends "007 " followed by the command; after 999 the counter wraps
			// to 0.
			currentPrefix = (currentPrefix + 1) % 1000;
			String prefixNum = String.valueOf(myPrefix);

			StringBuffer commandBuffer = new StringBuffer();
			for (int i = prefixNum.length(); i < 3; i++)
				commandBuffer.append("0");
			commandBuffer.append(prefixNum);
			commandBuffer.append(" ");
			commandBuffer.append(command);

			os.write(2);
			os.write(commandBuffer.toString().getBytes("ASCII"));
			os.write(3);
			os.flush();

			for (;;) {

				byte myByte = is.readByte();
				while (myByte != 2) {
					myByte = is.readByte();
				}

				myByte = is.readByte();
				StringBuffer responseBuffer = new StringBuffer();
				while (myByte != 3) {
					responseBuffer.append(new String(new byte[] {myByte}));
					myByte = is.readByte();
				}

				// A reply needs more than its three digits; shorter replies and those with a
				// different number are skipped and reading continues.
				if (responseBuffer.length() > 3) {
					boolean myResponse = true;
					for (int i = 0; i < 3; i++) {
						if (responseBuffer.charAt(i) != commandBuffer.charAt(i)) {
							myResponse = false;
							break;
						}
					}

					if (myResponse)
						return responseBuffer.substring(4).trim();
				}
			}

		} catch (IOException e) {

			try {
				if (socket != null)
					socket.close();
			} catch (Exception e1) {}
			socket = null;

			if (!isRetry) {
				System.out.println("RETRYING COMMAND: " + command);
				return sendCommand(command, true);
			} else
				throw e;

		}
	}

}
