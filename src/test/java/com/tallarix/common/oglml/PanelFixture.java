package com.tallarix.common.oglml;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Opens a layout in the root container as the viewer joins it, shows it in a frame and closes
 * both afterwards.
 */
public final class PanelFixture implements AutoCloseable {

	public final OGLMLContainer container;

	private final JFrame frame = new JFrame();

	private PanelFixture(String location) throws Exception {
		container = OGLMLViewer.createContainer(location);
		onEdt(() -> {
			container.load();
			frame.setContentPane(container);
			frame.setSize(600, 400);
			frame.setVisible(true);
			return null;
		});
		onEdt(() -> null);
	}

	/** Opens a layout file or URL, as the viewer's argument. */
	public static PanelFixture open(String location) throws Exception {
		return new PanelFixture(location);
	}

	/** Opens a layout kept beside the test class in src/test/resources. */
	public static PanelFixture open(Class<?> testClass, String resource) throws Exception {
		return new PanelFixture(testClass.getResource(resource).toExternalForm());
	}

	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception ex) {
				failure.set(ex);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/** Waits up to five seconds for the condition, checked on the Swing thread. */
	public static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!onEdt(condition::getAsBoolean)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	/** The first component registered under the id. */
	public Component byId(String id) {
		Collection<Object> found = container.getContext().getElementsById(id);
		assertNotNull(found, "no element " + id);
		for (Object obj : found)
			if (obj instanceof Component)
				return (Component) obj;
		return null;
	}

	/** Presses and releases the mouse on a component, as a user's click. */
	public static void click(Component comp) throws Exception {
		onEdt(() -> {
			long now = System.currentTimeMillis();
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				comp.dispatchEvent(new MouseEvent(comp, id, now, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	@Override
	public void close() throws Exception {
		onEdt(() -> {
			container.close();
			frame.dispose();
			return null;
		});
	}
}
