package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.widgets.DropSpotPanel;

import java.awt.Component;

import org.w3c.dom.Element;

/**
 * The <code>DropSpotElementFactory</code> class facilitates the creation
 * of a DropSpotPanel that will allow/highlight spot-specific drag & drop operations.
 * 
 */
public class DropSpotElementFactory extends AbstractElementFactory implements IStyledElementFactory {
	/**
	 * Name of tag recognized by this element factory
	 */
	public static final String TAG_NAME = "dropspot";
	
	/**
	 * Create an empty styled element factory.
	 */
	public DropSpotElementFactory() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException {
		// The same array that was styled is returned, so styling and the caller see the same
		// panel.
		final Component[] comps = new Component[] { new DropSpotPanel() };
		fixComponentStyle(element, context, comps);
		return comps;
	}
}
