/*
 * Produces a styled memory meter for the memory tag, sized from width and height attributes or 60
 * by 20 by default. A null element or any other tag gives null.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.widgets.MemoryControl;

import java.awt.Component;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * Creates a memory meter control for the memory tag.
 */
public class StyledMemoryControlFactory extends AbstractElementFactory {

	public final static String TAG_NAME = "memory";
	private final static String WIDTH = "width";
	private final static String HEIGHT = "height";
	private static final int DEFAULT_WIDTH = 60;
	private static final int DEFAULT_HEIGHT = 20;

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException {

		if (element != null && TAG_NAME.equals(element.getTagName())) {
			int width = DEFAULT_WIDTH;
			int height = DEFAULT_HEIGHT;
			if (element.hasAttribute(WIDTH)) {
				// Integer.parseInt throws NumberFormatException if the fixed value is not a
				// number.
				width = Integer.parseInt(BasicIDFixer.fix(element.getAttribute(WIDTH), context));
			}
			if (element.hasAttribute(HEIGHT)) {
				height = Integer.parseInt(BasicIDFixer.fix(element.getAttribute(HEIGHT), context));
			}
			MemoryControl control = new MemoryControl(width, height);
			// Only the meter component is styled and returned; the MemoryControl object itself is
			// not kept here.
			JComponent memoryComponent = control.getMeter();
			fixComponentStyle(element, context, memoryComponent);
			return new Component[] { memoryComponent };
		}
		return null;
	}
}
