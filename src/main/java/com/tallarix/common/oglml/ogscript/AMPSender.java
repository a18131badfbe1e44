package com.tallarix.common.oglml.ogscript;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for an AMP control session over TCP port 3811. Every reply byte arrives as two ASCII hex
 * characters, which readAMPByte and readAMPBytes fold back into one byte each.
 */
public class AMPSender {

	/**
	 * Local view of the transport, refreshed from the status bytes after each executeCommand,
	 * start and cue.
	 */
	public enum State { play, stop, fastForward, rewind, record, none };
	
	// Default FPS for NTSC 
	public static final double DEFAULT_FRAME_RATE = 29.97;
	
	// Transport commands 
	public static final String PLAY_COMMAND = "2001";
	/**
	 * The *_EXT_RESPONSE flags choose how executeCommand reads the reply: true expects a byte
	 * count followed by data, false takes the count from the low nibble of the first byte.
	 */
	public static final boolean PLAY_EXT_RESPONSE = false;
	public static final String STOP_COMMAND = "2000";
	public static final boolean STOP_EXT_RESPONSE = false;
	public static final String EJECT_COMMAND = "200f";
	public static final boolean EJECT_EXT_RESPONSE = false;
	public static final String FAST_FORWARD_COMMAND = "211166";
	public static final boolean FAST_FORWARD_EXT_RESPONSE = false;
	public static final String REWIND_COMMAND = "212166";
	public static final boolean REWIND_EXT_RESPONSE = false;
	
	// Cueing commands 
	public static final String ID_CUE_COMMAND = "4a14";
	public static final boolean ID_CUE_EXT_RESPONSE = false;
	public static final String ID_TIME_CODE_COMMAND = "4e14";
	public static final boolean ID_TIME_CODE_EXT_RESPONSE = false;
	
	// Record commands 
	public static final String RECORD_CUE_UP_WITH_NAME_COMMAND = "AA02";
	public static final boolean RECORD_CUE_UP_WITH_NAME_EXT_RESPONSE = false;
	public static final String RECORD_CUE_UP_NO_NAME_COMMAND = "A002";
	public static final boolean RECORD_CUE_UP_NO_NAME_EXT_RESPONSE = false;
	public static final String SET_RECORD_DURATION_COMMAND = "A41D";
	public static final boolean SET_RECORD_DURATION_EXT_RESPONSE = false;
	public static final String RECORD_COMMAND = "2002";
	public static final boolean RECORD_EXT_RESPONSE = false;
	
	// Information commands 
	public static final String THUMBNAIL_COMMAND = "a209";
	public static final boolean THUMBNAIL_EXT_RESPONSE = true;
	public static final String DURATION_COMMAND = "a217";
	public static final boolean DURATION_EXT_RESPONSE = false;
	
	// Folder commands 
	public static final String SET_FOLDER_COMMAND = "a20e";
	public static final boolean SET_FOLDER_EXT_RESPONSE = false;
	public static final String LIST_FIRST_FOLDER_COMMAND = "a02a";
	public static final boolean LIST_FIRST_FOLDER_EXT_RESPONSE = true;
	public static final String LIST_NEXT_FOLDER_COMMAND = "202b";
	public static final boolean LIST_NEXT_FOLDER_EXT_RESPONSE = true;
	public static final String LIST_FIRST_ID_COMMAND = "a2140000";
	public static final boolean LIST_FIRST_ID_EXT_RESPONSE = true;
	public static final String LIST_NEXT_ID_COMMAND = "a11501";
	public static final boolean LIST_NEXT_ID_EXT_RESPONSE = true;
	
	private State state = State.none;
	
	private Logger log = LoggerFactory.getLogger(AMPSender.class);
	
	private String hostName;
	private String channelName;
	
	private double framesPerSecond = 0;
	
	private Socket socket;
	private DataOutputStream os;
	private DataInputStream is;
	
	/**
	 * Creates a new AMPSender object
	 * @param host The name or IP address of the iVDR server to communicate with, can be null
	 * @param channel The channel on the iVDR to connect to, can be null 
	 */
	public AMPSender(String host, String channel) {
		
		// A failed connect is only logged, so the object can exist with no socket, and later
		// commands will fail when they touch the null streams.
		try {
			openSocket(host, channel);
		} catch (IOException e) {
			log.error("Sender could not be created");
		}
	}
	
