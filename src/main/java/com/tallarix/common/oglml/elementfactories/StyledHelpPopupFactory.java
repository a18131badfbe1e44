/*
 * Builds a help control from a help element. It reads the name, an optional title and popup size,
 * and a message taken from the message attribute or else the element's text, with format markup
 * removed. A null element or any other tag gives null.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.XMLUtils;
import com.tallarix.common.oglml.widgets.help.HelpControl;

import java.awt.Component;

import org.w3c.dom.Element;

public class StyledHelpPopupFactory extends AbstractElementFactory {

	public static final String TAG_NAME = "help";

	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_MESSAGE = "message";
	private static final String ATTRIBUTE_TITLE = "title";
	private static final String ATTRIBUTE_POPUP_WIDTH = "popupwidth";
	private static final String ATTRIBUTE_POPUP_HEIGHT = "popupheight";

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException {
		if (element == null) {
			return null;
		}
		if (!element.getTagName().equals(TAG_NAME)) {
			return null;
		}
		String name = BasicIDFixer.fix(element.getAttribute(ATTRIBUTE_NAME), context);
		String title = null;
		// -1 marks a popup size that wasn't given. Given sizes go through Integer.parseInt, so a
		// non-numeric one throws NumberFormatException.
		int width = -1;
		int height = -1;
		if (element.hasAttribute(ATTRIBUTE_TITLE)) {
			title = BasicIDFixer.fix(element.getAttribute(ATTRIBUTE_TITLE), context);
		}
		if (element.hasAttribute(ATTRIBUTE_POPUP_WIDTH)) {
			width = Integer.parseInt(BasicIDFixer.fix(element.getAttribute(ATTRIBUTE_POPUP_WIDTH), context));
		}
		if (element.hasAttribute(ATTRIBUTE_POPUP_HEIGHT)) {
			height = Integer.parseInt(BasicIDFixer.fix(element.getAttribute(ATTRIBUTE_POPUP_HEIGHT), context));
		}
		// The message attribute takes priority over the element's text content when both exist.
		String message = null;
		if (element.hasAttribute(ATTRIBUTE_MESSAGE)) {
			message = BasicIDFixer.fix(element.getAttribute(ATTRIBUTE_MESSAGE), context);
		} else {
			message = BasicIDFixer.fix(XMLUtils.getSimpleTextContent(element), context);
		}
		// Format markup is stripped before the message reaches the control.
		message = context.getControlFormatter().removeFormatInfo(message);
		HelpControl control = new HelpControl(name, title, width, height, message);
		fixComponentStyle(element, context, control);
		
		return new Component[] { control };
	}
}
