/*
 * Builds network listeners from a listener element's attributes and runs the element's task
 * children whenever traffic arrives. The attributes are collected into a settings map and the task
 * children into a task queue. createListener then picks a UDP receiver, a TCP server or an
 * outgoing TCP connection, and attaches a datagram or command processor that turns traffic into
 * ReadCommandEvents. Each event goes to the task queue with a writeable this object, so tasks can
 * answer on the same socket or to the datagram's sender. Listeners with an id are registered in
 * the context under it, every created listener is registered for cleanup, and close undoes both
 * and closes the task queue.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.connection.util.GenericServer;
import com.tallarix.common.connection.util.GenericUDPInput;
import com.tallarix.common.connection.util.IGenericServer;
import com.tallarix.common.connection.util.PeriodicQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptTaskQueue;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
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

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses supply getStyledElement; the shared helpers here parse settings, load tasks and build
 * the listener and its processor.
 */
public abstract class AbstractListenerElementFactory<C> implements IStyledElementFactory<C> {
    /**
     * Built on first request inside the class lock, with a second null check so that callers
     * racing on the first request do not each create one.
     */
    private static AbstractListenerElementFactory<?> headless = null;
    
    /**
     * Chooses how readAndProcessCommand decodes the length prefix of a varlen frame.
     */
    private enum VarLenType {
        NUMERICAL,
        LSBF,
        ASCII_DEC,
        ASCII_HEX
    }
    
    /**
     * The returned factory builds a listener from the element with no toggle button and produces
     * no visible objects.
     */
    public static AbstractListenerElementFactory<?> getHeadless() {
        if (headless == null)
            synchronized(AbstractListenerElementFactory.class) {
                if (headless == null) {
                    headless = new AbstractListenerElementFactory<Object>() {
                        public Object[] getStyledElement(
                                Element oglmlElement,
                                IStyledElementContext<Object> context)
                                throws OGLMLException {

                            // The listener is registered with the context for cleanup inside
                            // createListener, so the returned handle is not kept here.
                            createListener(
                                    parseSettings(oglmlElement),
                                    loadTasks(oglmlElement, context),
                                    context,
                                    null);

                            return new Object[0];
                        }
                    };
                }
            }
        return headless;
    }
    public static final String TAG_NAME = "listener";

    /**
     * These three wrappers bind the base classes to IServerWithClose so that createListener can
     * return any kind of listener through one type.
     */
    protected static abstract class ListenerGenericServer extends GenericServer
            implements IServerWithClose {
        public ListenerGenericServer(int portNum) {
            super(portNum);
        }
    }

    protected static abstract class ListenerGenericConnection extends GenericConnection
            implements IServerWithClose {
        public ListenerGenericConnection(String host, int port) {
            super(host, port);
        }
    }

    protected static abstract class ListenerGenericUDPServer extends GenericUDPInput
            implements IServerWithClose  {
        public ListenerGenericUDPServer(int port, int maxLength) {
            super(port, maxLength);
        }
    }

    /**
     * Output side handed to tasks as their this object; each method reports whether the data was
     * accepted for sending.
     */
    public interface IWriteableListener {
        public boolean writeString(String data, boolean useSpecialFormat) throws IOException;
        public boolean writeAsBytes(String data) throws IOException;
        public boolean writeBytes(byte[] bytes) throws IOException;
    }

    /**
     * Replies to one datagram's sender through the listener's own socket; the UDP processor makes
     * a new one for each received packet.
     */
    public static class UDPThisObj implements IWriteableListener {
        private DatagramSocket socket;
        private SocketAddress dest;

        public UDPThisObj(DatagramSocket socket, SocketAddress dest) {
            this.socket = socket;
            this.dest = dest;
        }

        public boolean writeAsBytes(String data) throws IOException {
            if (data == null)
                return true;
            // Spaces become commas before the byte list is parsed. If parsing yields null, nothing
            // is sent and false is returned, while a null input counts as success with nothing
            // sent.
            byte[] bytes = StringParseUtils.parseBytes(data.replace(' ', ','));
            if (bytes != null) {
                writeBytes(bytes);
                return true;
            } else {
                return false;
            }
        }

