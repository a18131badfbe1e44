/*
 * Tests the shared DebugReporterFactory: a listener set on it receives messages, and setting null
 * brings back a default listener, which repeated gets return as one instance.
 */
package com.tallarix.common.oglml.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class DebugReporterFactoryTest {

	@Test
	public void messagesGoToTheListenerSetAndBackToTheDefault() {
		DebugReporterFactory factory = DebugReporterFactory.getShared();
		List<String> messages = new ArrayList<String>();
		IDebugMessageListener mine = messages::add;
		try {
			factory.setDebugMessageListener(mine);
			factory.getDebugMessageListener().reportMessage("to mine");
			assertEquals(List.of("to mine"), messages);
		} finally {
			// The factory is shared, so the test's listener is removed even when an assertion
			// fails.
			factory.setDebugMessageListener(null);
		}
		IDebugMessageListener standard = factory.getDebugMessageListener();
		assertNotSame(mine, standard);
		assertSame(standard, factory.getDebugMessageListener());
	}
}
