/*
 * Tests BlockingQueueImpl's two ways of ending a wait. A timed get gives null once its time runs
 * out, and then returns an item put before it. close wakes a thread blocked in an untimed get,
 * which then returns null instead of an item.
 */
package com.tallarix.common.connection.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class BlockingQueueImplTest {

	@Test
	public void timedGetReturnsNullOnTimeOut() throws Exception {
		BlockingQueueImpl<String> queue = new BlockingQueueImpl<String>();
		long start = System.currentTimeMillis();
		assertNull(queue.get(100));
		// The floor is 90 rather than 100 ms to allow for timer granularity.
		assertTrue(System.currentTimeMillis() - start >= 90);

		queue.put("work");
		assertEquals("work", queue.get(100));
	}

	@Test
	public void closeReleasesABlockedGet() throws Exception {
		BlockingQueueImpl<String> queue = new BlockingQueueImpl<String>();
		CompletableFuture<String> result = CompletableFuture.supplyAsync(() -> {
			try {
				return queue.get();
			} catch (InterruptedException e) {
				return "interrupted";
			}
		});
		// The pause lets the async task reach the blocking get before close is called.
		Thread.sleep(100);
		queue.close();
		assertNull(result.get(5, TimeUnit.SECONDS));
	}
}
