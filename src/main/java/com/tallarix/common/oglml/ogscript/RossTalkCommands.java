package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Function;

/**
 * Issue RossTalk commands to a server.
 *
 */
public class RossTalkCommands {
    /** Default port to transmit to */
    public static final String PROP_ROSS_TALK_PORT = "RossTalk.Port";
    /** Default host name to tranmit to */
    public static final String PROP_ROSS_TALK_HOST = "RossTalk.Host";

    /**
     * Shared by every sender this object creates; host, port and per-group connections are stored
     * as window-scope attributes on it.
     */
    private IStyledElementContext<?> context;
    /**
     * Serves the default group and any call whose group is null or equals its group ID, so those
     * calls never touch registeredSenders.
     */
    private RossTalkSender defaultSender;
    /**
     * Created lazily under the object's monitor on the first non-default group; stays null while
     * only the default group is used.
     */
    private Map<String, RossTalkSender> registeredSenders;
    
    /**
     * Instantiates a new ross talk commands.
     *
     * @param context the current context
     */
    public RossTalkCommands(IStyledElementContext<?> context) {
        // Kept so that getPort and getHost read the current window attributes on each call rather
        // than caching them.
        this.context = context;
        this.defaultSender = new RossTalkSender(context);
    }
    
    /**
     * Get the default size of the RossTalk send queue.
     *
     * @return the queue size
     */
    public int getQueueSize() {
        // Reports only the default group's queue; work queued for other groups is not counted
        // here.
        return this.defaultSender.getQueueSize();
    }
    
    /**
     * Gets the port sendMessage uses by default.
     * 
     * @return the default port number
     */
    public int getPort() {
        // The attribute may be an Integer stored by setPort or text placed in the context some
        // other way, so both forms are accepted.
        Object port = this.context.getAttribute(PROP_ROSS_TALK_PORT);
        if (port instanceof Integer) {
            return ((Integer)port).intValue();
        }
        if (port instanceof CharSequence) {
           // Text is parsed by StringParseUtils.parseInt; what it returns for text that is not a
           // number depends on that helper.
           return StringParseUtils.parseInt(port.toString());
        }
        // Returns -1 when no port is set or it has another type; callers pass that straight on to
        // the sender.
        return -1;
    }
    