        /**
         * With the flag false the string goes out as raw UTF-8 bytes. With it true it is framed by
         * DataOutputStream.writeUTF as a two-byte length followed by modified UTF-8, which is why
         * the buffer is sized two bytes above the encoded length.
         */
        public boolean writeString(String data, boolean utf8) throws IOException {
            if ((data != null)&&(socket != null)) {
                if (!utf8)
                    return writeBytes(data.getBytes("UTF-8"));
                ByteArrayOutputStream bos = new ByteArrayOutputStream(data.getBytes("UTF-8").length + 2);
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeUTF(data);
                return writeBytes(bos.toByteArray());
            } else {
                return false;
            }
        }

        public boolean writeBytes(byte[] bytes) throws IOException {
            // Null or empty arrays and a missing socket return false without sending; otherwise
            // the whole array goes out as one datagram to the stored destination.
            if ((bytes != null)&&(bytes.length != 0)&&(socket != null)) {
                DatagramPacket dp = new DatagramPacket(bytes, bytes.length, dest);
                socket.send(dp);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Per-connection writer for TCP listeners that wraps the socket's streams; writes made outside
     * the task thread are queued onto it.
     */
    public static class ThisObj implements IWriteableListener {
        private DataInputStream inStream;
        private DataOutputStream outStream;
        private OGScriptTaskQueue taskQueue;

        public ThisObj(DataInputStream dis, DataOutputStream dos, OGScriptTaskQueue taskQueue) {
            this.taskQueue = taskQueue;
            this.inStream = dis;
            this.outStream = dos;
        }

        public DataInputStream getInputStream() {
            return inStream;
        }

        public boolean writeString(final String data, final boolean useSpecialFormat) throws IOException {
            if (data == null)
                return false;
            // From another thread the write is rescheduled on the task thread and true is returned
            // at once, before anything is written; an IOException raised later in that run is
            // dropped.
            if ((taskQueue != null)&&(!taskQueue.isInTaskThread())) {
                taskQueue.runInTaskThread(new Runnable() {
                    public void run() {
                        try {
                            ThisObj.this.writeString(data, useSpecialFormat);
                        }catch(IOException ioe) {
                            // eaten
                        }
                    }
                });
                return true;
            }

            // Locking the stream keeps concurrent writers to one connection from interleaving
            // their bytes, and the flush pushes each message out immediately.
            synchronized(outStream) {
                if (useSpecialFormat)
                    outStream.writeUTF(data);
                else
                    outStream.write(data.getBytes("UTF-8"));
                outStream.flush();
            }
            return true;
        }

        public boolean writeAsBytes(String data) throws IOException {
            if (data == null)
                return true;
            // Same parsing as the UDP variant; the bytes then go through writeBytes and so follow
            // the same task-thread hand-off.
            byte[] bytes = StringParseUtils.parseBytes(data.replace(' ', ','));
            if (bytes != null) {
                writeBytes(bytes);
                return true;
            } else {
                return false;
            }
        }

        public boolean writeBytes(final byte[] bytes) throws IOException {
            if (bytes == null)
                return false;
            // Same hand-off as writeString: off the task thread the array is queued and true is
            // returned before it is sent.
            if ((taskQueue != null)&&(!taskQueue.isInTaskThread())) {
                taskQueue.runInTaskThread(new Runnable() {
                    public void run() {
                        try {
                            ThisObj.this.writeBytes(bytes);
                        }catch(IOException ioe) {
                            // eaten
                        }
                    }
                });
                return true;
            }

            synchronized(outStream) {
                outStream.write(bytes);
                outStream.flush();
            }
            return true;
        }

    }

    /**
     * Copies every attribute as a name and string value; the values are resolved through the
     * string fixer later, key by key, in createListener.
     */
    protected Map<String, Object> parseSettings(Element e) {
        Map<String, Object> rtn = new HashMap<String, Object>();
        NamedNodeMap attributes = e.getAttributes();
        for (int i=0; i<attributes.getLength(); i++) {
            Attr attr = (Attr)attributes.item(i);
            rtn.put(attr.getName(), attr.getValue());
        }
        return rtn;
    }

    public <E> IServerWithClose createListener(
            Map<String, Object> settingsMap,
            OGScriptTaskQueue taskQueue,
            IStyledElementContext<E> context) throws OGLMLException {
        return createListener(settingsMap, taskQueue, context, null);
    }

    /**
     * With udp=true and a listenport it builds a UDP receiver. Otherwise a listenport gives a TCP
     * server, and connecthost plus connectport give an outgoing TCP connection. With udp=true and
     * no listen port nothing is created and null is returned. The optional toggle mirrors the
     * running state through start and stop.
     */
    public <E> IServerWithClose createListener(
            Map<String, Object> settingsMap,
            OGScriptTaskQueue taskQueue,
            IStyledElementContext<E> context,
            final AbstractButton toggle) throws OGLMLException {
        
        // Only one mode may be set, and a connect port and host must come together; for example,
        // connecthost without connectport fails here before any value is resolved.
        if ((settingsMap.containsKey("connectport"))&&
                (settingsMap.containsKey("listenport")))
            throw new OGLMLException("Cannot define both connect port and listen port");
        
        if ((settingsMap.containsKey("connectport"))&&
                (!settingsMap.containsKey("connecthost")))
            throw new OGLMLException("No connection host defined");
        
        if ((!settingsMap.containsKey("connectport"))&&
                (settingsMap.containsKey("connecthost")))
            throw new OGLMLException("No connection port defined");

        String cPortS = StringFixerRegistry.getSingleton().fixID(
                settingsMap.get("connectport"), context);
        final String cHost = StringFixerRegistry.getSingleton().fixID(
                settingsMap.get("connecthost"), context);
        String lPortS = StringFixerRegistry.getSingleton().fixID(
                settingsMap.get("listenport"), context);
        // Any udp value other than the resolved string true, including a missing attribute,
        // selects TCP.
        boolean tcp = !("true".equals(StringFixerRegistry.getSingleton().fixID(settingsMap.get("udp"), context)));
        int cPort = -1;
        // Only all-digit strings are parsed; anything else, such as 80a or -5, leaves the port at
        // -1 so the checks below reject it.
        if ((cPortS != null)&&(cPortS.matches("^\\d+$")))
            cPort = StringParseUtils.parseInt(cPortS);
        int lPort = -1;
        if ((lPortS != null)&&(lPortS.matches("^\\d+$")))
            lPort = StringParseUtils.parseInt(lPortS);
        
        if ((cHost != null)&&(!cHost.isEmpty())&&(cPort <= 0))
            throw new OGLMLException("Invalid connection port: " + cPortS);

        // Without a host the listener must listen, so a missing or zero listen port is rejected;
        // for example, listenport 0 parses to 0 and fails here.
        if (((cHost == null)||(cHost.isEmpty()))&&(lPort <= 0))
            throw new OGLMLException("Invalid listening port: " + lPortS);
        
        // When present, the id is used to register the listener in the context and to remove it
        // again in close.
        final String id = settingsMap.containsKey("id") ? 
                StringFixerRegistry.getSingleton().fixID(settingsMap.get("id"), context) :
                    null;
        
        // These final copies let the anonymous listener classes below reach the queue and the
        // context from close.
        final OGScriptTaskQueue fTaskQueue = taskQueue;
        final IStyledElementContext<E> fContext = context;
        final IServerWithClose rtn;
        if (!tcp) {
            if (lPort > 0) {
                // Datagrams are limited to 1024 bytes unless maxlength is given; maxlength is
                // parsed without the digit check used for ports.
                int maxLength = 1024;
                if (settingsMap.containsKey("maxlength"))
                    maxLength = StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(
                            settingsMap.get("maxlength"), context));
                rtn = new ListenerGenericUDPServer(lPort, maxLength) {
                    public void start() throws IOException {
                        super.start();
                        if (toggle != null)
                            toggle.setSelected(true);
                    }
                    public void stop() {
                        super.stop();
                        if (toggle != null)
                            toggle.setSelected(false);
                    }
                    // Close removes the id and cleanup registrations made at the end of
                    // createListener and closes the task queue before destroying the connection;
                    // all three listener kinds repeat this order.
                    public void close() {
                        if ((id != null)&&(!id.isEmpty()))
                            fContext.removeElementById(id, this);
                        if (fTaskQueue != null)
                            fTaskQueue.close();
                        fContext.removeElementToCleanUp(this);
                        destroyConnection();
                    }
                };
                // A processor is attached only when a task queue exists.
                if (fTaskQueue != null)
                    ((GenericUDPInput) rtn).setProcessor(
                        createUDPProcessor(settingsMap, fTaskQueue, context, (GenericUDPInput) rtn));
            } else {
                rtn = null;
            }
        } else {
            if (lPort > 0) {
                rtn = new ListenerGenericServer(lPort) {
                    public void start() throws IOException {
                        super.start();
                        if (toggle != null)
                            toggle.setSelected(true);
                    }
                    public void stop() {
                        super.stop();
                        if (toggle != null)
                            toggle.setSelected(false);
                    }
                    public void close() {
                        if ((id != null)&&(!id.isEmpty()))
                            fContext.removeElementById(id, this);
                        if (fTaskQueue != null)
                            fTaskQueue.close();
                        fContext.removeElementToCleanUp(this);
                        destroyConnection();
                    }
                };
                if (fTaskQueue != null)
                    ((GenericServer) rtn).setProcessor(
                            createTCPProcessor(settingsMap, fTaskQueue, context));
            } else {
                // The validation above ensures that this branch has a non-empty host and a
                // positive connect port.
                rtn = new ListenerGenericConnection(cHost, cPort) {
                    public void start() {
                        super.start();
                        if (toggle != null)
                            toggle.setSelected(true);
                    }
                    public void stop() {
                        super.stop();
                        if (toggle != null)
                            toggle.setSelected(false);
                    }
                    public void close() {
                        if ((id != null)&&(!id.isEmpty()))
                            fContext.removeElementById(id, this);
                        if (fTaskQueue != null)
                            fTaskQueue.close();
                        fContext.removeElementToCleanUp(this);
                        destroyConnection();
                    }
                };
                if (fTaskQueue != null)
                    ((GenericConnection) rtn).setProcessor(
                            createTCPProcessor(settingsMap, fTaskQueue, context));
            }
        }
        // Registration happens only after the processor is attached and is skipped in the null UDP
        // case.
        if (rtn != null) {
            if ((id != null)&&(!id.isEmpty()))
                context.putElementById(id, rtn);
            context.addElementToCleanUp(rtn);
        }
        
        return rtn;
    }

    /**
     * Only direct children with the tag task are added to the queue; other nodes and deeper
     * descendants are skipped.
     */
    protected OGScriptTaskQueue loadTasks(final Element elem,
            final IStyledElementContext<C> context) {
        // With blockingpause set to true no runner thread is created; the processors later derive
        // their blocking flag from hasTaskRunnerThread on this queue.
        boolean hardPause = "true".equals(elem.getAttribute("blockingpause"));
        final PeriodicQueueThread queueThread = (hardPause) ? null :
                new PeriodicQueueThread(
                    new QueueThread(
                            "Listener Task Runner: " + elem.getAttribute("id"), 1, true, 30000L));
        OGScriptTaskQueue taskQueue = new OGScriptTaskQueue(null, null, queueThread) {
            // Closing the queue also closes its runner thread when one was created.
            public void close() {
                if (queueThread != null)
                    queueThread.close();
                super.close();
            }
        };
        NodeList nl = elem.getChildNodes();
        for (int i=0; i<nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                if ("task".equals(((Element) node).getTagName()))
                    taskQueue.addTask(context, (Element) node);
            }
        }
        return taskQueue;
    }

