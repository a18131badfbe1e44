package com.tallarix.common.oglml.smartgpi;

import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.connection.util.GenericServer;
import com.tallarix.common.oglml.ogscript.MessageBuilder;
import com.tallarix.common.oglml.IMustBeClosed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of Belden Grassvalley's (Thompson) Video Disk Control Protocol in its basic operation as a GPI
 * server.
 */
public class VDCPTriggerService implements IMustBeClosed {
	/**
	 * Each connection gets its own property map, created on connect and removed on disconnect.
	 * Lookups for a socket not in this map return null.
	 */
	private Map<Socket, Map<String, Object>> connections = new HashMap<Socket, Map<String, Object>>();
	private GenericServer genericServer;
	private GPIService internalService;
	/**
	 * This holds the clip selected for each channel and port pair, keyed as (channel << 8) | port,
	 * and is shared by all connections.
	 */
	private Map<Integer, String> selectedClips = new HashMap<Integer, String>();
	private boolean includeAddressInResponse;

	/**
	 * Constructs an instance that will deliver GPI notifications to gpiservice and will listen on VDCP port
	 * listenport. If includeAddressInResponse is true, then the nibble that would normally function as an address is
	 * responded with the command's address nibble instead of zero.
	 * 
	 * @param listenport - the VDCP listening port.
	 * @param gpiservice - the destination for GPI notifications.
	 * @param includeAddressInResponse - returns the command's address nibble instead of zero in the response nibble.
	 */
	public VDCPTriggerService(int listenport, GPIService gpiservice, boolean includeAddressInResponse) {
		this.includeAddressInResponse = includeAddressInResponse;
		internalService = gpiservice;
		genericServer = new GenericServer(listenport);

		genericServer.setProcessor(new GenericConnection.ICommandProcessor() {

			@Override
			public void connected(Socket socket, DataInputStream dis, DataOutputStream dos) {
				connections.put(socket, new HashMap<String, Object>());
			}

			@Override
			public boolean readAndProcessCommand(Socket socket, DataInputStream dis, DataOutputStream dos)
					throws IOException {
				return VDCPTriggerService.this.readAndProcessCommand(socket, dis, dos);
			}

			@Override
			public void disconnected(Socket socket) {
				connections.remove(socket);
			}

		});
	}

	/**
	 * Reads a VDCP message and processes it.
	 * 
	 * @param socket - the socket with the connection.
	 * @param dis - the DataInputStream for reading the socket.
	 * @param dos - the DataOutputStream for writing to the socket.
	 * @return true if a message was sucessfully read and processed. false if the socket was closed or the message was
	 *         empty.
	 * @throws IOException - for low-level IO communication errors.
	 */
	protected boolean readAndProcessCommand(Socket socket, DataInputStream dis, DataOutputStream dos)
			throws IOException {
		// Bytes before the 0x02 start byte are discarded, so the reader resynchronises on the next
		// frame. End of stream surfaces as an EOFException from readUnsignedByte.
		while (dis.readUnsignedByte() != 0x02) {
			if (socket.isClosed())
				return false;
		}
		if (socket.isClosed())
			return false;

		// A frame is the start byte, a length byte (0 to 255), that many message bytes, then a
		// checksum byte.
		byte[] inBytes = new byte[dis.readUnsignedByte()];
		dis.readFully(inBytes);
		dis.readUnsignedByte(); // Consume the trailing checksum byte
		if (inBytes.length > 0) {
			// The high nibble of the first byte is cmd1 and the low nibble is the address. For
			// example, 0x3A gives cmd1 3 and address 10.
			byte cmd1 = (byte) ((0x0F) & (inBytes[0] >> 4));
			byte address = (byte) ((0x0F) & (inBytes[0]));

			processCommand(cmd1, address, inBytes, socket, dis, dos);
			return true;
		}

		// A zero-length message is consumed but gets no reply.
		return false;
	}
	/**
	 * Gets a user property associated with the connection.
	 * 
	 * @param connection - the connection socket with which the property is associated. These sockets exist only when VDCP connections are established.
	 * @param key - a key name associated with the property.
	 * @return the property's value.
	 */
	protected Object getProperty(Socket connection, String key) {
		Map<String, Object> map = connections.get(connection);
		if (map != null) {
			return map.get(key);
		}
		return null;
	}

