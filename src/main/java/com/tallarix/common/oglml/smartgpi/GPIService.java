package com.tallarix.common.oglml.smartgpi;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.util.StringNumberComparator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class represents a simple registry for GPI events.
 * 
 *
 */
public class GPIService implements GPIListener {
	/**
	 * The global instance is built with a queue thread, so its notifications keep their order.
	 */
	private static Object mutex = new Object();
	private static GPIService single = null;
	
	public static GPIService getGlobalService() {
		if(single==null) {
			synchronized (mutex) {
				if(single==null) {
					single = new GPIService(true);
				}
			}
		}
		return single;
	}
	
	/**
	 * Copy-on-write lists let notification iterate without locking while listeners are added or
	 * removed.
	 */
	private Collection<GPIListener> listenForAll = new CopyOnWriteArrayList<GPIListener>();
	private Map<String, Collection<GPIListener> > listenForSome = new ConcurrentHashMap<String,  Collection<GPIListener> >();
	private Map<String,String> idToNameMap = new ConcurrentHashMap<String, String>();

	private IQueueThread notificationThread;

	
	/**
	 * Create a GPI service without a notification queue thread.
	 */
	public GPIService() {
		this(false);
	}
	
	/**
	 * Create a GPI service with an optional notification queue thread.
	 * If a queue thread is not used, then there is no guarantee that order
	 * will be preserved in the notifications or that the notifications
	 * will occur on the GUI thread.
	 * @param createQueueThread
	 */
	public GPIService(boolean createQueueThread) {
		this(createQueueThread?new QueueThread():null);
	}
	
	/**
	 * Create a GPI service with an optional notification queue thread.
	 * If a queue thread is not used, then there is no guarantee that order
	 * will be preserved in the notifications or that the notifications
	 * will occur on the GUI thread.
	 * @param notificationThread
	 */
	public GPIService(IQueueThread notificationThread) {
		super();
		this.notificationThread = notificationThread;
	}



	/**
	 * Get the list of all known notification keys.
	 * @return
	 */
	public String[] getNotificationKeys() {
		// A sorted snapshot of the triggers that currently have at least one specific listener.
		Collection<String> strs = listenForSome.keySet();
		String[] retStrs = strs.toArray(new String[strs.size()]);
		StringNumberComparator<String> comp = new StringNumberComparator<String>();
		Arrays.sort(retStrs, comp);
		return retStrs;
	}

	
	
	/**
	 * Return the notification queue thread.
	 * @return a queue thread for notify listeners, or null
	 */
	public IQueueThread getNotificationThread() {
		return notificationThread;
	}

	/**
	 * Set the notification queue thread.
	 * If a queue thread is not used, then there is no guarantee that order
	 * will be preserved in the notifications or that the notifications
	 * will occur on the GUI thread.
	 * 
	 * @param notificationThread
	 */
	public void setNotificationThread(IQueueThread notificationThread) {
		this.notificationThread = notificationThread;
	}

	/**
	 * Add a GPI listener for a particular GPI trigger.
	 * @param trigger
	 * @param listener
	 */
	public void addGPIListener(String trigger, GPIListener listener) {
		addGPIListener(trigger, null, listener);
	}
	/**
	 * Add a GPI listener for a particular GPI trigger with a readable name.
	 * 
	 * @param trigger
	 * @param name
	 * @param listener
	 */
	public void addGPIListener(String trigger, String name,  GPIListener listener) {
		if(name!=null && trigger!=null && !name.isEmpty()) {
			idToNameMap.put(trigger, name);
		}
		// Locked so that get-or-create here and remove-when-empty below cannot interleave.
		// Otherwise a listener could land in a list that was just dropped from the map.
		synchronized (listenForSome) {
			Collection<GPIListener> listeners = listenForSome.get(trigger);
			if(listeners==null) {
				listeners = new CopyOnWriteArrayList<GPIListener>();
				listenForSome.put(trigger, listeners);
			}
			listeners.add(listener);
		}
	}
	
	/**
	 * Remove a GPI listener for a particular GPI trigger.
	 * 
	 * @param trigger
	 * @param listener
	 */
	public void removeGPIListener(String trigger, GPIListener listener) {
		synchronized (listenForSome) {
			Collection<GPIListener> listeners = listenForSome.get(trigger);
			if(listeners!=null) {
				listeners.remove(listener);
				if(listeners.isEmpty()) {
					listenForSome.remove(trigger);
					// The readable name is dropped with the last listener. A later add needs the
					// name passed again.
					idToNameMap.remove(trigger);
				}
			}
		}
	}
	
	/**
	 * Add a GPI listener for all GPI triggers. 
	 * 
	 * @param listener
	 */
	public void addGPIListener(GPIListener listener) {
		// A listener added both here and for a trigger receives that trigger's events twice.
		listenForAll.add(listener);
	}
	
	/**
	 * Remove a GPI listener for all GPI triggers. 'Some' listeners will not be removed
	 * 
	 * @param listener
	 */
	public void removeGPIListener(GPIListener listener) {
		listenForAll.remove(listener);
	}

	/***
	 * Get the current readable name for this trigger.
	 * @param trigger
	 * @return
	 */
	public String getNameForTrigger(String trigger) {
		return idToNameMap.get(trigger);
	}
	
	/***
	 * Set the current readable name for this trigger.
	 * @param trigger
	 * @param name
	 */
	public void setNameForTrigger(String trigger, String name) {
		if(trigger!=null && name!=null && !name.isEmpty()) {
			idToNameMap.put(trigger, name);
		}
	}

	/**
	 * Notify the GPI listeners of the GPI event
	 * @param event
	 */
	protected void notifyGPIListeners(final GPIEvent event) {
		IQueueThread notificationThread = getNotificationThread();
		// Off the queue thread, the call reposts itself to the queue. The reposted call runs on
		// the queue thread, so it delivers instead of reposting again. All-trigger listeners are
		// always notified before trigger-specific ones.
		if(notificationThread!=null && !notificationThread.isInQueueThread()) {
			notificationThread.invokeLater(new Runnable(){
				@Override
				public void run() {
					notifyGPIListeners(event);
				}
			});
		}
		else {
			for(GPIListener l : listenForAll) {
				l.gpiNotify(event);
			}
			
			Collection<GPIListener> specifics = listenForSome.get(event.getTrigger());
			if(specifics!=null) {
				for(GPIListener l : specifics) {
					l.gpiNotify(event);
				}
			}
		}		
	}
	
	/**
	 * This is a convenience method for the global GPI service listener.
	 * It will notify all GPI listeners of the GPI event.
	 */
	@Override
	public void gpiNotify(GPIEvent e) {
		notifyGPIListeners(e);
	}



	

}
