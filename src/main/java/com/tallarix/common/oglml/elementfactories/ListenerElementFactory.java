/*
 * Builds network listeners from "listener" markup elements: TCP servers, outgoing TCP connections
 * or UDP receivers, each tied to a queue of script tasks. getStyledElement copies the element's
 * attributes into a settings map, loads its "task" children through loadTasks, and passes both to
 * createListener. createListener checks the ports, picks the transport, and registers the result
 * by id and for cleanup. For TCP, CommandProcessor splits the stream into messages by a sync word
 * plus fixed-length, length-prefixed or delimiter framing; for UDP, each datagram is one message.
 * Tasks get a ReadCommandEvent and a writable reply object, and an optional toggle button starts
 * and stops the listener and follows its state.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.connection.util.GenericServer;
import com.tallarix.common.connection.util.GenericUDPInput;
import com.tallarix.common.connection.util.IGenericServer;
import com.tallarix.common.connection.util.PeriodicQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptElementFactory;
import com.tallarix.common.oglml.ogscript.OGScriptTaskQueue;
import com.tallarix.common.oglml.utils.BasicIDFixer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Element factory for the listener tag. The nested types cover transports, framing, reply objects
 * and events.
 */
public class ListenerElementFactory extends AbstractElementFactory {
    public static final String TAG_NAME = "listener";

    /**
     * Created lazily by getDefault and reused on later calls.
     */
    private static ListenerElementFactory singleton;

    /**
     * Reply channel handed to tasks as their this-object. ThisObj writes back on the TCP socket
     * and UDPThisObj sends datagrams to the packet's sender.
     */
    public static interface IWriteableListener {
        public boolean writeString(String str, boolean useUTF) throws IOException;
        public boolean writeAsBytes(String serialString) throws IOException;
        public boolean writeBytes(byte[] bytes) throws IOException;
    }

    /**
     * Re-exposes the package-level close contract under this factory's name, so callers of
     * createListener get a type nested here.
     */
    public static interface IServerWithClose extends com.tallarix.common.oglml.elementfactories.IServerWithClose {

    }

    /**
     * Abstract adapters, one per transport, that add the close contract. createListener subclasses
     * each one anonymously to keep the toggle in step and to unregister on close.
     */
    protected static abstract class ListenerGenericServer extends GenericServer implements IServerWithClose {
        public ListenerGenericServer(int listenPort) {
            super(listenPort);
        }
    }

    protected static abstract class ListenerGenericConnection extends GenericConnection implements IServerWithClose {
        public ListenerGenericConnection(String host, int port) {
            super(host, port);
        }
    }

    protected static abstract class ListenerGenericUDPServer extends GenericUDPInput implements IServerWithClose {
        public ListenerGenericUDPServer(int listenPort, int maxPacketSize) {
            super(listenPort, maxPacketSize);
        }
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static ListenerElementFactory getDefault() {
        if (singleton == null) {
            singleton = new ListenerElementFactory();
        }
        return singleton;
    }

