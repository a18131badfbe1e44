package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptElementFactory;
import com.tallarix.common.oglml.ogscript.OGScriptTaskQueue;
import com.tallarix.common.oglml.timers.TimerTagElementFactory;
import com.tallarix.common.oglml.utils.AbstractTaskAcceptor;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.XMLUtils;
import com.tallarix.common.oglml.widgets.HTMLSnippetPane;
import com.tallarix.common.oglml.widgets.ImagePane;
import com.tallarix.swingbean.LineSegments;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>DefaultElementFactory</code> class serves as the top-
 * level element-name-resolving object in all OGLML environments.
 * It contains references to various sub-factories based on element
 * names and can resolve element names to factories for other types.
 * 
 */
public class DefaultElementFactory extends AbstractElementFactory implements IStyledElementFactory {
	/**
	 * Keys are stored lower-cased by setElementFactory, so lookups must lower-case the element
	 * name too. The map is guarded by this instance's monitor.
	 */
	private Map<String,IStyledElementFactory> factories;
	private static DefaultElementFactory fact = null;
	
	/**
	 * Create a new <code>DefaultElementFactory</code> instance.
	 */
	public DefaultElementFactory() {
		factories = new HashMap<String,IStyledElementFactory>();
	}
	
	/**
	 * Get the default instance of the <code>DefaultElementFactory</code>.
	 * 
	 * @return static instance of the factory
	 */
	public static DefaultElementFactory getDefault() {
		// Lazy creation is not synchronized, so two threads calling this for the first time at
		// once could each build and publish a separate instance.
		if (fact == null) {
			fact = new DefaultElementFactory();
			
			// assign all sub-factories
			fact.setElementFactory("table", new StyledTableFactory());
			fact.setElementFactory("borderlayout", new StyledBorderLayoutFactory());
			fact.setElementFactory("drawer", new StyledDrawerControlFactory());
			// The same factory class serves both names, but each name gets its own instance,
			// unlike hide/reveal below, which share one.
			fact.setElementFactory("drawerlayout", new StyledDrawerControlFactory());
			fact.setElementFactory("flow", new StyledFlowFactory());
			fact.setElementFactory("tab", new StyledTabFactory());
			fact.setElementFactory("split", new StyledSplitFactory());
			fact.setElementFactory("popup", new StyledPopupFactory());
			fact.setElementFactory("help", new StyledHelpPopupFactory());
			fact.setElementFactory("memory", new StyledMemoryControlFactory());
			// One instance is registered under both names; HideOrRevealElementFactory tells them
			// apart by the element's tag name.
			IStyledElementFactory subFact = new HideOrRevealElementFactory();
			fact.setElementFactory("hide", subFact);
			fact.setElementFactory("reveal", subFact);
			fact.setElementFactory("include", new IncludeElementFactory());
			fact.setElementFactory("meta", new MetadataTagFactory());
			fact.setElementFactory("lookup", new LookupElementFactory());
			fact.setElementFactory("context", new ContextElementFactory());
			subFact = new StyleClassTagFactory();
			fact.setElementFactory("style", subFact);
			fact.setElementFactory("color", subFact);
			fact.setElementFactory("abs", new StyledAbsoluteFactory());
			fact.setElementFactory("ogscript", new OGScriptElementFactory());
			fact.setElementFactory("button", new GenericButtonElementFactory());
			subFact = new TimerTagElementFactory();
			fact.setElementFactory("timer", subFact);
			fact.setElementFactory("timertask", subFact);
			fact.setElementFactory("listener", new ListenerElementFactory());
			fact.setElementFactory("simplegrid", new StyledGridFactory());
			fact.setElementFactory("api", new APIElementFactory());
			fact.setElementFactory("dropspot", new DropSpotElementFactory());
			fact.setElementFactory("pager", new PagingElementFactory());
			fact.setElementFactory("wizard", new WizardElementFactory());
		}
		return fact;
	}

	/**
	 * Get the standard beans representing an OGLML-described element.  The
	 * styles accompanying the element are directly applied to the styleable
	 * resulting component in here.
	 * <p>
	 * <b>Note:</b> Do not override this function - modify the <code>DefaultElementFactory</code>
	 * to properly identify each node name in terms of which element facrtory to include.
	 * 
	 * @param element current descriptor XML Element whose attributes/children identify the element
	 * @return array of component beans describing the element
	 * @throws OGLMLException 
	 */
	public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException {
		// A null result means "nothing to add"; callers treat it the same as an empty array.
		if ((element == null) || (context == null) || (context.isClosed()))
			return null;
	
		// see if the element should be ignored...
		if (element.hasAttribute("skip")) {
			// Only the exact string "true", after ID fixing, skips the element. An empty array is
			// returned rather than null so the element counts as handled.
			if ("true".equals(BasicIDFixer.fix(element.getAttribute("skip"), context)))
				return new Component[0];
		}
		
		// capture element type
		final String elementType = element.getNodeName().toLowerCase();
		// Node names are lower-cased, so built-in tags match in any case, the same as registered
		// factory names.
		if ("oglml".equals(elementType)) {
			// figure out the base URL for the document and interpret any inclusions as relative to this path
			if (element.hasAttribute("baseurl")) {
				URL internalURL = null;
				try {
					// A malformed base URL is ignored silently, and "srcurl" in the context keeps
					// whatever value it already had.
					internalURL = new URL(BasicIDFixer.fix(element.getAttribute("baseurl"), context));
					
					// set local context value to the given URL
					context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "srcurl", internalURL);
				} catch (MalformedURLException ex) {
				}
			}
			
			Collection<Component> retCol = null;
			NodeList nl = element.getChildNodes();
			
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				if (node instanceof Element) {
					// Children are resolved through the context's factory rather than this one, so
					// a context can substitute its own top-level resolver.
					Component[] result = (Component[]) context.getOglmlElementFactory().getStyledElement((Element) node, context);
					if ((result != null) && (result.length > 0)) {
						if (retCol == null)
							retCol = new LinkedList<Component>();
						for (Component comp : result) {
							if (comp != null)
								retCol.add(comp);
						}
					}
				}
			}
			
