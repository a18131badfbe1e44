package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.SwingUtilities;

/** Work Queue for OGLMLContainer related activities - used to avoid the container being locked on Swing's EDT for a long time
 * 
 *
 */
public class OGLMLContainerWorkQueue implements Runnable {
	/** The number of UIs events (work items) allowed per queue invocation */
	private static final int EVENTS_PER_INVOCATION = 25;
	
	/** Check if work blocks its build
	 * 
	 * @param ctx The context
	 * @return true if the "waitToLoad" attribute is "true"
	 */
	public static boolean isBlockingBuild(ISimpleContext ctx) {
		if("true".equals(ctx.getAttribute("waitToLoad")))
			return true;
		return false;
	}
	
	/** pause other execution
	 * 
	 * @param context The control context
	 */
	public static void pauseExecution(IStyledElementContext<?> context) {
		getQueue(context).pauseExecution();
	}
	/** resume other execution
	 * 
	 * @param context The control context
	 */
	public static void resumeExecution(IStyledElementContext<?> context) {
		getQueue(context).resumeExecution();
	}
	
	/** check if there is work pending
	 * @return true if work is pending
	 */
	public boolean hasWorkRemaining() {
		if(workCollection.size()>0) {
			return true;
		} else {
			return false;
		}		
	}

	/** Add work to the end of the queue of the context
	 * 
	 * @param context The context
	 * @param work The work unit
	 * @param force true to queue even if the context is closed
	 */
	public static void invokeLast(IStyledElementContext<?> context, OGLMLWork work, boolean force) {
		if(!force && context.isClosed())
			return;
		getQueue(context).queueWork(work);
	}
	
	/** Add work to the end of the queue of the context, unless the context is closed
	 * 
	 * @param context The context
	 * @param work The work unit
	 */
	public static void invokeLast(IStyledElementContext<?> context, OGLMLWork work) {
		invokeLast(context, work, false);
	}
	
	/** Add work to the front of the queue of the context, unless the context is closed
	 * 
	 * @param context The context
	 * @param work The work unit
	 */
	public static void invokeFirst(IStyledElementContext<?> context, OGLMLWork work) {
		invokeFirst(context, work, false);
	}
	
	/** Add work to the front of the queue of the context
	 * 
	 * @param context The context
	 * @param work The work unit
	 * @param force true to queue even if the context is closed
	 */
	public static void invokeFirst(IStyledElementContext<?> context, OGLMLWork work, boolean force) {
		if(!force && context.isClosed())
			return;
		getQueue(context).pushWork(work);
	}
	
	/** Abstract OGLML work
	 * 
	 */
	public static abstract class OGLMLWork implements Runnable {

		/** Cancel flag */
		private volatile boolean canceled;
		/** State data */
		private Map<String,Object> stateData = new HashMap<String,Object>();
		
		/** Cancel this job 
		 * 
		 */
		public void cancel() {
			this.canceled = true;
		}
		
		/** Return whether canceled
		 * 
		 * @return true if canceled
		 */
		public boolean isCanceled() {
			return canceled;
		}
		
		/** Put the given object in the state data under the given key
		 * 
		 * @param key The key
		 * @param value The new value, or null for a remove
		 */
		public void putStateData(String key, Object value) {
			if(value==null) {
				stateData.remove(key);
			} else {
				stateData.put(key, value);
			}
		}
		
		/** Get the given object from the state data 
		 * 
		 * @param key The key
		 * @return The state data object
		 */
		public Object getStateData(String key) {
			return stateData.get(key);
		}
	}
	
	/** Attribute key under which the queue is stored in the root context */
	private static final String KEY_OGLML_WORK_QUEUE = OGLMLContainerWorkQueue.class.getName()+".WorkQueue";
	/** Attribute key used to flag that work from the queue is being run */
	private static final String KEY_IS_IN_OGLML_WORK_QUEUE = OGLMLContainerWorkQueue.class.getName()+".IsInWorkQueue";
	