	/**
	 * Sets a user property value associated with the connection.
	 * 
	 * @param connection - the connection socket with which the property is associated. These sockets exist only when VDCP connections are established.
	 * @param key - a key name associated with the property.
	 * @param value - the property's value. It may be null to indicate deletion of the property's value.
	 * @return the property's old value
	 */
	protected Object putProperty(Socket connection, String key, Object value) {
		Map<String, Object> map = connections.get(connection);
		if (map != null) {
			if (value != null) {
				return map.put(key, value);
			} else {
				return map.remove(key);
			}
		}
		return null;
	}
	/**
	 * Process a VDCP command with this TriggerService.
	 *
	 * @param cmd1 - the desired command.
	 * @param channel - the address nibble of the command.
	 * @param inBytes - the raw bytes of the read message.
	 * @param socket - the socket of the presumed VDCP connection.
	 * @param dis - the inputStream for reading from the client.
	 * @param dos - the outputStream for writing to the client.
	 * @throws IOException - for low-level IO communication errors.
	 */
	protected void processCommand(byte cmd1, byte channel, byte[] inBytes, Socket socket, DataInputStream dis,
			DataOutputStream dos) throws IOException {
		// Any message that matches no branch below, including a single-byte one, is answered with
		// a plain ack.
		if (inBytes.length > 1) {
			final int cmd2 = 0xFFFF & inBytes[1];
			if (cmd1 == 0x03 && cmd2 == 0x01) {
				if (inBytes.length < 3) {
					nack(dos);
					return;
				}
				// The port is stored as a Byte. Readers check instanceof Byte and treat anything
				// else as port 0.
				putProperty(socket, "port", inBytes[2]);
				respondWithChecksum(new byte[] { nibbles(cmd1, channel), (byte) (cmd2 + 0x80), 0x01 }, dos);
				return;
			} else if (cmd1 == 0x02 && cmd2 == 0x22) {
				if (inBytes.length < 3) {
					nack(dos);
					return;
				}
				putProperty(socket, "port", inBytes[2]);
				ack(dos);
				return;
			} else if (cmd1 == 0x02 && cmd2 == 0x21) {
				// A null value removes the port, so later commands fall back to port 0.
				putProperty(socket, "port", null);
				ack(dos);
				return;
			} else if ((cmd1 == 0x03 || cmd1 == 0x0B) && (cmd2 == 0x11 || cmd2 == 0x02)) {
				MessageBuilder response = new MessageBuilder();
				response.writeByte(nibbles(cmd1, channel));
				String[] idList = null;
				int counter = 0;
				// Command 0x11 starts the listing afresh and snapshots the keys for this
				// connection. Command 0x02 continues from the saved position and is nacked if no
				// listing was started.
				if (cmd2 == 0x11) { // Get the list of ID's from the machine.
					response.writeByte(cmd2 + 0x80);
					idList = internalService.getNotificationKeys();
					putProperty(socket, "id-list", idList);
				} else {
					response.writeByte(cmd2 + 0x80);
					idList = (String[]) getProperty(socket, "id-list");
					Object countObj = getProperty(socket, "array-position");
					if (idList == null || !(countObj instanceof Integer)) {
						nack(dos);
						return;
					}

					counter = ((Integer) countObj).intValue();
				}
				MessageBuilder justIDs = new MessageBuilder();
				for (; counter < idList.length; counter++) {
					byte[] idBytes = idList[counter].getBytes("UTF-8");
					// Each ID is written as a length byte followed by its bytes, and a chunk is
					// capped at 250 bytes. For example, 9-byte IDs take 10 bytes each, so 25 fit
					// in one reply.
					if (justIDs.size() + idBytes.length + 1 > 250)
						break;
					justIDs.writeByte(idBytes.length);
					justIDs.writeByteArray(idBytes);
				}
				putProperty(socket, "array-position", counter);// Remember where we got to

				// This is the number of IDs still left after this chunk, so 0 tells the client the
				// list is complete.
				response.writeShort(idList.length - counter);
				response.writeByteArray(justIDs.toByteArray());
				respondWithChecksum(response.toByteArray(), dos);
				return;
			} else if ((cmd1 == 0x02 || cmd1 == 0x0A) && cmd2 == 0x24) {
				if (inBytes.length < 3 || inBytes.length < 3 + (0xFF & inBytes[2])) {
					nack(dos);
					return;
				}
				String clipID = new String(inBytes, 3, (0xFF & inBytes[2]), "UTF-8");
				int port = 0;
				{
					Object selPort = getProperty(socket, "port");
					if (selPort instanceof Byte) {
						port = ((Byte) selPort).byteValue() & 0xFF;
					}
				}
				// The channel is a 4-bit nibble, so the key fits in 16 bits. For example, channel
				// 3 with port 5 gives 0x0305.
				port = 0xFFFF & ((channel << 8) | port);
				// Selection only records the clip. The reply is the ack after the branch chain.
				selectedClips.put(port, clipID);
			} else if ((cmd1 == 0x01)//
					&& (cmd2 == 0x01 // Play
							|| cmd2 == 0x08
							|| cmd2 == 0x06)) {
				int port = 0;
				{
					Object selPort = getProperty(socket, "port");
					if (selPort instanceof Byte)
						port = ((Byte) selPort).byteValue() & 0xFF;
				}
				port = 0xFFFF & ((channel << 8) | port);
				// An event fires only for a clip selected earlier on the same channel and port.
				// Otherwise the command is just acked.
				String clipID = selectedClips.get(port);
				if (clipID != null) {
					internalService.notifyGPIListeners(new GPIEvent(clipID));
				}
			} else if ((cmd1 == 0x03 || cmd1 == 0x0B) && cmd2 == 0x06) {
				if (inBytes.length < 3) {
					nack(dos);
					return;
				}
				MessageBuilder response = new MessageBuilder();

				response.writeByte(nibbles(cmd1, channel));
				response.writeByte(cmd2 + 0x80);
				response.writeByte(inBytes[2]); // Echo back the port address
				response.writeByte(0x00);
				response.writeByte(0x00);
				response.writeByte(0x00);
				response.writeByte(0x00);
				respondWithChecksum(response.toByteArray(), dos);
				return;
			} else if ((cmd1 == 0x03 || cmd1 == 0x0B) && cmd2 == 0x14) {
				MessageBuilder response = new MessageBuilder();

				response.writeByte(nibbles(cmd1, channel));
				response.writeByte(cmd2 + 0x80);
				response.writeByte(0x01);
				response.writeByte(0x00);
				response.writeByte(0x00);
				response.writeByte(0x00);
				respondWithChecksum(response.toByteArray(), dos);
				return;
			} else if ((cmd1 == 0x03 || cmd1 == 0x0B) && cmd2 == 0x07) {
				int port = 0;
				{
					Object selPort = getProperty(socket, "port");
					if (selPort instanceof Byte)
						port = ((Byte) selPort).byteValue() & 0xFF;
				}
				port = 0xFFFF & ((channel << 8) | port);
				String clipID = selectedClips.get(port);
				MessageBuilder response = new MessageBuilder();

				response.writeByte(nibbles(cmd1, channel));
				response.writeByte(cmd2 + 0x80);
				if (clipID != null) {
					byte[] clipBytes = clipID.getBytes("UTF-8");
					response.writeByte(0x01);
					response.writeByte(clipBytes.length);
					response.writeByteArray(clipBytes);
				} else {
					response.writeByte(0x00);
				}
				respondWithChecksum(response.toByteArray(), dos);
				return;
			} else if (cmd1 == 0x3 && cmd2 == 0x08) {
				MessageBuilder response = new MessageBuilder();
				response.writeByte(nibbles(cmd1, channel));
				response.writeByte(cmd2 + 0x80);

				// Reply with a human readable system ID
				response.writeString("RVDashBoard:");
				respondWithChecksum(response.toByteArray(), dos);
				return;
			} else if ((cmd1 == 0x03 || cmd1 == 0x0B) && (cmd2 == 0x05 || cmd2 == 0x25)) {
				if (inBytes.length < 3) {
					nack(dos);
					return;
				}
				byte port = 0;
				{
					Object selPort = getProperty(socket, "port");
					if (selPort instanceof Byte)
						port = ((Byte) selPort).byteValue();
				}
				MessageBuilder response = new MessageBuilder();

				response.writeByte(nibbles(cmd1, channel));
				response.writeByte(cmd2 + 0x80);
				byte requestMask = inBytes[2];
				// Only the low five request bits are answered. Each set bit appends its fields in
				// bit order, so the reply length depends on the mask.
				response.writeByte(requestMask & (0x1F));// Echo the flags back that we understand
				if ((requestMask & 0x01) != 0) {
					response.writeByte(0x88); // Status bits
					response.writeByte(port); // Port number
				}

				if ((requestMask & (0x01 << 1)) != 0) {
					response.writeByte((byte) 0); // All status bits: off
				}
				if ((requestMask & (0x01 << 2)) != 0) {
					response.writeByte((byte) 0x0);
					response.writeByte((byte) 0x0);
					response.writeByte((byte) 0x0);
				}
				if ((requestMask & (0x01 << 3)) != 0) {
					response.writeByte((byte) 0x0);
				}
				if ((requestMask & (0x01 << 4)) != 0) {
					response.writeByte((byte) 0x0);
				}
				respondWithChecksum(response.toByteArray(), dos);
				return;
			}
		}
		ack(dos);
	}