    /**
     * The UDP input itself becomes the queue's this object, while each datagram gets its own
     * UDPThisObj so that tasks can reply to that sender.
     */
    protected <E> GenericUDPInput.IDatagramProcessor createUDPProcessor(
            Map<String, Object> settingsMap,
            final OGScriptTaskQueue taskQueue,
            final IStyledElementContext<E> context,
            final GenericUDPInput udpInput) throws OGLMLException {
        
        taskQueue.setThisObj(udpInput);

        return new GenericUDPInput.IDatagramProcessor() {

            @Override
            public boolean datagramReceived(DatagramPacket dp) {
                // Null or empty packets are skipped but still reported as handled.
                if ((dp == null)||(dp.getLength() == 0))
                    return true;
                // Copies exactly the received length out of the packet's backing array, which can
                // be longer than the datagram.
                byte[] readBytes = new byte[dp.getLength()];
                System.arraycopy(dp.getData(), 0, readBytes, 0, readBytes.length);
                
                ReadCommandEvent evt = new ReadCommandEvent(this,
                        dp.getAddress().getHostAddress(), dp.getPort(),
                        ReadCommandEvent.EVENT_TYPE_MESSAGE, readBytes);
                
                UDPThisObj thisObj = new UDPThisObj(udpInput.getSocket(), dp.getSocketAddress());
                taskQueue.executeTasks(context, evt, thisObj, !taskQueue.hasTaskRunnerThread());
                return true;
            }
        };
    }

