/*
 * An OGLMLContainer whose descriptor supplier yields a NullLayoutDescriptor, of type TYPE_NONE,
 * fails load with an IOException, builds no components and can still be closed; every container
 * call runs on the Swing thread.
 */
package com.tallarix.common.oglml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

public class NullLayoutDescriptorTest {

	@Test
	public void aContainerGivenTheNullDescriptorReportsThatNoLayoutWasRead() throws Exception {
		assertEquals(ILayoutDescriptor.TYPE_NONE, new NullLayoutDescriptor().getType());
		OGLMLContainer container = PanelFixture.onEdt(() -> new OGLMLContainer(() -> new NullLayoutDescriptor()));
		// onEdt rethrows the exception caught on the Swing thread, so assertThrows sees the one
		// thrown by load.
		IOException ex = assertThrows(IOException.class, () -> PanelFixture.onEdt(() -> {
			container.load();
			return null;
		}));
		assertEquals("No layout could be read", ex.getMessage());
		assertEquals(0, container.getComponentCount());
		PanelFixture.onEdt(() -> {
			container.close();
			return null;
		});
	}
}