	/**
	 * Tests if a given host name is the same as the one this sender object is connected to
	 * @param test The host name to test
	 * @return Does this object have a connection to the test host name
	 */
	public boolean sameHost(String test) {
		// An empty name is treated as "localhost", matching how openSocket handles an empty host;
		// a null test throws.
		if( test.isEmpty() )
			test = "localhost";
		return test.equals(hostName);
	}
	
	/**
	 * Tests if a given channel name is the same as the one this sender object is connected to 
	 * @param test The channel name to test
	 * @return Does this object have a connection to the test channel 
	 */
	public boolean sameChannel(String test) {
		return test.equals(channelName);
	}
	
	/**
	 * Gets the current state of this iVDR, which is one of the values in the State enum
	 * @return The current state as a string - one of the possible values of the State enum
	 */
	public String getState() {
		return state.name(); // this converts the enum item to a String
	}
	
	/**
	 * Sets the frame rate used when determining timing 
	 * @param rate The new frame rate, will be set to 0 if it is negative 
	 */
	public void setFramesPerSecond(double rate) {
		if( rate >= 0 )
			framesPerSecond = rate;
		else
			framesPerSecond = 0;
	}

	/**
	 * Starts playback of the currently loaded clip
	 * @return Whether the command successfully took effect 
	 */
	public boolean play() throws IOException {
		byte result[] = executeCommand(PLAY_COMMAND, PLAY_EXT_RESPONSE);
		// Success needs both the ACK and the state that executeCommand re-read from the device
		// afterwards.
		if( isACK(result) && state.equals(State.play) )
			return true;
		else
			return false;
	}

	/**
	 * Pauses playback of the currently loaded clip
	 * @return Whether the command successfully took effect 
	 */
	public boolean pause() throws IOException {
		byte result[] = executeCommand(STOP_COMMAND, STOP_EXT_RESPONSE);
		if( isACK(result) && state.equals(State.stop) )
			return true;
		else
			return false;
	}
	
	/**
	 * Stops playback of the currently loaded clip and removes it from the buffer
	 * @return Whether the command successfully took effect 
	 */
	public boolean eject() throws IOException {
		byte result[] = executeCommand(EJECT_COMMAND, EJECT_EXT_RESPONSE);
		if( isACK(result) && state.equals(State.none) )
			return true;
		else
			return false;
	}
	
	/**
	 * Fast forwards the currently loaded clip
	 * @return Whether the command successfully took effect 
	 */
	public boolean fastForward() throws IOException {
		byte result[] = executeCommand(FAST_FORWARD_COMMAND, FAST_FORWARD_EXT_RESPONSE);
		// State is set by hand after executeCommand has refreshed it, so this check holds whenever
		// the ACK arrived.
		state = State.fastForward;
		if( isACK(result) && state.equals(State.fastForward))
			return true;
		else
			return false;
	}
	
	/**
	 * Rewinds the currently loaded clip
	 * @return Whether the command successfully took effect 
	 */
	public boolean rewind() throws IOException {
		byte result[] = executeCommand(REWIND_COMMAND, REWIND_EXT_RESPONSE);
		state = State.rewind;
		if( isACK(result) && state.equals(State.rewind) )
			return true; 
		else
			return false;
	}
	
	/**
	 * Loads a given clip for playback 
	 * @param ID The name (ID) of the clip to load
	 * @param playImmediate Whether the clip should start playing as soon as it is loaded into the buffer
	 * @return Whether the command successfully took effect 
	 */
	public boolean cue(String ID, boolean playImmediate) throws IOException {
		byte result[] = executeCommand(ID_CUE_COMMAND + formatID(ID), ID_CUE_EXT_RESPONSE );
		if( isACK(result) && playImmediate )
			return play();
		else
			return isACK(result);
	}
	
