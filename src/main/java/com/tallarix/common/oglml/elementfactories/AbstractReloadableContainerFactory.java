/*
 * Holds the shared build and reload logic for container element factories. getStyledElement
 * creates the container and derives a child context carrying the element's touch, widgetroot and
 * baseurl settings. It then fills the container through the subclass's populateContainer, either
 * at once or later on the Swing event thread. Deferred fills are counted in the window-scoped
 * OnLoadCount, so the last one to finish lays out the whole window. Plain Swing containers also
 * get a "rebuilder" client property. It closes the old context, builds a fresh one, repopulates
 * and restores the prior selection, and it can replace or append the element's XML content.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.IReloadAndChangeContentContainer;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.ContextFactoryRegistry;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext.AttributeScope;
import com.tallarix.common.util.ISimpleContext.FetchScope;
import com.tallarix.common.oglml.ogscript.OGScriptElementFactory;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.SelectionInfoFactory;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.common.oglml.utils.ParserWithInput;

import java.awt.Component;
import java.awt.Container;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSInput;

/** Abstract class for containers that need to reload themselves. */
public abstract class AbstractReloadableContainerFactory<CType extends Container> extends AbstractElementFactory {
	/**
	 * Clear the indicated container (hiding it if it's visible, and hiding it "from
	 * repaints" until it is shown again)
	 * 
	 * @param container
	 */
	protected void clearContainer(Container container) {
		if (container == null) {
			return;
		}

		// On systems other than Mac OS, a visible container is hidden with repaints ignored while
		// its children are removed. Every container that was visible is shown again afterwards.
		boolean wasVisible = container.isVisible();

		/*
		 * the container is not hidden on Mac OS
		 */
		if (wasVisible && (!System.getProperty("os.name").contains("Mac OS"))) {
			container.setIgnoreRepaint(true);
			container.setVisible(false);
		}

		container.removeAll();

		if (wasVisible) {
			container.setVisible(true);
			container.setIgnoreRepaint(false);
		}
	}

	/**
	 * Creates the empty container that getStyledElement then fills.
	 */
	protected abstract CType createContainer();

	/**
	 * Fills the container from the element using the given child context. During a rebuild,
	 * returning false cancels the queued selection restore.
	 */
	public abstract boolean populateContainer(CType container, Element xmlElement, IStyledElementContext context)
			throws OGLMLException;

