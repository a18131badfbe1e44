package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.ContextUtils;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

/**
 *
 * OGScript AMP commands definitions.
 * <p>
 * This class defines bindings to easy AMP tasks.
 * </p>
 *
 */
public class AMPCommands implements IMustBeClosed
{
    /**
     * Publicly exposed context attribute name of AMP thread.
     */
    public static final String PROP_AMP_TALK_THREAD= "AMP.QueueThread";

    /**
     * Command names.
     */
    public enum Command
    {
        /**
         * executeCommand turns these names back into constants with valueOf, so every constant
         * must keep a matching case in its switch.
         */
        play, stop, eject, fastForward, rewind, IDCue, IDTimeCodeCue, openEndedRecord, setDurationRecord, setWorkingFolder, listClips, listFolders, thumbnail, durationAsArray, durationAsLong
    }

    /**
     * This sender is reused between commands only while keep-alive is on. It is set to null
     * whenever it is closed.
     */
    private AMPSender ampSession= null;

    private IStyledElementContext context;

    private boolean keepSessionOpen= true;
    /**
     * This flag is volatile because close() may run on a different thread from the queue thread
     * that reads it in executeCommand.
     */
    private volatile boolean closed = false;

    /**
     * Constructs
     * @param context context to initialize objects with
     */
    public AMPCommands(IStyledElementContext context)
    {
        this.context= context;
        // The object registers itself for cleanup so that closing the context also closes it.
        // close() removes the registration.
        context.addElementToCleanUp(this);
    }

    @Override
    public void close()
    {
        // The flag is set first so that commands still waiting on the queue exit early.
        // setSessionKeepAlive(false) destroys the session only if keep-alive was on, so
        // destroySession is called again to cover the case where it was already off.
        closed = true;
        setSessionKeepAlive(false);
        destroySession();

        context.removeElementToCleanUp(this);
    }


    /**
     * Closes the AMP connection.
     * @param host the host we're closing off.
     * @param channel the channel we're closing off.
     */
    public void close(String host, String channel)
    {
        // The host and channel are ignored, and whatever session is open is closed.
        destroySession();
    }
    
    /** Close out any open AMPConnections */    
    protected void destroySession()
    {
        if(ampSession != null)
        {
            try
            {
                // A failure while closing is ignored. The field is cleared in finally either way,
                // so a later command opens a new sender.
                ampSession.close();
            }
            catch (IOException e)
            {
            }
            finally
            {
                ampSession = null;
            }
        }
    }

    /**
     * Gets the queue thread.
     * @return The queue thread to use.
     */
    protected IQueueThread getQueueThread()
    {
        // The thread is shared through a window-scope attribute, so every AMPCommands in the same
        // window uses one queue. Any value that is not an IQueueThread, null included, is replaced
        // with a new thread.
        Object queue= context.getAttribute(PROP_AMP_TALK_THREAD);
        if (!( queue instanceof IQueueThread))
        {
            queue= new QueueThread("Async OGScript Post Thread", 1, true);
            context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, PROP_AMP_TALK_THREAD, queue);
        }

