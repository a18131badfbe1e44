package com.tallarix.common.connection.util;

import java.util.LinkedList;

/**
 * A first-in first-out queue whose readers wait for work. Closing it drops the queued work and
 * releases every waiting reader with null.
 */
public class BlockingQueueImpl<E> {
	private final LinkedList<E> queue = new LinkedList<E>();
	private boolean closed = false;

	/**
	 * Adds an element and wakes the readers; ignored once closed.
	 */
	public synchronized void put(E element) {
		if (closed)
			return;
		queue.add(element);
		notifyAll();
	}

	/**
	 * Waits until there is an element.
	 *
	 * @return the first element, or null once the queue is closed
	 */
	public synchronized E get() throws InterruptedException {
		// The loop covers spurious wake-ups and another reader taking the element first.
		while (queue.isEmpty() && !closed)
			wait();
		// After close the queue has been cleared, so poll gives null.
		return queue.poll();
	}

	/**
	 * Waits at most the timeout for an element; a timeout of 0 or less waits like {@link #get()}.
	 *
	 * @return the first element, or null on time-out or once the queue is closed
	 */
	public synchronized E get(int timeout) throws InterruptedException {
		if (timeout <= 0)
			return get();

		// The deadline is fixed once, so wake-ups do not stretch the wait; a timeout of 500 waits
		// about 500 ms in all.
		long end = System.currentTimeMillis() + timeout;
		while (queue.isEmpty() && !closed) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
		return queue.poll();
	}

	public synchronized int size() {
		return queue.size();
	}

	public synchronized void clear() {
		queue.clear();
	}

	public synchronized void close() {
		closed = true;
		queue.clear();
		notifyAll();
	}
}
