package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.connection.util.IPeriodicRunnable;
import com.tallarix.common.connection.util.PeriodicQueueThread;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Issue RossTalk commands to a server.
 *
 */
public class RossTalkSender {
    private static final Logger logger = LoggerFactory.getLogger(RossTalkSender.class);

    /**
     * Limit in milliseconds for both connecting and each blocking read.
     */
    private static final int CONNECTION_TIMEOUT = 2000;
    private static final String CONNECTION_CLOSE_ERROR_MESSAGE = "Exception closing RossTalk connection.";

    
    /**
     * Keeping track of the current connection.
     */
    static class CurrentConnection {
        /**
         * Each group has one of these, stored as a window-scope attribute so every sender of that
         * group shares the socket.
         */
        private Socket connection;
        private String lastHost = null; // used to check to reconnect if server changes
        private int lastPort = 0; // used to checkto reconnect if port changes
        private long lastSendTime;
        private boolean waitingToCleanup = false;
        /**
         * Runs on the queue thread; it reschedules itself while sends keep arriving and closes the
         * socket once idle for TIME_TO_WAIT.
         */
        private IPeriodicRunnable connectionCleanUp = ()->{
            // Example: last send at t=1000 and a check at t=1300 gives 300 < 500, so it checks
            // again 500 ms later.
            if (System.currentTimeMillis() - this.lastSendTime < TIME_TO_WAIT) {
                return TIME_TO_WAIT; // wait a little longer
            }

            this.closeConnection();
            // -1 stops rescheduling, and closeConnection clears waitingToCleanup so the next send
            // queues a new check.
            return -1;
        };

        private void  closeConnection() {
            // The field is copied to a local and cleared before close, so other code sees no
            // connection while the close is in progress.
            Socket socket = this.connection;
            if (socket != null) {
                this.connection = null;
                this.lastHost = null;
                this.lastPort = 0;
                try {
                    socket.close();
                }
                catch (IOException exception) {
                    logger.debug(CONNECTION_CLOSE_ERROR_MESSAGE, exception);
                }
            }
            this.waitingToCleanup = false;
        }
        
        boolean isPreviousConnection(Socket socket, String host, int port) {
            // this.connection must not be null here; the caller only checks the socket it reads
            // from this field.
            if (this.connection.equals(socket) && this.lastHost != null && this.lastHost.equals(host) && this.lastPort == port) {
                return true;
            }
            return false;
        }
    }

    private String groupID;
    private IStyledElementContext<?> context;
    private CurrentConnection currentConnection = null;
    public static final String PROP_ROSS_TALK_THREAD = "RossTalk.QueueThread";
    public static final String PROP_ROSS_TALK_CURRENT_CONNECTION = "RossTalk.CurrentConnection";

    /** Default group ID to use */
    public static final String DEFAULT_GROUP_ID = "_default";


    /** Time in milliseconds an idle connection is kept open */
    public static final long TIME_TO_WAIT = 500;


    /**
     * Instantiates a new RossTalkSender for the default group.
     *
     * @param context the current context
     */
    public RossTalkSender(IStyledElementContext<?> context) {
        this(DEFAULT_GROUP_ID, context);
    }

    /**
     * Instantiates a new RossTalkSender.
     *
     * @param groupID the group id
     * @param context the current context
     */
    public RossTalkSender(String groupID, IStyledElementContext<?> context) {
        this.groupID = groupID;
        this.context = context;
    }
    /**
     * Get the group id associated with this send as well as the task queue.
     *
     * @return the group id.
     */
    public String getGroupID() {
        return this.groupID;
    }

    /**
     * Get the thread used for background network transmissions.
     * 
     * @return the background thread for preforming network I/O.
     */
    protected PeriodicQueueThread getQueueThread() {
        // Each group has its own queue thread, keyed by attribute name plus group ID, e.g.
        // "RossTalk.QueueThread_default".
        return AbstractOGScriptCommands.getQueueThread(this.context, new StringBuilder(PROP_ROSS_TALK_THREAD).append(getGroupID()).toString());
    }
        
    /**
     * Get the default size of the RossTalk send queue.
     *
     * @return the queue size
     */
    public int getQueueSize() {
        PeriodicQueueThread queueThread = this.getQueueThread();
        if (queueThread != null) {
            return queueThread.getWorkLoad();
        }
        return 0;
    }
    