	@Override
	public Component[] getStyledElement(final Element xmlElement, final IStyledElementContext context)
			throws OGLMLException {
		// A closed context builds nothing, and the caller gets null rather than an empty array.
		if (context.isClosed()) {
			return null;
		}

		final CType c = createContainer();

		// Uses the context's contextFactoryRegistry attribute, falling back to the default
		// registry when it is absent or of another type.
		Object factoryReg = context.getAttribute("contextFactoryRegistry");

		if (!(factoryReg instanceof ContextFactoryRegistry)) {
			factoryReg = ContextFactoryRegistry.getDefault();
		}

		final IStyledElementContext populatedContext = ((ContextFactoryRegistry) factoryReg).createContext(Component.class, context,
				xmlElement);

		// Content built inside can reach its host container through this local attribute.
		populatedContext.putAttribute(AttributeScope.SCOPE_LOCAL, "populatedContainer", c);

		checkLasso(xmlElement, context, c);

		if (xmlElement.hasAttribute("touch")) {
			populatedContext.putAttribute(AttributeScope.SCOPE_LOCAL, "TouchHint",
					"true".equals(BasicIDFixer.fix(xmlElement.getAttribute("touch"), context)));
		}

		if ("true".equals(xmlElement.getAttribute("widgetroot"))) {
			populatedContext.putAttribute(AttributeScope.SCOPE_LOCAL, "WidgetRootContainer",
					Boolean.TRUE);
		}

		// A malformed baseurl is ignored, and then no srcurl is set on the child context.
		if (xmlElement.hasAttribute("baseurl")) {
			URL internalURL = null;

			try {
				internalURL = new URL(BasicIDFixer.fix(xmlElement.getAttribute("baseurl"), context));
				populatedContext.putAttribute(AttributeScope.SCOPE_LOCAL, "srcurl", internalURL);
			} catch (MalformedURLException mue) {
				/* tried. We even tried */
			}
		}

		if (c instanceof JComponent) {
			((JComponent) c).putClientProperty("populatedContext", populatedContext);
			// XMLElement is set only when the parent context is not itself a widget root.
			if (!Boolean.TRUE
					.equals(context.getAttribute("WidgetRootContainer"))) {
				((JComponent) c).putClientProperty("XMLElement", xmlElement);
			}
		}

		// With wait="true" on the element, or an inherited waitToLoad of "true", the container is
		// filled synchronously. waitToLoad is also set on the child context, so containers nested
		// inside it see it as well.
		boolean wait = "true".equals(xmlElement.getAttribute("wait")) || "true".equals(context.getAttribute("waitToLoad"));

		if (wait == false) {
			// Runs later on the event thread. It decrements OnLoadCount before populating, then
			// re-reads it, and validates the top-level window only when the count is zero or
			// below. Example: two queued containers raise the count to 2. The first runner drops
			// it to 1 and validates only itself; the second drops it to 0 and revalidates the
			// window, unless populating queued further loads.
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					try {
						Object count = context
								.getAttribute(FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT, "OnLoadCount");

						if (!(count instanceof Integer)) {
							count = Integer.valueOf(0);
						}

						context.putAttribute(AttributeScope.SCOPE_WINDOW, "LoadElement", xmlElement);
						context.putAttribute(AttributeScope.SCOPE_WINDOW, "OnLoadCount",
								((Integer) count).intValue() - 1);

						// The count is decremented even when the child context has closed
						// meanwhile, so an abandoned load does not hold it up.
						if (populatedContext.isClosed()) {
							return;
						}

						populateContainer(c, xmlElement, populatedContext);

						count = context.getAttribute(FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT, "OnLoadCount");

						if ((c instanceof JComponent) && (count instanceof Integer)
								&& (((Integer) count).intValue() <= 0)) {
							c.invalidate();
							Container cTop = ((JComponent) c).getTopLevelAncestor();
							if (cTop != null) {
								cTop.validate();
								cTop.repaint();
							} else {
								c.validate();
								c.repaint();
							}
						} else {
							c.validate();
							c.repaint();
						}

					} catch (Exception ex) {
						// A failure becomes an alert label from displayBadValueException, which
						// goes to addBadValueLabel.
						addBadValueLabel(c, displayBadValueException(xmlElement, context, ex));
					}
				}
			};

			Object count = context.getAttribute(FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT, "OnLoadCount");

			if (!(count instanceof Integer)) {
				count = Integer.valueOf(0);
			}

			// Incremented before queueing so that the runner's decrement balances it.
			context.putAttribute(AttributeScope.SCOPE_WINDOW, "OnLoadCount",
					((Integer) count).intValue() + 1);

