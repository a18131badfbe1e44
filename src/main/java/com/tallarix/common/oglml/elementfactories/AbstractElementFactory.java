/*
 * Builds Swing behaviour from the attributes of an XML element and is shared by concrete element
 * factories: GPI listeners, style client properties, container borders, id registration, context
 * menus, lasso selection and optional scroll wrapping. Attribute values are resolved through
 * BasicIDFixer.fix with the context before they are compared or used. Shared state lives in the
 * IStyledElementContext: lasso listeners, the HttpFetchTimeout hint, the id registry and the
 * cleanup list. applyContainerAttributes can replace the component with a scrolling wrapper, so
 * callers must add the returned component, not the one they passed in.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.ISelfScrollHandler;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptUtils;
import com.tallarix.common.oglml.ogscript.OGScriptElementFactory;
import com.tallarix.common.oglml.ogscript.OGScriptTaskQueue;
import com.tallarix.common.oglml.ogscript.StandardMouseHandlers;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.smartgpi.GPIEvent;
import com.tallarix.common.oglml.smartgpi.GPIListener;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.XMLUtils;
import com.tallarix.swingbean.PageScrollingViewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no fields. Every helper works only from its arguments and from the context it is given, so
 * one instance can serve many elements.
 */
public abstract class AbstractElementFactory implements IStyledElementFactory {
    /**
     * Adds no members. It gives the anonymous listener in addGPIListener a type that is both a GPI
     * listener and closeable.
     */
    public interface CloseableGPIListener extends com.tallarix.common.oglml.utils.CloseableGPIListener {
        	
	}

	/**
	 * Sets up gpi for components.
	 */
	public void addGPIListener(final JComponent component, Element element,
			final IStyledElementContext context) {
		// Nothing happens unless the element has a gpi attribute. The optional display name comes
		// from gpiname, then from name, and otherwise stays null.
		if (element.hasAttribute("gpi")) {
			String gpiName = null;
			if (element.hasAttribute("gpiname"))
				gpiName = BasicIDFixer.fix(element.getAttribute("gpiname"),
						context);
			else if (element.hasAttribute("name"))
				gpiName = BasicIDFixer.fix(element.getAttribute("name"),
						context);
			String gpi = BasicIDFixer.fix(element.getAttribute("gpi"), context);
			// A gpi that resolves to null or to whitespace returns here, before any task queue or
			// service lookup is made.
			if ((gpi == null) || (gpi.trim().isEmpty()))
				return;
			gpi = gpi.trim();
			// The trimmed key is captured once, so close() removes the listener under exactly the
			// key it was added with.
			final String fGPI = gpi;
			// The queue holds the component's script tasks. If it or the local GPI service is
			// null, no listener is registered.
			final OGScriptTaskQueue taskQueue = OGScriptTaskQueue
					.createQueueAndAddTask(component, context, null);

			final GPIService service = OGScriptElementFactory
					.getLocalGPIService(context, true);
			if (service != null && taskQueue != null) {

				CloseableGPIListener listener = new CloseableGPIListener() {

					@Override
					public void gpiNotify(GPIEvent e) {
						// Each notification runs the queued tasks with the context and the
						// triggering event.
						taskQueue.executeTasks(context, e);
					}

					@Override
					public void close() {
						service.removeGPIListener(fGPI, this);
					}
				};

				service.addGPIListener(fGPI, gpiName, listener);
				// The context receives the listener for cleanup. Its close() unregisters it from
				// the same service instance it was added to.
				context.addElementToCleanUp(listener);

			}
		}
	}

	/**
	 * Links comp to the xml element it came from, also grabbing some information
	 * about widget styles and attaching them.
	 * 
	 * @param element
	 * @param context
	 * @param comps 
	 */
	public void fixComponentStyle(final Element element,
			final IStyledElementContext context, Component[] comps) {
		// A null array is ignored. Every component in the array is linked to the same element and
		// context.
		if (comps == null)
			return;
		for (Component comp : comps) {
			fixComponentStyle(element, context, comp);
		}
	}