    /**
     * Get the current connection in use.
     *
     * @return the current connection
     */
    protected CurrentConnection getCurrentConnection() {
        // Returns null once the context is closed, and sendMessage then does nothing.
        if (this.context == null || this.context.isClosed()) {
            return null;
        }
        String attributeID = new StringBuilder(PROP_ROSS_TALK_CURRENT_CONNECTION).append(getGroupID()).toString();
        Object connection = this.context.getAttribute(attributeID);
        if (!(connection instanceof CurrentConnection)) {
            // The group's queue thread doubles as a lock so only one CurrentConnection is created
            // per group.
            final Object mutex = getQueueThread();
            if (mutex == null) {
                return null;
            }
            synchronized (mutex) {
                // Checked again inside the lock, because another thread may have stored one after
                // the first check.
                connection = this.context.getAttribute(attributeID);
                if (!(connection instanceof CurrentConnection)) {
                    connection = new CurrentConnection();
                    this.context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, attributeID, connection);
                }
            }
        }
        return (CurrentConnection)connection;
    }
    
    /**
     * Send a command to a host and port.
     * <p>
     * The handler shall have the form:<code><pre>
     *    function(
     *      boolean   success,       // indicates overall connection was made and data despatched successfully
     *      String    commandReq,    // copy of original command data sent
     *      String    commandResp,   // Actual response(s) received from recipient
     *      Exception conEx          // Any exception that occurred
     * );</pre></code>
     * @param hostName the host name or address
     * @param port the port
     * @param sendData command to send
     * @param responseTerminator a data string or bytes terminating the response
     * @param callback call back to handle results of command
     * @param asBytes if to send as bytes
     */
    public void sendMessage(String hostName, int port, final Object sendData, Object responseTerminator, final Function callback, boolean asBytes) {
        Exception callbackException = null;
        boolean success = false;
        Socket socket = null;
        // This message reaches the callback only if there is no queue thread; success stays false
        // then.
        Object result = "Unable to queue command for sending";
        PeriodicQueueThread queueThread = getQueueThread();
        if (queueThread != null) {
            // All network I/O runs on the group's queue thread, so a call from any other thread
            // queues itself and returns at once.
            if (!queueThread.isInQueueThread()) {
                queueThread.invokeLater((IPeriodicRunnable)()->{
                    sendMessage(hostName, port, sendData, responseTerminator, callback, asBytes);
                    return -1;
                }, 0L);
                return;
            }

            // Returns without a callback if the context is closed.
            if (!initializeConnection()) {
                return;
            }

            final byte[][] bytes = getBytes(sendData, responseTerminator, asBytes);
            final byte[] writeBytes = bytes[0];
            final byte[] responseBytes = bytes[1];
            // Null data, or byte text that cannot be parsed, ends the call without running the
            // callback.
            if (writeBytes == null) {
                return;
            }

            String host = null;
            if (hostName != null) {
                host = hostName.trim();
            }
            boolean reusedConnection = false;
            try {
                socket = this.currentConnection.connection;
                
                // A socket is reused only if it is still open and was opened for the same trimmed
                // host and port.
                reusedConnection = isReusedConnection(host, port, socket);
                if (!reusedConnection) { // Initialize a new connection
                    socket = initializeNewConnection(host, port);
                }

                writeToOutputStream(socket, writeBytes);

                result = getResultFromInputStream(socket, responseBytes, asBytes);
                success = true;
            } catch (Exception exception) {
                callbackException = exception;
                result = exception.getMessage();
                // Closing on any failure makes sure the next attempt starts from a fresh socket.
                closeConnection(socket);
                if (reusedConnection) {
                    // A reused socket may have been closed by the server while idle, so the send
                    // is tried once more on a new socket. Only that retry runs the callback.
                    sendMessage(host, port, sendData, responseTerminator, callback, asBytes);
                    return;
                }
            } 
            finally {
                // Restarts the idle timer after every attempt, whether it worked or failed.
                cleanupCurrentConnection(queueThread);
            }
        }

        // Also runs when there is no queue thread, reporting failure with the text message.
        runCallback(callback, success, sendData, result, callbackException);
    }

    boolean initializeConnection() {
        if(this.currentConnection == null) {
            this.currentConnection = getCurrentConnection();
        }
        if(this.currentConnection != null) {
            return true;
        } else { return false; }
    }

    byte[][] getBytes(Object sendData, Object responseTerminator, boolean asBytes) {
        byte[] writeBytes = null;
        byte[] responseBytes = null;
        // Returns two nulls, which sendMessage takes as nothing to send.
        if(sendData == null) { return new byte[][]{ writeBytes, responseBytes }; }
        if(asBytes) {
            // conver from string of numbers to bytes
            writeBytes = getAsBytes(sendData);
            responseBytes = getAsBytes(responseTerminator);
        }
        else {
            // no response terminator means this is not a query
            if(responseTerminator != null) {
                // getBytes() with no charset uses the platform default encoding.
                writeBytes = sendData.toString().getBytes();
                responseBytes = responseTerminator.toString().getBytes();
            }
            else {
                // Force RossTalk semantics of line oriented commands
                String stringValue = sendData.toString();
                // A query expects a response terminated by CRLF
                if (stringValue.endsWith("?")) {
                    // CR LF, the line end that marks the end of the query reply.
                    responseBytes = new byte[] { 13, 10};
                }
                // Ensure we have a proper end of command sequence
                if (!stringValue.endsWith("\n") && !stringValue.endsWith("\r")) {
                    // Example: "GPI 1" becomes "GPI 1\r\n"; text that already ends in "\n" or "\r"
                    // is left as it is.
                    stringValue += "\r\n";
                }
                writeBytes = stringValue.getBytes();
            }
        }
        return new byte[][]{ writeBytes, responseBytes };
    }
    byte[] getAsBytes(Object dataObject) {
        if(dataObject instanceof byte[]) return (byte[])dataObject;
        if(dataObject instanceof CharSequence) {
            // Spaces become commas so "1 2 3" and "1,2,3" parse the same way; any other type gives
            // null.
            return StringParseUtils.parseBytes(dataObject.toString().replace(' ', ','));
        } else { return null; }
    }
    boolean isReusedConnection(String host, int port, Socket socket) {
        // If able to re-use this connection:
        if(socket != null) {
            // Before reusing the socket, make sure it's ready:
            if(host != null) {
                if(!socket.isClosed() && socket.isBound() && socket.isConnected()
                    && !socket.isInputShutdown() && !socket.isOutputShutdown()) {
                    // Don't send data on it if it's been used for a different host/port
                    if(this.currentConnection.isPreviousConnection(socket, host, port)) {
                        return true;    
                    } else { return false; }
                } else { return false; }
            } else { return false; }
        } else { return false; }
    }
    /**
     * Closes any earlier socket first, so a group never has more than one connection open.
     */
    Socket initializeNewConnection(String host, int port) throws IOException {
        // ensure previous is closed
        if(this.currentConnection != null) {
            this.currentConnection.closeConnection();
        }
        // Connect to the RossTalk server
        Socket socket = new Socket();

        // Set read to timeout rather than hang in case of failure
        socket.setSoTimeout(CONNECTION_TIMEOUT);

        // Throws exception connecting, no connection is established
        socket.connect(new InetSocketAddress(host, port), CONNECTION_TIMEOUT);

        // don't bother storing if we are being closed
        if(this.currentConnection != null) {
            // Saved so later sends to the same host and port reuse this socket.
            this.currentConnection.connection = socket;
            this.currentConnection.lastHost = host;
            this.currentConnection.lastPort = port;
        }
        return socket;
    }

    void writeToOutputStream(Socket socket, byte[] writeBytes) throws IOException {
        if(socket == null) return;
        OutputStream outputStream = socket.getOutputStream();
        outputStream.write(writeBytes);
        outputStream.flush();
    }
    Object getResultFromInputStream(Socket socket, byte[] responseBytes, boolean asBytes) throws IOException {
        if(socket != null
            && responseBytes != null
            && responseBytes.length > 0) {
            // Reset timeout on existing socket to deal with slow response time (until this function returns or times out)
            socket.setSoTimeout(CONNECTION_TIMEOUT);
            InputStream inputStream = socket.getInputStream();
            return getResult(asBytes, responseBytes, inputStream);
        }
        return null;
    }
    /**
     * Reads one byte at a time until the terminator is seen or the stream ends. The terminator
     * stays in the returned data.
     */
    Object getResult(boolean asBytes, byte[] responseBytes, InputStream inputStream) throws IOException {
        if(responseBytes == null
            || responseBytes.length <= 0
            || inputStream == null) {
            return null;
        }

        int returnIndex = 0;
        // Starts at 1024 bytes and doubles when full.
        byte[] returnBytes = new byte[1024];
        boolean readingComplete = false;
        while(!readingComplete) {
            int returnValue = inputStream.read();
            // check for end of input stream
            if(returnValue < 0) { break; }

            byte readByte = (byte)returnValue;
            // if current buffer is full, increase its size
            if(returnIndex >= returnBytes.length) {
                byte[] newBytes = new byte[returnBytes.length * 2];
                System.arraycopy(returnBytes, 0, newBytes, 0, returnBytes.length);
                returnBytes = newBytes;
            }
            returnBytes[returnIndex] = readByte;

            // stop reading if the raw data matches the response terminator
            if(returnIndex >= responseBytes.length - 1
                && returnBytes[returnIndex] == responseBytes[responseBytes.length-1]) {
                readingComplete = checkBytesMatch(responseBytes, returnBytes, returnIndex);
            }
            returnIndex++;
        }
        // if output buffer is the same size as the filled data, no need to copy it
        if(returnIndex != returnBytes.length) {
            // copy used number of data into output array
            byte[] newBytes = new byte[returnIndex];
            System.arraycopy(returnBytes, 0, newBytes, 0, returnIndex);
            
            // use raw data as string or return strings as bytes
            return asBytes? newBytes : new String(newBytes, StandardCharsets.UTF_8);
        }
        return asBytes? returnBytes : new String(returnBytes, StandardCharsets.UTF_8);
    }

    /**
     * Returns true when the bytes before returnIndex match the rest of the
     * terminator. Example: terminator {13,10} matches when returnBytes[returnIndex-1] is 13.
     */
    boolean checkBytesMatch(byte[] responseBytes, byte[] returnBytes, int returnIndex) {
        for(int i=1; i<responseBytes.length; i++) {
            if(returnBytes[returnIndex-i] != responseBytes[responseBytes.length-(i+1)]) {
                return false;
            }
        }
        return true;
    }
    
    void closeConnection(Socket socket) {
        try {
            if(socket != null) {
                socket.close();
                if(this.currentConnection != null) {
                    // lastHost and lastPort are kept, but with connection null no later send will
                    // reuse the socket.
                    this.currentConnection.connection = null;
                }                
            }
        } catch (IOException exception) {
            logger.debug(CONNECTION_CLOSE_ERROR_MESSAGE, exception);
        }
    }

    void cleanupCurrentConnection(PeriodicQueueThread queueThread) {
        if(this.currentConnection == null) { return; }
        this.currentConnection.lastSendTime = System.currentTimeMillis();
        // At most one cleanup task is queued per connection at a time; later sends only move
        // lastSendTime forward.
        if (this.currentConnection.waitingToCleanup == false) {
            this.currentConnection.waitingToCleanup = true;
            if (queueThread != null) {
                queueThread.invokeLater(this.currentConnection.connectionCleanUp, TIME_TO_WAIT);
            }
        }
    }

    void runCallback(Function callback, boolean success, Object sendData, Object result, Exception exception) {
        // If any call back requested, run it in UI thread
        if (callback != null && this.context != null) {
            // These are final to ensure that when scheduled outside
            // this method, they are enclosed by the method
            // parameters
            final Object fResult = result;
            final Exception fException = exception;
            final Boolean fSuccess = Boolean.valueOf(success);

            final Runnable runnableCallback = getRunnableCallback(callback, fSuccess, sendData, fResult, fException);
            // Script callbacks must run on the UI thread, not on the network queue thread.
            context.runInUIThread(runnableCallback, true);
        }
    }
    Runnable getRunnableCallback(Function callback, Boolean fSuccess, Object sendData, Object fResult, Exception fException) {
        return new Runnable() {
                // Create a scope that is a child of the active template's scope
                private ScriptableObject scope = null;

                @Override
                public void run() {
                    // Each call enters a Rhino Context on the UI thread, and the finally block
                    // always exits it.
                    Context enteredContext = Context.enter();
                    if (scope == null) {
                        // The scope is created lazily on first run and reused after that.
                        scope = new SimpleSubScope(context);
                    }
                    // Strings and numbers reach the script as plain JavaScript values, not wrapped
                    // Java objects.
                    enteredContext.getWrapFactory().setJavaPrimitiveWrap(false);
                    try {
                        callback.call(enteredContext,
                                scope,
                                null,
                                new Object[] { fSuccess, sendData, fResult, fException});
                    } finally {
                        Context.exit();
                    }
                }
        };
    }
}