        return (IQueueThread) queue;
    }

    /**
     * Returns whether to keep the session alive between executions.
     * @return the keepSessionOpen
     */
    public boolean isSessionKeepAlive()
    {
        return keepSessionOpen;
    }

    /**
     * Sets whether to keep the session alive between executions.
     * @param value the keepSessionOpen to set
     */
    public void setSessionKeepAlive(boolean value)
    {
        // This only acts on a real change. Turning keep-alive off closes the current session at
        // once.
        if (value != keepSessionOpen)
        {
            keepSessionOpen= value;
            if (!isSessionKeepAlive())
            {
                destroySession();
            }
        }
    }

    /**
     * Sets the frame rate setting on the target AMP server.
     * @param host the host name.
     * @param channel the channel.
     * @param fps the frames per second to set.
     * @throws IOException if things do not connect.
     */
    public void setFramesPerSecond(String host, String channel, double fps) throws IOException
    {
        // This runs on the caller's thread, not the queue. The session is kept whether or not
        // keep-alive is on.
        if (ampSession == null)
        {
            ampSession= new AMPSender(host, channel);
        }

        // A different host needs a new connection. The same host on a different channel only
        // restarts the sender on the new channel.
        if (!ampSession.sameHost(host))
        {
            ampSession.close();
            ampSession= new AMPSender(host, channel);
        }
        else if(!ampSession.sameChannel(channel))
        {
            ampSession.stop();
            ampSession.start(channel);
        }

        ampSession.setFramesPerSecond(fps);

    }

    /**
     * Obtains the current state of the target AMP server.
     * <p>
     * This function will open the connection if it hasn't been yet.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @return the state of the current target AMP server.
     * @throws IOException if things do not connect.
     */
    public String getState(String host, String channel) throws IOException
    {
        // This runs synchronously, like setFramesPerSecond, and uses the same rules for reusing
        // the session by host and channel.
        if (ampSession == null)
        {
            ampSession= new AMPSender(host, channel);
        }

        if (!ampSession.sameHost(host))
        {
            ampSession.close();
            ampSession= new AMPSender(host, channel);
        }
        else if(!ampSession.sameChannel(channel))
        {
            ampSession.stop();
            ampSession.start(channel);
        }

        return ampSession.getState();

    }

    /**
     * Sends <b>play</b> command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     */
    public void play(final String host, final String channel)
    {
        play(host, channel, null);
    }

    /**
     * Sends <b>play</b> command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the result of this execution.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>).
     */
    public void play(final String host, final String channel, final Function callback)
    {
        executeCommand(host, channel, Command.play.name(), null, null, false, null, callback);
    }

    /**
     * Sends <b>stop</b> command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     */
    public void stop(final String host, final String channel)
    {
        stop(host, channel, null);
    }

    /**
     * Sends <b>stop</b> command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the result of this execution.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>).
     */
    public void stop(final String host, final String channel, final Function callback)
    {
        // In the switch below, the stop command is sent as sender.pause().
        executeCommand(host, channel, Command.stop.name(), null, null, false, null, callback);
    }

    /**
     * Sends <b>eject</b> command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     */
    public void eject(final String host, final String channel)
    {
        eject(host, channel, null);
    }

    /**
     * Sends <b>eject</b> command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the result of this execution.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>).
     */
    public void eject(final String host, final String channel, final Function callback)
    {
        executeCommand(host, channel, Command.eject.name(), null, null, false, null, callback);
    }

    /**
     * Sends <b>fast-forward</b> command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     */
    public void fastForward(final String host, final String channel)
    {
        fastForward(host, channel, null);
    }

    /**
     * Sends <b>fast-forward</b> command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the result of this execution.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>).
     */
    public void fastForward(final String host, final String channel, final Function callback)
    {
        executeCommand(host, channel, Command.fastForward.name(), null, null, false, null, callback);
    }

    /**
     * Sends <b>rewind</b> command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     */
    public void rewind(final String host, final String channel)
    {
        rewind(host, channel, null);
    }

    /**
     * Sends <b>rewind</b> command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the result of this execution.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>).
     */
    public void rewind(final String host, final String channel, final Function callback)
    {
        executeCommand(host, channel, Command.rewind.name(), null, null, false, null, callback);
    }

    /**
     * Sends <b>cue</b> (cue clip) command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param id the identifier of the clip to cue.
     * @param startPlayingImmediately whether to begin playing immediately.
     */
    public void cue(final String host, final String channel, final String id, final boolean startPlayingImmediately)
    {
        cue(host, channel, id, startPlayingImmediately, null);
    }

    /**
     * Sends <b>cue</b> (cue clip) command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the result of this execution.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param id the identifier of the clip to cue.
     * @param startPlayingImmediately whether to begin playing immediately.
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>).
     */
    public void cue(final String host,
                    final String channel,
                    final String id,
                    final boolean startPlayingImmediately,
                    final Function callback)
    {
        executeCommand(host, channel, Command.IDCue.name(), id, null, startPlayingImmediately, null, callback);
    }

    /**
     * Sends <b>cue</b> (cue clip) command to the target AMP server <i>asynchronously</i> at the specified time code.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param id the identifier of the clip to cue.
     * @param timeCode the time code to cue to, encoded as a string.
     * @param startPlayingImmediately whether to begin playing immediately.
     */
    public void cue(final String host,
                    final String channel,
                    final String id,
                    final String timeCode,
                    final boolean startPlayingImmediately)
    {
        cue(host, channel, id, timeCode, startPlayingImmediately, null);
    }

    /**
     * Sends <b>cue</b> (cue clip) command to the target AMP server <i>asynchronously</i> at the specified time code.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the result of this execution.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param id the identity of the clip to cue.
     * @param timeCode the time code to cue to, encoded as a string.
     * @param startPlayingImmediately whether to begin playing immediately.
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>)
     */
    public void cue(final String host,
                    final String channel,
                    final String id,
                    final String timeCode,
                    final boolean startPlayingImmediately,
                    final Function callback)
    {
        executeCommand(host, channel, Command.IDTimeCodeCue.name(), id, timeCode, startPlayingImmediately, null, callback);
    }

    /**
     * Sends <b>record</b> (open ended record) command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     */
    public void record(final String host, final String channel)
    {
        record(host, channel, null);
    }

    /**
     * Sends <b>record</b> (open ended record) command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the result of this execution.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>).
     */
    public void record(final String host, final String channel, final Function callback)
    {
        executeCommand(host, channel, Command.openEndedRecord.name(), null, null, false, null, callback);
    }

    /**
     * Sends <b>record</b> (record clip with name) command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param id the name of the clip to record. If empty or <b>null</b>, records without a name.
     */
    public void recordWithName(final String host, final String channel, final String id)
    {
        recordWithName(host, channel, id, null);
    }

    /**
     * Sends <b>record</b> (record clip with name) command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the result of this execution.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param id the name of the clip to record. If empty or <b>null</b>, records without a name.
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>).
     */
    public void recordWithName(final String host, final String channel, final String id, final Function callback)
    {
        // This uses the open-ended record command. A null or empty id records without a name.
        executeCommand(host, channel, Command.openEndedRecord.name(), id, null, false, null, callback);
    }

    /**
     * Sends <b>record</b> (record clip with duration) command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param duration the duration of the clip to be recorded.
     */
    public void recordWithDuration(final String host, final String channel, final String duration)
    {
        // No callback is given, so the result of this command is never reported.
        executeCommand(host, channel, Command.setDurationRecord.name(), null, duration, false, null, null);
    }

    /**
     * Sends <b>record</b> (record clip with duration) command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the result of this execution.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param duration the duration of the clip to be recorded.
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>).
     */
    public void recordWithDuration(final String host,
                                   final String channel,
                                   final String duration,
                                   final Function callback)
    {
        executeCommand(host, channel, Command.setDurationRecord.name(), null, duration, false, null, callback);
    }

    /**
     * Sends <b>record</b> (record clip with name and duration) command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param id the name of the clip to record. If empty or <b>null</b>, records without a name.
     * @param duration the duration of the clip to be recorded.
     */
    public void recordWithDuration(final String host,
                                   final String channel,
                                   final String id,
                                   final String duration)
    {
        recordWithDuration(host, channel, id, duration, null);
    }

    /**
     * Sends <b>record</b> (record clip with name and duration) command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the result of this execution.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param id the name of the clip to record. If empty or <b>null</b>, records without a name.
     * @param duration the duration of the clip to be recorded.
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>).
     */
    public void recordWithDuration(final String host,
                                   final String channel,
                                   final String id,
                                   final String duration,
                                   final Function callback)
    {
        executeCommand(host, channel, Command.setDurationRecord.name(), id, duration, false, null, callback);
    }

    /**
     * Sends <b>folder</b> (set working folder) command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param path the name of the folder path
     */
    public void setWorkingFolder(final String host, final String channel, final String path)
    {
        setWorkingFolder(host, channel, path, null);
    }

    /**
     * Sends <b>folder</b> (set working folder) command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the result of this execution.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param path the name of the folder path
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>).
     */
    public void setWorkingFolder(final String host, final String channel, final String path, final Function callback)
    {
        // The folder path travels in the id slot, which the setWorkingFolder case reads.
        executeCommand(host, channel, Command.setWorkingFolder.name(), path, null, false, null, callback);
    }

    /**
     * Sends <b>list clips</b> (list all clips) command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     */
    public void listAllClips(final String host, final String channel)
    {
        listAllClips(host, channel, null);
    }

    /**
     * Sends <b>list clips</b> (list all clips) command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the list of clips.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>).
     */
    public void listAllClips(final String host, final String channel, final Function callback)
    {
        executeCommand(host, channel, Command.listClips.name(), null, null, false, null, callback);
    }

    /**
     * Sends <b>list folders</b> (list all folders) command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     */
    public void listAllFolders(final String host, final String channel)
    {
        listAllFolders(host, channel, null);
    }

    /**
     * Sends <b>list folders</b> (list all folders) command to the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the list of folders.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>).
     */
    public void listAllFolders(final String host, final String channel, final Function callback)
    {
        executeCommand(host, channel, Command.listFolders.name(), null, null, false, null, callback);
    }

    /**
     * Sends <b>thumbnail</b> (retrieve clip thumbnail) command to the target AMP server <i>asynchronously</i> and saves the file to the given file location.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param id the identifier of the clip to get a thumbnail of.
     * @param filename the name of the file to save a thumbnail to.
     */
    public void saveThumbnail(final String host, final String channel, final String id, final String filename)
    {
        saveThumbnail(host, channel, id, filename, null);
    }

    /**
     * Sends <b>thumbnail</b> (retrieve clip thumbnail) command to the target AMP server <i>asynchronously</i> and saves the file to the given file location.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the result of this execution.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param id the identifier of the clip to get a thumbnail of.
     * @param filename the name of the file to save a thumbnail to.
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>).
     */
    public void saveThumbnail(final String host,
                              final String channel,
                              final String id,
                              final String filename,
                              final Function callback)
    {
        // The file name is resolved against the context only when the command runs on the queue
        // thread.
        executeCommand(host, channel, Command.thumbnail.name(), id, null, false, filename, callback);
    }

    /**
     * Requests the duration of a clip as an array from the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param id the identifier of the clip to get a duration from.
     */
    public void getDurationAsArray(final String host, final String channel, final String id)
    {
        getDurationAsArray(host, channel, id, null);
    }

    /**
     * Requests the duration of a clip as an array from the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the duration array.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param id the identifier of the clip to get a duration from.
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>).
     */
    public void getDurationAsArray(final String host,
                                   final String channel,
                                   final String id,
                                   final Function callback)
    {
        executeCommand(host, channel, Command.durationAsArray.name(), id, null, false, null, callback);
    }

    /**
     * Requests the duration of a clip as a long from the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param id the identifier of the clip to get a duration from.
     */
    public void getDurationAsLong(final String host, final String channel, final String id)
    {
        getDurationAsLong(host, channel, id, null);
    }

    /**
     * Requests the duration of a clip as a long from the target AMP server <i>asynchronously</i>.
     * <p>
     * The command is run on the AMP queue thread. The callback function (if specified) will return the duration.
     * </p>
     * @param host the host name.
     * @param channel the channel.
     * @param id the identifier of the clip to get a duration from.
     * @param callback the callback function to use once the AMP call is complete (may be <b>null</b>).
     */
    public void getDurationAsLong(final String host,
                                  final String channel,
                                  final String id,
                                  final Function callback)
    {
        executeCommand(host, channel, Command.durationAsLong.name(), id, null, false, null, callback);
    }

    /**
     * Executes a command on the specified host and channel using given information.
     * <p>
     * When not called from the queue thread, the call is re-queued onto it.
     * </p>
     * @param host the host name.
     * @param channel the channel (if specified).
     * @param command the name of the {@link Command} to run.
     * @param id the clip identifier (if specified).
     * @param timeCode the time code (if specified).
     * @param startPlayingImmediately start playing on cue?
     * @param fileName the target file to save data to (if applicable, may be <b>null</b>).
     * @param callback the command's callback
     */
    private void executeCommand(final String host,
                                final String channel,
                                final String command,
                                final String id,
                                final String timeCode,
                                final boolean startPlayingImmediately,
                                final String fileName,
                                final Function callback)
    {
        // Once the context or this object is closed, commands are dropped silently and the
        // callback is never called.
        if (context == null || context.isClosed() || closed)
        {
            return;
        }

        IQueueThread thread= getQueueThread();
        Object result= null;
        Boolean success= false;
        Exception exception= null;
        String exMessage= null;

        if (thread != null)
        {
            // The first call, from any other thread, posts a copy of itself to the queue and
            // returns. The real work runs on that second pass, so the session field is only
            // changed on the queue thread.
            if (thread.isInQueueThread())
            {
                // A local copy is used so that the session field changes only if keep-alive allows
                // it, or in the cleanup below.
                AMPSender sender= ampSession;
                try
                {
                    if (sender != null)
                    {
                        // A host change closes the old sender and the code below opens a new one.
                        // A channel change on the same host keeps the connection and restarts it
                        // on the new channel.
                        if (!sender.sameHost(host))
                        {
                            sender.close();
                            sender= null;
                        }
                        else if (!sender.sameChannel(channel))
                        {
                            sender.stop();
                            sender.start(channel);
                        }
                    }

                    if (sender == null)
                        sender= new AMPSender(host, channel);

                    // An unknown name makes valueOf throw IllegalArgumentException. That exception
                    // is caught below and reported to the callback with success false.
                    switch (Command.valueOf(command))
                    {
                        case play:
                            result= sender.play();
                            break;
                        case stop:
                            result= sender.pause();
                            break;
                        case eject:
                            result= sender.eject();
                            break;
                        case fastForward:
                            result= sender.fastForward();
                            break;
                        case rewind:
                            result= sender.rewind();
                            break;
                        case IDCue:
                            result= sender.cue(id, startPlayingImmediately);
                            break;
                        case IDTimeCodeCue:
                            result= sender.cue(id, timeCode, startPlayingImmediately);
                            break;
                        case openEndedRecord:
                        {
                            if (id == null || id.isEmpty())
                                result= sender.openEndedRecord();
                            else
                                result= sender.openEndedRecord(id);
                            break;
                        }
                        case setDurationRecord:
                        {
                            if (id == null || id.isEmpty())
                                result= sender.setDurationRecord(timeCode);
                            else
                                result= sender.setDurationRecord(id, timeCode);
                            break;
                        }
                        case setWorkingFolder:
                            result= sender.setWorkingFolder(id);
                            break;
                        case listClips:
                            result= sender.listAllClips();
                            break;
                        case listFolders:
                            result= sender.listAllFolders();
                            break;
                        case thumbnail:
                            result= sender
                                              .thumbnail(id, ContextUtils.getAsFile(context, fileName));
                            break;
                        case durationAsArray:
                            result= sender.getDurationAsArray(id);
                            break;
                        case durationAsLong:
                            result= sender.getDurationAsLong(id);
                            break;
                        default:
                            result= false;
                            break;
                    }

                    // The sender is kept only when keep-alive is on. Otherwise the session field
                    // keeps its old value, and the cleanup below closes this sender.
                    if (isSessionKeepAlive())
                    {
                        ampSession= sender;
                    }
                }
                catch (Exception e)
                {
                    // Any failure, including one while connecting, is passed to the callback as
                    // the exception and its message.
                    success= false;
                    exception= e;
                    exMessage= e.getMessage();
                }
                finally
                {
                    // Close the sender unless it is kept as the session and succeeded
                    if ((ampSession != sender || exception != null) && sender != null)
                    {
                        try
                        {
                            sender.close();
                        }
                        catch (IOException e)
                        {
                        }
                        finally
                        {
                            sender= null;
                            ampSession= null;
                        }
                    }
                }
            }
            else
            {
                thread.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        executeCommand(host,
                                       channel,
                                       command,
                                       id,
                                       timeCode,
                                       startPlayingImmediately,
                                       fileName,
                                       callback);
                    }
                });

                return;
            }
        }
        else
        {
            // With no queue thread, the callback still runs, with success false and this message.
            exMessage= "Unable to queue command";
        }

        if (callback != null)
        {
            // Success is worked out from the result type. A Boolean is used as is, a String[] or
            // int[] must be non-empty, and a Long must be at least 0, so -1 reports failure. Any
            // other type, or a null result, stays false.
            if (result instanceof Boolean)
                success= ((Boolean) result).booleanValue();
            else if (result instanceof String[])
                success= ((String[]) result) != null && ((String[]) result).length > 0;
            else if (result instanceof Long)
                success= ((Long) result).longValue() >= 0;
            else if (result instanceof int[])
                success= ((int[]) result) != null && ((int[]) result).length > 0;


            // These final copies are captured by the UI runnable below.
            final boolean fSuccess= success;
            final String fStr= exMessage;
            final Object fResult= result;
            final Exception fException= exception;

            // The callback runs on the UI thread with the arguments (success, message-or-result,
            // exception). When an error message exists, it takes the place of the result.
            context.runInUIThread(new Runnable()
            {
                private ScriptableObject scope= null;

                @Override
                public void run()
                {
                    // Every Context.enter is paired with the exit in finally. The scope is built
                    // once, on the first run.
                    Context cx= Context.enter();
                    if (scope == null)
                        scope= new SimpleSubScope(context);
                    // Java strings and numbers reach the script as JavaScript primitives, not as
                    // wrapped Java objects.
                    cx.getWrapFactory().setJavaPrimitiveWrap(false);

                    try
                    {

                        callback
                            .call(cx,
                                  scope,
                                  null,
                                  new Object[] { fSuccess,
                                      (fStr != null ? fStr : fResult),
                                      fException });
                    }
                    finally
                    {
                        Context.exit();
                    }
                }
            }, true);
        }
    }
}