	/** Get either an existing queue associated with this context/window or create a new one
	 * 
	 * @param context The context
	 * @return The queue
	 */
	public static OGLMLContainerWorkQueue getQueue(IStyledElementContext<?> context) {
		// One queue is shared per root context; a context without one makes the queue and stores
		// it on its root, so child contexts reach the same queue through parent lookup.
		Object queue = context.getAttribute(KEY_OGLML_WORK_QUEUE);
		if(queue instanceof OGLMLContainerWorkQueue==false) {
			context = context.getRootContext();
			queue = new OGLMLContainerWorkQueue(context);
			context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, KEY_OGLML_WORK_QUEUE, queue);
		}
		return (OGLMLContainerWorkQueue) queue;
	}

	/** Check if the context is currently running work from the UI work queue
	 * 
	 * @param ctx The context
	 * @return true if running queued work
	 */
	public static boolean isInOGLMLWorkQueue(ISimpleContext ctx) {
		return Boolean.TRUE.equals(ctx.getAttribute(KEY_IS_IN_OGLML_WORK_QUEUE));
	}
	
	/** pause flag */
	private volatile boolean paused = false;
	
	/** Number of invocations remaining - invoke the work queue this number of times */
	private volatile long invocationsRemaining = 0;
	
	/** The root context */
	private IStyledElementContext<?> rootContext;
	
	/** The work collection */
	private LinkedList<OGLMLWork> workCollection = new LinkedList<OGLMLWork>();
	
	private OGLMLContainerWorkQueue(IStyledElementContext<?> rootContext) {
		super();
		this.rootContext = rootContext;
	}
	
	/** Return pause state
	 * 
	 * @return true if paused
	 */
	public boolean isPaused() {
		return paused;
	}
	
	/** Return queue size
	 * 
	 * @return the number of queued work units
	 */
	public int getQueueSize() {
		return workCollection.size();
	}
	
	/** pause other execution
	 * 
	 */
	public synchronized void pauseExecution() {
		paused = true;
	}
	/** resume other execution
	 * 
	 */
	public synchronized void resumeExecution() {
		paused = false;
		requeueInUI();
	}
	
	/** Return whether root context is closed
	 * 
	 * @return true if the root context is closed
	 */
	private boolean isRootContextClosed() {
		if(rootContext==null) return false;
		return rootContext.isClosed();
	}
	
	/** Schedule the queue to run on the UI thread if work is pending and it is not already scheduled
	 * 
	 */
	private synchronized void requeueInUI() {
		// invocationsRemaining above zero means a run is already scheduled, which keeps at most
		// one pending UI invocation per queue.
		if(paused || invocationsRemaining>0 || !hasWorkRemaining() || isRootContextClosed()) {
			return;
		}
		// The count can go negative when run is invoked more often than it was scheduled; it is
		// reset to 1 so the check above still works.
		if(invocationsRemaining<0) {
			invocationsRemaining = 1;
		} else {
			invocationsRemaining++;
		}
		
		if(rootContext!=null) {
			rootContext.runInUIThread(this);
		} else {
			SwingUtilities.invokeLater(this);
		}
	}
	
	/** Add work to a work queue
	 * 
	 * @param work The work unit
	 */
	public synchronized void queueWork(OGLMLWork work) {
		workCollection.addLast(work);
		requeueInUI();
	}
	/** Add work to the front of a work queue
	 * Work is in sequential order
	 * 
	 * @param work The work unit
	 */
	public synchronized void pushWork(OGLMLWork work) {
		workCollection.addFirst(work);
		requeueInUI();
	}

	@Override
	public void run() {
		// Decrementing first lets a requeue during this run see that this invocation is already
		// being consumed.
		synchronized(this) { --invocationsRemaining; }
		// keep track of number of UI events processed for each invocation
		// allowing other windows to catch up; they wont do anything if they're updating, but at least will eventually get run
		int count = 0;
		// At most 25 work items run per invocation, so other windows' UI events get a turn between
		// batches.
		while(!paused && !isRootContextClosed() && hasWorkRemaining() && count<EVENTS_PER_INVOCATION) {
			count++;
			OGLMLWork work = null;
			// Canceled items are discarded without counting toward the batch beyond the single
			// slot this loop iteration took.
			synchronized(this) {
				while(hasWorkRemaining() && work==null) {
					work = workCollection.removeFirst();
					if(work.isCanceled())
						work = null;
				}
			}
			if(work!=null) {
				// The in-queue flag is set only around the work itself; if the work throws, the
				// flag stays TRUE and the rest of the batch is skipped.
				if(rootContext!=null)
					rootContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, KEY_IS_IN_OGLML_WORK_QUEUE, Boolean.TRUE);
				work.run();
				if(rootContext!=null)
					rootContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, KEY_IS_IN_OGLML_WORK_QUEUE, Boolean.FALSE);
			}
		}
		
		// Leftover work reschedules the queue for another batch, unless another invocation is
		// still pending.
		if(invocationsRemaining<=0 && hasWorkRemaining())
			requeueInUI();
	}
}