    /**
     * Turns the delimiter settings into one framing rule for CommandProcessor. newline, bytes and
     * string give a terminator, fixedlen gives a frame size, and the varlen types give a length
     * prefix whose width is the delimiter value.
     */
    protected <E> GenericConnection.ICommandProcessor createTCPProcessor(
            Map<String, Object> settingsMap,
            final OGScriptTaskQueue taskQueue,
            final IStyledElementContext<E> context) throws OGLMLException {

        String dType = StringFixerRegistry.getSingleton().fixID(
                settingsMap.get("delimitertype"), context);
        String dData = StringFixerRegistry.getSingleton().fixID(
                settingsMap.get("delimiter"), context);
        String syncWord = StringFixerRegistry.getSingleton().fixID(
                settingsMap.get("syncword"), context);

        int fixedLen = -1;
        int varLen = -1;
        VarLenType varType = null;
        byte[] delimBytes = null;
        byte[] syncBytes = null;

        // An unknown or missing delimitertype leaves every rule unset, so readAndProcessCommand
        // reads no frame and returns false.
        if ("newline".equals(dType))
            delimBytes = new byte[] { 10 };
        else if ("bytes".equals(dType)) {
            if (dData != null)
                delimBytes = StringParseUtils.parseBytes(dData);
        } else if ("fixedlen".equals(dType)) {
            // For example, fixedlen with delimiter 16 makes every message exactly 16 bytes.
            fixedLen = StringParseUtils.parseInt(dData);
        } else if ("varlen".equals(dType)) {
            // For the varlen kinds the delimiter attribute is the prefix width in bytes, for
            // example 2 for a 16-bit length.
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
                delimBytes = dData.getBytes("UTF-8");
            }catch(UnsupportedEncodingException uee) {
                throw new OGLMLException(uee);
            }
        }
        
