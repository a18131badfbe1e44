/*
 * Loads an icon for a Swing component on a SwingWorker and applies it according to the formatter
 * prefix. The icon can become the component's icon, its rollover icons, or one of the drag,
 * background, mask, overlay or alternate client properties, which also trigger a repaint.
 * formatControl strips the prefix, starts an ImageSwingWorker that calls the subclass's getIcon,
 * and may block briefly for the result. A component keeps one registered worker per prefix in a
 * client property, and a new format for that prefix closes the old worker. A worker applies its
 * icon only while it is still the registered one.
 */
package com.tallarix.common.oglml.format;

import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.ContextComponentUtils;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingWorker;

/***
 * Abstract Icon Sub Formatter
 * <p>
 * Abstract icon sub formatter 
 *
 */
abstract public class AbstractIconSubFormatter implements ISubFormatter {

	// Property for specifying buttons that are iconized
	public static final String PROP_ICON_DEFINED = "iconDefined";
	// Drag icon property
	public static final String PROP_DRAG_ICON = "dragIcon";
	// Image for the background
	public static final String PROP_BG_IMAGE = "bgImage";
	// Image to be used as a mask for transparency
	public static final String PROP_MASK_IMAGE = "maskImage";
	// Image to be overlayed
	public static final String PROP_OVERLAY_IMAGE = "overlayImage";
	// Alternate Image
	public static final String PROP_ALTERNATE_IMAGE = "altImage";
	// Fill for the background
	public static final String PROP_BG_FILL = "bgFill";
	// Anchor for the background
	public static final String PROP_BG_ANCHOR = "bgAnchor";

