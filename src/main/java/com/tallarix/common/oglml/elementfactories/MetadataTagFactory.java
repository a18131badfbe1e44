package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles the meta tag, which holds the parts of a layout that are not shown: lookups, contexts, apis,
 * scripts, listeners, timers and the like. Its children are built in the same context through the
 * context's element factory; any components they give are dropped, so the tag adds none.
 */
public class MetadataTagFactory implements IStyledElementFactory {
	public static final String TAG_NAME = "meta";

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException {
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			// Text, comment and other non-element nodes are skipped.
			if (node instanceof Element) {
				// Each child goes through the context's factory, so it is handled as it would be
				// anywhere else in the layout; any components it returns are dropped.
				context.getOglmlElementFactory().getStyledElement((Element) node, context);
			}
		}
		// An empty array, never null, so a caller that adds the result adds nothing.
		return new Component[0];
	}
}
