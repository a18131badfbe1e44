/*
 * Builds a context element's children inside a fresh child context and returns their components in
 * place of the element. When the children produce no components, a ContextReloader is registered
 * under the element's id in the parent context. A later rebuild then closes the child context and
 * runs the whole element through the parent's factory again.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.ContextFactoryRegistry;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.context.PlaceholderContext;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Element factory that merely provides a context for its child nodes.
 */
public class ContextElementFactory implements IStyledElementFactory {
	public final static String TAG_NAME = "context";

	/**
	 * Rebuild handle for a context element that rendered nothing. It is also a cleanup task of the
	 * child context, and its close removes its id registration from the parent.
	 */
	public static class ContextReloader implements IReloadableContainer, IMustBeClosed {
		private IStyledElementContext parentContext;
		private Element element;
		private IStyledElementContext newContext;

		public ContextReloader(Element element, IStyledElementContext parentContext, IStyledElementContext newContext) {
			this.parentContext = parentContext;
			this.element = element;
			this.newContext = newContext;
		}

		@Override
		public Object getParentObject() {
			return null;
		}

		@Override
		public boolean rebuild(RebuildEvent evt) throws OGLMLException {
			if ((parentContext.isClosed()) || (newContext.isClosed())) {
				return false;
			}

			newContext.close();

			// The parent rebuilds the same element, which creates a new child context and, if that
			// is empty again, a new reloader.
			Component[] cs = (Component[]) parentContext.getOglmlElementFactory().getStyledElement(element, parentContext);

			// Success means the rebuilt element again produced no components; any components
			// returned here are not placed anywhere.
			if ((cs != null) && (cs.length != 0)) {
				return (false);
			}

			return (true);
		}

		@Override
		public void close() {
			parentContext.removeElementById(element.getAttribute("id"), this);
		}
	}

	@Override
	public Component[] getStyledElement(final Element element, IStyledElementContext parentContext) throws OGLMLException {
		try {
			Object factoryReg = parentContext.getAttribute("contextFactoryRegistry");

			if (!(factoryReg instanceof ContextFactoryRegistry)) {
				factoryReg = ContextFactoryRegistry.getDefault();
			}

			IStyledElementContext newContext = ((ContextFactoryRegistry) factoryReg).createContext(Component.class, parentContext,
					element);

			if (newContext == null) {
				return (null);
			}
			
			if ((newContext instanceof PlaceholderContext) && (((Element)element.getParentNode()).getTagName().toLowerCase().equals("meta"))) {
				((PlaceholderContext) newContext).headlessWait();
			}

			NodeList nl = element.getChildNodes();
			Collection<Component> returned = new LinkedList<Component>();

			for (int i = 0; i < nl.getLength(); i++) {
				Node xmlElement = nl.item(i);

				if (xmlElement instanceof Element) {
					Element sub = (Element) xmlElement;
					Component[] retArray = (Component[]) newContext.getOglmlElementFactory().getStyledElement(sub, newContext);

					if (retArray != null) {
						returned.addAll(Arrays.asList(retArray));
					}
				}
			}

			// When there are components, the caller hosts them and no reloader is registered.
			if (!(returned.isEmpty())) {
				return (returned.toArray(new Component[returned.size()]));
			}

			ContextReloader contextReloader = new ContextReloader(element, parentContext, newContext);

			parentContext.putElementById(element.getAttribute("id"), contextReloader);
			newContext.addElementToCleanUp(contextReloader);

			return (new Component[] {});
		} catch (Exception ex) {
			throw new OGLMLException(ex);
		}
	}
}