	/**
	 * Links comp to the xml element it came from, also grabbing some information
	 * about widget styles and attaching them.
	 * 
	 * @param element
	 * @param context
	 * @param comp 
	 */
	public void fixComponentStyle(final Element element,
			final IStyledElementContext context, Component comp) {
		{
			if (comp instanceof JComponent) {
				// Only the first context is recorded, so a component styled again from a nested
				// context keeps its original populatedContext.
				if (((JComponent) comp).getClientProperty("populatedContext") == null)
					((JComponent) comp).putClientProperty("populatedContext",
							context);
				// The element link is skipped when the context marks itself as a widget root
				// container with Boolean.TRUE.
				if (!Boolean.TRUE.equals(context
						.getAttribute("WidgetRootContainer")))
					((JComponent) comp).putClientProperty("XMLElement", element);
			}
			// Any Component is accepted here; only a JComponent receives the style properties below.
			Component internal = comp;
			// A scroll pane is unwrapped so even and odd row styles land on the viewed component.
			// The plain style below still goes to the outer component.
			if (internal instanceof JScrollPane)
				internal = ((JScrollPane) internal).getViewport().getView();
			if (internal instanceof JComponent && element != null
					&& element.hasAttribute("evenstyle")) {
				((JComponent) internal).putClientProperty("evenStyle",
						BasicIDFixer.fix(element.getAttribute("evenstyle"),
								context));
			}
			if (internal instanceof JComponent && element != null
					&& element.hasAttribute("oddstyle")) {
				((JComponent) internal).putClientProperty("oddStyle",
						BasicIDFixer.fix(element.getAttribute("oddstyle"),
								context));
			}
			if (comp != null && element != null && element.hasAttribute("style")) {
				final String style = BasicIDFixer.fix(
						element.getAttribute("style"), context);

				// The resolved style is wrapped in angle brackets before formatting. For example,
				// style "bold" is passed as "<bold>".
				context.getControlFormatter().formatControl(
						"<" + style + ">", comp);
			}
		}

	}

	/**
	 * Applies the container attributes to each of the components.
	 * 
	 * @param element
	 * @param context
	 * @param comps components added
	 * @return the array with each entry replaced by its (possibly wrapped)
	 *         component
	 */
	protected Component[] applyContainerAttributes(final Element element,
			final IStyledElementContext context, Component[] comps) {
		// The array is changed in place: each slot receives the possibly wrapped component, and
		// the same array is returned. A null array gives null.
		if (comps == null)
			return null;
		for (int i = 0; i < comps.length; i++)
			comps[i] = applyContainerAttributes(element, context, comps[i]);
		return comps;
	}