	private byte nibbles(byte cmd1, byte address) {
		if (includeAddressInResponse) {
			// With the flag set, cmd1 3 at address 2 is answered as 0x32. Without it, the answer
			// is 0x30.
			return (byte) ((cmd1 << 4) | address);
		} else {
			return (byte) (cmd1 << 4);
		}
	}

	protected void ack(DataOutputStream dos) throws IOException {
		dos.writeByte(0x04);
		dos.flush();
	}

	protected void nack(DataOutputStream dos) throws IOException {
		dos.writeByte(0x05);
		dos.flush();
	}

	/**
	 * The checksum is the two's complement of the low byte of the payload sum, so the payload plus
	 * the checksum sums to zero modulo 256. The length byte is not included. For payload 30 91 01
	 * the sum is C2 and the checksum is 3E.
	 */
	private void respondWithChecksum(byte[] sendBytes, DataOutputStream dos) throws IOException {
		int chkByte = 0;
		for (int i = 0; i < sendBytes.length; i++) {
			chkByte += sendBytes[i];
		}

		final byte[] writeBytes = new byte[sendBytes.length + 3];
		writeBytes[0] = 0x02;
		// The length is cast to a byte, so a payload must stay within 255 bytes to be framed
		// correctly.
		writeBytes[1] = (byte) sendBytes.length;
		System.arraycopy(sendBytes, 0, writeBytes, 2, sendBytes.length);
		writeBytes[writeBytes.length - 1] = (byte) (~(byte) chkByte + 1);
		dos.write(writeBytes);
		dos.flush();
	}

	/**
	 * Starts the network server.
	 */
	public void start() {
		genericServer.startWithRetry();
	}

	/**
	 * Stops the network server.
	 */
	public void stop() {
		genericServer.stop();
	}

	/**
	 * Destroys the server's connection.
	 */
	@Override
	public void close() {
		genericServer.destroyConnection();
	}

}