			// Null elements inside a child's result are dropped. If no child yields a component,
			// this returns null rather than an empty array.
			if ((retCol != null) && (retCol.size() > 0))
				return retCol.toArray(new Component[retCol.size()]);
			else
				return null;
		} else if ("blank".equals(elementType)) {
			// this is just an empty panel element...it provides UI space padding
			// without any expectation of component contents.  It is sized via the
			// "width" and "height" attributes and can also be styled to control UI
			// attributes like background, border, margin, etc.
			final JPanel panel = new JPanel();
			panel.setOpaque(false);
			int prefWidth = 0;
			int prefHeight = 0;
			if (element.hasAttribute("width")) {
				// A missing or unparsable size stays 0, so an unsized blank takes no space.
				// Minimum and preferred size are set to the same value.
				prefWidth = StringParseUtils.parseIntSafe(BasicIDFixer.fix(element.getAttribute("width"), context));
			}
			if (element.hasAttribute("height")) {
				prefHeight = StringParseUtils.parseIntSafe(BasicIDFixer.fix(element.getAttribute("height"), context));
			}
			
			panel.setPreferredSize(new Dimension(prefWidth, prefHeight));
			panel.setMinimumSize(new Dimension(prefWidth, prefHeight));
			fixComponentStyle(element, context, panel);
			return new Component[] { panel };
		} else if ("label".equals(elementType)) {
			String name = null;
			if (element.hasAttribute("name"))
				name = BasicIDFixer.fix(element.getAttribute("name"), context);
			else
				name = BasicIDFixer.fix(XMLUtils.getSimpleTextContent(element), context);
			
			// The "html" attribute is compared without ID fixing, unlike most other attributes
			// here.
			if (!"true".equals(element.getAttribute("html"))) {
				final JLabel label = new JLabel(context.getControlFormatter().removeFormatInfo(name));
				if ("true".equals(element.getAttribute("header")))
					UIUtils.formatHeader(label);
				else
					label.setOpaque(false);
				
				// Only left, right and center are recognized, in any case. Any other value keeps
				// the JLabel default alignment.
				String align = BasicIDFixer.fix(element.getAttribute("align"), context);
				if (align != null)
					align = align.toLowerCase();
				if ("left".equals(align))
					label.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
				else if ("right".equals(align))
					label.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
				else if ("center".equals(align))
					label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
				
				applyMousePressTasks(label, element, context);
				fixComponentStyle(element, context, label);
				return new Component[] { label };
			} else {
				final HTMLSnippetPane label = new HTMLSnippetPane(context.getControlFormatter());
				if ("true".equals(element.getAttribute("header")))
					UIUtils.formatHeader(label);
				// In the HTML branch, styling is applied before the text is set; in the plain
				// branch, the text is set in the constructor.
				fixComponentStyle(element, context, label);
				label.setText(context.getControlFormatter().removeFormatInfo(name));
				
				applyMousePressTasks(label, element, context);
				return new Component[] { label };
			}
		} else if ("image".equals(elementType)) {
			// get the image and the src element
			final ImagePane control = new ImagePane(context.getControlFormatter());
			control.setImageSize(BasicIDFixer.fix(element.getAttribute("width"), context), BasicIDFixer.fix(element.getAttribute("height"), context));
			fixComponentStyle(element, context, control);
			control.setSrc(BasicIDFixer.fix(element.getAttribute("src"), context));
			return new Component[] { control };
		} else if ("lines".equals(elementType)) {
			// unpack the points of the line segments
			final NodeList nl = element.getElementsByTagName("point");
			// getElementsByTagName finds point elements at any depth, in document order.
			final Point[] points = new Point[nl.getLength()];
			for (int i = 0; i < nl.getLength(); i++) {
				final Element elem = (Element) nl.item(i);
				// parseInt is used here, not parseIntSafe, so a bad coordinate may throw. Such an
				// exception propagates out of this method; it is not converted to an error
				// component.
				final int x = StringParseUtils.parseInt(BasicIDFixer.fix(elem.getAttribute("x"), context));
				final int y = StringParseUtils.parseInt(BasicIDFixer.fix(elem.getAttribute("y"), context));
				points[i] = new Point(x, y);
			}
			
			final LineSegments segments = new LineSegments(points, "true".equals(BasicIDFixer.fix(element.getAttribute("percent"), context)));
			segments.setArrowStart("true".equals(BasicIDFixer.fix(element.getAttribute("startarrow"), context)));
			segments.setArrowEnd("true".equals(BasicIDFixer.fix(element.getAttribute("endarrow"), context)));
			// Diagonals are off unless "diagonals" is exactly "true".
			segments.setNoDiagonals(!"true".equals(BasicIDFixer.fix(element.getAttribute("diagonals"), context)));
			if (element.hasAttribute("thickness"))
				segments.setLineWidth(StringParseUtils.parseInt(BasicIDFixer.fix(element.getAttribute("thickness"), context)));
			fixComponentStyle(element, context, segments);
			return new Component[] { segments };
		} else if ("baseurl".equals(elementType)) {
			// figure out the base URL for the subsequent partial document
			URL internalURL = null;
			try {
				internalURL = new URL(BasicIDFixer.fix(element.getAttribute("value"), context));
				
				// set local context value to the given URL
				context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "srcurl", internalURL);
			} catch (MalformedURLException ex) {
			}
			// A baseurl element only changes the local "srcurl" for later siblings and contributes
			// no component.
			return null;
		} else {
			IStyledElementFactory factory = null;
			synchronized(this) {
				factory = factories.get(elementType);
			}
			
			// don't get stack overflows in recursive situations...
			if ((factory == null) || (factory == this))
				return null;
			else {
				try {
					// The lookup happens under the lock, but the factory runs outside it, so a
					// slow sub-factory does not block other threads.
					return (Component[]) factory.getStyledElement(element, context);
				} catch (Exception ex) {
					// make the user aware of the rendering disruption issue such that
					// it can be corrected...
					//
					// this allows the user to continue using other features of the UI
					// even when there's an error in the current document...
					// but any affected parts of the UI will be clearly notated as
					// part of the snippet processing failure...
					return new JComponent[] { displayBadValueException(element, context, ex) };
				}
			}
		}
	} // end getStyledElement function
	
	/**
	 * Set a reference to a specific element factory based on the element name.
	 * 
	 * @param element string name of element (case doesn't matter)
	 * @param factory reference to the new factory
	 */
	public synchronized void setElementFactory(String element, IStyledElementFactory factory) {
		// Registering a name again replaces the previous factory.
		factories.put(element.toLowerCase(), factory);
	}
	
	/**
	 * Unset a reference to a specific element factory based on the element name.
	 * This will not unregister the element if the current factory is not the
	 * identified object.
	 * 
	 * @param element string name of element
	 * @param factory reference to the old factory
	 */
	public synchronized void unsetElementFactory(String element, IStyledElementFactory factory) {
		// The name is not lower-cased here, unlike in setElementFactory, so only an already
		// lower-case name matches a stored key. If a different factory is registered, it is
		// removed and then put back.
		IStyledElementFactory oldFactory = factories.remove(element);
		if ((oldFactory != null) && (factory != oldFactory)) {
			setElementFactory(element, oldFactory);
		}
	}
	
	/**
	 * Process a single task element, running its tasks whenever the
	 * component is pressed.
	 * 
	 * @param component the component to apply the tasks to
	 * @param taskElement the specific task element to work on
	 * @param context the style context information for the element
	 */
	private void processSingleTask(JComponent component, Element taskElement, IStyledElementContext context) {
		// Each task element gets its own queue and mouse listener. A null queue means nothing is
		// attached.
		final OGScriptTaskQueue taskQueue = OGScriptTaskQueue.createQueueAndAddTask(component, context, taskElement);
		if (taskQueue != null) {
			component.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent evt) {
					taskQueue.executeTasks(context, evt);
				}
			});
		}
	}
	
	/**
	 * Apply the mouse-press-related tasks to a given component.
	 * Add the taskAcceptor to the component's property array
	 * so that user-interactive ways of associating the component
	 * with tasks can be achieved.
	 * 
	 * @param component the component to apply the tasks to
	 * @param element the element containing associated child task elements
	 * @param context the style context information for the element
	 */
	private void applyMousePressTasks(JComponent component, Element element, IStyledElementContext context) {
		final AbstractTaskAcceptor labelTaskAcceptor = new AbstractTaskAcceptor(context, element, "task") {
			public void processNewTask(Element element) {
				processSingleTask(component, element, context);
			}
		};
		// Stored under "AddTaskAcceptor" so that tasks can be attached to the component later, not
		// only from the task children present now.
		component.putClientProperty("AddTaskAcceptor", labelTaskAcceptor);
		
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node instanceof Element) {
				// Only direct child elements named "task" are processed here, and the name match
				// is case-sensitive.
				if ("task".equals(((Element) node).getTagName()))
					processSingleTask(component, (Element) node, context);
			}
		}
		
		addGPIListener(component, element, context);
	}
}
