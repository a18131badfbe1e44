package com.tallarix.common.oglml;

import com.tallarix.common.oglml.context.IContextAttributes;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.context.OGLMLContainerContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * The root container of a panel: it reads a layout, builds its document element in a sub-context
 * of its root {@link OGLMLContainerContext} and shows the components. A rebuild closes that
 * sub-context and builds the element again; the root context, with what the host put in it, stays
 * until the container is closed.
 */
public class OGLMLContainer extends JPanel implements IReloadableContainer, IMustBeClosed
{
	private static final long serialVersionUID = 4016712339021552946L;

	private final ILayoutDescriptorReader reader;

	/**
	 * This one root context lasts as long as the container; rebuilds only replace documentContext
	 * beneath it.
	 */
	private final OGLMLContainerContext context = new OGLMLContainerContext(this);

	private IStyledElementContext<Component> documentContext;

	private Element element;

	/**
	 * @param reader where the layout comes from, e.g. a URLLayoutDescriptorReader
	 */
	public OGLMLContainer(ILayoutDescriptorReader reader)
	{
		super(new BorderLayout());
		this.reader = reader;
	}

	/**
	 * @return the root context, where a host puts what it hands in
	 */
	public OGLMLContainerContext getContext()
	{
		return context;
	}

	/**
	 * Reads the layout and builds it; call it on the Swing thread.
	 * @throws IOException when the layout cannot be read
	 * @throws OGLMLException when it cannot be built
	 */
	public void load() throws IOException, OGLMLException
	{
		ILayoutDescriptor desc = reader.getLayoutDescriptor();
		// Only XML descriptors carry an element; every other kind of descriptor is treated as
		// unreadable.
		Element layout = desc instanceof IXMLLayoutDescriptor ? ((IXMLLayoutDescriptor) desc).getLayoutElement() : null;
		if (layout == null)
			throw new IOException("No layout could be read");
		Element documentElement = layout.getOwnerDocument().getDocumentElement();
		// The reader's source URL goes into the root context so that sub-contexts can resolve
		// relative sources against it, for example image sources in HTML labels.
		Object srcurl = documentElement.getUserData("srcurl");
		if (srcurl instanceof URL)
			context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "srcurl", srcurl);
		context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, IContextAttributes.KEY_DOCUMENT_ELEMENT, documentElement);
		// This must be set before rebuild, which builds from it.
		element = layout;
		rebuild(new RebuildEvent(this));
	}

	public Object getParentObject()
	{
		return this;
	}

	public boolean rebuild(RebuildEvent event) throws OGLMLException
	{
		// The old sub-context is closed before its components are removed, so its clean-up has
		// finished before the new build starts.
		if (documentContext != null)
			documentContext.close();
		removeAll();
		documentContext = context.createSubContext(element);
		Component[] comps = documentContext.getOglmlElementFactory().getStyledElement(element, documentContext);
		// A single component is added without a constraint, so BorderLayout puts it in the center
		// and it fills the panel. Several components are stacked vertically. Nothing here ever
		// switches back to BorderLayout.
		if (comps != null && comps.length > 1)
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		if (comps != null)
			for (Component comp : comps)
				add(comp);
		revalidate();
		repaint();
		// Onload scripts run only after the new components have been added.
		context.runOnLoads(event);
		return true;
	}

	/**
	 * Closes the root context: onclose scripts run and what registered for clean-up is closed.
	 */
	public void close()
	{
		context.close();
	}
}