        // A missing or empty sync word means no resynchronisation before each frame.
        if ((syncWord != null)&&(!syncWord.isEmpty()))
            syncBytes = StringParseUtils.parseBytes(syncWord);

        return new CommandProcessor<E>(
                context,
                syncBytes,
                fixedLen,
                varLen,
                varType,
                delimBytes,
                taskQueue,
                !taskQueue.hasTaskRunnerThread());
    }


    /**
     * Reads one frame from a TCP stream per call and hands it to the task queue, keeping one
     * ThisObj per socket between connected and disconnected.
     */
    protected static class CommandProcessor<C> implements GenericConnection.ICommandProcessor {
        private int fixedLen, varLen;
        private VarLenType varType;
        private byte[] delimBytes, syncWord;
        private OGScriptTaskQueue taskQueue;
        private IStyledElementContext<C> ctx;
        private boolean hardPause;
        /**
         * Filled in connected and emptied in disconnected, so a socket's writer keeps the same
         * streams across its messages.
         */
        private Map<Socket, ThisObj> thisObjs;

        public CommandProcessor(IStyledElementContext<C> ctx,
                byte[] syncWord,
                int fixedLen, int varLen, VarLenType varType,
                byte[] delimBytes, OGScriptTaskQueue taskQueue,
                boolean hardPause) {
            
            this.fixedLen = fixedLen;
            this.varLen = varLen;
            this.varType = null;
            this.delimBytes = null;
            this.syncWord = null;
            this.taskQueue = null;
            this.hardPause = false;
            this.thisObjs = new HashMap<Socket, ThisObj>();

            this.ctx = ctx;
            this.syncWord = syncWord;
            this.fixedLen = fixedLen;
            this.varLen = varLen;
            this.varType = varType;
            this.delimBytes = delimBytes;
            this.taskQueue = taskQueue;
            this.hardPause = hardPause;
        }
        
