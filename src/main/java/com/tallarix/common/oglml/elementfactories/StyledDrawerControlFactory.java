/*
 * Builds a drawer control from a drawer element. Each child element is turned into components by
 * the context's element factory. Each component either becomes a tab on an edge of the drawer or
 * goes into its central content, depending on the child's anchor attribute. All adding runs on the
 * Swing event thread, and calls from other threads are posted there.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.swingbean.drawer.DrawerControl;
import com.tallarix.swingbean.drawer.TabPanel;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StyledDrawerControlFactory extends AbstractReloadableContainerFactory<DrawerControl> {
	/** the XML tag name for the drawer tag */
	public static final String TAG_NAME = "drawer";
	
	/** the deprecated XML tag name */
	public static final String TAG_NAME_DEP = "drawerlayout";

	public StyledDrawerControlFactory() {
	}
	
	/**
	 * Get the container that matches the root tag of this factory.
	 */
	@Override
	protected DrawerControl createContainer() {
		DrawerControl panel = new DrawerControl();
		return panel;
	}
	
	/**
	 * Append a new element to the container
	 */
	@Override
	public boolean append(final DrawerControl container, final Element drawerXML, final Element childXML, final IStyledElementContext context) throws OGLMLException {
		// All four arguments must be non-null and the context must be open, or nothing is added
		// and false is returned. Past this check the result is true, even when the child yields no
		// components.
		if (context != null && !context.isClosed() && drawerXML != null && childXML != null && container != null) {
			// Off the event thread, the same call is queued for the event thread and true is
			// returned at once, before anything is added. An OGLMLException raised later is
			// rethrown on the event thread, wrapped in a RuntimeException.
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() { 
					public void run() {
						try {
							append(container, drawerXML, childXML, context);
						} catch (OGLMLException e) {
							throw new RuntimeException(e); 
						}
					}
				});
				return true;
			} 
			// Child element builds the contents
			Component[] comps = (Component[]) context.getOglmlElementFactory().getStyledElement(childXML, context);
			// Child contents was succesfully added 
			if (comps != null) {
				// The child element's style is applied to its components before they are placed.
				super.fixComponentStyle(childXML, context, comps);

				// Every setting is read from the child element, not the drawer element. Width and
				// height go through parseIntSafe, and tabhidden counts only for the exact text
				// true after ID fixing.
				final String drawerName = BasicIDFixer.fix(childXML.getAttribute("name"), context);
				final String direction = BasicIDFixer.fix(childXML.getAttribute("anchor"), context);
				final String iconStyle = BasicIDFixer.fix(childXML.getAttribute("tabstyle"), context);
				final int width = StringParseUtils.parseIntSafe(BasicIDFixer.fix(childXML.getAttribute("width"), context));
				final int height = StringParseUtils.parseIntSafe(BasicIDFixer.fix(childXML.getAttribute("height"), context));
				final boolean tabHidden = "true".equals(BasicIDFixer.fix(childXML.getAttribute("tabhidden"), context));

				// Lowercasing makes, for example, West and west choose the same edge.
				String dir = direction;
				if (dir != null) {
					dir = dir.toLowerCase();
				}

				for (Component comp : comps) {
					StyledTablePanel.updateDimensions(childXML, comp, context);
					// Any anchor other than empty or center makes a tab, and the lowercased text
					// is handed to addTab as it is. The drawer and tab are also stored as client
					// properties on the component, so code holding only the component can reach
					// both. A missing or center anchor puts the component in the content area
					// instead.
					if (dir != null && dir.length() > 0 && !"center".equals(dir)) {
						Component tab = container.addTab(comp, dir, drawerName, null, width, height, tabHidden);
						setTabStyle(tab, iconStyle, context.getControlFormatter());
						((JComponent)comp).putClientProperty(DrawerControl.DRAWER_CONTROL, container);
						((JComponent)comp).putClientProperty(TabPanel.TAB_PANEL, tab);
					} else {
						container.addContent(comp);
					}
				}
				return true;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Hands each child element to append; returns true when the drawer got any component.
	 */
	@Override
	public boolean populateContainer(DrawerControl control, Element element, IStyledElementContext context) throws OGLMLException {
		// The drawer is emptied first, so repopulating starts from nothing. Text and comment nodes
		// are skipped.
		clearContainer(control);
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i) instanceof Element) {
				append(control, element, (Element) nl.item(i), context);
			}
		}
		// Counted after the loop. When this runs off the event thread, the appends are only
		// queued, so the count may not include them yet.
		return control.getComponentCount() > 0;
	}
	
	/**
	 * Builds a label-like tab style, with small text unless large fonts are on, and appends the
	 * tabstyle text after the defaults. If the context has no formatter, the default
	 * ControlFormatter is used.
	 */
	private void setTabStyle(Component tab, String iconStyle, ControlFormatter cf) {
		if (cf == null) {
			cf = ControlFormatter.getDefault();
		}
		String size = UIUtils.isLargeFonts() ? "normal" : "small";
		String style = "<look:label;bg-fill:fit;size:" + size + ";txt-align:center;nudge:0,0,0,0;m:0,0,0,0;bdr:none;" + iconStyle + ">";
		cf.formatControl(style, tab);
	}
}