			SwingUtilities.invokeLater(runner);
		} else {
			populatedContext.putAttribute(AttributeScope.SCOPE_LOCAL, "waitToLoad", "true");
			populateContainer(c, xmlElement, populatedContext);
		}

		// A rebuilder is attached only to Swing components that are not reloadable themselves and
		// do not already carry one.
		if (!(c instanceof IReloadableContainer) && (c instanceof JComponent)) {
			final JComponent jComp = (JComponent) c;
			Object obj = jComp.getClientProperty("rebuilder");

			if (!(obj instanceof IReloadableContainer)) {
				IReloadableContainer elementReload = new IReloadAndChangeContentContainer() {
					// Both fields change on setXml and rebuild, so later rebuilds use the latest
					// XML and close the latest context.
					private Element element;
					private IStyledElementContext myContext;
					{
						element = xmlElement;
						myContext = populatedContext;
					}

					@Override
					public Object getParentObject() {
						return (c.getParent());
					}

					// Returns true without doing anything when the current context is closed.
					// Otherwise it tears down the old content and repopulates the same container,
					// returning true only when a new context was created.
					@Override
					public boolean rebuild(final RebuildEvent evt) throws OGLMLException {
						IStyledElementContext oldContext = myContext;

						if ((oldContext != null) && (oldContext.isClosed())) {
							// panel closed, no rebuild required;
							return (true);
						}

						boolean retVal = false;

						final Collection<IMustBeClosed> toClose = new LinkedList<>(); // things that close other things.

						// lets account for the *old* components, in case of some form of selection
						// modification
						ISelectionInfo oldInfo = SelectionInfoFactory.getDefault().persistSelectionInfo(c, toClose);

						// Selection is persisted while the old components still exist. The
						// closables it reports are closed after the context, skipping the
						// container itself because it is reused.
						oldContext.close();

						for (IMustBeClosed close : toClose) {
							if ((close != null) && (close != c)) {
								close.close();
							}
						}

						Object factoryReg = context.getAttribute("contextFactoryRegistry");

						if (!(factoryReg instanceof ContextFactoryRegistry)) {
							factoryReg = ContextFactoryRegistry.getDefault();
						}

						IStyledElementContext newContext = ((ContextFactoryRegistry) factoryReg).createContext(Component.class, context,
								element);

						// Captures the element this rebuild used, so the cleanup clears tracked
						// node data for that tree even if setXml later replaces element.
						Node builtElement = element;
						if (newContext != null) {
							newContext.putAttribute(AttributeScope.SCOPE_LOCAL,
									"populatedContainer", c);

							newContext.addElementToCleanUp(new IMustBeClosed() {
								@Override
								public void close() {
									/*
									 * Clear the newly created nodes of destroyed content.
									 */
									NodeDataTracker.clear(builtElement, false);
								}
							});
							if (element.hasAttribute("touch")) {
								newContext.putAttribute(AttributeScope.SCOPE_LOCAL, "TouchHint",
										"true".equals(BasicIDFixer.fix(element.getAttribute("touch"), context)));
							}

							if ("true".equals(element.getAttribute("widgetroot"))) {
								newContext.putAttribute(AttributeScope.SCOPE_LOCAL,
										"WidgetRootContainer", Boolean.TRUE);
							}

							if (element.hasAttribute("baseurl")) {
								URL internalURL = null;

								try {
									internalURL = new URL(BasicIDFixer.fix(element.getAttribute("baseurl"), context));
									newContext.putAttribute(AttributeScope.SCOPE_LOCAL, "srcurl",
											internalURL);
								} catch (MalformedURLException mue) {
									/* tried. We even tried */
								}
							}

							if (c instanceof JComponent) {
								((JComponent) c).putClientProperty("populatedContext", newContext);
							}

							myContext = newContext;

							// Only the element's own wait attribute counts here; an inherited
							// waitToLoad is not consulted on rebuild.
							boolean wait = "true".equals(element.getAttribute("wait"));

							if (wait) {
								myContext.putAttribute(AttributeScope.SCOPE_LOCAL, "waitToLoad",
										"true");
							}

							// The selection restore is queued as an onload task and cancelled when
							// populateContainer returns false. If it runs off the event thread it
							// re-posts itself, so the restore happens after Swing work already
							// queued.
							final AtomicReference<Boolean> skipOnLoad = new AtomicReference<>(Boolean.valueOf(false));

							OGScriptElementFactory.addOnLoad(context, new Runnable() {
								@Override
								public void run() {
									if (skipOnLoad.get()) {
										return;
									}

									if (!SwingUtilities.isEventDispatchThread()) {
										/*
										 * make sure we're adding this to the end of the list
										 */
										SwingUtilities.invokeLater(this);
										return;
									}
									SelectionInfoFactory.getDefault().restoreSelectionInfo(c, oldInfo);
								}
							});

							if (!populateContainer(c, element, myContext)) {
								skipOnLoad.set(Boolean.valueOf(true));
							}

							retVal = true;
						}

						// rebuildComplete must be the last call.
						if (retVal) {
							newContext.rebuildComplete(this, evt);
						}

						return (retVal);
					}

					// Text without an XML declaration is wrapped in a stub root, so a fragment
					// with several top-level elements still parses. Only the root's children are
					// used, so text with a declaration contributes its own root's children.
					@Override
					public boolean setXml(String xml) {
						if (xml != null) {
							if (!xml.startsWith("<?xml")) {
								xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><stub>" + xml.trim() + "</stub>";
							}
							ParserWithInput parser = ParserWithInput.getParserWithInput();
							LSInput input = parser.createInput(xml);
							Element newElement = parser.getParser().parse(input).getDocumentElement();
							return (setXml(newElement));
						}

						return (false);
					}

					// Builds a replacement that keeps the current element's tag and attributes
					// through a shallow clone but takes the new element's children, then rebuilds.
					// Off the event thread the rebuild is posted, and true is returned before it
					// runs.
					@Override
					public boolean setXml(Element newElement) {
						if (newElement != null) {
							Element newParent = (Element) element.cloneNode(false);

							while (newParent.hasChildNodes()) {
								newParent.removeChild(newParent.getFirstChild());
							}

							// move it into the new parent's document before taking its children.
							newElement = (Element) newParent.getOwnerDocument().adoptNode(newElement);

							while (newElement.hasChildNodes()) {
								Node child = newElement.getFirstChild();
								newElement.removeChild(child);
								newParent.appendChild(child);
							}

							Element oldElement = element;

							// only change the live pointer if it succeeded, otherwise we're potentially
							// hosed.
							element = newParent;
							Runnable runnable = new Runnable() {
								@Override
								public void run() {
									try {
										if (rebuild(new RebuildEvent(null))) {
											// After a successful rebuild the parent is revalidated
											// so it lays out the repopulated container again.
											jComp.invalidate();
											jComp.getParent().validate();
											jComp.getParent().repaint();
										}
									} catch (OGLMLException e) {
										e.printStackTrace();
									}
								}
							};

							if (!SwingUtilities.isEventDispatchThread()) {
								SwingUtilities.invokeLater(runnable);
							} else {
								runnable.run();
							}

							return (true);
						}

						return (false);
					}

					@Override
					public boolean append(String xml) throws OGLMLException {
						// Unlike setXml, no stub root is added, so the text must hold a single
						// root element, which is passed whole to append(Element).
						if (xml != null) {
							if (!xml.startsWith("<?xml")) {
								xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml.trim();
							}
							ParserWithInput parser = ParserWithInput.getParserWithInput();
							LSInput input = parser.createInput(xml);
							Element newElement = parser.getParser().parse(input).getDocumentElement();
							return (append(newElement));
						}

						return (false);
					}

					@Override
					public boolean append(Element xml) throws OGLMLException {
						// Delegates to the factory's append with the current element and context.
						return (AbstractReloadableContainerFactory.this.append((CType) jComp, element, xml, myContext));
					}
				};

				jComp.putClientProperty("rebuilder", elementReload);
			}
		}

		fixComponentStyle(xmlElement, context, c);

		return (new Component[] { c });
	}

	/**
	 * Does nothing by default, so failures in a deferred fill show nothing unless a subclass
	 * places the label.
	 */
	protected void addBadValueLabel(CType container, JLabel alertLabel) {
	}

	/**
	 * By default, appending is reported as unsupported.
	 */
	public boolean append(CType container, Element originalXML, Element newXML, IStyledElementContext context) throws OGLMLException {
		return (false);
	}
}
