/*
 * Sends text commands to a host and port through CambotSender and reports the outcome to an
 * optional script callback. Host, port and a send queue are kept as window-scope attributes of the
 * context, so every instance on the same context shares them. Each send first moves onto the queue
 * thread, then parses the reply and calls the callback on the UI thread.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

import java.io.OutputStream;
import java.io.Writer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

public class RobotCommands
{
    /*
     * Thread saved in context attribute when used by script
     */
    public static final String PROP_ROBO_TALK_THREAD = "Robots.QueueThread";
    /**
     * Stored either as an Integer through setPort or as text that getPort parses.
     */
    public static final String PROP_ROBO_TALK_PORT = "Robots.Port";
    public static final String PROP_ROBO_TALK_HOST = "Robots.Host";
    private   IStyledElementContext context;


    public RobotCommands(IStyledElementContext context)
    {
        this.context = context;
    }

    /**
     * An Integer is returned as is, text such as "5000" is parsed, and an unset or other value
     * gives -1.
     */
    public int getPort()
    {
        Object port = context.getAttribute(PROP_ROBO_TALK_PORT);
        if (port instanceof Integer)
            return ((Integer)port).intValue();
        if (port instanceof CharSequence)
        {
            return StringParseUtils.parseInt(port.toString());
        }
        return -1;
    }

    public void setPort(int port)
    {
        context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, PROP_ROBO_TALK_PORT, Integer.valueOf(port));
    }

    /**
     * Returns the toString of whatever is stored, or null when unset.
     */
    public String getHost()
    {
        Object host = context.getAttribute(PROP_ROBO_TALK_HOST);
        if (host != null)
            return host.toString();
        return null;
    }

    public void setHost(String host)
    {
        context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, PROP_ROBO_TALK_HOST, host);
    }


    /**
     * Created on first use and stored in window scope, so later calls on this context reuse the
     * same queue thread.
     */
    protected IQueueThread getQueueThread()
    {
        Object queue = context.getAttribute(PROP_ROBO_TALK_THREAD);
        if (!(queue instanceof IQueueThread))
        {
            queue = new QueueThread("Async OGScript Post Thread", 1, true);
            context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, PROP_ROBO_TALK_THREAD, queue);
        }
        return (IQueueThread)queue;

    }

    public void sendCambot(String message)
    {
        sendCambot(getHost(), getPort(), message);
    }

    public void sendCambot(String message, Function callback)
    {
        sendCambot(getHost(), getPort(), message, callback);
    }

    public void sendCambot(final String host, final int port, final String data)
    {
        sendCambot(host, port, data, null);
    }

    public void sendCambot(final String host, final int port, final String data, final Function callback)
    {
        Exception exception = null;
        boolean success = false;
        Writer writer = null;
        OutputStream os = null;
        String[] result = null;
        CambotSender sender = null;
        final IQueueThread thread = getQueueThread();
        if (thread != null)
        {
            // Off the queue thread, the same call is re-posted there and this one returns at once,
            // so the send and callback happen only in the queued call.
            if (!thread.isInQueueThread())
            {
                thread.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sendCambot(host, port, data, callback);
                    }
                });
                return;
            }
            try
            {
                sender = new CambotSender(host, port);
                String resultStr = sender.sendCommand(data);
                // A reply starting "NG" fails and leaves result null; otherwise "OK" and the
                // character after it are stripped, e.g. "OK 12 34" gives ["12","34"] and a bare
                // "OK" gives [""].
                success = !resultStr.startsWith("NG");
                if (success)
                {
                    if (resultStr.startsWith("OK"))
                    {
                        if (resultStr.length() > 3)
                            resultStr = resultStr.substring(3);
                        else
                            resultStr = "";
                    }
                    result = resultStr.split("\\s+");
                }
            }
            catch (Exception ex)
            {
                // A failure leaves success false and passes the exception message as the only
                // result entry.
                exception = ex;
                result = new String[]{ex.getMessage()};
            }
            finally
            {
                try
                {
                    if (writer != null)
                        writer.close();
                }
                catch (Exception ignore) {}
                try
                {
                    if (os != null)
                        os.close();
                }
                catch (Exception ignore) {}
                // The sender is closed whether the send succeeded or threw.
                if (sender != null)
                    sender.close();
            }
        }
        else
            result = new String[]{"Unable to queue command for sending"};

        // Final copies so the callback runnable can capture the outcome.
        final String[] fResult = result;
        final Exception fException = exception;
        final Boolean fSuccess = success;

        if (callback != null)
        {
            // The callback receives success, the original data, the result array (null after an
            // "NG" reply) and any exception, on the UI thread.
            context.runInUIThread(new Runnable()
            {
                private ScriptableObject scope = null;

                @Override
                public void run()
                {
                    Context cx = Context.enter();
                    if (scope == null)
                        scope = new SimpleSubScope(context);

                    // Java strings and numbers reach the callback as JavaScript primitives, not
                    // wrapped Java objects.
                    cx.getWrapFactory().setJavaPrimitiveWrap(false);
                    try {
                        callback.call(cx, scope, null, new Object[]{fSuccess, data, fResult, fException});
                    }
                    finally
                    {
                        Context.exit();
                    }
                }
            }, true);
        }
    }

    @Override
    public String toString()
    {
        // Gives scripts a short readable name, e.g. "RobotCommands".
        return getClass().getSimpleName();
    }
}