	/**
	 * Formats controls
	 * 
	 * @param ownerFormatter the owner (handles image resolution)
	 * @param prefix         the prefix used to identify this formatting type
	 * @param cmd            the command for this formatter
	 * @param control        the control to format
	 * 
	 */
	@Override
	public void formatControl(final ControlFormatter ownerFormatter, String prefix, String cmd,
			final Component control) {
		if (cmd != null && control != null) {
			final boolean[] waitAndCancel = { false };
			// A prefix starting with "h" needs both rollover setters; any other prefix needs
			// setIcon. When they are missing the result is null, and then only the property-style
			// prefixes tested next are processed; anything else is ignored.
			Method[] methods = lookForIconMethod(control, prefix.startsWith("h"));
			if ((methods != null)
					|| (prefix.startsWith("d")
							|| prefix.startsWith("bg")
							|| prefix.startsWith("overlay")
							|| prefix.startsWith("mask")
							|| prefix.startsWith("alt"))) {
				try {
					IStyledElementContext context = ownerFormatter.getContext();
					long waitTime = 1000;
					if(control instanceof JComponent) {
						// Cancel any existing swing worker
						Object obj = ((JComponent)control).getClientProperty(prefix + "iconSwingWorker");
						if(obj instanceof ImageSwingWorker) {
							((ImageSwingWorker)obj).close();
						}
						// Check whether to wait for the fetch and cancel it on timeout
						waitAndCancel[0] = Boolean.TRUE.equals(((JComponent)control).getClientProperty("Icon.waitAndCancel"));
					}
					final String finalCmd = cmd.substring(prefix.length());
					final ImageSwingWorker sw = new ImageSwingWorker(prefix, finalCmd, methods, control,
							ownerFormatter);
					sw.execute();
					// On the normal path thumbnails are not waited for: a waitTime of -1 skips the
					// blocking get.
					if (finalCmd.startsWith("thumb:") && waitAndCancel[0] == false) {
						waitTime = -1;
					}
					// The window's HttpFetchTimeout attribute adjusts the default 1000 ms wait:
					// "no-wait" skips waiting and "true" cuts it to 10 ms. If the wait times out,
					// the worker keeps running and applies the icon itself later. The catch below
					// then sets the attribute to "true", so later formats in that window wait only
					// 10 ms.
					if(waitAndCancel[0] == false) {
						if (context != null) {
							Object noWait = context.getAttribute("HttpFetchTimeout");
							if ("no-wait".equals(noWait)) {
								waitTime = -1;
							} else if ("true".equals(noWait)) {
								waitTime = 10;
							}
						}
						// If > 0, then we wait a little for the worker to complete
						if(waitTime > 0) {
							sw.get(waitTime, TimeUnit.MILLISECONDS);
						}
					} else {
						// Wait, then cancel if not done in time
						try {
							// Thumbnails also get the full wait time here before any cancel.
							sw.get(waitTime, TimeUnit.MILLISECONDS);
						} catch(java.util.concurrent.TimeoutException e) {
							// Cancel the image fetch -- never display a partial image
							sw.cancel(true);
						}
						// Run done inline
						sw.done();
					}
				} catch (IllegalArgumentException e1) {
					
				} catch (InterruptedException e) {
					
				} catch (ExecutionException e) {
					
				} catch (java.util.concurrent.TimeoutException e) {
					// Only the normal path reaches this catch, because the wait-and-cancel path
					// handles its own timeout.
					IStyledElementContext context = ownerFormatter.getContext();
					if (context != null) {
						context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, "HttpFetchTimeout", "true");
					}
				}
			}
		}
	}

	// sub classes have their own implementation
	abstract protected Icon getIcon(ControlFormatter ownerFormatter, ICacheableInfoFactory cache, String placeName)
			throws IllegalArgumentException;

	/**
	 * Installs the listener once per component, tracked through the "HoverMouseListener" property.
	 * The unchecked cast means the caller must pass a JComponent.
	 */
	protected void installHoverListener(final Component component) {
		Object obj = ((JComponent) component).getClientProperty("HoverMouseListener");
		if (obj instanceof MouseListener == false) {
			final MouseListener mListen = new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					Icon[] icon = findHoverIcons(component);
					if (icon != null) {
						for (Icon ico : icon) {
							if (ico != null && ico instanceof ImageIcon) {
								((ImageIcon) ico).getImage().flush();
							}
						}
					}
					// After flushing, which makes the rollover images reload on their next paint,
					// the listener removes itself once the component has neither rollover icon.
					if (icon == null || (icon[0] == null && icon[1] == null)) {
						component.removeMouseListener(this);
						((JComponent) component).putClientProperty("HoverMouseListener", null);
					}
				}
			};
			((JComponent) component).putClientProperty("HoverMouseListener", mListen);
			component.addMouseListener(mListen);
		}
	}

	/**
	 * Returns a two-slot array holding the rollover icon, then the rollover-selected icon; a slot
	 * stays null when its getter returns no Icon. Returns null when either getter is missing or a
	 * reflective call fails.
	 */
	protected Icon[] findHoverIcons(Component component) {
		if (component == null)
			return null;
		try {
			Icon[] icos = new Icon[2];
			Method[] methods = new Method[] { component.getClass().getMethod("getRolloverIcon"),
					component.getClass().getMethod("getRolloverSelectedIcon") };
			if (methods[0] != null) {
				Object obj = methods[0].invoke(component);
				if (obj instanceof Icon) {
					icos[0] = (Icon) obj;
				}
			}
			if (methods[1] != null) {
				Object obj = methods[1].invoke(component);
				if (obj instanceof Icon) {
					icos[1] = (Icon) obj;
				}
			}
			return icos;
		} catch (SecurityException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		} catch(IllegalAccessException e) {
			return null;
		} catch(IllegalArgumentException e) {
			return null;
		} catch(InvocationTargetException e) {
			return null;
		}
	}

	protected Method[] lookForIconMethod(Component component, boolean hover) {
		if (component == null)
			return null;
		try {
			if (!hover) {
				return new Method[] { component.getClass().getMethod("setIcon", Icon.class) };
			} else {
				return new Method[] { component.getClass().getMethod("setRolloverIcon", Icon.class),
						component.getClass().getMethod("setRolloverSelectedIcon", Icon.class) };
			}
		} catch (SecurityException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Carries one fetch for one component and prefix. Because it implements IMustBeClosed, it is
	 * registered for component cleanup, and closing it cancels it if still running.
	 */
	protected class ImageSwingWorker extends SwingWorker<Icon, Icon> implements IMustBeClosed {

		private Component component;
		private ControlFormatter ownerFormatter;
		private Method[] methods;
		private String prefix;
		private String finalCmd;
		private boolean doneRun = false;

		public ImageSwingWorker(String prefix, String finalCmd, Method[] methods, Component component,
				ControlFormatter ownerFormatter) {
			this.methods = methods;
			this.finalCmd = finalCmd;
			this.component = component;
			this.ownerFormatter = ownerFormatter;
			this.prefix = prefix;
			// Store so a later format with the same prefix can cancel this worker
			if(component instanceof JComponent) {
				((JComponent)component).putClientProperty(prefix + "iconSwingWorker", this);
			}
			ContextComponentUtils.addExtraElementToCleanUp(component, this);
		}
		
		@Override
		public void close() {
			internalClose();
		}
		
		/**
		 * Returns true only when this worker was still the one stored under its prefix, and then
		 * clears that slot. In every case it leaves the cleanup list and cancels itself if
		 * unfinished.
		 */
		private boolean internalClose() {
			boolean ret = false;
			if(component instanceof JComponent) {
				Object sw = ((JComponent)component).getClientProperty(prefix + "iconSwingWorker");
				if(sw == this) {
					ret = true;
					((JComponent)component).putClientProperty(prefix + "iconSwingWorker", null);
				}
			}
			ContextComponentUtils.removeExtraElementToCleanUp(component, this);
			if(!isDone() && !isCancelled()) {
				cancel(true);
			}
			return ret;
		}
		
		/**
		 * This will be run on the UI thread
		 */
		@Override
		public void done() {
			// done can run twice: inline from the wait-and-cancel path, and again when the
			// SwingWorker finishes on its own. The flag turns the second call into a no-op.
			if(doneRun) {
				return;
			}
			doneRun = true;
			// False means a newer worker for the same prefix replaced this one, so this icon is
			// dropped.
			if(internalClose() == false) {
				return;
			}

			if (isCancelled()) {
				return;
			}
			try {
				Icon icon = get();
				// Prefixes are matched by their leading text in this order. Any prefix not caught
				// here, icon or hover, goes to the final branch and is applied through the
				// reflective setters.
				if (prefix.startsWith("d")) {
					if (component instanceof JComponent) {
						((JComponent) component).putClientProperty(PROP_DRAG_ICON, icon);
					}
				} else if (prefix.startsWith("bg")) {
					if (component instanceof JComponent) {
						((JComponent) component).putClientProperty(PROP_BG_IMAGE, icon);
						((JComponent) component).repaint();
					}
				} else if (prefix.startsWith("mask")) {
					if (component instanceof JComponent) {
						((JComponent) component).putClientProperty(PROP_MASK_IMAGE, icon);
						((JComponent) component).repaint();
					}
				} else if (prefix.startsWith("overlay")) {
					if (component instanceof JComponent) {
						((JComponent) component).putClientProperty(PROP_OVERLAY_IMAGE, icon);
						((JComponent) component).repaint();
					}
				} else if (prefix.startsWith("alt")) {
					if (component instanceof JComponent) {
						((JComponent) component).putClientProperty(
								PROP_ALTERNATE_IMAGE, icon);
						((JComponent) component).repaint();
					}
				} else {
					if (component instanceof JComponent && !prefix.startsWith("h")) {
						((JComponent) component).putClientProperty(PROP_ICON_DEFINED, Boolean.TRUE);
					} else if (component instanceof JComponent && prefix.startsWith("h")) {
						installHoverListener(component);
					}
					// Set the icon on the component
					for (Method method : methods) {
						if (method != null) {
							try {
								method.invoke(component, icon);
							} catch (IllegalArgumentException e) {
							} catch (IllegalAccessException e) {
							} catch (InvocationTargetException e) {
							}
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

		/**
		 * This will be run on a worker thread
		 */
		@Override
		public Icon doInBackground() throws Exception {
			Icon icon = null;
			// An exception thrown by getIcon comes back out of get as an ExecutionException.
			icon = getIcon(ownerFormatter, ownerFormatter.getCache(), this.finalCmd);
			return icon;
		}


	} // class ImageSwingWorker
}
