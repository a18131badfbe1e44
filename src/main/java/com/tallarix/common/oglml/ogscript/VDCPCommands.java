package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script object that sends VDCP commands and reports results to callback functions.
 * 
 */
public class VDCPCommands implements IMustBeClosed { 
    /**
     * The VDCP.QueueThread Property
     */
    public static final String PROP_VDCP_TALK_THREAD = "VDCP.QueueThread"; //$NON-NLS-1$
    
    /**
     * The VDCP.Port property
     */
    public static final String PROP_VDCP_TALK_PORT = "VDCP.Port"; //$NON-NLS-1$

    /**
     * The VDCP.Host property
     */
    public static final String PROP_VDCP_TALK_HOST = "VDCP.Host"; //$NON-NLS-1$

    /**
     * The available commands
     */
    public enum Command {
        /**
         * sendMessage maps command strings back to these constants with Command.valueOf, so each
         * name must match its case in the switch.
         */
        cueClip,
        stop,
        pause,
        rewind,
        fastForward,
        play,
        listClips,
        clipDuration,
        activeClip,
        continuePlay,
        activeClipInfo
    }
    
    /** The context holding the properties */
    private IStyledElementContext context;
    
    /** If true, the session will be kept open */
    private boolean keepSessionOpen = false;
    
    /** The VDCPSender used for this session */
    private VDCPSender vdcpSession = null;
    
    /** Close flag */
    private volatile boolean closed = false;
    
    /**
     * Constructor.
     * @param context the context holding the properties
     */
    public VDCPCommands(IStyledElementContext context) {
        this.context = context;
        // The context owns cleanup; close() deregisters again, so an instance is closed once
        // through either path.
        context.addElementToCleanUp(this);
    }

    /**
     * @see com.tallarix.common.util.IMustBeClosed#close()
     */
    @Override
    public void close() {
        // Set first so that commands queued before close see the flag and return without sending.
        closed = true;
        // Turning keep-alive off also destroys the session; destroySession below then finds
        // nothing left when it was already open.
        setSessionKeepAlive(false);
        destroySession();
        context.removeElementToCleanUp(this);
    }

    /**
     * Close the current session
     */
    protected void destroySession() {
        if (vdcpSession != null) {
            vdcpSession.close();
            vdcpSession = null;
        }
    }

