/*
 * Drives one channel of a VDCP video server over a TCP socket: it cues, plays and records clips,
 * sends transport moves, reads port status, the current clip and its position, and lists the
 * stored clips. Every request is a byte frame built by createCommand or by hand and sealed by
 * addChecksum. All I/O goes through runCommand, which opens the socket if needed, writes the frame
 * and then either waits for a reply frame with a matching command pair or drains the input. State
 * shared between calls includes the socket and streams, playState, expectedClip and expectedTime,
 * and the status bits that getPortStatus refreshes. While clip-name listeners are registered, a
 * Timer thread calls getCurrentClipID every second, and synchronized methods serialise it against
 * other callers.
 */
package com.tallarix.common.oglml.ogscript;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.xerces.util.XMLChar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for communicating with a VDCP Server. This class provides a number
 * of convenience functions for playing and manipulating VDCP servers. It also
 * provides nearly all of the raw VDCP requests. Finally, for maximum freedom it
 * also provides two pure byte level commands, runCommand and
 * discoverAllClips().
 */
public class VDCPSender {
	public static enum PlayState {
		None, Play, Pause, FastForward, Rewind, Record;
	}

	private Logger log = LoggerFactory.getLogger(VDCPSender.class);
	/**
	 * Milliseconds per frame, used by both time conversions, so 30 frames come to about 1001 ms.
	 */
	public final static double SINGLE_FRAME = 33.366700033366705;
	public static final String VDCP_STATE_IDLE = "idle";
	public static final String VDCP_STATE_CUED = "cued";
	public static final String VDCP_STATE_VARIPLAY = "variplay";
	public static final String VDCP_STATE_PLAY = "play";
	public static final String VDCP_STATE_STILL = "still";
	public static final String VDCP_STATE_CUEDONE = "cuedone";
	public static final String VDCP_STATE_UNKNOWN = "unknown";
	public static final String CLIP_INTERRUPTED_STRING = "CLIP_LIST_INTERRUPTED";
	
	/**
	 * Converts from hours. minutes, seconds and frames to milliseconds.
	 * 
	 * @param hours
	 * @param minutes
	 * @param seconds
	 * @param frames
	 * @return milliseconds.
	 */
	public static long convertToTime(int hours, int minutes, int seconds,
			int frames) {
		// Fractional frame time is truncated by the cast, so 0:0:1:15 gives 15 * 33.3667 + 1000 =
		// 1500.5, which becomes 1500. The hour term is computed in int, so hours must stay below
		// 597 to avoid overflow.
		return (long) (frames * SINGLE_FRAME + seconds * 1000 + minutes * 1000
				* 60 + hours * 1000 * 60 * 60);
	}

	/**
	 * Converts from milliseconds to hours, minutes seconds, and frames stored
	 * in that order in an int[] array.
	 * 
	 * @param time
	 * @return int[] array in hours, minutes, seconds, frames order
	 */
	public static int[] convertFromTime(long time) {
		// Wraps at one day. A negative input gives negative parts because Java's % keeps the sign.
		int value = (int) (time % (1000 * 60 * 60 * 24));
		int milliseconds = value % 1000;
		value /= 1000;
		int seconds = value % 60;
		value /= 60;
		int minutes = value % 60;
		value /= 60;
		int hours = value;

		// Frames are rounded, not truncated, so 1500 ms gives 500 / 33.3667 = 14.985, rounded to
		// 15, which restores the 0:0:1:15 above. 990 ms or more yields 30 frames.
		int frames = (int) Math.round(milliseconds / SINGLE_FRAME);
		return new int[] { hours, minutes, seconds, frames };
	}

	/**
	 * This class contains the ID of the current clip and the clip duration of
	 * that clip.
	 */
	public static class CurrentClipInfo {
		private String clipID;
		private long clipDuration;
		private long clipPosition;

		/**
		 * The third argument is stored as the position. getCurrentClipID passes the milliseconds
		 * remaining here, not the elapsed time.
		 */
		public CurrentClipInfo(String clipID, long clipDuration,
				long timeRemaining) {
			super();
			this.clipID = clipID;
			this.clipDuration = clipDuration;
			this.clipPosition = timeRemaining;
		}

		public String getClipID() {
			return clipID;
		}

		/**
		 * The number of milliseconds in the clip.
		 * 
		 * @return number of milliseconds in the clip
		 */
		public long getClipDuration() {
			return clipDuration;
		}

		/**
		 * Formats the clip duration in hours, minutes, seconds, and frames.
		 * 
		 * @return The clip duration as a string.
		 */
		public String getClipDurationAsString() {
			int[] bytes = convertFromTime(getClipDuration());
			if (bytes != null) {
				return bytes[0] + ":" + bytes[1] + ":" + bytes[2] + ":"
						+ bytes[3];
			}
			return null;
		}

