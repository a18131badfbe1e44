package com.tallarix.common.oglml;

import com.tallarix.common.oglml.context.ContextFactoryRegistry;
import com.tallarix.common.oglml.context.IContextAttributes;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.context.SubContextFactory;
import com.tallarix.common.oglml.ogscript.IOGScriptUtils;
import com.tallarix.common.oglml.ogscript.OGScriptElementFactory;
import com.tallarix.common.oglml.system.DBSystemFactory;
import com.tallarix.common.oglml.system.InMemorySystem;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a layout file or URL in a window. It does the host's part: it registers the stand-ins for
 * the host's system and device contexts and hands the root context what a host hands in.
 */
public class OGLMLViewer
{
	private static final Logger logger = LoggerFactory.getLogger(OGLMLViewer.class);

	/** The device context type that layouts (and the PSD converter) name. */
	public static final String DEVICE_CONTEXT_TYPE = "opengear";

	/**
	 * Creates the root container for a layout, joined as the viewer joins it; load() builds it.
	 * @param location a file path or URL, optionally with "#id"
	 */
	public static OGLMLContainer createContainer(String location)
	{
		// Both registrations are made on every call, before the layout is read.
		ContextFactoryRegistry.getDefault().registerFactory(Component.class, DEVICE_CONTEXT_TYPE, new SubContextFactory());
		DBSystemFactory.registerSystem(new InMemorySystem());

		// A location without ":/" is taken as a file path. The part before '#' is made absolute
		// and turned into a file URI, and the "#id" is added back after it. For example,
		// "panel.grid#main" becomes the URI of panel.grid in the working directory followed by
		// "#main".
		if (location.indexOf(":/") < 0)
		{
			int idIndex = location.indexOf('#');
			String path = idIndex < 0 ? location : location.substring(0, idIndex);
			location = new File(path).getAbsoluteFile().toURI().toString() + (idIndex < 0 ? "" : location.substring(idIndex));
		}
		OGLMLContainer container = new OGLMLContainer(new URLLayoutDescriptorReader(location, null));
		container.getContext().putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, IContextAttributes.KEY_OGSCRIPT_UTILS, new IOGScriptUtils()
		{
			public void debug(String str)
			{
				System.out.println(str);
			}

			public String getCurrentUser()
			{
				return System.getProperty("user.name");
			}
		});
		return container;
	}

	public static void main(final String[] args) throws UnsupportedLookAndFeelException
	{
		// Exactly one argument is accepted; otherwise the usage line is printed and the JVM exits
		// with status 1.
		if (args.length != 1)
		{
			System.err.println("Usage: OGLMLViewer <layout file or URL>");
			System.exit(1);
		}
		// as a host installs its own look and feel before it builds a panel
		UIManager.setLookAndFeel(new HostLookAndFeel());
		// The frame and container are created and loaded on the event dispatch thread.
		SwingUtilities.invokeLater(() -> {
			final JFrame frame = new JFrame(args[0]);
			final OGLMLContainer container = createContainer(args[0]);
			// A script's exit request only disposes the frame; windowClosed then closes the
			// container and ends the JVM.
			container.getContext().putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, IContextAttributes.KEY_EXIT_MANAGER, (IExitManager) () -> {
				frame.dispose();
				return true;
			});
			// DISPOSE_ON_CLOSE makes windowClosed fire, so the close button and a script exit end
			// in the same path.
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosed(WindowEvent e)
				{
					container.close();
					System.exit(0);
				}
			});
			frame.setContentPane(container);
			// containers fill in later on the Swing thread, so the window is sized once they have
			OGScriptElementFactory.addOnLoad(container.getContext(), () -> {
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			});
			try
			{
				// Any failure, whether reading or building, is logged and ends the JVM with status
				// 1.
				container.load();
			}
			catch (Exception ex)
			{
				logger.error("Unable to show " + args[0], ex);
				System.exit(1);
			}
		});
	}
}
