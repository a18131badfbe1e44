/*
 * Runs script callbacks asynchronously through a named queue thread and gives code on that thread
 * some blocking helpers: a work queue, a wait/release signal, a conditional lock and a keyed
 * object store. It registers itself with the context for cleanup and under its name. close undoes
 * both, stops the queue and wakes blocked waiters. getWork, waitForRelease, takeLock and
 * waitOnLock return at once unless called on the queue thread.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.connection.util.BlockingQueueImpl;
import com.tallarix.common.connection.util.IPeriodicRunnable;
import com.tallarix.common.connection.util.PeriodicQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.IMustBeClosed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ExecutorThread implements IMustBeClosed {

	protected IStyledElementContext<?> context;	
	private PeriodicQueueThread asyncExecThreads = null;
	private String name;
	private volatile boolean closed = false;
	/**
	 * Monitor for waitForRelease and release; notifications are not stored, so only a thread
	 * already waiting is woken.
	 */
	private Object mutex = new Object();
	private BlockingQueueImpl<Object> workQueue = new BlockingQueueImpl<Object>();

	private Map<String, Object> objects = new ConcurrentHashMap<String, Object>();

	
	/**
	 * Token that releaseLock must match to unlock.
	 */
	private volatile Object lockCondition;

	private AtomicReference<Boolean> lockState = new AtomicReference<Boolean>(Boolean.FALSE);

	public ExecutorThread(String name,IStyledElementContext<?> context){
		this.name = name;
		this.context = context;
		this.asyncExecThreads = new PeriodicQueueThread(new QueueThread(name+" Thread",1, true));
		context.addElementToCleanUp(this);
		context.putElementById(name, this);
	}
	
	public void asyncExec(final Object callback) {
		asyncExec(callback, 0);
	}

	/**
	 * A positive delay becomes an absolute due time in milliseconds; zero or less passes 0. Calls
	 * after close are dropped.
	 */
	public void asyncExec(final Object callback, long delay) {
		if(closed) return;
		asyncExecThreads.invokeLater(new IPeriodicRunnable() {

			ScriptableObject scope = null;

			@Override
			public long run() {
				executeCallback(context, callback);

				return -1;
			}



		}, (delay > 0) ? System.currentTimeMillis() + delay : 0);
	}
	
	/**
	 * Only Rhino Function callbacks run; anything else is ignored. Each call enters a Rhino
	 * Context, which must be exited on the same thread, hence the finally. Each call also gets a
	 * fresh SimpleSubScope.
	 */
	protected void executeCallback(IStyledElementContext<?> context,Object callback){
		if (callback instanceof Function) {
			Function function = (Function) callback;
			Context cx = Context.enter();
			ScriptableObject scope = new SimpleSubScope(context);

			// Java strings, numbers and booleans returned to the script arrive as script
			// primitives rather than wrapped Java objects.
			cx.getWrapFactory().setJavaPrimitiveWrap(false);

			try {
				function.call(cx, scope, null, new Object[] {});
			} catch (StackOverflowError e) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(outputStream);
				e.printStackTrace(ps);

				// Finds the name under which the function is stored in its parent scope, matching
				// by identity; if several names match, the last wins.
				String functionName = null;
				Scriptable parentScope = function.getParentScope();
				for (Object propertyId : parentScope.getIds()) {
					if (parentScope.get(propertyId.toString(), parentScope) == callback) {
						functionName = propertyId.toString();
					}
				}

				Object source = null;
				// With a name, the logged source comes from evaluating name.toSource(); otherwise
				// the callback itself is logged.
				if (functionName != null) {

					source = cx.evaluateString(function, functionName + ".toSource();", "", 1, null);
				} else {
					source = callback;
				}

				debug("STACK OVERFLOW IN : " + source + "\n\n" + outputStream.toString());

				throw e;
			} finally {
				Context.exit();
			}

		}
	}
	
	public boolean isInAsyncExec() {
		return asyncExecThreads.isInQueueThread();
	}

	/**
	 * Does nothing when str is null or the context has no "OGScriptUtils" attribute.
	 */
	public void debug(String str) {
		if (str != null) {
			IOGScriptUtils utils = (IOGScriptUtils) context.getAttribute("OGScriptUtils");
			if (utils != null)
				utils.debug(str);
		}
	}

	
	public int getWorkSize() { return workQueue.size(); }

	/**
	 * Returns null when closed, when called off the queue thread or when interrupted.
	 */
	public Object getWork(int timeout) {
		if (closed || !asyncExecThreads.isInQueueThread()) return null;
		try {
			return workQueue.get(timeout);
		} catch (InterruptedException e) {
			return null;
		}
	}
	
	public Object getWork() {
		if (closed || !asyncExecThreads.isInQueueThread()) return null;
		try {
			return workQueue.get();
		} catch (InterruptedException e) {
			return null;
		}
	}
	
	public void clearWork() { workQueue.clear(); }
	
	public void putWork(Object work) {
		workQueue.put(work);
	}
	
	public void release() {
		synchronized (mutex) {
			mutex.notifyAll();
		}
	}

	public void waitForRelease() {
		waitForRelease(0);
	}

	public void waitForRelease(long time) {
		if (!asyncExecThreads.isInQueueThread()) return;
		synchronized (mutex) {
			// Checked inside the monitor, so a close either happened earlier and returns here, or
			// its notify arrives after the wait starts. A time of zero or less waits until release
			// or close.
			if (closed) return;
			try {
				if (time > 0)
					mutex.wait(time);
				else
					mutex.wait();
			} catch (InterruptedException e) {

			}
		}
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	@Override
	public void close() {
		// Set first, so asyncExec, getWork and waitOnLock stop accepting calls while shutdown
		// proceeds.
		closed = true;
		context.removeElementToCleanUp(this);
		context.removeElementById(name, this);
		workQueue.close();
		synchronized(this){
			if (asyncExecThreads != null) {
				asyncExecThreads.close();
			}
		}
		// Wakes a queue thread blocked in waitForRelease or waitOnLock so it can finish.
		synchronized (mutex) {
			mutex.notifyAll();
		}
		synchronized (lockState) {
			lockState.notifyAll();
		}
		objects.clear();
	}


	public Object getObject(String id) {
		if (isClosed()) return null;
		if(id == null) return null;
		return objects.get(id);
	}

	/**
	 * Null ids and calls after close are ignored; a null object makes ConcurrentHashMap throw
	 * NullPointerException.
	 */
	public void putObject(String id, Object object) {
		if(id == null || isClosed()) return;
		objects.put(id, object);
	}
	
	
	public void takeLock() {
		takeLock(Boolean.TRUE);
	}
	
	
	/**
	 * Example: takeLock("load") followed by releaseLock("load") unlocks and returns true, while
	 * releaseLock() returns false because its token is Boolean.TRUE.
	 */
	public void takeLock(Object condition) {
		if (!asyncExecThreads.isInQueueThread()) return;
		synchronized (lockState) {
			lockCondition = condition;
			lockState.set(Boolean.TRUE);
		}
	}
	
	public void waitOnLock() {
		waitOnLock(0);
	}
	
	/**
	 * Returns true at once if unlocked, and false when called off the queue thread or after close.
	 * Otherwise it blocks until releaseLock, close or the timeout, then reports whether the lock
	 * is free.
	 */
	public boolean waitOnLock(int timeout) {
		if (!asyncExecThreads.isInQueueThread() || isClosed()) return false;
		synchronized (lockState) {
			long time = System.currentTimeMillis();
			if (Boolean.FALSE.equals(lockState.get())) return true;
			try {
				if (timeout > 0) {
					long timeoutTime = time + timeout;
					while (!isClosed() && timeout > 0 && Boolean.TRUE.equals(lockState.get())) {
						lockState.wait(timeout);
						if (System.currentTimeMillis() >= timeoutTime) break;
						timeout = (int) (System.currentTimeMillis() - timeoutTime);
					}
					return Boolean.FALSE.equals(lockState.get());
				} else {
					while (!isClosed() && Boolean.TRUE.equals(lockState.get())) {
						lockState.wait();
					}
					return Boolean.FALSE.equals(lockState.get());
				}
			} catch (InterruptedException e) {
				return Boolean.FALSE.equals(lockState.get());
			}
		}
		
	}
	
	public boolean isLocked() {
		return Boolean.TRUE.equals(lockState.get());
	}
	
	public boolean releaseLock() {
		return releaseLock(Boolean.TRUE);
	}

	/**
	 * May be called from any thread; it wakes all lock waiters only when condition equals the
	 * token given to takeLock.
	 */
	public boolean releaseLock(Object condition) {
		synchronized (lockState) {
			if (condition != null && condition.equals(lockCondition)) {
				lockState.set(Boolean.FALSE);
				lockState.notifyAll();
				return true;
			} else {
				return false;
			}
		}
	}


	
}