		/**
		 * The number of milliseconds remaining in the clip based on the
		 * current time.
		 * 
		 * @return The clip position
		 */
		public long getClipPosition() {
			return clipPosition;
		}

		/**
		 * Formats the time remaining based on hours, minutes, seconds,
		 * frames.
		 * 
		 * @return The number of hours, minutes, seconds, and frames remaining
		 *         in the clip based on the current time.
		 */
		public String getClipPositionAsString() {
			int[] bytes = convertFromTime(getClipPosition());
			if (bytes != null) {
				// Mixed signs occur for negative remaining time. For example, -500 ms gives frames
				// round(-14.985) = -15, so the whole value is shown as 0:0:0:0.
				if (bytes[0] < 0 || bytes[1] < 0 || bytes[2] < 0
						|| bytes[3] < 0) {
					bytes[0] = 0;
					bytes[1] = 0;
					bytes[2] = 0;
					bytes[3] = 0;
				}
				return bytes[0] + ":" + bytes[1] + ":" + bytes[2] + ":"
						+ bytes[3];
			}
			return null;
		}

	}

	/**
	 * Added to the first command byte of every frame, so the server's low nibble addresses this
	 * channel.
	 */
	private int channelNumber = 0;

	/**
	 * Complete frames, checksum included, built once by the constructor and written unchanged by
	 * runCommand.
	 */
	private byte[] openPort;
	private byte[] selectPort;
	private byte[] portStatus;
	private byte[] closePort;
	private byte[] stillCmd;
	private byte[] playCmd;
	private byte[] stopCmd;
	private byte[] startRecordCmd;
	private byte[] nextCmd;
	private byte[] lastCmd;
	private byte[] activeIDRequest;
	private byte[] currentPositionRequest;
	private byte[] fastForward;
	private byte[] rewind;
	private byte[] stepForward;
	private byte[] stepBackward;
	private byte[] pause;
	private byte[] variPlay;
	private byte[] continuePlay;
	/**
	 * Exists only while listeners are registered and the sender has not been closed.
	 */
	private Timer activeClipTimer;
	/**
	 * The clip last cued or last seen playing, and its duration in ms. getCurrentClipID subtracts
	 * the elapsed position from expectedTime.
	 */
	private String expectedClip;
	private long expectedTime;
	private String host;
	private int port;
	private Socket socket;
	private DataOutputStream os;
	private DataInputStream is;

	private volatile boolean retryCommand = false;

	private Collection<ActionListener> clipNameListeners = new LinkedHashSet<ActionListener>();
	/**
	 * Tracks the last transport command this object sent, not what the server reports. It is null
	 * until the first such call.
	 */
	private PlayState playState;
	private boolean tryLocalhost = false;

	/**
	 * Each bit is 0 or 1. They are rewritten only when getPortStatus gets a matching reply, so
	 * otherwise they keep the previous poll's values.
	 */
	private int status_idle, status_cue, status_play, status_still, status_jog,
			status_variplay, status_busy, status_cuedone;

	public VDCPSender(String host, int port, int channel, boolean tryLocalhost) {
		this.tryLocalhost = tryLocalhost;
		this.host = host;
		this.port = port;
		channelNumber = channel;
		stopPollingRightNowFlag = false;
		// Open Port carries the channel and a zero byte. Select Port and Close Port carry only the
		// channel.
		openPort = createCommand("Open Port", new byte[] { 0x30, 0x01 },
				new byte[] { (byte) channel, 0x00 });
		selectPort = createCommand("Select Port", new byte[] { 0x20, 0x22 },
				new byte[] { (byte) channel });
		portStatus = createCommand("Port Status", new byte[] { 0x30, 0x05 },
				new byte[] { 0x01 });

		stillCmd = createCommand("Still", new byte[] { 0x10, 0x04 }, null);
		playCmd = createCommand("Play", new byte[] { 0x10, 0x01 }, null);
		stopCmd = createCommand("Stop", new byte[] { 0x10, 0x00 }, null);

		startRecordCmd = createCommand("Start Record",
				new byte[] { 0x10, 0x02 }, null);

		nextCmd = createCommand("Next", new byte[] { 0x30, 0x02 }, null);
		lastCmd = createCommand("Last", new byte[] { 0x30, 0x03 }, null);

		// Fast Forward, Rewind, Pause and Variable Play share the 0x10 0x08 command and differ
		// only in the first payload byte: 5, -5, 0 and 1.
		fastForward = createCommand("Fast Forward", new byte[] { 0x10, 0x08 },
				new byte[] { 0x05, 0x00, 0x00 });
		rewind = createCommand("Rewind", new byte[] { 0x10, 0x08 },
				new byte[] { -5, 0x00, 0x00 });
		pause = createCommand("Pause", new byte[] { 0x10, 0x08 }, new byte[] {
				0, 0, 0 });
		variPlay = createCommand("Variable Play", new byte[] { 0x10, 0x08 },
				new byte[] { 0x01, 0x00, 0x00 });
		continuePlay = createCommand("Continue Play", new byte[] { 0x10, 0x06 },
				null);

		// Step Forward and Step Backward share 0x10 0x07, with a payload of +1 or -1.
		stepForward = createCommand("Step Forward", new byte[] { 0x10, 0x07 },
				new byte[] { 0x01 });
		stepBackward = createCommand("Step Backward", new byte[] { 0x10, 0x07 },
				new byte[] { -1 });
		closePort = createCommand("Close Port", new byte[] { 0x20, 0x21 },
				new byte[] { (byte) channel });

		// -80 is the signed form of 0xB0. createCommand masks it and adds the channel.
		activeIDRequest = createCommand("Active ID Request", new byte[] { -80,
				7 }, null);
		currentPositionRequest = createCommand("Current Position",
				new byte[] { 0x30, 0x06 }, new byte[] { 1 });
	}

