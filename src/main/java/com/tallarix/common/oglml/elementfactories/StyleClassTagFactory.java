/*
 * Registers a named style class or a color with the context's control formatter, passing both the
 * id and the value through the string fixer. No elements are built from the tag.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import org.w3c.dom.Element;

/** This tag creates and registers a style class or a color based on its content
 * 
 *
 * @param <E> the element class
 */
public class StyleClassTagFactory<E> implements IStyledElementFactory<E> {

	/** The tag handled by this factory :  {@value} */
	public static final String TAG_NAME_STYLE = "style";
	/** The tag handled by this factory :  {@value} */
	public static final String TAG_NAME_COLOR = "color";
	 
	@Override
	public E[] getStyledElement(Element element, IStyledElementContext<E> context)  throws OGLMLException {
		// The tag name is lower-cased before comparing, so "Style" matches too; a tag that is
		// neither style nor color registers nothing.
		if(element.getTagName().toLowerCase().equals(TAG_NAME_STYLE)) {
			// A value attribute takes precedence; without it, the element's simple text content
			// supplies the style definition.
			if(element.hasAttribute("value"))
				context.getControlFormatter().registerStyleClass(StringFixerRegistry.getSingleton().fixID(element.getAttribute("id"), context), StringFixerRegistry.getSingleton().fixID(element.getAttribute("value"), context));
			else
				context.getControlFormatter().registerStyleClass(StringFixerRegistry.getSingleton().fixID(element.getAttribute("id"), context), StringFixerRegistry.getSingleton().fixID(XMLUtils.getSimpleTextContent(element), context));
		} else if(element.getTagName().toLowerCase().equals(TAG_NAME_COLOR)) {
			// In the text-content branch the color text is trimmed before fixing and parsing,
			// which the style branch does not do.
			if(element.hasAttribute("value"))
				context.getControlFormatter().registerColor(StringFixerRegistry.getSingleton().fixID(element.getAttribute("id"), context),
						context.getControlFormatter().parseColor(StringFixerRegistry.getSingleton().fixID(element.getAttribute("value"), context)),
						true);
			else
				context.getControlFormatter().registerColor(StringFixerRegistry.getSingleton().fixID(element.getAttribute("id"), context),
						context.getControlFormatter().parseColor(StringFixerRegistry.getSingleton().fixID(element.getTextContent().trim(), context)),
						true);
		}
		// Returns null rather than an empty array for both tags.
		return null;
	}
}