    /**
     * Sets the port sendMessage uses by default.
     * 
     * @param port the new default port number
     */
    public void setPort(int port) {
        // Stored in window scope, so every RossTalkCommands sharing the window sees the new port.
        this.context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, PROP_ROSS_TALK_PORT, Integer.valueOf(port));
    }
    
    /**
     * Gets the host sendMessage uses by default.
     * 
     * @return the default host name or address
     */
    public String getHost() {
        // Any non-null attribute is turned into a string, so a value that is not text still
        // produces a host.
        Object host = this.context.getAttribute(PROP_ROSS_TALK_HOST);
        if (host != null) {
            return host.toString();
        }
        return null;
    }
    
    /**
     * Sets the host sendMessage uses by default.
     * 
     * @param host the new default host name or address
     */
    public void setHost(String host) {
        // Window scope, like the port; a null host is stored as given and later sends will get a
        // null host.
        this.context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, PROP_ROSS_TALK_HOST, host);
    }
    
    /**
     * Send a command to the current host and port.
     * 
     * @param data command to send
     */
    public void sendMessage(String data) {
        // Host and port are read at call time, so a setHost or setPort made before this call takes
        // effect immediately.
        sendMessage(getHost(), getPort(), data);
    }
    
    /**
     * Send a command to the current host and port with some response handler.
     * <p>
     * The handler shall have the form:<code><pre>
     *    function(
     *      boolean   success,       // indicates overall connection was made and data despatched successfully
     *      String    commandReq,    // copy of original command data sent
     *      String    commandResp,   // Actual response(s) received from recipient
     *      Exception conEx          // Any exception that occurred
     * );</pre></code>
     * @param data command to send
     * @param handler call back to handle results of command
     */
    public void sendMessage(String data, Function handler) {
        // Sends to the default group with the current host and port; the handler is run later on
        // the UI thread.
        sendMessage(getHost(), getPort(), data, handler);
    }

    /**
     * Send a command to the current host and port.
     * 
     * @param data command to send
     */
    public void sendAsBytes(String data) {
        // The text is taken as a list of byte values, not as characters to send.
        sendAsBytes(getHost(), getPort(), data);
    }
    
    /**
     * Send a command to the current host and port with some response handler.
     * <p>
     * The handler shall have the form:<code><pre>
     *    function(
     *      boolean   success,       // indicates overall connection was made and data despatched successfully
     *      String    commandReq,    // copy of original command data sent
     *      String    commandResp,   // Actual response(s) received from recipient
     *      Exception conEx          // Any exception that occurred
     * );</pre></code>
     * @param data command to send
     * @param handler call back to handle results of command
     */
    public void sendAsBytes(String data, Function handler) {
        // Same as sendAsBytes(String) but with a handler; host and port are read when this is
        // called.
        sendAsBytes(getHost(), getPort(), data, handler);
    }


    /**
     * Send a command to a host and port.
     * 
     * @param host the host name or address
     * @param port the port
     * @param data command to send
     */
    public void sendMessage(String host, int port, String data) {
        // A null handler means no callback is scheduled.
        sendMessage(host, port, data, null);
    }

    /**
     * Send a command to a host and port.
     * 
     * @param host the host name or address
     * @param port the port
     * @param data command to send
     */
    public void sendAsBytes(String host, int port, String data) {
        // Passes a null handler, so the result is thrown away.
        sendAsBytes(host, port, data, null);
    }


    /**
     * One sender per group ID; each group has its own queue thread and connection, so groups do
     * not block each other.
     */
    private RossTalkSender getRossTalkSender(String groupID) {
        // This check runs outside the lock because defaultSender is set in the constructor and
        // never changed.
        if (groupID == null || this.defaultSender.getGroupID().equals(groupID)) {
            return this.defaultSender;
        }

        // The lock guards the lazy creation of the map and computeIfAbsent, since HashMap is not
        // thread-safe.
        synchronized (this) {
            if (this.registeredSenders == null) {
                this.registeredSenders = new HashMap<>();
            }
            // Senders are created on first use and kept for the life of this object; none are ever
            // removed.
            return this.registeredSenders.computeIfAbsent(groupID, (k)->new RossTalkSender(groupID, context));            
        }
    }
    
    /**
     * Send a command to a host and port with some response handler.
     * <p>
     * The handler shall have the form:<code><pre>
     *    function(
     *      boolean   success,       // indicates overall connection was made and data despatched successfully
     *      String    commandReq,    // copy of original command data sent
     *      String    commandResp,   // Actual response(s) received from recipient
     *      Exception conEx          // Any exception that occurred
     * );</pre></code>
     * @param host the host name or address
     * @param port the port
     * @param data command to send
     * @param handler call back to handle results of command
     */
    public void sendMessage(String host, int port, String data, Function handler) {
        // The default group ID is used explicitly, which leads back to defaultSender through
        // getRossTalkSender.
        sendMessageToGroup(this.defaultSender.getGroupID(), host, port, data, handler);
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
     * @param host the host name or address
     * @param port the port
     * @param data command to send
     * @param respPattern a string indicating end of the response
     * @param handler call back to handle results of command
     */
    public void sendMessageWithResponse(String host, int port, String data, String respPattern, Function handler) {
        // respPattern is sent as text bytes and reading stops when the reply ends with them.
        sendMessageWithResponseToGroup(this.defaultSender.getGroupID(), host, port, data, respPattern, handler);
    }

    /**
     * Send a command to a host and port with some response handler.
     * <p>
     * The handler shall have the form:<code><pre>
     *    function(
     *      boolean   success,       // indicates overall connection was made and data despatched successfully
     *      String    commandReq,    // copy of original command data sent
     *      String    commandResp,   // Actual response(s) received from recipient
     *      Exception conEx          // Any exception that occurred
     * );</pre></code>
     * @param host the host name or address
     * @param port the port
     * @param data command to send
     * @param handler call back to handle results of command
     */
    public void sendAsBytes(String host, int port, String data, Function handler) {
        // asBytes is true: data is parsed as byte values and the reply is given back as a byte
        // array.
        sendAsBytesToGroup(this.defaultSender.getGroupID(), host, port, data, handler);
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
     * @param host the host name or address
     * @param port the port
     * @param data command to send
     * @param respPattern a string of byte values indicating end of the response
     * @param handler call back to handle results of command
     */
    public void sendAsBytesWithResponse(String host, int port, String data, String respPattern, Function handler) {
        // Both data and respPattern are parsed as byte-value strings.
        sendAsBytesWithResponseToGroup(this.defaultSender.getGroupID(), host, port, data, respPattern, handler);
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
     * @param host the host name or address
     * @param port the port
     * @param data command to send
     * @param respBytes a complete set of bytes indicating end of the response
     * @param handler call back to handle results of command
     */
    public void sendBytesWithResponse(String host, int port, byte[] data, byte[] respBytes, Function handler) {
        // The raw arrays are passed unchanged; nothing is parsed.
        sendBytesWithResponseToGroup(this.defaultSender.getGroupID(), host, port, data, respBytes, handler);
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
     * 
     * @param host the host name or address
     * @param port the port
     * @param data command to send
     * @param handler call back to handle results of command
     */
    public void sendBytes(String host, int port, byte[] data, Function handler) {
        // Raw bytes with no terminator, so no reply is read.
        sendBytesToGroup(this.defaultSender.getGroupID(), host, port, data, handler);
    }

    /**
     * Send a command to a host and port.
     * 
     * @param group the group id to sent the data to.
     * @param host the host name or address
     * @param port the port
     * @param data command to send
     */
    public void sendMessageToGroup(String group, String host, int port, String data) {
        // Sends with no handler to the given group.
        sendMessageToGroup(group, host, port, data, null);
    }

    /**
     * Send a command to a host and port.
     * 
     * @param group the group id to sent the data to.
     * @param host the host name or address
     * @param port the port
     * @param data command to send
     */
    public void sendAsBytesToGroup(String group, String host, int port, String data) {
        // Sends with no handler; data is taken as byte values.
        sendAsBytesToGroup(group, host, port, data, null);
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
     * @param group the group id to sent the data to.
     * @param host the host name or address
     * @param port the port
     * @param data command to send
     * @param handler call back to handle results of command
     */
    public void sendMessageToGroup(String group, String host, int port, String data, Function handler) {
        // A null terminator selects RossTalk line handling: CRLF is added if missing, and a reply
        // is awaited only when the text ends with "?".
        getRossTalkSender(group).sendMessage(host, port, data, null, handler, false);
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
     * @param group the group id to sent the data to.
     * @param host the host name or address
     * @param port the port
     * @param data command to send
     * @param respPattern a string indicating end of the response
     * @param handler call back to handle results of command
     */
    public void sendMessageWithResponseToGroup(String group, String host, int port, String data, String respPattern, Function handler) {
        // When a terminator is given, the text is sent exactly as written, without adding CRLF.
        getRossTalkSender(group).sendMessage(host, port, data, respPattern, handler, false);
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
     * @param group the group id to sent the data to.
     * @param host the host name or address
     * @param port the port
     * @param data command to send
     * @param handler call back to handle results of command
     */
    public void sendAsBytesToGroup(String group, String host, int port, String data, Function handler) {
        // With no terminator in byte mode no reply is read; the handler gets a null result.
        getRossTalkSender(group).sendMessage(host, port, data, null, handler, true);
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
     * @param group the group id to sent the data to.
     * @param host the host name or address
     * @param port the port
     * @param data command to send
     * @param respBytes a string of byte values indicating end of the response
     * @param handler call back to handle results of command
     */
    public void sendAsBytesWithResponseToGroup(String group, String host, int port, String data, String respBytes, Function handler) {
        // respBytes is parsed the same way as data, with spaces treated as commas.
        getRossTalkSender(group).sendMessage(host, port, data, respBytes, handler, true);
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
     * @param group the group id to sent the data to.
     * @param host the host name or address
     * @param port the port
     * @param data command to send
     * @param respBytes a complete set of bytes indicating end of the response
     * @param handler call back to handle results of command
     */
    public void sendBytesWithResponseToGroup(String group, String host, int port, byte[] data, byte[] respBytes, Function handler) {
        // Byte arrays go through getAsBytes unchanged.
        getRossTalkSender(group).sendMessage(host, port, data, respBytes, handler, true);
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
     * @param group the group id to sent the data to.
     * @param host the host name or address
     * @param port the port
     * @param data command to send
     * @param handler call back to handle results of command
     */
    public void sendBytesToGroup(String group, String host, int port, byte[] data, Function handler) {
        // Sends the bytes and does not wait for a reply.
        getRossTalkSender(group).sendMessage(host, port, data, null, handler, true);
    }


    @Override
    public String toString() {
     // Prints just the class name, without the usual identity hash.
     return getClass().getSimpleName();
    }
}