	/**
	 * Get the VDCP host.
	 * 
	 * @return VDCP host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Get the VDCP port.
	 * 
	 * @return VDCP port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Gets the VDCP channel.
	 * 
	 * @return VDCP channel
	 */
	public int getChannel() {
		return channelNumber;
	}

	/**
	 * Returns true if the host, port, channel and socket are valid in relation
	 * to the new host, port, and channel; otherwise false.
	 * 
	 * @param newHost
	 *            new VDCP host
	 * @param newPort
	 *            new VDCP port
	 * @param newChannel
	 *            new VDCP channel
	 * @return true if the host, port, channel and socket are valid; otherwise
	 *         false
	 */
	public boolean isValidConnection(String newHost, int newPort, int newChannel) {
		// Returns true only for a connected socket whose port, channel and host all equal the new
		// values.
		if (socket != null && socket.isConnected()) {
			if (newPort != getPort()) {
				return false;
			}
			if (newChannel != getChannel()) {
				return false;
			}
			if (!getHost().equals(newHost)) {
				return false;
			}

			return true;
		}
		return false;
	}

	public void addClipNameListener(ActionListener listener) {
		clipNameListeners.add(listener);
		// Starts the polling timer if it is not already running.
		checkAndCreateClipNameListener();
	}

	private void checkAndCreateClipNameListener() {
		// The task runs at once and then every second. Each run calls getCurrentClipID(true),
		// which may open the socket. An IOException is printed and polling continues on the next
		// tick.
		if (activeClipTimer == null && !clipNameListeners.isEmpty()) {
			activeClipTimer = new Timer();
			activeClipTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						notifyClipNameListeners(getCurrentClipID(true));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, 0, 1000);
		}
	}

	public void removeClipNameListener(ActionListener listener) {
		clipNameListeners.remove(listener);
		// Polling stops as soon as the last listener is removed.
		if (clipNameListeners.isEmpty() && activeClipTimer != null) {
			activeClipTimer.cancel();
			activeClipTimer = null;
		}
	}

	protected void notifyClipNameListeners(CurrentClipInfo clipName) {
		if (clipName == null) {
			return;
		}
		ActionEvent evt = new ActionEvent(clipName, ActionEvent.ACTION_FIRST,
				clipName.getClipID());
		// Copying to an array lets a listener add or remove listeners from inside actionPerformed
		// without breaking the iteration over the set.
		Object[] listeners = clipNameListeners.toArray();
		for (Object listener : listeners) {
			((ActionListener) listener).actionPerformed(evt);
		}
	}

	protected void addChecksum(byte[] bytes) {
		int chkByte = 0;
		// Sums every byte after the 0x02 header and the length byte, up to but excluding the last
		// slot, wrapping to a byte at each step.
		for (int i = 2; i < bytes.length - 1; i++) {
			chkByte += bytes[i];
			chkByte = (byte) chkByte;
		}
		// Writes the two's-complement negation, so the summed bytes plus the checksum come to 0
		// mod 256. For example, bytes 0x32 0x05 0x01 sum to 0x38, and the checksum is 0xC8.
		bytes[bytes.length - 1] = (byte) (~chkByte + 1);
	}
	public void play() {
		
	}
	public void reconnect() throws IOException {
		// Sent with isRetry set, so a failure closes the socket and throws instead of retrying. If
		// the socket is null, runCommand's openSocket sends both frames first.
		runCommand(openPort, null, null, true);
		runCommand(selectPort, null, null, true);
	}

	public void openSocket() throws UnknownHostException, IOException {
		// Returns early for any existing socket object, connected or not. Only runCommand's error
		// path and close() set it back to null.
		if (socket != null) {
			return;
		}
		socket = new Socket();
		// A 2 s read timeout makes the blocking reads in runCommand fail with an IOException
		// instead of hanging.
		socket.setSoTimeout(2000);
		try {
			socket.connect(new InetSocketAddress(host, port), 2000);
		} catch (IOException ex) {
			// With tryLocalhost set, a failed connect is retried once against localhost on the
			// same port. A failure there propagates with socket cleared.
			if (tryLocalhost) {
				try {
					socket.close();
				} catch (Exception e) {
					// we dont care.
				}
				socket = new Socket();
				try {
					socket.setSoTimeout(2000);
					socket.connect(new InetSocketAddress("localhost", port), 2000);
				} catch (IOException ex2) {
					try {
						socket.close();
					} catch (Exception e) {
						// we dont care.
					}
					socket = null;
					throw ex2;
				}
			} else {
				try {
					socket.close();
				} catch (Exception e) {
					// we dont care.
				}
				socket = null;
				throw ex;
			}
		}
		// The streams are replaced each time a new socket is made.
		os = new DataOutputStream(socket.getOutputStream());
		is = new DataInputStream(new BufferedInputStream(
				socket.getInputStream()));
		// The port is opened and selected before any caller command. These nested runCommand calls
		// find the socket already set, so they do not recurse further.
		runCommand(openPort, null, null, true);
		runCommand(selectPort, null, null, true);
		// Restarts polling that close() cancelled, provided listeners are still registered.
		checkAndCreateClipNameListener();
	}

	public void close() {
		// Cancels polling even if listeners remain. The next openSocket restarts it.
		if (activeClipTimer != null) {
			activeClipTimer.cancel();
			activeClipTimer = null;
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			// we dont care if we fail here.
		}
		socket = null;
	}

	public void loadClip(String clipName, boolean queryTime, boolean stopFirst)
			throws IOException, InterruptedException {
		loadClip(clipName, queryTime, stopFirst, true);
	}

	public boolean isValidID(String clipID) {
	    if (clipID == null) {
		return false;
	    }
	    for (int i = 0; i < clipID.length(); i++) {
		if (!XMLChar.isValid(clipID.charAt(i))) {
		    return false;
		}
	    }
	    return true;
	}

	public synchronized boolean loadClip(String clipName, boolean queryTime,
			boolean stopFirst, boolean play) throws IOException,
			InterruptedException {
		
	    if(isValidID(clipName) == false)
		return false;
		
		// When the time query is skipped, or the name looks like "Channel1A", expectedTime is set
		// to 33 ms, about one frame, instead of querying the server.
		if (!queryTime
				|| clipName.matches("^\\QChannel\\E[0-9][A-Z]$")) {
			expectedTime = 33;
		} else {
			try {
				expectedTime = getClipDuration(clipName);
			} catch (IOException ex) {
				log.error("FAILED TO GET DURATION: " + clipName, ex);
				// A failed duration query returns false before anything is sent to the server.
				return false;
			}
		}
		// Set to Play before sending, even when play is false.
		playState = PlayState.Play;
		expectedClip = clipName;
		// The cue frame is 0xA0 plus the channel, then 0x24, the name's byte length and the UTF-8
		// name. The length byte holds at most 255, so longer names do not fit.
		byte[] clipNameBytes = clipName.getBytes("UTF-8");
		byte[] commandBytes = createCommand("PlayClip", new byte[] { -96, 0x24,
				(byte) clipNameBytes.length }, clipNameBytes);
		if (stopFirst) {
			// Still and Stop are sent before the cue when stopFirst is set. Replies to them are
			// only drained, not checked.
			runCommand(stillCmd, null, null);
			runCommand(stopCmd, null, null);
		}
		runCommand(commandBytes, null, null);
		if (play) {
			runCommand(playCmd, null, null);
		}
		return true;

	}

	public void fastForward() throws IOException {
		runCommand(fastForward, null, null);
		playState = PlayState.FastForward;
	}

	public void pause() throws IOException {
		runCommand(pause, null, null);
		playState = PlayState.Pause;
	}

	public void still() throws IOException {
		runCommand(stillCmd, null, null);
		playState = PlayState.Pause;
	}

	public void stop() throws IOException {
		runCommand(stopCmd, null, null);
		playState = PlayState.Pause;
	}

	public boolean record(String clipName, int hours, int minutes, int seconds,
			int frames) throws IOException {
		return record(clipName, hours, minutes, seconds, frames, false, false);
	}

	public boolean record(String clipName, int hours, int minutes, int seconds,
			int frames, boolean overwriteExistingClip, boolean stopFirst)
			throws IOException {
		long duration = convertToTime(hours, minutes, seconds, frames);
		return record(clipName, duration, overwriteExistingClip, stopFirst);
	}

	public synchronized boolean record(String clipName, long duration,
			boolean overwriteExistingClip, boolean stopFirst)
			throws IOException {
	    	// Stop is sent before the name is validated, so an invalid name still stops the port.
	    	if(stopFirst)
	    	    stop();
	    
	    	if(isValidID(clipName) == false)
	    	    return false;
		
		byte[] clipNameBytes = clipName.getBytes("UTF-8");

		// 0x2C overwrites an existing clip, and 0x23 records a new one.
		byte cmd = overwriteExistingClip ? (byte) (0x2C) : (byte) (0x23);
		byte[] commandSequence = new byte[] { -96, cmd,
				(byte) clipNameBytes.length };

		byte[] payload = new byte[clipNameBytes.length + 8];
		for (int i = 0; i < clipNameBytes.length; i++) {
			payload[i] = clipNameBytes[i];
		}
		int[] durationParts = convertFromTime(duration);

		int offset = clipNameBytes.length;
		// The payload is the name followed by four BCD zeros and then the duration in frames,
		// seconds, minutes, hours order. For example, 90500 ms converts to 0:1:30:15 and gives the
		// tail 00 00 00 00 15 30 01 00.
		for (int i = 0; i < 4; i++) {
			payload[i + offset] = decimalToBcd(0);
			payload[i + offset + 4] = decimalToBcd(durationParts[3 - i]);
		}

		byte[] recordInit = createCommand("Record Init", commandSequence,
				payload);
		
		// Polls port status for up to 2 s until the cue-done bit is set. Each poll is a full round
		// trip and can itself block for the 2 s read timeout.
		long millisToWait = 2000;
		runCommand(recordInit, null, null);
		long endTime = System.currentTimeMillis()+millisToWait;
		    do {
			getPortStatus();
		} while (status_cuedone != 1 && System.currentTimeMillis()<endTime);
		    
		    if (status_cuedone != 1) {
			log.error("Port failed to get to a record ready state.");
			return false;
		    }
		
		// The record start is sent only after the port reports cue-done.
		runCommand(startRecordCmd, null, null);
		playState = PlayState.Record;
		return true;
	}

	public void next() throws IOException {
		runCommand(nextCmd, null, null);
		playState = PlayState.Pause;
	}

	public void last() throws IOException {
		runCommand(lastCmd, null, null);
		playState = PlayState.Pause;
	}

	public void continuePlay() throws IOException {
		runCommand(continuePlay, null, null);
		playState = PlayState.Play;
	}

	public void variPlay() throws IOException {
		runCommand(variPlay, null, null);
		playState = PlayState.Play;
	}

	public void rewind() throws IOException {
		// Sends a single backward step before starting the reverse shuttle at speed -5.
		runCommand(stepBackward, null, null);
		runCommand(rewind, null, null);
		playState = PlayState.Rewind;
	}

	public void stepForward() throws IOException {
		// A null playState also counts as not paused, so the first step after construction sends
		// Pause.
		if (playState != PlayState.Pause) {
			pause();
		}
		runCommand(stepForward, null, null);
	}

	public void stepBackward() throws IOException {
		if (playState != PlayState.Pause) {
			pause();
		}
		runCommand(stepBackward, null, null);
	}

	public PlayState getPlayState() {
		return playState;
	}

	public synchronized byte[] runCommand(byte[] command, Byte cmd1Nibble,
			Byte cmd2) throws IOException {
		// Calls from outside this class can still get one automatic retry, because isRetry is
		// false here.
		return runCommand(command, cmd1Nibble, cmd2, false);
	}

	public synchronized byte[] runCommand(byte[] command, Byte cmd1Nibble,
			Byte cmd2, boolean isRetry) throws IOException {
		try {
			// Opens the socket lazily. A new connection first sends Open Port and Select Port.
			openSocket();
			if (os == null) {
				return null;
			}
			os.write(command);
			os.flush();
			retryCommand = false;
			// With both reply codes given, bytes are skipped up to a 0x02 start byte, then the
			// length byte is read and that many bytes follow. Frames whose command nibble and
			// second byte do not match are discarded. The returned array starts at the command
			// byte, without the header or checksum. Callers pass signed values such as -111 for
			// 0x91 because the comparison is between bytes.
			if (cmd1Nibble != null && cmd2 != null) {
				byte[] cmdBytes = null;
				do {
					int txType = is.readUnsignedByte();
					while (txType != 0x02) {
						txType = is.readUnsignedByte();
					}
					int cmdLen = is.readUnsignedByte();
					cmdBytes = new byte[cmdLen];
					is.readFully(cmdBytes);
					// checksum byte
					is.readByte();
				} while (getCommand1(cmdBytes[0]) != cmd1Nibble.byteValue()
						|| cmdBytes[1] != cmd2.byteValue());
				return cmdBytes;
			} else {
				// With no reply expected, the code waits for a 0x02 or 0x04 byte and then skips
				// whatever is already buffered. In this case the method returns null.
				int txType = is.readUnsignedByte();
				while (txType != 0x02 && txType != 0x04) {
					txType = is.readUnsignedByte();
				}
				int availAmt = is.available();
				while (availAmt > 0) {
					is.skip(availAmt);
					availAmt = is.available();
				}
			}
		} catch (IOException e) {
			// The socket is dropped, and one retry reconnects, reselects the port and resends the
			// command. A failure with isRetry set is rethrown to the caller.
			log.error("Exception sending message", e);
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception ex) {
				// swallow
			}
			socket = null;
			if (!isRetry) {
				return runCommand(command, cmd1Nibble, cmd2, true);
			} else {
				throw e;
			}
		}
		return null;
	}

	public String[] discoverAllClips() throws IOException {
		openSocket();
		byte[] command = new byte[5];
		command[0] = 0x02;
		command[1] = 0x02;
		// For channel 1 the request is 02 02 B1 11 3E, where 0xB1 + 0x11 = 0xC2 and the checksum
		// is 0x3E.
		command[2] = (byte) (0xB0 + channelNumber);
		command[3] = 0x11;
		addChecksum(command);
		byte[] responseBytes = runCommand(command, (byte) 0xB,
				(byte) -111);
		Collection<String> clips = new LinkedList<String>();
		while (responseBytes != null) {
		    // Checked once per reply. When set, it returns only the sentinel string and discards
		    // the clips already collected.
		    if(stopPollingRightNowFlag)
			return new String[]{CLIP_INTERRUPTED_STRING};
		    
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(responseBytes));
			byte cmd1 = dis.readByte();
			int cmd2 = dis.readUnsignedByte();
			// Both the first list reply (0x91) and each follow-up reply (0x82) are accepted.
			// Anything else ends the listing.
			if (getCommand1(cmd1) != 0xB
					|| (cmd2 != 0x91 && cmd2 != 0x82)) {
				break;
			}
			int numIDs = dis.readUnsignedShort();
			// Entries are length-prefixed UTF-8 names, read while more than one byte remains. A
			// name containing characters that are not valid XML is printed and skipped.
			while (dis.available() > 1) {
				int size = dis.readUnsignedByte();
				byte[] chars = new byte[size];
				dis.readFully(chars);
				try {
					String clipName = new String(chars, "UTF-8");
					
					for(int i =0;i < clipName.length();i++){
	                    if(!XMLChar.isValid(clipName.charAt(i))){
	                        throw new IOException("Invalid Character: "+clipName.charAt(i));
	                    }
	                }
					clips.add(clipName);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// A non-zero count makes the loop request the next batch with command 0x02, and a zero
			// count ends it.
			if (numIDs > 0) {
				command = new byte[5];
				command[0] = 0x02;
				command[1] = 0x02;
				command[2] = (byte) (0xB0 + channelNumber);
				command[3] = 0x02;
				addChecksum(command);
				responseBytes = runCommand(command, (byte) 0xB,
						(byte) -126);
				if (responseBytes == null) {
					responseBytes = runCommand(command, (byte) 0xB,
							(byte) -126);
				}
			} else {
				responseBytes = null;
			}
		}
		String[] clipArray = clips.toArray(new String[clips.size()]);
		return clipArray;
	}

	public byte getCommand1(byte value) {
		// Takes the high nibble, masking off the sign extension of negative bytes. For example,
		// 0xB1 gives 0xB.
		return (byte) (0x0F & (int) value >> 4);
	}

	public byte getAddress(byte value) {
		// Takes the low nibble, which frames from createCommand set to the channel. For example,
		// 0xB1 gives 1.
		return (byte) (0x0F & value);
	}

	/**
	 * Gets the clip duration as hours, minutes, seconds, and frames stored in
	 * an int[] array.
	 * 
	 * @param clipName
	 * @return int[] array containing hours, minutes, seconds, and frames.
	 * @throws IOException
	 */
	public int[] getClipDurationAsArray(String clipName) throws IOException {
		byte[] nameBytes = clipName.getBytes("UTF-8");
		byte[] commandBytes = new byte[nameBytes.length + 6];
		commandBytes[0] = 0x02;
		// The length byte counts everything after the header except the checksum: the command,
		// 0x14, the name length and the name.
		commandBytes[1] = (byte) (commandBytes.length - 3);
		commandBytes[2] = (byte) (0xB0 + channelNumber);
		commandBytes[3] = 0x14;
		commandBytes[4] = (byte) nameBytes.length;
		System.arraycopy(nameBytes, 0, commandBytes, 5, nameBytes.length);
		addChecksum(commandBytes);
		byte[] responseBytes = runCommand(commandBytes, (byte) 0xB,
				(byte) -108);
		if (responseBytes == null) {
			responseBytes = runCommand(commandBytes, (byte) 0xB,
					(byte) -108);
		}
		if (responseBytes == null) {
			throw new IOException(
					"Null response from VDCP server when querying clip duration for "
							+ clipName);
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				responseBytes));
		byte cmd1 = dis.readByte();
		int cmd2 = dis.readUnsignedByte();
		// The reply must be 0xB/0x94 with at least four BCD bytes, in frames, seconds, minutes,
		// hours order. For example, 15 30 01 00 yields {0, 1, 30, 15}.
		if (getCommand1(cmd1) != 0xB || cmd2 != 0x94
				|| dis.available() < 4) {
			return null;
		}

		int frames = bcdToDecimal(dis.readByte());
		int seconds = bcdToDecimal(dis.readByte());
		int minutes = bcdToDecimal(dis.readByte());
		int hours = bcdToDecimal(dis.readByte());
		return new int[] {hours, minutes, seconds, frames};
	}

	/**
	 * Gets the clip duration as a formatted string.
	 * 
	 * @param clipName
	 * @return clip duration as hours, minutes, seconds, and frames.
	 * @throws IOException
	 */
	public String getClipDurationAsString(String clipName) throws IOException {
		int[] bytes = getClipDurationAsArray(clipName);
		if (bytes != null) {
			return bytes[0] + ":" + bytes[1] + ":" + bytes[2] + ":" + bytes[3];
		}
		return null;
	}

	/**
	 * Gets the clip duration in milliseconds.
	 * 
	 * @param clipName
	 * @return clip duration in milliseconds
	 * @throws IOException
	 */
	public long getClipDuration(String clipName) throws IOException {
		int[] bytes = getClipDurationAsArray(clipName);
		// Returns 0 when the reply did not match. For example, {0, 1, 30, 15} converts to 60000 +
		// 30000 + 500.5, which is 90500 ms.
		if (bytes != null) {
			int frames = bytes[3];
			int seconds = bytes[2];
			int minutes = bytes[1];
			int hours = bytes[0];
			long timeFromStart = convertToTime(hours, minutes, seconds, frames);
			return timeFromStart;
		}
		return 0;
	}

	public synchronized int getPortStatus() throws IOException {
		byte[] responseBytes = runCommand(portStatus, (byte) 0x03,
				(byte) 0x85);

		if (responseBytes != null) {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					responseBytes));
			byte cmd1 = dis.readByte();
			int cmd2 = dis.readUnsignedByte();
			// -98 means no reply, or the wrong one. In that case the status bits keep their
			// previous values.
			if (getCommand1(cmd1) != 0x3 || cmd2 != 0x85) {
				return -98;
			}
			// port byte
			dis.readByte();
			byte status1 = dis.readByte();
			if (dis.available() > 0) {
				// second status byte
				dis.readByte();
			}
			// Bits 0 to 7 of the first status byte map, in order, to idle, cue, play, still, jog,
			// variplay, busy and cue-done.
			status_idle = (status1 & 0x01);
			status_cue = (status1 & 0x02) / 2;
			status_play = (status1 & 0x04) / 4;
			status_still = (status1 & 0x08) / 8;
			status_jog = (status1 & 0x10) / 16;
			status_variplay = (status1 & 0x20) / 32;
			status_busy = (status1 & 0x40) / 64;
			status_cuedone = (status1 & 0x80) / 128;

			// The return value reads the status byte as BCD. For example, 0x82 (cue and cue-done)
			// returns 82.
			int status = bcdToDecimal(status1);
			return status;
		}

		return -98;
	}

	public synchronized String getPortState() throws IOException {
		getPortStatus();
		// The first set bit in this order wins. For example, a byte with both cue and play set
		// reports "cued".
		if (status_idle == 1) {
			return VDCP_STATE_IDLE;
		} else if (status_cue == 1) {
			return VDCP_STATE_CUED;
		} else if (status_variplay == 1) {
			return VDCP_STATE_VARIPLAY;
		} else if (status_variplay == 0 && status_play == 1) {
			return VDCP_STATE_PLAY;
		} else if (status_still == 1) {
			return VDCP_STATE_STILL;
		} else if (status_cuedone == 1) {
			return VDCP_STATE_CUEDONE;
		} else {
			return VDCP_STATE_UNKNOWN;
		}
	}

	public synchronized CurrentClipInfo getCurrentClipID(boolean queryPosition)
			throws IOException {
		// A status request is sent with its reply drained before the active ID is asked for.
		runCommand(portStatus, null, null);
		byte[] responseBytes = runCommand(activeIDRequest, (byte) 0xB,
				(byte) 0x87);
		if (responseBytes == null) {
			responseBytes = runCommand(activeIDRequest, (byte) 0xB,
					(byte) 0x87);
		}
		if (responseBytes == null) {
			throw new IOException(
					"Null response from VDCP server getting the current clip id.");

		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				responseBytes));
		byte cmd1 = dis.readByte();
		int cmd2 = dis.readUnsignedByte();
		if (getCommand1(cmd1) != 0xB || cmd2 != 0x87) {
			return null;
		}
		// A zero ID count means no active clip, and the method returns null.
		int num1bytes = dis.readUnsignedByte();
		if (num1bytes == 0) {
			return null;
		}
		int size = dis.readUnsignedByte();
		byte[] chars = new byte[size];
		dis.readFully(chars);
		// The name is decoded with the platform default charset, not UTF-8 as elsewhere in this
		// class.
		String clipName = new String(chars);

		// A clip other than expectedClip triggers a duration query that becomes the new
		// expectedTime. Without queryPosition, the method returns the name with zero duration and
		// position.
		if (!clipName.equals(expectedClip) && queryPosition) {
			expectedTime = getClipDuration(clipName);
			expectedClip = clipName;
		} else if (!queryPosition) {
			return new CurrentClipInfo(clipName, 0, 0);
		}
		responseBytes = runCommand(currentPositionRequest, (byte) 0x03,
				(byte) 0x86);
		if (responseBytes == null) {
			responseBytes = runCommand(currentPositionRequest, (byte) 0x03,
					(byte) 0x86);
		}
		if (responseBytes == null) {
			throw new IOException(
					"Null response from VDCP server getting the current clip position.");

		}
		dis = new DataInputStream(new ByteArrayInputStream(responseBytes));
		cmd1 = dis.readByte();
		cmd2 = dis.readUnsignedByte();
		if (getCommand1(cmd1) != 0x3 || cmd2 != 0x86) {
			return null;
		}
		int positionType = dis.readUnsignedByte();
		// Only position type 1 followed by four BCD bytes is decoded. Any other reply returns
		// null.
		if (positionType == 1) {
			if (dis.available() >= 4) {
				int frames = bcdToDecimal(dis.readByte());
				int seconds = bcdToDecimal(dis.readByte());
				int minutes = bcdToDecimal(dis.readByte());
				int hours = bcdToDecimal(dis.readByte());
				long timeFromStart = convertToTime(hours, minutes, seconds,
						frames);
				// Remaining time equals expectedTime minus elapsed minus one frame. For example,
				// with 90500 expected and 0:1:0:0 elapsed: 90500 - 60000 - 33.37 = 30466 ms. After
				// a cue that skipped the time query, expectedTime is 33, so this goes negative.
				long timeRemaining = (long) ((expectedTime - timeFromStart - SINGLE_FRAME));
				return new CurrentClipInfo(clipName, expectedTime,
						timeRemaining);
			}
		}
		return null;
	}

	/**
	 * Converts a decimal between 0 and 99 to a BCD value.
	 * 
	 * 
	 * @param decimal
	 *            number between 0 and 99.
	 * @return BCD Value
	 */
	public byte decimalToBcd(int decimal) {
		// Valid only for 0 to 99. For example, 47 becomes 0x47. Values above 99 overflow the high
		// nibble.
		int highBits = decimal / 10;
		int lowBits = decimal % 10;
		byte bcd = (byte) (highBits << 4 | lowBits);
		return bcd;
	}

	/**
	 * Converts a BCD value to decimal.
	 * 
	 * @param bcdByte
	 *            A BCD value
	 * @return the decimal of the BCD.
	 */
	public int bcdToDecimal(byte bcdByte) {
		// Nibbles are not range-checked, so 0xAF gives 10 * 10 + 15 = 115.
		int highBits = (bcdByte & 0xF0) >> 4;
		int lowBits = bcdByte & 0x0F;
		return highBits * 10 + lowBits;
	}

	protected byte[] createCommand(String commandName, byte[] commandBytes,
			byte[] payload) {
		// The frame is 0x02, a length byte, the first command byte plus the channel, the remaining
		// command bytes, the payload and a checksum. The length byte excludes the header and the
		// checksum.
		byte[] bytes = new byte[3 + commandBytes.length
				+ ((payload == null) ? 0 : payload.length)];

		bytes[0] = (byte) 0x02;
		bytes[1] = (byte) (commandBytes.length + ((payload == null) ? 0
				: payload.length));
		// The mask widens the signed byte, and the cast keeps the low 8 bits. For example, -96
		// (0xA0) on channel 2 becomes 0xA2.
		bytes[2] = (byte) ((commandBytes[0] & 0xffff) + channelNumber);
		int offset = 3;

		for (int i = 1; i < commandBytes.length; i++) {
			bytes[offset] = commandBytes[i];
			offset++;
		}
		if (payload != null) {
			for (int i = 0; i < payload.length; i++) {
				bytes[offset] = payload[i];
				offset++;
			}
		}
		addChecksum(bytes);
		return bytes;
	}
	
	public int getCueReady() throws IOException {
	    getPortStatus();
	    // Returns 0 or 1. If the status reply failed, the value is left over from an earlier poll.
	    return status_cuedone;
	}
	
	/**
	 * Stays set until the setter clears it, so every discoverAllClips call returns the sentinel
	 * after its first reply while it is set.
	 */
	private boolean stopPollingRightNowFlag;
	public boolean isStopPollingNowFlag() {
	    return stopPollingRightNowFlag;
	}

	public void setStopPollingNowFlag(boolean stopPollingNowFlag) {
	    this.stopPollingRightNowFlag = stopPollingNowFlag;
	}
	
}