        @Override
        public boolean readAndProcessCommand(
                Socket socket,
                DataInputStream dis,
                DataOutputStream dos)
                throws IOException {

            // A socket that connected has not seen gets a writer for this call only.
            ThisObj thisObject = thisObjs.get(socket);
            if (thisObject == null)
                thisObject = new ThisObj(dis, dos, taskQueue);
            
            // Discards input until the whole sync word has appeared in order; a byte that breaks
            // the match resets it to the first sync byte without being rechecked. For example,
            // sync 0xAA 0x55 on input 0x01 0xAA 0x55 consumes all three bytes.
            if ((syncWord != null)&&(syncWord.length > 0)) {
                int p = 0;
                while (p < syncWord.length) {
                    if (syncWord[p] == dis.readByte())
                        p++;
                    else
                        p = 0;
                }
            }

            byte[] readBytes = null;

            // The framing rules are tried in the order fixed length, length prefix, delimiter, and
            // only the first one set applies.
            if (fixedLen > 0) {
                readBytes = new byte[fixedLen];
                dis.readFully(readBytes);
            } else if (varLen > 0) {
                int len = 0;
                int[] lb = new int[varLen];
                for (int i=0; i<varLen; i++)
                    lb[i] = dis.readUnsignedByte();

                // Big-endian for varlen and little-endian for varlen-lsbf, so prefix bytes 0x01
                // 0x02 give 258 or 513. With a width above four bytes, the earlier bytes are
                // shifted out of the int.
                if ((VarLenType.NUMERICAL == varType)||(VarLenType.LSBF == varType)) {
                    boolean msbf = varType != VarLenType.LSBF;
                    for (int i=0; i<lb.length; i++) {
                        len = len << 8;
                        len |= lb[msbf ? i : varLen-i-1];
                    }
                } else {
                    // length is sent as ASCII digit characters
                    StringBuffer sb = new StringBuffer();
                    for (int i=0; i<lb.length; i++)
                        sb.append((char) lb[i]);
                    // The prefix characters are parsed as decimal or hex, so "12" gives 12 or 18;
                    // characters that are not digits make parseInt throw NumberFormatException.
                    if (VarLenType.ASCII_DEC == varType)
                        len = Integer.parseInt(sb.toString(), 10);
                    else
                        len = Integer.parseInt(sb.toString(), 16);
                }

                // A zero or negative length yields no frame, so the call returns false.
                if (len > 0) {
                    readBytes = readLengthBytes(dis, len);
                }
            } else if ((delimBytes != null)&&(delimBytes.length > 0)) {
                // Bytes collect in a buffer that starts at 256 and doubles when full until the
                // delimiter has matched, and the delimiter is then cut off; for example, OK\r\n
                // with delimiter \r\n yields the two bytes OK.
                byte[] tmpBytes = new byte[256];
                int p = 0;
                int count = 0;
                while (p < delimBytes.length) {
                    byte tmpByte = dis.readByte();
                    if (count == tmpBytes.length) {
                        byte[] tmpBytes2 = new byte[tmpBytes.length*2];
                        System.arraycopy(tmpBytes, 0, tmpBytes2, 0, tmpBytes.length);
                        tmpBytes = tmpBytes2;
                    }

                    tmpBytes[count] = tmpByte;
                    count++;
                    // On a mismatch the match position is taken from matchedPrefix, given the
                    // bytes collected so far, instead of being set straight to zero.
                    if (delimBytes[p] == tmpByte)
                        p++;
                    else
                        p = ListenerElementFactory.CommandProcessor.matchedPrefix(tmpBytes, count, delimBytes, p);
                }

                readBytes = new byte[count-delimBytes.length];
                System.arraycopy(tmpBytes, 0, readBytes, 0, readBytes.length);
            }
            

            if (readBytes != null) {
                // The remote address is reported only for internet sockets; otherwise the host is
                // null and the port 0.
                final InetSocketAddress sa = (
                        (socket != null)&&
                        (socket.getRemoteSocketAddress() instanceof InetSocketAddress)) ?
                                ((InetSocketAddress) socket.getRemoteSocketAddress()) : null;
                // Message events use the output stream as their source, while connect and
                // disconnect events use this processor.
                ReadCommandEvent evt = new ReadCommandEvent(dos,
                        (sa != null) ? sa.getAddress().getHostAddress() : null,
                        (sa != null) ? sa.getPort() : 0,
                        ReadCommandEvent.EVENT_TYPE_MESSAGE, readBytes);
                // Tasks run with this socket's writer, and the hardPause flag set at construction
                // is passed through unchanged.
                taskQueue.executeTasks(ctx,
                        evt,
                        thisObject,
                        hardPause);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Reads exactly len bytes in chunks of at most 8192, so the staging buffer does not grow
         * to the declared length up front; for example, len 20000 takes at least three reads. End
         * of stream before len bytes throws EOFException.
         */
        private static byte[] readLengthBytes(DataInputStream dis, int len) throws IOException {
            int chunk = Math.min(len, 8192);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk);
            byte[] buf = new byte[chunk];
            int remaining = len;
            while (remaining > 0) {
                int n = dis.read(buf, 0, Math.min(remaining, buf.length));
                if (n < 0)
                    throw new EOFException();
                bos.write(buf, 0, n);
                remaining -= n;
            }
            return bos.toByteArray();
        }

        @Override
        public void connected(Socket socket, DataInputStream dis,
                DataOutputStream dos) {
            if (socket == null)
                return;

            // Registers a fresh writer for the socket, then runs the tasks with a connect event
            // that carries no bytes.
            ThisObj thisObject = new ThisObj(dis, dos, taskQueue);
            thisObjs.put(socket, thisObject);
            final InetSocketAddress sa = (
                    (socket != null)&&
                    (socket.getRemoteSocketAddress() instanceof InetSocketAddress)) ?
                            ((InetSocketAddress) socket.getRemoteSocketAddress()) : null;

            ReadCommandEvent evt = new ReadCommandEvent(this,
                    (sa != null) ? sa.getAddress().getHostAddress() : null,
                    (sa != null) ? sa.getPort() : 0,
                    ReadCommandEvent.EVENT_TYPE_CONNECT, null);
            taskQueue.executeTasks(ctx,
                    evt,
                    thisObject,
                    hardPause);
        }

        @Override
        public void disconnected(Socket socket) {
            if (socket == null)
                return;

            // The writer is removed before the tasks run, so the disconnect tasks still receive it
            // while any later read on this socket would create a new one.
            ThisObj thisObject = thisObjs.remove(socket);
            final InetSocketAddress sa = (
                    (socket != null)&&
                    (socket.getRemoteSocketAddress() instanceof InetSocketAddress)) ?
                            ((InetSocketAddress) socket.getRemoteSocketAddress()) : null;

            ReadCommandEvent evt = new ReadCommandEvent(this,
                    (sa != null) ? sa.getAddress().getHostAddress() : null,
                    (sa != null) ? sa.getPort() : 0,
                    ReadCommandEvent.EVENT_TYPE_DISCONNECT, null);
            taskQueue.executeTasks(ctx,
                    evt,
                    thisObject,
                    hardPause);
        }

    }