	/**
	 * Loads a given clip for playback and sets a start time 
	 * @param ID The name (ID) of the clip to load
	 * @param timeCode The time of the start point in the clip 
	 * @param playImmediate Whether the clip should start playing as soon as it is loaded into the buffer
	 * @return Whether the command successfully took effect 
	 */
	public boolean cue(String ID, String timeCode, boolean playImmediate) throws IOException {
		int[] timeCodeArray = formatTimeCode(timeCode);
		StringBuilder payload = new StringBuilder(formatID(ID));
		
		// Worked example with ID "AB": formatID gives "000400024142". Inserting "0E" at 4 gives
		// "0004" "0E" "00024142", then the four timecode bytes go in at index 10, after the 0E and
		// the string-length field.
		payload.insert(4, "0E");
		// Order is ff ss mm hh. A malformed timeCode makes formatTimeCode return null, and this
		// line then throws NullPointerException.
		payload.insert(10, String.format("%02d%02d%02d%02d", timeCodeArray[3], timeCodeArray[2], timeCodeArray[1], timeCodeArray[0]));
		// The outer length prefix from formatID is dropped and rebuilt below, because the payload
		// has grown by the 0E byte and the four timecode bytes.
		payload.delete(0,4);
		payload.insert(0, String.format("%04X",payload.toString().length()/2));
		
		byte result[] = executeCommand(ID_TIME_CODE_COMMAND + payload.toString(), ID_TIME_CODE_EXT_RESPONSE );
		if( isACK(result) && playImmediate )
			return play();
		else
			return isACK(result);
	}