	/**
	 * Looks for the lasso attribute on element. If set and comp is a
	 * container, comp becomes the lasso container and the lasso listeners are
	 * stored in the context; otherwise an existing lasso adapter from the
	 * context is added to comp as MouseListener and MouseMotionListener.
	 * 
	 * @param element
	 * @param context
	 * @param comp
	 */
	protected void checkLasso(final Element element,
			final IStyledElementContext context, Component comp) {
		// Lasso support is installed only on a Container whose resolved lasso attribute is exactly
		// "true". A missing attribute reads as an empty string under DOM rules.
		if ((comp instanceof Container)
				&& ("true".equals(BasicIDFixer.fix(
						element.getAttribute("lasso"), context)))) {
			final Container c = (Container) comp;
			// The lasso works as a small state machine. A press records the start point, the first
			// drag installs the glass pane, later drags resize the box and update membership, and
			// a release restores the old glass pane.
			final MouseAdapter ma = new MouseAdapter() {
				private BasicStroke dashed = null;
				private Collection<JComponent> lassoOverComps;
				private boolean dragInProgress = false;
				private Point boxStart;
				private Point boxStop;
				private Rectangle boundingBox = null;
				private Component oldGlass = null;
				// Used as the root pane's glass pane during a drag. It draws the dashed green box
				// only while a drag is in progress and both corners and the box are known.
				private JPanel lassoPanel = new JPanel() {
					private static final long serialVersionUID = -3277162388373633455L;

					/**
					 * @param g
					 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
					 */
					@Override
					protected void paintComponent(Graphics g) {
						super.paintComponent(g);
						if ((boxStart != null) && (boxStop != null)
								&& (boundingBox != null) && (dragInProgress)) {
							// The dashed stroke is created on the first paint that draws a box and
							// reused afterwards.
							if (dashed == null)
								dashed = new BasicStroke(
										1.0f,
										BasicStroke.CAP_BUTT,
										BasicStroke.JOIN_MITER,
										10.0f,
										new float[] { 5.0f },
										0.0f /* dash phase */);
							((Graphics2D) g).setStroke(dashed);
							g.setColor(Color.GREEN);
							g.drawRect(boundingBox.x, boundingBox.y,
									boundingBox.width, boundingBox.height);
						}
					}

				};

				// Walks the current members and drops each one whose centre has left the box,
				// running its onlassoout script with this event.
				private void removeMissing(
						MouseEvent e) {
					if (lassoOverComps == null || lassoOverComps.isEmpty())
						return;
					Rectangle bounds = new Rectangle();
					for (Iterator<JComponent> it = lassoOverComps.iterator(); it
							.hasNext();) {
						Component comp = it.next();
						bounds = comp.getBounds(bounds);
						bounds = SwingUtilities.convertRectangle(comp
								.getParent(), bounds, lassoPanel);
						// A component stays lassoed while its centre lies inside the box, the
						// same test addNew uses to admit it.
						if (!boundingBox.contains(bounds.getCenterX(),
								bounds.getCenterY())) {

							it.remove();
							Object obj = ((JComponent) comp)
									.getClientProperty("onlassoout");
							if (obj instanceof ScriptRunnable) {
								((ScriptRunnable) obj).event = e;
								((ScriptRunnable) obj).component = comp;
								((ScriptRunnable) obj).run();
							}
						}
					}
				}

				// Depth-first search over visible descendants of start. It admits components whose
				// centre lies in the box and fires onlassoover for them.
				private void addNew(Container start,
						boolean autoAdd, MouseEvent e) {
					Rectangle bounds = new Rectangle();
					for (Component comp : start.getComponents()) {
						// Components that are not showing are skipped together with their whole
						// subtree.
						if (comp.isShowing()) {
							bounds = comp.getBounds(bounds);
							bounds = SwingUtilities.convertRectangle(comp
									.getParent(), bounds, lassoPanel);
							// Bounds are converted into lassoPanel coordinates before the centre
							// test. For example, bounds (10,10,20,20) have centre (20,20), which
							// falls inside a box spanning (0,0) to (30,30).
							if (boundingBox.contains(bounds.getCenterX(),
									bounds.getCenterY())) {
								// A component that is already a member is not re-entered, and its
								// descendants are not searched again on this drag.
								if (!lassoOverComps.contains(comp)) {
									if (comp instanceof JComponent) {
										Object obj = ((JComponent) comp)
												.getClientProperty("onlassoover");
										if (obj instanceof ScriptRunnable) {
											((ScriptRunnable) obj).event = e;
											((ScriptRunnable) obj).component = comp;
											((ScriptRunnable) obj).run();
											// Membership is recorded only when the component
											// carries an onlassoover runnable, so only those
											// components can later receive onlassoout.
											lassoOverComps
													.add((JComponent) comp);
										}
									}
									if (comp instanceof Container)
										addNew((Container) comp,
												true, e);
								}
							} else {
								// Containers outside the box are still searched, because a child
								// can lie inside the box even when its parent's centre does not.
								if (comp instanceof Container)
									addNew((Container) comp,
											false, e);
							}
						}
					}
				}

				@Override
				public void mousePressed(MouseEvent e) {
					// The start point is kept in root pane coordinates. These match the glass pane
					// coordinates because the glass pane fills the root pane.
					JRootPane jrp = SwingUtilities.getRootPane(c);
					if (jrp != null)
						boxStart = SwingUtilities.convertPoint(e.getComponent(),
								e.getPoint(), jrp);

				}

				@Override
				public void mouseReleased(MouseEvent e) {
					// Glass pane restoration and set reset happen only after a real drag.
					// onlassostop runs on every release, including a plain click.
					if (dragInProgress) {
						dragInProgress = false;
						lassoOverComps = null;
						JRootPane jrp = SwingUtilities.getRootPane(c);
						if ((jrp != null) && (jrp.getGlassPane() == lassoPanel)
								&& (oldGlass != null)) {
							jrp.setGlassPane(oldGlass);
							oldGlass.setVisible(false);
						}
					}
					if (c instanceof JComponent) {
						Object obj = ((JComponent) c)
								.getClientProperty("onlassostop");
						if (obj instanceof ScriptRunnable) {
							((ScriptRunnable) obj).event = e;
							((ScriptRunnable) obj).component = c;
							((ScriptRunnable) obj).run();
						}
					}
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					// The drag flag is set before any check. A veto from onlassostart below clears
					// it again so that release does not restore a glass pane that was never
					// swapped.
					dragInProgress = true;
					JRootPane jrp = SwingUtilities.getRootPane(c);
					if (jrp == null)
						return;
					// The glass pane is already installed, so this is a continuing drag.
					if ((jrp.getGlassPane() == lassoPanel)
							&& (lassoPanel.isVisible())) {
						lassoPanel.setSize(jrp.getSize());
						boxStop = SwingUtilities.convertPoint(e.getComponent(),
								e.getPoint(), lassoPanel);
						// A Rectangle built from a Point has zero size, and add stretches it to
						// cover both corners. For example, start (50,40) and stop (20,60) give
						// x=20, y=40, width=30, height=20.
						boundingBox = new Rectangle(boxStart);
						boundingBox.add(boxStop);
						// Leavers are removed before new members are added, so one drag step can
						// fire both onlassoout and onlassoover events.
						removeMissing(e);
						addNew(c, false, e);
						lassoPanel.repaint();
					} else {
						if (c instanceof JComponent) {
							Object obj = ((JComponent) c)
									.getClientProperty("onlassostart");
							if (obj instanceof ScriptRunnable) {
								((ScriptRunnable) obj).event = e;
								((ScriptRunnable) obj).component = c;
								// A script result of Boolean.FALSE cancels the lasso before the
								// glass pane is touched.
								if (Boolean.FALSE.equals(((ScriptRunnable) obj)
										.run())) {
									dragInProgress = false;
									return;
								}
							}
						}
						// The current glass pane is saved so mouseReleased can put it back.
						this.oldGlass = jrp.getGlassPane();
						jrp.setGlassPane(lassoPanel);
						lassoPanel.setSize(jrp.getSize());
						boxStop = boxStart;
						boundingBox = new Rectangle(boxStart);
						lassoPanel.setVisible(true);
						// Each lasso starts with a fresh set, which keeps the order in which
						// members were admitted.
						lassoOverComps = new LinkedHashSet<JComponent>();
					}
				}
			};
			// The same adapter serves both press/release and drag events on the container.
			c.addMouseListener(ma);
			c.addMouseMotionListener(ma);
			context
					.putAttribute(
							IStyledElementContext.AttributeScope.SCOPE_LOCAL,
							"lasso-container",
							c);
			context
					.putAttribute(
							IStyledElementContext.AttributeScope.SCOPE_LOCAL,
							"lasso-listener",
							ma);
			// The forwarding adapter converts events from any source component into the
			// container's coordinates, so drags that start on children drive the same lasso state.
			context
					.putAttribute(
							IStyledElementContext.AttributeScope.SCOPE_LOCAL,
							"lasso-adapter",
							new MouseAdapter() {
								@Override
								public void mousePressed(MouseEvent e) {
									ma
											.mousePressed(SwingUtilities
													.convertMouseEvent(
															e.getComponent(),
															e, c));
								}

								@Override
								public void mouseReleased(MouseEvent e) {
									ma
											.mouseReleased(SwingUtilities
													.convertMouseEvent(
															e.getComponent(),
															e, c));
								}

								@Override
								public void mouseDragged(MouseEvent e) {
									ma
											.mouseDragged(SwingUtilities
													.convertMouseEvent(
															e.getComponent(),
															e, c));
								}
							});
		} else if (context
					.getAttribute(
							"lasso-adapter") instanceof MouseAdapter) {
			MouseAdapter adapt = (MouseAdapter) context
					.getAttribute("lasso-adapter");
			comp.addMouseListener(adapt);
			comp.addMouseMotionListener(adapt);

		}
	}