    /**
     * @return the port
     */
    public int getPort() {
        // Accepts the port stored either as an Integer or as text; any other type or a missing
        // value gives -1.
        Object port = context.getAttribute(VDCPCommands.PROP_VDCP_TALK_PORT);
        if (port instanceof Integer)
            return ((Integer)port).intValue();
        else if (port instanceof CharSequence)
            return StringParseUtils.parseInt(port.toString());
        // The text branch relies on StringParseUtils.parseInt for malformed input.
        return -1;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        // Stored at window scope, so every script sharing the window sees the same port.
        context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, VDCPCommands.PROP_VDCP_TALK_PORT, Integer.valueOf(port));
    }

    /**
     * @return the host
     */
    public String getHost() {
        Object host = context.getAttribute(VDCPCommands.PROP_VDCP_TALK_HOST);
        if (host != null)
            return host.toString();
        return null;
    }

    /**
     * @param host the Host to set
     */
    public void setHost(String host) {
        context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, VDCPCommands.PROP_VDCP_TALK_HOST, host);
    }
    
    /**
     * @return the keepSessionOpen
     */
    public boolean isSessionKeepAlive() {
        return keepSessionOpen;
    }
    
    /**
     * @param value If true, the session will be kept alive
     */
    public void setSessionKeepAlive(boolean value) {
        // Only a real change acts; switching off closes any open session right away.
        if (value != keepSessionOpen) {
            keepSessionOpen = value;
            if (!isSessionKeepAlive())
                destroySession();
        }
    }
    
    /**
     * Gets the queue thread. If the queue thread is not found, an attempt
     * is made to create one
     * @return the IQueueThread
     */
    protected IQueueThread getQueueThread() {
        // The queue thread is shared at window scope; a missing or wrongly typed attribute is
        // replaced by a new single-thread queue.
        Object queue = context.getAttribute(PROP_VDCP_TALK_THREAD);
        if (!(queue instanceof IQueueThread)) {
            queue = new QueueThread("Async OGScript Post Thread", 1, true); //$NON-NLS-1$
            context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, PROP_VDCP_TALK_THREAD, queue);
        }
        return (IQueueThread)queue;
    }

    /**
     * Cues the specified clip
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     * @param clipID the Clip ID to cue
     */
    public void cueClip(String host, int port, int channel, String clipID) {
        // Without a callback, cueing defaults to stopFirst = true.
        cueClip(host, port, channel, clipID, true, null);
    }

    /**
     * Cues the specified clip
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     * @param clipID the Clip ID to cue
     * @param stopFirst If true, a stop command is issued first
     */
    public void cueClip(String host, int port, int channel, String clipID, boolean stopFirst) {
        cueClip(host, port, channel, clipID, stopFirst, null);
    }

    /**
     * Cues the specified clip
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     * @param clipID the Clip ID to cue
     * @param callback the callback function
     */
    public void cueClip(String host, int port, int channel, String clipID, Function callback) {
        // This overload also forces stopFirst = true, unlike the six-argument sendMessage used by
        // the other commands.
        sendMessage(host, port, channel, Command.cueClip.name(), clipID, true, callback);
    }

    /**
     * Cues the specified clip
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     * @param clipID the Clip ID to cue
     * @param stopFirst If true, a stop command is issued first
     * @param callback the callback function
     */
    public void cueClip(String host, int port, int channel, String clipID, boolean stopFirst, Function callback) {
        sendMessage(host, port, channel, Command.cueClip.name(), clipID, stopFirst, callback);
    }

    /**
     * Un-pauses the playback of the current clip
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     */
    public void continuePlay(String host, int port, int channel) {
        continuePlay(host, port, channel, null);
    }
        
    /**
     * Un-pauses the playback of the current clip
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     * @param callback the callback function
     */
    public void continuePlay(String host, int port, int channel, Function callback) {
        sendMessage(host, port, channel, Command.continuePlay.name(), null, callback);
    }

    /**
     * Starts playback of the current selected clip
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     */
    public void play(String host, int port, int channel) {
        play(host, port, channel, null);
    }

    /**
     * Starts playback of the current selected clip
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     * @param callback the callback function
     */
    public void play(String host, int port, int channel, Function callback) {
        sendMessage(host, port, channel, Command.play.name(), null, callback);
    }

    /**
     * Pauses playback of the currently selected clip
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     */
    public void pause(String host, int port, int channel) {
        pause(host, port, channel, null);
    }
  
    /**
     * Pauses playback of the currently selected clip
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     * @param callback the callback function
     */
    public void pause(String host, int port, int channel, Function callback) {
        sendMessage(host, port, channel, Command.pause.name(), null, callback);
    }

    /**
     * Fast forwards the currently cued clip
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     */
    public void fastForward(String host, int port, int channel) {
        fastForward(host, port, channel, null);
    }

    /**
     * Fast forwards the currently cued clip
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     * @param callback the callback function
     */
    public void fastForward(String host, int port, int channel, Function callback) {
        sendMessage(host, port, channel, Command.fastForward.name(), null, callback);
    }

    /**
     * Rewinds the currently cued clip
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     */
    public void rewind(String host, int port, int channel) {
        rewind(host, port, channel, null);
    }
    
    /**
     * Rewinds the currently cued clip
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     * @param callback the callback function
     */
    public void rewind(String host, int port, int channel, Function callback) {
        sendMessage(host, port, channel, Command.rewind.name(), null, callback);
    }

    /**
     * Stops playback of the current cued clip
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     */
    public void stop(String host, int port, int channel) {
        stop(host, port, channel, null);
    }
    
    /**
     * Stops playback of the current cued clip
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     * @param callback the callback function
     */
    public void stop(String host, int port, int channel, Function callback) {
        sendMessage(host, port, channel, Command.stop.name(), null, callback);
    }

    /**
     * List available clip IDs on channel 1.
     * @param host the VDCP host
     * @param port the VDCP port
     * @param callback the callback function
     */
    public void listClips(String host, int port, Function callback) {
        // The channel defaults to 1.
        sendMessage(host, port, 1, Command.listClips.name(), null, callback);
    }

    /**
     * List available clip IDs.
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     * @param callback the callback function
     */
    public void listClips(String host, int port, int channel, Function callback) {
        sendMessage(host, port, channel, Command.listClips.name(), null, callback);
    }

    /**
     * Invokes the callback function with the ID of the currently active clip.
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     * @param callback the callback function
     */
    public void activeClip(String host, int port, int channel, Function callback) {
        sendMessage(host, port, channel, Command.activeClip.name(), null, callback);
    }

    /**
     * Invokes the callback function with information on the currently active clip.
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     * @param callback the callback function
     */
    public void activeClipInfo(String host, int port, int channel, Function callback) {
        sendMessage(host, port, channel, Command.activeClipInfo.name(), null, callback);
    }

    /**
     * Gets the duration of the specified clip on channel 1.
     * @param host the VDCP host
     * @param port the VDCP port
     * @param clipID the Clip ID to query
     * @param callback the callback function
     */
    public void clipDuration(String host, int port, String clipID, Function callback) {
        // The channel defaults to 1.
        sendMessage(host, port, 1, Command.clipDuration.name(), clipID, callback);
    }

    /**
     * Gets the duration of the specified clip.
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     * @param clipID the Clip ID to query
     * @param callback the callback function
     */
    public void clipDuration(String host, int port, int channel, String clipID, Function callback) {
        sendMessage(host, port, channel, Command.clipDuration.name(), clipID, callback);
    }

    /**
     * Sends the VDCP message, giving a result from the response.
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     * @param command the command to send
     * @param data command specific data
     * @param callback the FunctionObject to call with the result
     */
    private void sendMessage(final String host, final int port, final int channel, final String command, final String data, final Function callback) {
        // Every command but cueClip passes stopFirst = false.
        sendMessage(host, port, channel, command, data, false, callback);
    }

    /**
     * Sends the VDCP message, giving a result from the response.
     * @param host the VDCP host
     * @param port the VDCP port
     * @param channel the channel
     * @param command the command to send
     * @param data command specific data
     * @param stopFirst passed on to the sender when cueing a clip
     * @param callback the FunctionObject to call with the result
     */
    private void sendMessage(final String host, final int port, final int channel, final String command, final String data, final boolean stopFirst, final Function callback) {
        // A closed context or a closed object drops the command silently, with no callback.
        if (this.context == null || context.isClosed() || closed)
            return;
        Exception exception = null;
        boolean success = false;
        String resultStr = null;
        VDCPSender.CurrentClipInfo resultInfo = null;
        String[] resultList = null;
        IQueueThread thread = getQueueThread();
        if (thread != null) {
            // Called off the queue thread, the same arguments are re-posted and this call returns
            // at once; the real work and the callback happen on the queue thread.
            if (!thread.isInQueueThread()) {
                thread.invokeLater(new Runnable() {
                    public void run() {
                        sendMessage(host, port, channel, command, data, stopFirst, callback);
                    }
                });
                return;
            }
            // Read a local copy so a session that no longer fits host, port and channel can be
            // replaced without losing track of the one to close.
            VDCPSender vdcpSender = vdcpSession;
            try {
                // If the session is not valid then destroy it and create a new one
                if (vdcpSender != null && !vdcpSender.isValidConnection(host, port, channel)) {
                    vdcpSender.close();
                    vdcpSender = null;
                }
                if (vdcpSender == null) {
                    vdcpSender = new VDCPSender(host, port, channel, false);
                }
                switch (Command.valueOf(command)) {
                    case cueClip :
                        vdcpSender.loadClip(data, false, stopFirst, false);
                        break;
                    case stop :
                        vdcpSender.stop();
                        break;
                    case pause :
                        vdcpSender.pause();
                        break;
                    case rewind :
                        vdcpSender.rewind();
                        break;
                    case fastForward :
                        vdcpSender.fastForward();
                        break;
                    case play :
                        vdcpSender.variPlay();
                        break;
                    case listClips :
                        // A null clip list becomes an empty array so the callback still gets a
                        // list.
                        resultList = vdcpSender.discoverAllClips();
                        if (resultList == null)
                            resultList = new String[0];
                        break;
                    case clipDuration :
                        resultStr = vdcpSender.getClipDurationAsString(data);
                        break;
                    case activeClip :
                        VDCPSender.CurrentClipInfo clipInfo = vdcpSender.getCurrentClipID(false);
                        if (clipInfo != null)
                            resultStr = clipInfo.getClipID();
                        break;
                    case continuePlay :
                        vdcpSender.continuePlay();
                        break;
                    case activeClipInfo:
                        resultInfo = vdcpSender.getCurrentClipID(true);
                        break;
                }
                success = true;
                // Keeps the sender only when keep-alive is on; otherwise finally closes it after
                // this one command.
                if (isSessionKeepAlive())
                    this.vdcpSession = vdcpSender;
            }
            catch (Exception ex) {
                exception = ex;
                resultStr = ex.getMessage();
                // Any failure drops the kept session, and finally closes the sender because it no
                // longer equals vdcpSession.
                vdcpSession = null;
            }
            finally {
                // Closes every sender except the one kept as the session.
                if (vdcpSender != null && vdcpSession != vdcpSender)
                    vdcpSender.close();
            }
        }
        else
            resultStr = "Unable to queue command for sending"; //$NON-NLS-1$
        
        // Result priority: clip info, then a string (a value or error message), then the clip
        // list. For example, listClips gives the array because resultStr stays null, while a
        // failure gives the exception message.
        final Object fResultStr = (resultInfo != null ? resultInfo : (resultStr == null ? resultList : resultStr));
        final Exception fException = exception;
        final Boolean fSuccess = success;
        if (callback != null) {
            // Callbacks run on the UI thread with arguments (success, data, result, exception);
            // data is the clip ID or null.
            context.runInUIThread(new Runnable() {
                private ScriptableObject scope = null;
                
                public void run() {
                    // Each run enters and exits a Rhino Context on that thread; exit sits in
                    // finally so the context is released even when the script throws.
                    Context cx = Context.enter();
                    if (scope == null)
                        scope = new SimpleSubScope(context);
                    // Turns off primitive wrapping so Java strings and numbers reach the script as
                    // JavaScript primitives, not wrapped Java objects.
                    cx.getWrapFactory().setJavaPrimitiveWrap(false);
                    try {
                        callback.call(cx, scope, null, new Object[] { fSuccess, data, fResultStr, fException });
                    }
                    finally {
                        Context.exit();
                    }
                }
            }, true);
        }        
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