	/**
	 * Starts recording onto the currently loaded clip without a stop time 
	 * @return Whether the command successfully took effect 
	 */
	public boolean openEndedRecord() throws IOException {
		byte result[] = executeCommand(RECORD_CUE_UP_NO_NAME_COMMAND, RECORD_CUE_UP_NO_NAME_EXT_RESPONSE);
		
		if(isACK(result)){
			// RECORD is only sent if the record cue-up was ACKed, so a rejected cue never starts
			// recording.
			result = executeCommand(RECORD_COMMAND, RECORD_EXT_RESPONSE);
			state = State.record;
			if( isACK(result) && state.equals(State.record) )
				return true;
			else 
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Starts recording onto a given clip without a stop time
	 * @param ID The name (ID) of the clip to load
	 * @return Whether the command successfully took effect 
	 */
	public boolean openEndedRecord(String ID) throws IOException {
		
		byte result[] = executeCommand(RECORD_CUE_UP_WITH_NAME_COMMAND + formatID(ID), RECORD_CUE_UP_WITH_NAME_EXT_RESPONSE );
		if(isACK(result)){
			result = executeCommand(RECORD_COMMAND, RECORD_EXT_RESPONSE);
			state = State.record;
			if( isACK(result) && state.equals(State.record) )
				return true;
			else 
				return false;
		}
		else
			return false;
	}

	/**
	 * Starts recording onto the currently loaded clip with a stop time
	 * @param timeCode The time of the stop point for recording 
	 * @return Whether the command successfully took effect 
	 */
	public boolean setDurationRecord(String timeCode) throws IOException {
		int[] timeCodeArray = formatTimeCode(timeCode);
		if( timeCodeArray == null )
			return false;
		
		byte result[] = executeCommand(RECORD_CUE_UP_NO_NAME_COMMAND, RECORD_CUE_UP_NO_NAME_EXT_RESPONSE);
		if(isACK(result)){
			result = executeCommand(RECORD_COMMAND, RECORD_EXT_RESPONSE);
			if(isACK(result)){
				// The duration is sent only after recording has already started; if this step
				// fails, recording keeps running and the method returns false.
				String command = SET_RECORD_DURATION_COMMAND + String.format("%02d%02d%02d%02d", timeCodeArray[3], timeCodeArray[2], timeCodeArray[1], timeCodeArray[0]);

				result = executeCommand(command, SET_RECORD_DURATION_EXT_RESPONSE);		
				state = State.record;
				if( isACK(result) && state.equals(State.record) )
					return true;
				else 
					return false;
			}
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Starts recording onto a given clip with a stop time
	 * @param timeCode The time of the stop point for recording 
	 * @param ID The name (ID) of the clip to load
	 * @return Whether the command successfully took effect 
	 */
	public boolean setDurationRecord(String ID, String timeCode) throws IOException {
		
		byte result[] = executeCommand(RECORD_CUE_UP_WITH_NAME_COMMAND + formatID(ID), RECORD_CUE_UP_WITH_NAME_EXT_RESPONSE );
		if(isACK(result)){
			result = executeCommand(RECORD_COMMAND, RECORD_EXT_RESPONSE);
			if(isACK(result)){
				int[] timeCodeArray = formatTimeCode(timeCode);
				String command = SET_RECORD_DURATION_COMMAND + String.format("%02d%02d%02d%02d", timeCodeArray[3], timeCodeArray[2], timeCodeArray[1], timeCodeArray[0]);

				result = executeCommand(command, SET_RECORD_DURATION_EXT_RESPONSE);		
				state = State.record;
				if( isACK(result) && state.equals(State.record) )
					return true;
				else 
					return false;
			}
			else
				return false;
		}
		else
			return false;
	}
	
	public boolean thumbnail(String ID, File file) throws IOException {
		BufferedImage image=thumbnailAsImage(ID);
		if(image != null) {
			return ImageIO.write(image, "jpeg", file);
		} else
			return false;
	}
	
	public boolean thumbnail(String ID, OutputStream os) throws IOException {
		BufferedImage image=thumbnailAsImage(ID);
		if(image != null) {
			return ImageIO.write(image, "jpeg", os);
		} else
			return false;
	}
	
	/**
	 * Gets the thumbnail for a given clip 
	 * @param ID The name (ID) of the clip to load
	 * @return A BufferedImage of the thumbnail
	 */
	public BufferedImage thumbnailAsImage(String ID) throws IOException {
		byte[] result = executeCommand(THUMBNAIL_COMMAND + formatID(ID), THUMBNAIL_EXT_RESPONSE);
		
		BufferedImage image=null;
		if( result != null ) {
			// Check if the error code came up instead of an image
			if( result[0] == 0x11 && result[1] == 0x12 )
				throw new IOException("ERROR, error code: " + String.format("0x%02X", result[3]));
			
			// The first three bytes are skipped and the rest is decoded as an image. ImageIO.read
			// returns null for data it cannot decode.
			ByteArrayInputStream imgStream = new ByteArrayInputStream(Arrays.copyOfRange(result, 3, result.length));
			try {
				// copy the data to a BufferedImage that will be needed 
				image = ImageIO.read(imgStream);
			} finally {
				imgStream.close();
			}
		}
		return image;
	}

	/**
	 * Gets the duration of a given clip and returns it in milliseconds
	 * @param ID The name (ID) of the clip to use 
	 * @return A long containing the value of the duration in milliseconds
	 */
	public long getDurationAsLong(String ID) throws IOException {
		long ret = -1;
		int[] time = getDurationAsArray(ID);
		if( time != null )
			ret = (long)(time[3]*(1000/(framesPerSecond == 0 ? DEFAULT_FRAME_RATE : framesPerSecond)) + time[2]*1000 + time[1]*1000*60 + time[0]*1000*60*60);
		return ret;
	}
	
	/**
	 * Gets the duration of a given clip and returns it as a four index integer array, hh:mm:ss:ff
	 * @param ID The name (ID) of the clip to use 
	 * @return A four index integer array containing duration information, or null
	 */
	public int[] getDurationAsArray(String ID) throws IOException {
		int[] time = null;
		byte[] result = executeCommand(DURATION_COMMAND + formatID(ID), DURATION_EXT_RESPONSE);
		// The first two reply bytes are the command code. Any reply shorter than two bytes throws
		// here.
		byte[] woCMD = new byte[result.length-2];
		
		 
		System.arraycopy(result, 2, woCMD, 0, woCMD.length); //to remove the command code
		
		
		if( woCMD != null && woCMD.length == 4 ){
			time = new int[woCMD.length];
			int j = 3;
			for( int i = 0; i < woCMD.length; i++ ) {
				// We subtract one to go backwards through the array, this makes sense with the format of AMP
				time[j] = Integer.valueOf(String.format("%02X", woCMD[i]));
				j--;
			}			
			return time;
		}
		else
			return time;
	}

	/**
	 * Sets the working folder on the iVDR to a given folder 
	 * @param folderName The name of the folder to set
	 * @return Whether the given folder was set
	 */
	public boolean setWorkingFolder(String folderName) throws IOException {
		byte result[] = executeCommand(SET_FOLDER_COMMAND + formatID(folderName), SET_FOLDER_EXT_RESPONSE);
		byte[] statusBytes = null;
		
		if(isACK(result))
		{
			// can still be in an error 
			statusBytes = getStatusBytes();
			
			// An ACK can still leave the folder unset, so bit 0x4 of status byte 9 must also be
			// clear.
			if ((statusBytes[9] & 0x4) == 0x0)
				return true;
		}
		
		// check if error code
		if( result[0] == 0x11 && result[1] == 0x12 )
			throw new IOException("ERROR, error code: " + String.format("0x%02X", result[2]));
		
		return false;
	}

	/**
	 * Returns a list of all of the folders on the iVDR
	 * @return A String array containing the names of the folders
	 */
	public String[] listAllFolders() throws IOException {
		byte[] result = executeCommand(LIST_FIRST_FOLDER_COMMAND, LIST_FIRST_FOLDER_EXT_RESPONSE);
		List<String> folders = null;
		if( result != null && result.length != 0) {
			folders = new LinkedList<String>();
			folders.add(new String(Arrays.copyOfRange(result, 2, result.length)));
			// The listing ends on a null reply (low nibble of the first byte is 0) or an empty
			// one. The first two bytes of each entry are skipped.
			while( ((result = executeCommand(LIST_NEXT_FOLDER_COMMAND, LIST_NEXT_FOLDER_EXT_RESPONSE)) != null) && result.length != 0 )
				folders.add(new String(Arrays.copyOfRange(result, 2, result.length)));
		}
		return folders == null ? null : folders.toArray(new String[folders.size()]);
	}
	
	/**
	 * Returns a list of all of the clips currently in the working folder
	 * @return A String array containing the names (IDs) of the clips in the current working folder
	 */
	public String[] listAllClips() throws IOException {
		byte[] result = executeCommand(LIST_FIRST_ID_COMMAND, LIST_FIRST_ID_EXT_RESPONSE);
		List<String> clips = null;
		if( result != null && result.length != 0) {
			clips = new LinkedList<String>();
			clips.add(new String(Arrays.copyOfRange(result, 2, result.length)));
			while( ((result = executeCommand(LIST_NEXT_ID_COMMAND, LIST_NEXT_ID_EXT_RESPONSE)) != null) && result.length != 0 )
				clips.add(new String(Arrays.copyOfRange(result, 2, result.length)));
		}
		return clips == null ? null : clips.toArray(new String[clips.size()]);
	}
	
	/**
	 * Opens the explicit TCP socket connection to the iVDR and starts the instance of AMPSender
	 * @param host The name or IP address of the iVDR server to communicate with, can be null
	 * @param channel The channel on the iVDR to connect to, can be null
	 */
	public synchronized void openSocket(String host, String channel) throws IOException {
		
		// Already-open senders are left alone; close sets socket to null so the sender can be
		// opened again.
		if( socket != null )
			return;
		
		if( host == null || host.isEmpty() )
			host = "localhost";
		
		socket = new Socket();
		
		try {
			// Connects with a 20 s timeout; each read then times out after 1 s.
			socket.connect(new InetSocketAddress(host, 3811), 20000);
			socket.setSoTimeout(1000);
			log.info("Creating new connection on " + socket.getRemoteSocketAddress());
			os = new DataOutputStream(socket.getOutputStream());
			is = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		} catch (SocketException e) {
			log.error("Socket connection failed");
			return;
		}
		
		
		hostName = host;
		
		// start must be called after the socket is opened
		start(channel);
	}
	
	/**
	 * Starts the instance of this iVDR on a channel 
	 * @param channel The name of the channel to connect to, can be null
	 */
	public synchronized void start(String channel) throws IOException {
		String command = null;
		
		if( channel != null && !channel.isEmpty() )
			command = String.format("CRAT%04d%d%02d%s\n", channel.length() + 3, 2, channel.length(), channel);
		else
			command = "CRAT00014\n";
		
		os.writeBytes(command);
		os.flush();
		
		// read the two byte response
		byte result[] = readAMPBytes(2);
		
		if( !isACK(result) ) {
			log.error("Channel start failed");
			// One extra byte is drained after a NAK so the stream stays aligned before closing.
			readAMPByte();
			close();
			return;
		}
		
		//update the channel name
		channelName = channel;
		setState();
		return;
	}
	
	/**
	 * Closes the connection with the iVDR
	 */
	public synchronized void close() throws IOException {
		
		try {
			stop();
		} finally {
			// stop runs first, while the socket is still usable, so the device can acknowledge STOP.
			log.info("Closing connection to " + ((socket == null || socket.getRemoteSocketAddress() == null) ? "server" : socket.getRemoteSocketAddress()));
			
			if( socket != null ) {
				socket.close();
				socket = null;
			}
		}
	}
	
	/**
	 * Stops the iVDR connection, this needs to be called before the iVDR socket is later closed
	 */
	public synchronized void stop() throws IOException {
		if( socket != null && socket.isConnected() ) {
			String closeCommand = "STOP0000\n";
			os.writeBytes(closeCommand);
			os.flush();
			byte result[] = null;
			try {
				result = readAMPBytes(2);
			}catch (IOException e) {
				log.error("Error on Stop command, forcing close");
				// A missing STOP reply is tolerated so that close can still shut the socket.
				return;
			}
			
			if( !isACK(result))
				log.error("Stop command not accepted");
		}
		else
			return;
	}
	
	private byte[] AMPToASCII(byte[] amp) {
		// An odd-length hex string cannot be paired, so null is returned and the caller's indexing
		// then fails.
		if( amp.length%2 != 0 )
			return null;
		
		byte[] ascii = new byte[amp.length/2];
		for( int i = 0; i < ascii.length; i++ )
			ascii[i] = (byte) Integer.parseInt(new String(new byte[] { amp[i*2], amp[i*2+1]}), 16);
		
		return ascii;
	}
	
	private String formatID(String ID) {
		byte[] idBytes = ID.getBytes();
		
		StringBuilder sb = new StringBuilder();
		for( byte b: idBytes )
			sb.append(String.format("%02X", b));
		// Two length prefixes are added: first the byte count of the ID, then the byte count of
		// the whole field. Example "AB": 4142, then 00024142, then 000400024142. getBytes uses the
		// platform charset.
		sb.insert(0, String.format("%04X",sb.toString().length()/2));
		sb.insert(0, String.format("%04X",sb.toString().length()/2));
		return sb.toString();
	}
	
	private int[] formatTimeCode(String timeCode) {
		String[] temp = timeCode.split(":");
		
		if( temp.length != 4 )
			return null;
		
		int[] timeCodeArray = new int[4];
		
		try{
			for( int i = 0; i < 4; i++ ) {
				timeCodeArray[i] = Integer.parseInt(temp[i]);
				if( timeCodeArray[i] < 0 )
					return null;
			}
		}catch (NumberFormatException e){
			return null;
		}
		
		// Limits are hh ≤ 99, mm ≤ 59 and ss ≤ 59.
		if( timeCodeArray[0] > 99 || timeCodeArray[1] > 59 || timeCodeArray[2] > 59 )
			return null;

		// The frame field may not pass the frame rate; a rate of 0 stands for DEFAULT_FRAME_RATE.
		if( timeCodeArray[3] > (framesPerSecond == 0 ? DEFAULT_FRAME_RATE : framesPerSecond)  )
			return null;
		
		return timeCodeArray;
	}
	
	// Test if an ACK message was received from the iVDR
	private boolean isACK(byte[] result) {
		try { 
			// A null or too-short array counts as not ACK instead of throwing.
			if( result[0] == 0x10 && result[1] == 0x01 )	
				return true;
			else
				return false; 
		}
		catch(Exception e){
			return false; 
		}
	}
	
	// Change the state of the iVDR to whatever it returns 
	private void setState() throws IOException {
		byte[] status = getStatusBytes();
		
		if( status == null || status.length == 0 )
			return;
		
		// The order of these tests matters: play wins over the shuttle and eject bits, and the
		// stop test comes before the record test.
		if( (status[1] & 0x1) == 0x1) // play flag set
			state = State.play;
		else if( (status[2] & 0x14) == 0x10 ) // fast forward flag set
			state = State.fastForward;
		else if( (status[2] & 0x14) == 0x14 ) // rewind flag set
			state = State.rewind;
		else if( (status[1] & 0x10) == 0x10 ) // eject flag set
			state = State.none;
		else if( (status[1] & 0x20) == 0x20 ) // stop flag set
			state = State.stop;
		else if( (status[1] & 0x3) == 0x3 ) // stop and record flags set
			state = State.record;
		else
			state = State.none;
	}
	
	private synchronized byte readAMPByte() throws IOException {
		byte b1;
		byte b2;
		
		try{
			b1 = is.readByte();
			b2 = is.readByte();
		}catch(IOException e){
			throw new IOException("Error reading byte from input stream");
		}
		
		// Two ASCII hex characters are parsed into one byte. Non-hex input throws
		// NumberFormatException.
		return (byte) Integer.parseInt(new String(new byte[] { b1, b2 }), 16);
	}
	
	private synchronized byte[] readAMPBytes(int count) throws IOException {
		int totalToRead = 2*count;
		byte[] read = new byte[totalToRead];
		
		for( int index = 0; index < totalToRead;) 
			try {
				read[index] = is.readByte();
				index++;
			}catch(IOException e) {
				throw new IOException("Error reading bytes from input stream");
			}
		
		return AMPToASCII(read);
	}

	/**
	 * Sends an AMP status request; 0x80 in the first data byte means the device is busy.
	 */
	protected synchronized boolean isBusy() throws IOException {
		boolean result = false;
		
	    String sendString = String.format("CMDS%04d%s\n", 6, "612001");
	    
	    try{
	    	os.writeBytes(sendString);
	    	os.flush();
	    }catch (IOException e){
	    	throw new IOException("Error retrieving busy status");
	    }
	    
	    // read what was returned 
	    readAMPBytes(2);
	    byte statusByte = readAMPByte();

	    if ((statusByte & 0x80) != 0)
	        result = true;
	    
	    return result;
	}
	
	protected synchronized byte[] getStatusBytes() throws IOException {
		
	    String sendString = String.format("CMDS%04d%s\n", 6, "61200f");
	    
	    try{
	    	os.writeBytes(sendString);
	    	os.flush();
	    }catch (IOException e){
	    	log.error("Error retrieving status");
	    }
	    
	    // read in that stuff that won't be used 
	    readAMPBytes(2);

	    return readAMPBytes(15);
	}
	
	protected synchronized byte[] executeCommand(String command, boolean extResponse) throws IOException {
		// The CMDS header holds the length in four decimal digits, so 9999 is the limit.
		if( command.length() > 9999)
			throw new IOException("Command length longer that 9999 bytes");

		byte data[] = null; // this is what will be returned 
		String sendString = String.format("CMDS%04d%s\n", command.length(), command);
		
		os.writeBytes(sendString);
		os.flush();
		
		// initializing variables that might be used in both if and else blocks
		byte cmd1, cmd2, tag, extBc[];
		int len;
		
		// This block handles reading parsing returned data from the AMP stream 
		// and returning it to the calling method
		if( extResponse ) {
			 
			//read response, is in the same form as command packet
			cmd1 = readAMPByte();
			cmd2 = readAMPByte();
			// A zero byte count in the first byte means no data follows; the list loops rely on
			// this null as their end marker.
			if ((cmd1 & 0xF) == 0)
				return null;
			else if (cmd1 == 0x11 && cmd2 == 0x12) {
				//error
				tag = readAMPByte();
				throw new IOException("ERROR, error code: " + String.format("0x%02X", tag));
			}
			
			//read length from next two bytes
			extBc = readAMPBytes(2);
			// The two bytes form a big-endian count of decoded bytes; readAMPBytes then reads
			// twice as many hex characters.
			len = (extBc[0] & 0xFF) << 8;
			len += (extBc[1] & 0xFF);
			
			//read data
			data = readAMPBytes(len);
			
			//finished, fall below to set state
		} else {
			//read data without extra bytes for lengths
			int bytesToRead;
			cmd1 = readAMPByte();
			
 			// The low nibble gives the data byte count; one more byte is read for the second
 			// command byte. data then holds both command bytes followed by the payload.
 			bytesToRead = (cmd1 & 0xF) + 1; // +1 to account for the second command byte 
			byte temp[] = readAMPBytes(bytesToRead);
			
			data = new byte[bytesToRead + 1]; 
			data[0] = cmd1; 
			System.arraycopy(temp, 0, data, 1, temp.length);
			
			
			//finished, fall below to set state
		}
		
		// Every command is followed by a status query, so each call makes two round trips and
		// refreshes state.
		setState();
		return data;
	}
}
