/*
 * Keeps an ordered list of script tasks for one component and runs them in sequence, where "pause"
 * tasks suspend the sequence partway. executeTasks snapshots the list into a runnable that walks
 * the snapshot, setting component, event and thisObj on each task before running it; a task can
 * ask to be removed by returning FALSE, or end the pass through its skip flag. A pause either
 * blocks the calling thread (noThread), reschedules the rest of the snapshot on the
 * PeriodicQueueThread, or uses a one-shot Swing Timer that resumes on the UI thread. close() sets
 * a flag checked before every task and wakes a blocked pause.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.connection.util.PeriodicQueueThread;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.PauseTask;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;
import com.tallarix.common.util.IClientPropertyProvider;
import com.tallarix.common.util.PropertyProviderFactory;
import com.tallarix.common.oglml.utils.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.EventObject;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

import org.w3c.dom.Element;

public class OGScriptTaskQueue<E>
{

    /**
     * Client-property key under which a component's queue is stored and found again.
     */
    public static final String PROP_TASK_QUEUE = "ogScriptTaskQueue";

    /**
     * Returns the queue only when it was newly created or task is null; an existing queue that
     * receives the task yields null. A component without a property provider gets a new, unstored
     * queue on every call.
     */
    public static <E> OGScriptTaskQueue<E> createQueueAndAddTask(E component, IStyledElementContext<E> context, Element task)
    {
        if (null == component)
            return null;

        boolean doReturn = false;
        OGScriptTaskQueue<E> queueToUse = null;

        IClientPropertyProvider provider = PropertyProviderFactory.getFor(component);

        if (provider != null)
        {
            Object taskQueue = provider.getClientProperty(PROP_TASK_QUEUE);
            if (taskQueue instanceof OGScriptTaskQueue)
                queueToUse = (OGScriptTaskQueue)taskQueue;
        } // if

        if (null == queueToUse)
        {
            doReturn = true;
            queueToUse = new OGScriptTaskQueue<E>(component);
            if (provider != null)
                provider.putClientProperty(PROP_TASK_QUEUE, queueToUse);
        }

        if (task != null)
            queueToUse.addTask(context, task);
        else
            doReturn = true;

        if (doReturn)
            return queueToUse;
        return null;
    }

    /**
     * A copy-on-write list lets tasks be added or removed while a pass walks its own snapshot.
     */
    private   Collection<ScriptRunnable<E>> tasks = new CopyOnWriteArrayList<ScriptRunnable<E>>();
    private   E                             component;
    /**
     * When null, work runs on the UI thread and pauses use a Swing Timer.
     */
    private   PeriodicQueueThread           taskRunner = null;
    /**
     * Default this object given to tasks unless a call supplies a non-null one.
     */
    private   Object                        thisObj = null;
    /**
     * Volatile because close may be called from a different thread from the one running the tasks.
     */
    private   volatile boolean              closed = false;

    public OGScriptTaskQueue(E component)
    {
        this(component, null, null);
    }


    public OGScriptTaskQueue(E component,Object thisObj, PeriodicQueueThread taskRunner)
    {
        this.component = component;
        this.thisObj = thisObj;
        this.taskRunner = taskRunner;
    }

    public boolean hasTaskRunnerThread()
    {
       if (taskRunner != null)
           return true;
        return false;
    }

    /**
     * A "pause" node whose fixed text is all digits pauses that many milliseconds under its
     * "condition" attribute, e.g. "500"; any other text, e.g. "x > 3", becomes a zero-length pause
     * whose condition is that text. Other nodes become script tasks; false means no task could be
     * created.
     */
    public boolean addTask(IStyledElementContext<E> context, Element node)
    {
        ScriptRunnable<E> createdRunnable = null;
        if ("pause".equals(node.getAttribute("tasktype")))
        {
            String pauseLength = StringFixerRegistry.getSingleton().fixID(XMLUtils.getSimpleTextContent(node), context);
            // Signs, decimals or surrounding spaces fail this test, e.g. "-5" or "1.5".
            if (pauseLength.matches("^\\d+$"))
                createdRunnable = new PauseTask<E>(StringParseUtils.parseInt(pauseLength), context, node.getAttribute("condition"));
            else
                createdRunnable = new PauseTask<E>(0, context, pauseLength);
        }
        else
        {
            createdRunnable = RunOGScriptTask.createRunnable(context, component, node.getTextContent(), null, "anonymousLabelTask");
        }
        if (createdRunnable == null)
            return false;
        addTask(createdRunnable);
        return true;
    }

    /**
     * Duplicates are allowed; the same task added twice runs twice per pass.
     */
    public boolean addTask(ScriptRunnable<E> task)
    {
        tasks.add(task);
        return true;
    }

    /**
     * Removes a task from this task queue
     */
    public void removeTask(ScriptRunnable<E> task)
    {
        tasks.remove(task);
    }

    public void executeTasks(final IStyledElementContext<E> context, final EventObject event)
    {
        executeTasks(context, event, thisObj, false);
    }

    /*
     *  After a call to close the taskqueue should not be used again
     */
    public void close()
    {
        // The flag is set before waking waiters, so a pause woken here sees closed at the next
        // loop check and stops.
        closed = true;
        synchronized (this) {
           notifyAll();
        }
    }

    public void  executeTasks(final IStyledElementContext<E> context, final EventObject event, boolean noThread)
    {
        executeTasks(context, event, thisObj, noThread);
    }

    /**
     * Does nothing for a null or closed context or a closed queue; the thisObj argument replaces a
     * task's this only when non-null.
     */
    public void executeTasks(final IStyledElementContext<E> context, final EventObject event, Object thisObj, boolean noThread)
    {
        if ((context == null) || context.isClosed() || closed)
            return;

        final Runnable taskRunnable = new Runnable()
        {
            private ScriptRunnable<E>[] taskArray;
            // Kept in the runnable so a resumed pass continues where the pause left off.
            private int startIndex ;

            {
                // Snapshot taken when the pass is created; tasks added afterwards are not run in
                // this pass.
                taskArray = tasks.toArray(new ScriptRunnable[tasks.size()]);
                startIndex = 0;
            }

            @SuppressWarnings("unchecked")
            public void run()
            {
                if (context == null || context.isClosed())
                    return;

                int i = startIndex;
                while (i < taskArray.length)
                {
                    if (context == null || context.isClosed() || closed)
                        return;

                    // Clears the skip flag before each run so a flag left by an earlier pass
                    // cannot stop this one.
                    taskArray[i].clearSkipRemainingTasks();
                    taskArray[i].component = component;
                    taskArray[i].event = event;
                    if (thisObj != null)
                        taskArray[i].thisObj = thisObj;
                    try
                    {
                        Object result;
                        if (taskArray[i] instanceof PauseTask)
                        {
                            PauseTask<E> task = (PauseTask<E>)taskArray[i];
                            // Evaluating the pause may set the skip flag, which ends the whole
                            // pass; a time of zero or less falls through to the next task.
                            int pauseTime = task.evaluatePauseTime();
                            if (task.isSkipRemainingTasks())
                                return;
                            if (pauseTime > 0)
                            {
                                if (noThread)
                                {
                                    // block the current thread for the pause, woken early by close()
                                    synchronized (OGScriptTaskQueue.this)
                                    {
                                        // wait releases the queue's monitor, so close() can
                                        // acquire it and wake this thread before the pause ends.
                                        OGScriptTaskQueue.this.wait(pauseTime);
                                    }
                                }
                                else if (taskRunner != null)
                                {
                                    // Advancing startIndex first makes the resumed pass begin just
                                    // after this pause task, at the absolute time now plus
                                    // pauseTime.
                                    startIndex ++;
                                    taskRunner.invokeLater(this, System.currentTimeMillis() + pauseTime);
                                    return;
                                }
                                else
                                {
                                    final Runnable toInvoke = this;
                                    // The timer fires on the Swing event thread and hands the same
                                    // runnable back through the context's UI thread.
                                    final Timer myTimer = new Timer(pauseTime, new ActionListener()
                                    {
                                        public void actionPerformed(ActionEvent e)
                                        {
                                            context.runInUIThread(toInvoke, true);
                                        }
                                    });
                                    startIndex ++;
                                    myTimer.setRepeats(false);
                                    myTimer.start();
                                    return;
                                }
                            }
                        }
                        else if (taskArray[i] != null)
                        {
                            result = taskArray[i].run();
                            // Removal affects only the live list; the snapshot still holds the
                            // task for the rest of this pass.
                            if (Boolean.FALSE.equals(result)) // task wants to be removed
                                tasks.remove(taskArray[i]);
                            if (taskArray[i].isSkipRemainingTasks())
                                return;
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    } catch (Exception e) {
                        // Other failures are printed and the pass moves on to the next task.
                        e.printStackTrace();
                    }
                    // i starts at startIndex and both advance together, so startIndex always
                    // points at the next task to run.
                    i++;
                    startIndex++;
                }
            }
        };


        // Runs immediately, queues on the task runner, or posts to the UI thread, matching how
        // pauses are handled.
        if (noThread)
            taskRunnable.run();
        else if (taskRunner != null)
            taskRunner.invokeLater(taskRunnable, 0);
        else
            context.runInUIThread(taskRunnable, true);
    }

    public Object getThisObj()
    {
        return thisObj;
    }

    public void setThisObj(Object thisObj)
    {
        this.thisObj = thisObj;
    }

    /**
     * Without a task runner every thread counts as the task thread.
     */
    public boolean isInTaskThread()
    {
        if (taskRunner != null)
            return taskRunner.isInQueueThread();
        return true;
    }

    /**
     * Without a task runner the runnable runs inline on the caller's thread.
     */
    public void runInTaskThread(Runnable runnable)
    {
        if (taskRunner != null)
            taskRunner.invokeLater(runnable, 0);
        else
            runnable.run();
    }

    public int size()
    {
        return tasks.size();
    }

}