    /**
     * Passed to tasks for each connect, message or disconnect; tasks can mark it consumed through
     * consume.
     */
    public static class ReadCommandEvent extends EventObject {
        /**
         * Numeric event kinds compared by the three is...Event checks below.
         */
        public static int EVENT_TYPE_CONNECT = 0;
        public static int EVENT_TYPE_MESSAGE = 1;
        public static int EVENT_TYPE_DISCONNECT = 2;
        private static final long serialVersionUID = 8538826753555045620L;
        public boolean consumed;
        public int eventType;
        private String bytesAsString;
        private String remoteHost;
        private int remotePort;
        private byte[] readBytes;

        public ReadCommandEvent(Object source, String remoteHost, int remotePort, int eventType, byte[] readBytes) {
            super(source);

            this.consumed = false;
            this.bytesAsString = null;
            this.readBytes = null;
            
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
            if (eventType == EVENT_TYPE_CONNECT)
                return true;
            else
                return false;
        }

        public boolean isMessageEvent() {
            if (eventType == EVENT_TYPE_MESSAGE)
                return true;
            else
                return false;
        }

        public boolean isDisconnectEvent() {
            if (eventType == EVENT_TYPE_DISCONNECT)
                return true;
            else
                return false;
        }
        
        public void consume() {
            this.consumed = true;
        }
        
        public boolean isConsumed() {
            return this.consumed;
        }
        
        /**
         * Returns the stored array itself; CommandProcessor leaves it null for connect and
         * disconnect events.
         */
        public byte[] getBytes() {
            return readBytes;
        }
        
        /**
         * Decodes the bytes as UTF-8 and trims surrounding whitespace on the first call; the
         * result is cached and returned on later calls.
         */
        public String getBytesAsString() throws UnsupportedEncodingException {
            if (bytesAsString != null)
                return bytesAsString;

            bytesAsString = new String(readBytes, "UTF-8").trim();
            return bytesAsString;
        }
    }
}