	/**
	 * Creates a JPopupMenu (or a JMenu if topLevel is false). A sub menu named
	 * by its @name attribute is added for every contextmenu child, every
	 * "task" child becomes an item with the @name that runs its script, and
	 * every separator child gets a separator in that menu.
	 * 
	 * @param e
	 *            contextmenu
	 * @param context
	 * @param comp
	 *            component to execute scripts on
	 * @param topLevel
	 * @return a JPopupMenu or JMenu (and its subelements)
	 */
	protected Object createPopupMenu(final Element e,
			final IStyledElementContext context, final Component comp,
			boolean topLevel) {
		// Exactly one of jpm and jmen is non-null, chosen by topLevel. Items and separators go to
		// whichever exists.
		final NodeList tasks = e.getChildNodes();
		final JPopupMenu jpm = topLevel ? new JPopupMenu() : null;
		final JMenu jmen = topLevel ? null : new JMenu();
		for (int j = 0; j < tasks.getLength(); j++) {
			Node n = tasks.item(j);
			// Text, comment and other non-element children are skipped. Tags other than task,
			// contextmenu and separator are ignored.
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element task = (Element) tasks.item(j);
			String name = BasicIDFixer.fix(task.getAttribute("name"),
					context);
			if ("task".equals(task.getTagName())) {
				// The task's text content is the script. If no runnable can be created from it, no
				// menu item is added.
				String script = XMLUtils.getSimpleTextContent(task);
				final ScriptRunnable sr = StandardMouseHandlers
						.createRunnable(context, comp, script, null,
								name);
				if (sr != null) {
					final JMenuItem jmi = new JMenuItem(name);
					jmi.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							sr.run();
						}
					});
					if (jpm != null)
						jpm.add(jmi);
					else
						jmen.add(jmi);
				}
			} else if ("contextmenu".equals(task.getTagName())) {
				// The recursive call passes topLevel false, so it returns a JMenu. The child's
				// resolved name becomes the submenu label.
				JMenu subMenu = (JMenu) createPopupMenu(
						task, context, comp, false);
				subMenu.setText(name);
				if (subMenu != null) {
					if (jpm != null)
						jpm.add(subMenu);
					else
						jmen.add(subMenu);
				}

			} else if ("separator".equals(task.getTagName())) {
				if (jpm != null)
					jpm.addSeparator();
				else
					jmen.addSeparator();
			}

		}
		if (jpm != null)
			return jpm;
		return jmen;
	}

	/**
	 * Adds any additional containertype based attributes to the component as
	 * well as some onmouse handlers, click handlers, etc.
	 * 
	 * @param element
	 * @param context
	 * @param comp
	 * @return comp, or a scrolling wrapper around it
	 */
	protected Component applyContainerAttributes(final Element element,
			final IStyledElementContext context, Component comp) {
		if (comp == null)
			return null;
		// Each element's attributes are applied to its component once, whichever factory comes
		// first.
		if ((comp instanceof JComponent) && (((JComponent) comp).getClientProperty("containerAttributesElement") == element))
			return comp;
		// Script event handlers are attached first, to the unwrapped component.
		OGScriptElementFactory.addEvents(context, element, comp);
		String panelType = element.getAttribute("containertype");
		if (panelType == null)
			panelType = "";
		// Unknown or empty containertype values leave the component's look unchanged.
		if ("bottom".equals(panelType)) {
			if (comp instanceof JComponent)
				((JComponent) comp).setOpaque(true);
			UIUtils.formatBottomJPanel(comp);
		} else if ("inset".equals(panelType)) {
			if (comp instanceof JComponent)
				((JComponent) comp).setOpaque(true);
			UIUtils.formatInsetJPanel(comp);
		} else if ("etched".equals(panelType)) {
			if (comp instanceof JComponent)
				((JComponent) comp).setBorder(BorderFactory
						.createEtchedBorder());
		} else if ("raised".equals(panelType)) {
			if (comp instanceof JComponent)
				((JComponent) comp).setBorder(BorderFactory
						.createBevelBorder(BevelBorder.RAISED));
		} else if ("lowered".equals(panelType)) {
			// "lowered" prefers a look-and-feel inset border from UIManager and falls back to a
			// lowered bevel.
			Object obj = UIManager.get("JPanel.insetBorder");
			if ((obj instanceof Border)) {
				if (comp instanceof JComponent)
					((JComponent) comp).setBorder((Border) obj);
			} else if (comp instanceof JComponent)
				((JComponent) comp).setBorder(BorderFactory
						.createBevelBorder(BevelBorder.LOWERED));
		} else if ("tabpage".equals(panelType)) {
			UIUtils.formatTabPage(comp);
		}

		String fixedID = BasicIDFixer.fix(element.getAttribute("id"), context);

		if ((fixedID != null) && (!fixedID.isEmpty())) {
			if (comp instanceof JComponent) {
				// An existing id client property is not overwritten. When skipid equals the
				// resolved id, the id is not registered with the context below.
				if (((JComponent) comp).getClientProperty("id") == null)
					((JComponent) comp).putClientProperty("id", fixedID);
				Object skipID = ((JComponent) comp)
						.getClientProperty("skipid");
				if ((skipID != null) && (fixedID.equals(skipID))) {
					fixedID = null;
				}
			}
		}

		final String id = fixedID;

		if (id != null && id.trim().length() > 0) {
			final Component realComp = comp;
			// The id is registered while the component has a top-level ancestor and unregistered
			// when it loses one. The reallyAdded flag keeps puts and removes paired across
			// repeated parent changes.
			comp.addHierarchyListener(new HierarchyListener() {

				boolean reallyAdded = false;

				@Override
				public void hierarchyChanged(HierarchyEvent e) {
					if (((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0)
							&& (e.getChanged() instanceof JComponent)) {
						if (((JComponent) e.getChanged())
								.getTopLevelAncestor() != null) {
							if (!reallyAdded) {
								reallyAdded = true;
								context.putElementById(id, realComp);
							}
						} else {
							if (reallyAdded) {
								reallyAdded = false;
								context.removeElementById(id, realComp);
							}

						}
					}

				}
			});
		}

		if (element.hasAttribute("imageload")) {
			final String imLoad = BasicIDFixer.fix(element
					.getAttribute("imageload"), context);
			// The HttpFetchTimeout hint is set in local scope: "no-wait" stays "no-wait", "short"
			// becomes "true", and any other present value becomes "false".
			if ("no-wait".equals(imLoad))
				context.putAttribute(
						IStyledElementContext.AttributeScope.SCOPE_LOCAL,
						"HttpFetchTimeout", "no-wait");
			else if ("short".equals(imLoad))
				context.putAttribute(
						IStyledElementContext.AttributeScope.SCOPE_LOCAL,
						"HttpFetchTimeout", "true");
			else
				context.putAttribute(
						IStyledElementContext.AttributeScope.SCOPE_LOCAL,
						"HttpFetchTimeout", "false");
		}

		// The popup listener goes on the view inside a scroll pane, so right-clicks on the content
		// open the menu. Each contextmenu child adds its own listener.
		if ("true".equals(element.getAttribute("hascontextmenu"))) {
			Component contextComp = comp;
			if (contextComp instanceof JScrollPane) {
				contextComp = ((JScrollPane) contextComp).getViewport()
						.getView();
			}

			final NodeList children = element.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node n = children.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element e = (Element) n;
				if ("contextmenu".equals(e.getTagName())) {
					final JPopupMenu jpm = (JPopupMenu) createPopupMenu(
							e, context, contextComp, true);
					if (jpm != null) {
						contextComp.addMouseListener(new MouseAdapter() {
							@Override
							public void mousePressed(MouseEvent e) {
								// The popup trigger is checked on both press and release, because
								// Swing reports it on press on some platforms and on release on
								// others.
								if (e.isPopupTrigger())
									jpm.show(e.getComponent(), e.getX(), e
											.getY());
							}

							@Override
							public void mouseReleased(MouseEvent e) {
								if (e.isPopupTrigger())
									jpm.show(e.getComponent(), e.getX(), e
											.getY());
							}
						});

					}
				}
			}
		}

		/* do this last! */
		if ((("true".equals(element.getAttribute("scroll")))
				|| ("vertical".equals(element.getAttribute("scroll")))
				|| ("horizontal".equals(element.getAttribute("scroll")))
				|| ("always".equals(element.getAttribute("scroll"))))
				&& (!(comp instanceof JScrollPane))
				&& (!(comp instanceof ScrollPane))
				&& (!(comp instanceof ISelfScrollHandler))) {
			// Width and height count only when they are all digits. For example, "120" gives 120,
			// while "120px" or an empty value keeps -1, which becomes a minimum of 0 below.
			int tmpWidth = -1;
			int tmpHeight = -1;
			String val = element.getAttribute("width");
			if ((val != null) && (val.matches("\\d+")))
				tmpWidth = StringParseUtils.parseIntSafe(val);
			val = element.getAttribute("height");
			if ((val != null) && (val.matches("\\d+")))
				tmpHeight = StringParseUtils.parseIntSafe(val);
			final int minWidthOverride = tmpWidth;
			final int minHeightOverride = tmpHeight;
			final String scrolling = element.getAttribute("scroll");
			Border compBorder = null;
			// The component's border moves to the scroll pane unless it contains a Synth border.
			// In that case the component keeps it and the scroll pane gets an empty border.
			if (comp instanceof JComponent) {
				compBorder = ((JComponent) comp).getBorder();
				if (!UIUtils.containsSynthBorder(compBorder))
					((JComponent) comp).setBorder(BorderFactory
							.createEmptyBorder());
				else
					compBorder = null;
			}
			// On touch UIs a page-scrolling viewer replaces the scroll pane. "true" enables both
			// axes, and only "always" passes false for the hide flag.
			if (UIUtils.isTouchUI()) {
				boolean horizontal = false;
				boolean vertical = false;
				boolean hide = true;
				if ("vertical".equals(scrolling)) {
					vertical = true;
				} else if ("horizontal".equals(scrolling)) {
					horizontal = true;
				} else if ("always".equals(scrolling)) {
					horizontal = true;
					vertical = true;
					hide = false;
				} else {
					horizontal = true;
					vertical = true;
					hide = true;
				}
				comp = new PageScrollingViewer(comp, vertical, horizontal, hide);
			} else {
				comp = new JScrollPane(comp) {
					private Dimension oldPrefSize = null;

					private static final long serialVersionUID = -8602424479394952293L;

					@Override
					public Dimension getPreferredSize() {
						// The preferred size is the viewport's preferred size plus any visible
						// scroll bars and the viewport border insets. For example, a 200x100 view
						// with a visible 15-pixel vertical bar and the empty viewport border gives
						// 215x100.
						Dimension dim = getViewport().getPreferredSize();
						Dimension newDim = new Dimension(dim);
						JScrollBar bar = getHorizontalScrollBar();
						if ((bar != null) && (bar.isVisible()))
							newDim.height += bar.getHeight();

						bar = getVerticalScrollBar();
						if ((bar != null) && (bar.isVisible()))
							newDim.width += bar.getWidth();
						Insets borderInsets = (getViewportBorder())
								.getBorderInsets(getViewport());
						newDim.width += borderInsets.left + borderInsets.right;
						newDim.height += borderInsets.top + borderInsets.bottom;
						if ((getParent() instanceof JComponent)
								&& (!newDim.equals(oldPrefSize))) {
							oldPrefSize = newDim;
						}
						return newDim;
					}

					/*
					 * (non-Javadoc)
					 * 
					 * @see javax.swing.JScrollPane#getMinimumSize()
					 */
					@Override
					public Dimension getMinimumSize() {
						// With one axis locked, the pane keeps its preferred extent on that axis,
						// so it never shrinks below its content where no scroll bar can appear.
						Dimension minSize = super.getMinimumSize();
						if ("vertical".equals(scrolling)) {
							Dimension prefSize = getPreferredSize();
							return new Dimension(prefSize.width, minSize.height);
						} else if ("horizontal".equals(scrolling)) {
							Dimension prefSize = getPreferredSize();
							return new Dimension(minSize.width, prefSize.height);
						}
						return minSize;
					};
				};
				((JScrollPane) comp).setOpaque(false);
				((JScrollPane) comp).getViewport().setOpaque(false);
				((JScrollPane) comp).setViewportBorder(BorderFactory
						.createEmptyBorder());
				if (compBorder != null)
					((JScrollPane) comp).setBorder(compBorder);
				else
					((JScrollPane) comp).setBorder(BorderFactory
							.createEmptyBorder());
				// Scroll value "true" keeps JScrollPane's default as-needed policies.
				if ("vertical".equals(scrolling))
					((JScrollPane) comp)
							.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				else if ("horizontal".equals(scrolling))
					((JScrollPane) comp)
							.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
				else if ("always".equals(scrolling)) {
					((JScrollPane) comp)
							.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
					((JScrollPane) comp)
							.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				}
				// The numeric width and height become the wrapper's minimum size, with missing
				// values clamped to 0.
				comp.setMinimumSize(new Dimension(Math.max(minWidthOverride, 0),
						Math.max(minHeightOverride, 0)));
			}
		}
		// && binds tighter than ||. Touch-sized bars apply when touch is "true", or when the
		// context sets TouchHint to Boolean.TRUE and touch is not "false". Any JScrollPane
		// qualifies, including one passed in directly.
		if (((comp instanceof JScrollPane))
				&& (("true".equals(element.getAttribute("touch")))
						|| (Boolean.TRUE.equals(context
								.getAttribute("TouchHint")))
						&& (!"false".equals(element.getAttribute("touch"))))) {
			((JScrollPane) comp).getHorizontalScrollBar().setPreferredSize(
					new Dimension(10, 30));
			((JScrollPane) comp).getVerticalScrollBar().setPreferredSize(
					new Dimension(30, 10));
		}
		// When the dashbug system property is "true", a red line is drawn outside the existing
		// border of every component that passes through here.
		if ("true".equals(System.getProperty("dashbug"))) {
			if (comp instanceof JComponent)
				((JComponent) comp).setBorder(new CompoundBorder(
						(BorderFactory.createLineBorder(Color.RED))
								, ((JComponent) comp).getBorder()));
		}
		// The marker is stored on the returned component, which may be the wrapper rather than the
		// original.
		if (comp instanceof JComponent)
			((JComponent) comp).putClientProperty("containerAttributesElement", element);

		return comp;
	}

	/**
	 * Collects the "config" children of element into a map. The @key
	 * attribute is used as the map key, the text content as the value.
	 * Entries with an empty key or empty content are skipped.
	 * 
	 * @param element
	 * @param context
	 * @return map, or null if no entries found
	 */
	public static Map<String, String> getConfigMap(Element element,
			IStyledElementContext context) {
		// Only direct children named config are read. A later entry with the same key replaces an
		// earlier one, and the map is created only when the first usable entry is found.
		NodeList childNodes = element.getChildNodes();
		final int childLen = childNodes.getLength();
		Map<String, String> configOptions = null;
		String content, key;
		Node child;
		for (int ii = 0; ii < childLen; ii++) {
			child = childNodes.item(ii);
			if ((child instanceof Element)
					&& "config".equals(((Element) child).getTagName())) {
				key = BasicIDFixer.fix(((Element) child).getAttribute("key"),
						context);
				if (key == null || key.isEmpty())
					continue;
				content = BasicIDFixer.fix(XMLUtils
						.getSimpleTextContent((Element) child), context);
				if (content == null || content.isEmpty())
					continue;
				if (configOptions == null)
					configOptions = new HashMap<String, String>();
				configOptions.put(key, content);
			}
		}
		return configOptions;
	}

	/**
	 * Logs the exception together with the element that caused it and
	 * returns a red label describing both.
	 * 
	 * @param element
	 * @param context
	 * @param ex
	 * @return label showing the element and the exception
	 */
	public static JLabel displayBadValueException(final Element element,
			final IStyledElementContext context, Exception ex) {
		// Rebuilds the element as a single self-closing tag from its attribute list. An editlock
		// value is replaced by asterisks so it never reaches the log or the label.
		StringBuffer badValue = new StringBuffer("<" + element.getTagName());
		NamedNodeMap nnm = element.getAttributes();
		for (int i = 0; i < nnm.getLength(); i++) {
			badValue.append(" ");
			badValue.append(nnm.item(i).getNodeName());
			badValue.append("=\"");
			if ("editlock".equals(nnm.item(i).getNodeName()))
				badValue.append("**********");
			else
				badValue.append(nnm.item(i).getTextContent());
			badValue.append("\"");
		}
		badValue.append("/>");

		// The exception goes to the script utilities' debug output with its stack trace when they
		// are present in the context, and to standard error otherwise.
		IOGScriptUtils utils = (IOGScriptUtils) context
				.getAttribute("OGScriptUtils");

		if (utils != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			utils.debug("Exception loading: " + badValue.toString() + "\n"
					+ sw.getBuffer().toString());
		} else
			ex.printStackTrace();
		JLabel label = new JLabel(badValue + "\n" + ex.toString());
		label.setToolTipText(label.getText());
		label.setForeground(Color.RED);
		// These are the same client properties fixComponentStyle sets, so the error label stays
		// linked to its element and context like a normal widget.
		label.putClientProperty("XMLElement", element);
		label.putClientProperty("populatedContext", context);
		return label;
	}
}
