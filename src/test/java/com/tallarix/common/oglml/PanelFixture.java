package com.tallarix.common.oglml;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Opens a layout in the root container as the viewer joins it, shows it in a frame and closes
 * both afterwards.
 */
public final class PanelFixture implements AutoCloseable {

	public final OGLMLContainer container;

	private final JFrame frame = new JFrame();

	/**
	 * The container is created on the calling thread. Loading and showing it must happen on the
	 * Swing thread.
	 */
	private PanelFixture(String location) throws Exception {
		container = OGLMLViewer.createContainer(location);
		onEdt(() -> {
			container.load();
			frame.setContentPane(container);
			frame.setSize(600, 400);
			frame.setVisible(true);
			return null;
		});
		// The second empty call flushes events posted while loading and showing, so tests start
		// with a laid-out panel.
		onEdt(() -> null);
	}

	/** Opens a layout file or URL, as the viewer's argument. */
	public static PanelFixture open(String location) throws Exception {
		return new PanelFixture(location);
	}

	/** Opens a layout kept beside the test class in src/test/resources. */
	public static PanelFixture open(Class<?> testClass, String resource) throws Exception {
		// The resource is resolved relative to the test class's package. A missing resource makes
		// getResource return null, and this line then throws NullPointerException.
		return new PanelFixture(testClass.getResource(resource).toExternalForm());
	}

	/**
	 * Runs the call on the Swing thread and waits for it. Exceptions are caught there and rethrown
	 * on the caller's thread. Errors such as failed assertions are not caught; they come out of
	 * invokeAndWait wrapped in InvocationTargetException. Calling this from the Swing thread
	 * itself throws, as invokeAndWait does.
	 */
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
		// Deadline of 5000 ms, polled every 20 ms. The condition runs on the Swing thread, so it
		// sees Swing state consistently.
		long end = System.currentTimeMillis() + 5000;
		while (!onEdt(condition::getAsBoolean)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	/** The first component registered under the id. */
	public Component byId(String id) {
		// The assertion fails if the id was never registered. Null is returned if the id exists
		// but holds no Component.
		Collection<Object> found = container.getContext().getElementsById(id);
		assertNotNull(found, "no element " + id);
		for (Object obj : found)
			if (obj instanceof Component)
				return (Component) obj;
		return null;
	}

	/** Presses the button registered under the id. */
	public void press(String id) throws Exception {
		onEdt(() -> {
			((AbstractButton) byId(id)).doClick();
			return null;
		});
	}

	/** Puts a value in the root context, where the panel's scripts read it. */
	public void put(String key, Object value) {
		// Writes to the root context's local scope.
		container.getContext().putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, key, value);
	}

	/** Waits for a value the panel's scripts stored with ogscript.putObject, as text. */
	public String result(String key) throws Exception {
		// Waits until the value exists, then reads and formats it on the Swing thread.
		waitFor(() -> container.getContext().getNamedScopeAttribute("panel.objects", key) != null);
		return onEdt(() -> container.getContext().getNamedScopeAttribute("panel.objects", key).toString());
	}

	/** A port that is free on loopback at the moment. */
	public static int freePort() throws IOException {
		// Port 0 lets the system choose a port, and the backlog is 1. The port is released when
		// the socket closes, so another process could take it before the test binds it.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return probe.getLocalPort();
		}
	}

	/** Presses and releases the mouse on a component, as a user's click. */
	public static void click(Component comp) throws Exception {
		onEdt(() -> {
			long now = System.currentTimeMillis();
			// Sends press, release and click in that order at (5, 5) with button 1 and a click
			// count of 1, as a real click would.
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				comp.dispatchEvent(new MouseEvent(comp, id, now, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	@Override
	public void close() throws Exception {
		// The container is closed before its frame is disposed.
		onEdt(() -> {
			container.close();
			frame.dispose();
			return null;
		});
	}
}
