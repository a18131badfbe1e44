/*
 * Builds the components for an include element in one of two ways. With inline set, it loads the
 * layout named by src, copies its root element into this element's document and renders that copy.
 * Otherwise it wraps the element in an IncludeReloadableContainer and returns that container's
 * components.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;

import java.awt.Component;

import org.w3c.dom.Element;

/**
 * The <code>IncludeElementFactory</code> provides the
 * <code>include</code> element handling.
 *
 */
public class IncludeElementFactory implements IStyledElementFactory {
	/**
	 * Name of tag recognized by this element factory
	 */
	public static final String TAG_NAME = "include";
	
	/**
	 * Create an empty styled element factory.
	 */
	public IncludeElementFactory() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException {
		try {
			// Only the exact value "true" selects inline mode; a missing attribute takes the
			// reloadable path.
			if ("true".equals(element.getAttribute("inline"))) {
				String src = BasicIDFixer.fix(element.getAttribute("src"), context);
				ILayoutDescriptor descriptor = IncludeReloadableContainer.getLayoutDescriptor(src, context, element);
				// A descriptor that is null or not XML-based yields null, meaning no components.
				if (descriptor instanceof IXMLLayoutDescriptor) {
					Element e = ((IXMLLayoutDescriptor)descriptor).getLayoutElement();
					
					// adopt a copy of the included layout into this element's document
					element = (Element) element.getOwnerDocument().adoptNode(e.cloneNode(true));
					// The copy goes back through the context's top-level factory, so the included
					// root tag is dispatched like any other element.
					return (Component[]) context.getOglmlElementFactory().getStyledElement(element, context);
				}
				else
					return null;
			} else {
				IncludeReloadableContainer reloadable = new IncludeReloadableContainer(element, context);
				// An initial rebuild is fired, with this element as its source, before the
				// components are read.
				reloadable.rebuild(new RebuildEvent(element));
				return reloadable.getComponents();
			}
		} catch (Exception ex) {
			// Checked and runtime failures alike reach callers as one OGLMLException.
			throw new OGLMLException(ex);
		}
	}
}