    /**
     * Returns the toggle button when buttontype is "toggle", else an empty array; the listener
     * itself is created and registered either way.
     */
    public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException {
        // Every attribute becomes a settings entry, so createListener reads connectport,
        // listenport, udp, id and framing keys straight from the markup.
        Map<String, Object> settings = new HashMap<String, Object>();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            settings.put(attr.getName(), attr.getValue());
        }
        boolean showToggle = "toggle".equals(element.getAttribute("buttontype"));
        final JToggleButton connectionControl = showToggle ? new JToggleButton() : null;
        if (connectionControl != null) {
            if (element.hasAttribute("name")) {
                // The label passes through BasicIDFixer like the other attribute values, in the
                // same context.
                connectionControl.setText(BasicIDFixer.fix(element.getAttribute("name"), context));
            }
            if ("true".equals(element.getAttribute("flat"))) {
                connectionControl.setName("Button.Arrow.Flat");
            }
            fixComponentStyle(element, context, connectionControl);
        }
        // The toggle is passed in so the listener's start and stop overrides can set its selection
        // whichever way the listener was started.
        final IGenericServer server = createListener(settings, loadTasks(element, context), context, connectionControl);
        if (connectionControl != null) {
            connectionControl.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        // The button's new selection drives the listener. If start or stop throws
                        // IOException, the selection is reset to server.isStarted(), so a failed
                        // start leaves the button unselected.
                        if (connectionControl.isSelected()) {
                            server.start();
                        } else {
                            server.stop();
                        }
                    } catch (IOException e1) {
                        connectionControl.setSelected(server.isStarted());
                    }
                }
            });
        }
        // Autostart is on unless the attribute is exactly "false". The start is deferred to the
        // onLoad hook, so the listener opens only after the page has loaded.
        if (!"false".equals(settings.get("autostart"))) {
            OGScriptElementFactory.addOnLoad(context, new Runnable() {
                public void run() {
                    try {
                        server.start();
                    } catch (IOException e) {

                    }
                }
            });
        }
        return connectionControl == null ? new Component[0] : new Component[] { connectionControl };
    }

    /**
     * Builds a listener with no toggle button attached.
     */
    public IServerWithClose createListener(Map<String, Object> listenerSettings, OGScriptTaskQueue tasks, IStyledElementContext context) throws OGLMLException {
        return createListener(listenerSettings, tasks, context, null);
    }

    /**
     * Allowed combinations are connecthost plus connectport (client), or listenport (server). Each
     * key is checked for presence here, before any value is resolved.
     */
    public IServerWithClose createListener(Map<String, Object> listenerSettings, OGScriptTaskQueue tasks, IStyledElementContext context, final AbstractButton toggle) throws OGLMLException {
        if (listenerSettings.containsKey("connectport") && listenerSettings.containsKey("listenport")) {
            throw new OGLMLException("Cannot define both connect port and listen port");
        }
        if (listenerSettings.containsKey("connectport") && !listenerSettings.containsKey("connecthost")) {
            throw new OGLMLException("No connection host defined");
        }
        if (!listenerSettings.containsKey("connectport") && listenerSettings.containsKey("connecthost")) {
            throw new OGLMLException("No connection port defined");
        }
        // Values are resolved through BasicIDFixer, then ports are parsed only if they are all
        // digits; anything else leaves -1. For example, "80a" gives -1 and the checks below reject
        // it.
        String cPortS = BasicIDFixer.fix(listenerSettings.get("connectport"), context);
        String cHost = BasicIDFixer.fix(listenerSettings.get("connecthost"), context);
        String lPortS = BasicIDFixer.fix(listenerSettings.get("listenport"), context);
        // TCP is the default; only a resolved value of exactly "true" selects UDP.
        boolean tcp = !"true".equals(BasicIDFixer.fix(listenerSettings.get("udp"), context));
        int cPort = -1;
        if (cPortS != null && cPortS.matches("^\\d+$")) {
            cPort = StringParseUtils.parseInt(cPortS);
        }
        int lPort = -1;
        if (lPortS != null && lPortS.matches("^\\d+$")) {
            lPort = StringParseUtils.parseInt(lPortS);
        }
        // A non-empty host needs a positive connect port. Without a host, a positive listen port
        // is required. A host that resolves to an empty string is treated as no host.
        if (cHost != null && !cHost.isEmpty() && cPort <= 0) {
            throw new OGLMLException("Invalid connection port: " + cPortS);
        } else if ((cHost == null || cHost.isEmpty()) && lPort <= 0) {
            throw new OGLMLException("Invalid listening port: " + lPortS);
        } else {
            // The id is resolved once and captured by the close methods below, so unregistering
            // uses the same key that registration used.
            final String id = listenerSettings.containsKey("id") ? BasicIDFixer.fix(listenerSettings.get("id"), context) : null;
            IServerWithClose server = null;
            if (!tcp) {

                // UDP is built only for a listen port. With udp set to "true" and only a connect
                // target, server stays null.
                if (lPort > 0) {
                    // Largest datagram accepted when maxlength is absent. A present maxlength is
                    // resolved and parsed with no digit check.
                    int maxLength = 1024;
                    if (listenerSettings.containsKey("maxlength")) {
                        maxLength = StringParseUtils.parseInt(BasicIDFixer.fix(listenerSettings.get("maxlength"), context));
                    }
                    // Each transport subclass follows the same pattern. start calls super first,
                    // so the toggle is selected only if super.start did not throw. stop clears the
                    // toggle.
                    server = new ListenerGenericUDPServer(lPort, maxLength) {
                        public void start() throws IOException {
                            super.start();
                            if (toggle != null) {
                                toggle.setSelected(true);
                            }
                        }

                        public void stop() {
                            super.stop();
                            if (toggle != null) {
                                toggle.setSelected(false);
                            }
                        }

                        // Close undoes everything registration did: it removes the id entry,
                        // closes the task queue and its runner thread, drops the cleanup entry,
                        // and then tears down the transport.
                        public void close() {
                            if (id != null && !id.isEmpty()) {
                                context.removeElementById(id, this);
                            }
                            if (tasks != null) {
                                tasks.close();
                            }
                            context.removeElementToCleanUp(this);
                            destroyConnection();
                        }
                    };
                    // With no task queue, no processor is installed, and received data reaches no
                    // tasks.
                    if (tasks != null) {
                        ((ListenerGenericUDPServer) server).setProcessor(createUDPProcessor(listenerSettings, tasks, context, (GenericUDPInput) server));
                    }
                }

            } else {
                // Over TCP, a listen port makes a server; otherwise the host and connect port are
                // used to open an outgoing connection.
                if (lPort > 0) {
                    server = new ListenerGenericServer(lPort) {
                        public void start() throws IOException {
                            super.start();
                            if (toggle != null) {
                                toggle.setSelected(true);
                            }
                        }

                        public void stop() {
                            super.stop();
                            if (toggle != null) {
                                toggle.setSelected(false);
                            }
                        }

                        public void close() {
                            if (id != null && !id.isEmpty()) {
                                context.removeElementById(id, this);
                            }
                            if (tasks != null) {
                                tasks.close();
                            }
                            context.removeElementToCleanUp(this);
                            destroyConnection();
                        }
                    };
                    // The TCP processor's framing comes from the delimitertype, delimiter and
                    // syncword settings.
                    if (tasks != null) {
                        ((ListenerGenericServer) server).setProcessor(createTCPProcessor(listenerSettings, tasks, context));
                    }
                } else {
                    // Unlike the server's start, this start declares no IOException.
                    server = new ListenerGenericConnection(cHost, cPort) {
                        public void start() {
                            super.start();
                            if (toggle != null) {
                                toggle.setSelected(true);
                            }
                        }

                        public void stop() {
                            super.stop();
                            if (toggle != null) {
                                toggle.setSelected(false);
                            }
                        }

                        public void close() {
                            if (id != null && !id.isEmpty()) {
                                context.removeElementById(id, this);
                            }
                            if (tasks != null) {
                                tasks.close();
                            }
                            context.removeElementToCleanUp(this);
                            destroyConnection();
                        }
                    };
                    // Same framing setup as the server branch; one processor type serves both
                    // directions.
                    if (tasks != null) {
                        ((ListenerGenericConnection) server).setProcessor(createTCPProcessor(listenerSettings, tasks, context));
                    }
                }
            }
            // Server is null only in the UDP-with-connect-target case. Then nothing is registered
            // and null is returned.
            if (server != null) {
                if (id != null && !id.isEmpty()) {
                    context.putElementById(id, server);
                }
                // Registered for cleanup so the context can close it; close removes the entry
                // again.
                context.addElementToCleanUp(server);
            }
            return server;
        }
    }

    /**
     * Turns a TCP byte stream into message events. Each call to readAndProcessCommand skips to the
     * sync word if one is set, then reads one frame. Framing priority is fixed length, then length
     * prefix, then delimiter.
     */
    protected static class CommandProcessor implements GenericConnection.ICommandProcessor {
        /**
         * Frame size in bytes when positive. It takes priority over every other framing field.
         */
        private int fixedLen = -1;
        /**
         * Number of length-prefix bytes when positive, read as varType says.
         */
        private int varLen = -1;
        private VarLenType varType = null;
        /**
         * Terminator sequence; it is stripped from the delivered message.
         */
        private byte[] delimBytes = null;
        /**
         * Bytes that must appear, one after another, before each frame; they are consumed and not
         * delivered.
         */
        private byte[] syncWord = null;
        private OGScriptTaskQueue taskQueue;
        private IStyledElementContext ctx;
        /**
         * Passed to executeTasks. createTCPProcessor sets it when the queue has no runner thread
         * of its own.
         */
        private boolean hardPause = false;

        /**
         * Per-socket reply objects, put on connect and removed on disconnect, so each task run for
         * a socket writes to that socket's streams.
         */
        private Map<Socket, ThisObj> thisObjs = new HashMap<Socket, ThisObj>();

        public CommandProcessor(IStyledElementContext ctx, byte[] syncWord, int fixedLength, int varLength, VarLenType varType, byte[] delimBytes, OGScriptTaskQueue taskQueue, boolean hardPause) {
            this.ctx = ctx;
            this.syncWord = syncWord;
            this.fixedLen = fixedLength;
            this.varLen = varLength;
            this.varType = varType;
            this.delimBytes = delimBytes;
            this.taskQueue = taskQueue;
            this.hardPause = hardPause;
        }

        /**
         * Returns true if a frame was read and handed to the tasks. It returns false when no
         * framing mode is set or a length prefix is zero or negative. Read calls block until bytes
         * arrive, and end of stream throws EOFException.
         */
        public boolean readAndProcessCommand(Socket s, DataInputStream dis, DataOutputStream dos) throws IOException {
            ThisObj thisObject = thisObjs.get(s);
            if (thisObject == null) {
                // A socket not seen by connected gets a fresh reply object for this call only; it
                // is not stored in thisObjs.
                thisObject = new ThisObj(dis, dos, taskQueue);
            }
            // Discards bytes until the whole sync word has been read in a row. A mismatched byte
            // resets the match count to zero.
            if (syncWord != null && syncWord.length > 0) {
                int position = 0;
                while (position < syncWord.length) {
                    if (syncWord[position] == dis.readByte()) {
                        position++;
                    } else {
                        position = 0;
                    }
                }
            }
            byte[] readBytes = null;
            if (fixedLen > 0) {
                readBytes = new byte[fixedLen];
                dis.readFully(readBytes);
            } else if (varLen > 0) {
                int length = 0;
                int[] lengthParts = new int[varLen];
                // Prefix bytes are read unsigned (0 to 255), so shifting them together cannot
                // carry a sign.
                for (int i = 0;i<varLen;i++) {
                    lengthParts[i] = dis.readUnsignedByte();
                }
                // For binary prefixes, NUMERICAL reads the most significant byte first and LSBF
                // reads the least significant first. Example: bytes 01 02 give (1 << 8) | 2 = 258
                // as NUMERICAL, and (2 << 8) | 1 = 513 as LSBF.
                if (VarLenType.NUMERICAL == varType || VarLenType.LSBF == varType) {
                    boolean msbf = varType != VarLenType.LSBF;
                    for (int i = 0;i < lengthParts.length;i++) {
                        length = (length << 8) | lengthParts[msbf ? i : varLen - i - 1];
                    }
                } else {
                    // the length field is sent as text digits
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0;i<lengthParts.length;i++) {
                        sb.append((char) lengthParts[i]);
                    }
                    // Each prefix byte is taken as one character. For example, "12" gives 12 in
                    // decimal or 18 in hex. Text that is not a number makes Integer.parseInt throw
                    // NumberFormatException.
                    if (VarLenType.ASCII_DEC == varType) {
                        length = Integer.parseInt(sb.toString(), 10);
                    } else {
                        length = Integer.parseInt(sb.toString(), 16);
                    }
                }
                // A zero-length frame leaves readBytes null, so no event fires and the method
                // returns false.
                if (length > 0) {
                    readBytes = readLengthPrefixed(dis, length);
                }
            } else if (delimBytes != null && delimBytes.length > 0) {
                // Growable buffer holding every byte up to and including the delimiter. It doubles
                // whenever it is full, 256 then 512 and so on.
                byte[] tmpBytes = new byte[256];
                int position = 0;
                int counter = 0;
                while (position < delimBytes.length) {
                    byte readByte = dis.readByte();
                    if (counter == tmpBytes.length) {
                        byte[] newTmpBytes = new byte[tmpBytes.length * 2];
                        System.arraycopy(tmpBytes, 0, newTmpBytes, 0, tmpBytes.length);
                        tmpBytes = newTmpBytes;
                    }
                    tmpBytes[counter] = readByte;
                    counter++;
                    // Position counts how many delimiter bytes currently end the buffer. On a
                    // mismatch it falls back to the longest shorter prefix that still matches.
                    // Example: delimiter a a b and input a a a b. The third a fails at position 2,
                    // falls back to 2, and then b completes it, giving a 1-byte message "a".
                    if (delimBytes[position] == readByte) {
                        position++;
                    } else {
                        position = matchedPrefix(tmpBytes, counter, delimBytes, position);
                    }
                }

                // Drops the trailing delimiter. A delimiter right at the start yields an empty but
                // non-null message, which still fires an event.
                readBytes = new byte[counter - delimBytes.length];
                System.arraycopy(tmpBytes, 0, readBytes, 0, readBytes.length);
            }
            if (readBytes != null) {
                // Host and port come from the socket only when it has an InetSocketAddress;
                // otherwise the event carries a null host and port 0.
                InetSocketAddress sa = ((s == null) || !(s.getRemoteSocketAddress() instanceof InetSocketAddress)) ? null : (InetSocketAddress) s.getRemoteSocketAddress();
                // For message events the source is the output stream, unlike connect and
                // disconnect events, whose source is this processor.
                ReadCommandEvent evt = new ReadCommandEvent(dos, sa != null ? sa.getAddress().getHostAddress() : null, sa != null ? sa.getPort() : 0, ReadCommandEvent.EVENT_TYPE_MESSAGE, readBytes);
                taskQueue.executeTasks(ctx, evt, thisObject, hardPause);
                return true;
            }
            return false;
        }

        /**
         * The length of the longest delimiter prefix, at most maxLen, that ends the buffer's count bytes.
         */
        static int matchedPrefix(byte[] buf, int count, byte[] delim, int maxLen) {
            // Tries candidate lengths from longest to shortest and returns the first, and so
            // longest, one whose last k buffer bytes equal the delimiter's first k bytes. maxLen
            // is bounded by the bytes already matched, so count - k never goes below zero.
            for (int k = maxLen; k > 0; k--) {
                boolean match = true;
                for (int i = 0; i < k && match; i++) {
                    match = buf[count - k + i] == delim[i];
                }
                if (match) return k;
            }
            return 0;
        }

        /**
         * Reads exactly length bytes in chunks of at most 8192, so the result grows as data
         * arrives instead of being allocated at the declared size at once. Example: length 20000
         * is read as 8192, 8192 and 3616 bytes.
         */
        private static byte[] readLengthPrefixed(DataInputStream dis, int length) throws IOException {
            byte[] chunk = new byte[Math.min(length, 8192)];
            ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk.length);
            int remaining = length;
            while (remaining > 0) {
                int n = Math.min(remaining, chunk.length);
                dis.readFully(chunk, 0, n);
                bos.write(chunk, 0, n);
                remaining -= n;
            }
            return bos.toByteArray();
        }

        /**
         * Stores the socket's reply object before running the connect tasks, so later reads on
         * that socket reuse it.
         */
        public void connected(Socket s, DataInputStream dis, DataOutputStream dos) {
            if (s == null) return;
            ThisObj thisObject = new ThisObj(dis, dos, taskQueue);
            thisObjs.put(s, thisObject);

            InetSocketAddress sa = ((s == null) || !(s.getRemoteSocketAddress() instanceof InetSocketAddress)) ? null : (InetSocketAddress) s.getRemoteSocketAddress();
            ReadCommandEvent evt = new ReadCommandEvent(this, sa != null ? sa.getAddress().getHostAddress() : null, sa != null ? sa.getPort() : 0, ReadCommandEvent.EVENT_TYPE_CONNECT, null);
            taskQueue.executeTasks(ctx, evt, thisObject, hardPause);
        }

        /**
         * Removes the socket's reply object and runs the disconnect tasks with it. If connected
         * never stored one, those tasks get null.
         */
        public void disconnected(Socket s) {
            if (s == null) return;
            ThisObj thisObject = thisObjs.remove(s);

            InetSocketAddress sa = ((s == null) || !(s.getRemoteSocketAddress() instanceof InetSocketAddress)) ? null : (InetSocketAddress) s.getRemoteSocketAddress();
            ReadCommandEvent evt = new ReadCommandEvent(this, sa != null ? sa.getAddress().getHostAddress() : null, sa != null ? sa.getPort() : 0, ReadCommandEvent.EVENT_TYPE_DISCONNECT, null);
            taskQueue.executeTasks(ctx, evt, thisObject, hardPause);
        }
    }

    /**
     * Builds the task queue from the element's direct "task" children, in document order. With
     * blockingpause set to "true" no runner thread is made, and the queue has no runner thread of
     * its own.
     */
    protected OGScriptTaskQueue loadTasks(Element element, IStyledElementContext context) {
        boolean hardPause = "true".equals(element.getAttribute("blockingpause"));
        final PeriodicQueueThread queueThread = hardPause ? null : new PeriodicQueueThread(new QueueThread("Listener Task Runner: " + element.getAttribute("id"), 1, true, 30000L));
        // close stops the runner thread, if any, before the queue's own close.
        OGScriptTaskQueue taskQueue = new OGScriptTaskQueue(null, null, queueThread) {
            public void close() {
                if (queueThread != null) {
                    queueThread.close();
                }
                super.close();
            }
        };
        NodeList nl = element.getChildNodes();
        for (int i = 0;i<nl.getLength();i++) {
            Node node = nl.item(i);
            if (node instanceof Element && "task".equals(((Element) node).getTagName())) {
                taskQueue.addTask(context, (Element) node);
            }
        }
        return taskQueue;
    }

    /**
     * Every datagram becomes a message event. The queue's default this-object is the UDP input
     * itself, while each task run gets a UDPThisObj aimed at the packet's sender.
     */
    protected GenericUDPInput.IDatagramProcessor createUDPProcessor(Map<String, Object> settings, final OGScriptTaskQueue queue, final IStyledElementContext context, final GenericUDPInput udpInput) throws OGLMLException {
        queue.setThisObj(udpInput);
        return new GenericUDPInput.IDatagramProcessor() {
            public boolean datagramReceived(DatagramPacket dp) {
                // Null or empty packets are skipped but still return true.
                if (dp == null || dp.getLength() == 0) return true;
                byte[] readBytes = new byte[dp.getLength()];
                System.arraycopy(dp.getData(), 0, readBytes, 0, readBytes.length);
                ReadCommandEvent evt = new ReadCommandEvent(this, dp.getAddress().getHostAddress(), dp.getPort(), ReadCommandEvent.EVENT_TYPE_MESSAGE, readBytes);
                UDPThisObj thisObj = new UDPThisObj(udpInput.getSocket(), dp.getSocketAddress());
                // The blocking flag is on exactly when the queue has no runner thread, as in the
                // TCP processor.
                queue.executeTasks(context, evt, thisObj, !queue.hasTaskRunnerThread());
                return true;
            }
        };

    }

    /**
     * Maps delimitertype to one framing mode. For the fixed and varlen types, the delimiter value
     * is a byte count. An unknown or missing type leaves every mode off, so readAndProcessCommand
     * reads nothing and returns false.
     */
    protected GenericConnection.ICommandProcessor createTCPProcessor(Map<String, Object> settings, OGScriptTaskQueue queue, IStyledElementContext context) throws OGLMLException {
        String dType = BasicIDFixer.fix(settings.get("delimitertype"), context);
        String dData = BasicIDFixer.fix(settings.get("delimiter"), context);
        String syncWord = BasicIDFixer.fix(settings.get("syncword"), context);
        int fixLen = -1;
        int varLen = -1;
        VarLenType varType = null;
        byte[] delimiterBytes = null;
        byte[] syncBytes = null;
        if ("newline".equals(dType)) {
            // "newline" splits on a single line-feed byte, so a preceding carriage return stays in
            // the message.
            delimiterBytes = new byte[] { 10 };
        } else if ("bytes".equals(dType)) {
            if (dData != null) {
                delimiterBytes = StringParseUtils.parseBytes(dData);
            }
        } else if ("fixedlen".equals(dType)) {
            fixLen = StringParseUtils.parseInt(dData);
        } else if ("varlen".equals(dType)) {
            varLen = StringParseUtils.parseInt(dData);
            varType = VarLenType.NUMERICAL;
        } else if ("varlen-lsbf".equals(dType)) {
            varLen = StringParseUtils.parseInt(dData);
            varType = VarLenType.LSBF;
        } else if ("varlen-string_hex".equals(dType)) {
            varLen = StringParseUtils.parseInt(dData);
            varType = VarLenType.ASCII_HEX;
        } else if ("varlen-string_dec".equals(dType)) {
            varLen = StringParseUtils.parseInt(dData);
            varType = VarLenType.ASCII_DEC;
        } else if ("string".equals(dType)) {
            try {
                // "string" uses the delimiter text's UTF-8 bytes as the terminator.
                delimiterBytes = dData.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new OGLMLException(e);
            }
        }
        // The sync word uses the same byte-list format as the "bytes" delimiter.
        if (syncWord != null && !syncWord.isEmpty()) {
            syncBytes = StringParseUtils.parseBytes(syncWord);
        }
        return new CommandProcessor(context, syncBytes, fixLen, varLen, varType, delimiterBytes, queue, !queue.hasTaskRunnerThread());
    }

    /**
     * Replies to one UDP sender. Every write is a separate datagram sent through the listener's
     * own socket.
     */
    public static class UDPThisObj implements IWriteableListener {
        private SocketAddress dest;
        private DatagramSocket socket;

        public UDPThisObj(DatagramSocket socket, SocketAddress dest) {
            this.socket = socket;
            this.dest = dest;
        }

        /**
         * Spaces are turned into commas before parsing, so both separators are accepted. A null
         * string returns true; an unparsable one returns false.
         */
        public boolean writeAsBytes(String hex) throws IOException {
            if (hex == null) return true;
            byte[] bytes = StringParseUtils.parseBytes(hex.replace(' ', ','));
            if (bytes != null) {
                writeBytes(bytes);
                return true;
            }
            return false;
        }

        /**
         * With useUTF, the text is sent in DataOutputStream's writeUTF form: a two-byte length and
         * then modified UTF-8. For example, "hi" is sent as 00 02 68 69. Without it, the plain
         * UTF-8 bytes are sent.
         */
        public boolean writeString(String str, boolean useUTF) throws IOException {
            if (str == null || socket == null) {
                return false;
            }
            if (!useUTF) {
                return writeBytes(str.getBytes("UTF-8"));
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream(str.getBytes("UTF-8").length+2);
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(str);
            return writeBytes(bos.toByteArray());
        }

        /**
         * Returns false, sending nothing, for null or empty data or a missing socket.
         */
        public boolean writeBytes(byte[] bytes) throws IOException {
            if (bytes == null || bytes.length == 0 || socket == null) {
                return false;
            }
            DatagramPacket dp = new DatagramPacket(bytes, bytes.length, dest);
            socket.send(dp);
            return true;
        }
    }

    /**
     * Passed to every task run. eventType tells connect, message and disconnect apart, and only
     * message events carry bytes.
     */
    public static class ReadCommandEvent extends EventObject {
        private static final long serialVersionUID = 8538826753555045620L;
        public static int EVENT_TYPE_CONNECT = 0;
        public static int EVENT_TYPE_MESSAGE = 1;
        public static int EVENT_TYPE_DISCONNECT = 2;

        /**
         * Set by consume(); whether later tasks check it is up to the task queue.
         */
        public boolean consumed = false;
        private String bytesAsString = null;
        private byte[] readBytes = null;
        private String remoteHost;
        private int remotePort;
        public int eventType;

        public ReadCommandEvent(Object source, String remoteHost, int remotePort, int eventType, byte[] readBytes) {
            super(source);
            this.remoteHost = remoteHost;
            this.remotePort = remotePort;
            this.readBytes = readBytes;
            this.eventType = eventType;
        }

        public int getRemotePort() {
            return remotePort;
        }

        public String getRemoteHost() {
            return remoteHost;
        }

        public int getEventType() {
            return eventType;
        }

        public boolean isConnectEvent() {
            if (eventType == EVENT_TYPE_CONNECT) return true;
            return false;
        }

        public boolean isMessageEvent() {
            if (eventType == EVENT_TYPE_MESSAGE) return true;
            return false;
        }

        public boolean isDisconnectEvent() {
            if (eventType == EVENT_TYPE_DISCONNECT) return true;
            return false;
        }

        public void consume() {
            consumed = true;
        }

        public boolean isConsumed() {
            return consumed;
        }

        public byte[] getBytes() {
            return readBytes;
        }
        /**
         * Decodes the bytes as UTF-8, trims the result, and caches it, so repeated calls return
         * the same string.
         */
        public String getBytesAsString() throws UnsupportedEncodingException {
            if (bytesAsString != null) {
                return bytesAsString;
            }
            bytesAsString = new String(readBytes, "UTF-8").trim();
            return bytesAsString;
        }
    }

    /**
     * Reply object for one TCP connection. Writes made outside the queue's task thread are posted
     * to that thread. Writes on the task thread happen at once, locked on the response stream and
     * flushed.
     */
    public static class ThisObj implements IWriteableListener {
        private DataInputStream inputStream;
        private DataOutputStream responseStream;
        private OGScriptTaskQueue taskQueue;

        public ThisObj(DataInputStream dis, DataOutputStream responseStream, OGScriptTaskQueue taskQueue) {
            this.taskQueue = taskQueue;
            this.inputStream = dis;
            this.responseStream = responseStream;
        }

        public DataInputStream getInputStream() {
            return inputStream;
        }

        /**
         * Off the task thread this returns true right away and the write runs later. An
         * IOException from that later write does not reach the caller.
         */
        public boolean writeString(final String str, final boolean useUTF) throws IOException {
            if (str == null) {
                return false;
            }
            if (taskQueue != null && !taskQueue.isInTaskThread()) {
                taskQueue.runInTaskThread(new Runnable() {
                    public void run() {
                        try {
                            writeString(str, useUTF);
                        } catch (IOException e) {

                        }
                    }
                });
            } else {
                // Locking on the response stream keeps the writes and the flush of one call from
                // interleaving with other writes on the same stream.
                synchronized (responseStream) {
                    if (useUTF) {
                        responseStream.writeUTF(str);
                    } else {
                        responseStream.write(str.getBytes("UTF-8"));
                    }
                    responseStream.flush();
                }
            }
            return true;
        }
        /**
         * Same byte-string parsing as UDPThisObj: spaces become commas, a null string returns
         * true, and an unparsable one returns false.
         */
        public boolean writeAsBytes(String hex) throws IOException {
            if (hex == null) return true;
            byte[] bytes = StringParseUtils.parseBytes(hex.replace(' ', ','));
            if (bytes != null) {
                writeBytes(bytes);
                return true;
            }
            return false;
        }

        /**
         * Like writeString, it is posted to the task thread when called from elsewhere. An empty
         * array is allowed and only flushes the stream.
         */
        public boolean writeBytes(final byte[] bytes) throws IOException {
            if (bytes == null) {
                return false;
            }
            if (taskQueue != null && !taskQueue.isInTaskThread()) {
                taskQueue.runInTaskThread(new Runnable() {
                    public void run() {
                        try {
                            writeBytes(bytes);
                        } catch (IOException e) {

                        }
                    }
                });
            } else {
                synchronized (responseStream) {
                    responseStream.write(bytes);
                    responseStream.flush();
                }
            }
            return true;
        }
    }

    /**
     * How a length prefix is decoded: NUMERICAL and LSBF are binary, most or least significant
     * byte first; ASCII_DEC and ASCII_HEX are text digits.
     */
    private static enum VarLenType {
        NUMERICAL, LSBF, ASCII_DEC, ASCII_HEX
    }
}
