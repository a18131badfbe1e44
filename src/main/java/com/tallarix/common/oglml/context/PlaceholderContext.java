package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.ogscript.AbstractOGScriptCommandsFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/**
 * Context that is used to place a product by default into the OGLML stream until it is appropriate to display
 *
 */
public class PlaceholderContext extends AbstractStyledElementContext implements IProductRootContext
{
	private IStyledElementFactory placeholderFactory;
	private String primaryID;
	private Element element;
	private RestoreDataSourceAction dataSourceAction;
	private JComponent myComp;
	
	/**
	 * Constructs a new placeholder context and registers it as a product root with the parent context
	 * 
	 * @param parentContext - Reference to the parent context
	 * @param primaryIdentifier - the primaryIdentifier is the unique identifier used to identifier this product instance 
	 * @param definingElement - the element that defined this product instance when it was first added
	 * @param dataSourceAction - The action interface that is provided with this context is able to locate the dataserver
	 * 		containing the product and connecting it up to the local control/product tree 
	 */
	public PlaceholderContext(
			IStyledElementContext parentContext,
			final String primaryIdentifier,
			Element definingElement,
			final RestoreDataSourceAction dataSourceAction)
	{
		super(parentContext);
		
		this.dataSourceAction = dataSourceAction;
		element = definingElement;
		primaryID = primaryIdentifier;
		
		// The defining element is stored as a local attribute so it can be looked up by that key
		// within this context.
		putAttribute(AttributeScope.SCOPE_LOCAL, "com.tallarix.common.oglml.context.XMLElement", definingElement);

		/* Create a factory that produces the placeholder panel, a double click on it attempts the restore */
		placeholderFactory =
			new IStyledElementFactory()
			{
				public Component[] getStyledElement(
						Element element, 
						final IStyledElementContext context
				) throws OGLMLException
				{
					// Each call makes a new panel, and createPlaceholderPanel replaces myComp with
					// it, so doRebuild(null) targets the most recent panel.
					JComponent ret = createPlaceholderPanel(PlaceholderContext.this, primaryIdentifier);
					// Without a restore action the panel is shown but does not react to double
					// clicks.
					if ( (ret != null) && (dataSourceAction != null) )
						ret.addMouseListener( 
								new MouseAdapter()
								{
									public void mousePressed(MouseEvent e)
									{
										// mousePressed sees the click count rising, so the restore
										// runs once, on the second press.
										if (e.getClickCount() == 2)
											dataSourceAction.attemptRestore(context);
									}
								} 
						  );

					return new Component[] { ret };
				}
			};
			
		// The context type is read from the defining element, so registration must follow the
		// field assignments above.
		if ( parentContext != null )
			parentContext.registerProductRoot(getContextType(), this);
	}
	
	/**
	 * Rebuilds the passed component. When null is passed the placeholder panel created by this context is used,
	 * and if there is none yet the parent context is asked to rebuild this context. A component that is not yet
	 * inside a window is rebuilt once it has been added to one.
	 * @param rebuildComponent - Component belonging to the context hierarchy that can be rebuild (normally this is found by traversing the component
	 * 		hierarchy of the panel that this context instance put in position initially).
	 */
	public void doRebuild(
			Object rebuildComponent)
	{
		// Before any panel has been created, the parent context is asked to rebuild this whole
		// context. The later checks then see null and call rebuild(null, ...).
		if ( rebuildComponent == null )
			rebuildComponent = myComp;
		
		if ( rebuildComponent == null )
		{
			IStyledElementContext ctx = getParentContext();
			if ( ctx != null )
				ctx.rebuild( this, new RebuildEvent( this ) );
		}
		
		if ( !isClosed() )
		{
			if ( rebuildComponent instanceof Component )
			{
				final Component rebuildComp = (Component)rebuildComponent; 
				Window owner = SwingUtilities.getWindowAncestor(rebuildComp);
				// A component not yet shown in a window is rebuilt from a hierarchy listener once
				// it gains a window ancestor. The listener is never removed, so later hierarchy
				// changes inside a window rebuild again.
				if ( owner == null )
				{
					rebuildComp.addHierarchyListener( 
						new HierarchyListener()
						{
							public void hierarchyChanged(HierarchyEvent e)
							{
								Window owner = SwingUtilities.getWindowAncestor(rebuildComp);
								if ( owner != null )
								{
									rebuild( rebuildComp, new RebuildEvent(rebuildComp) );
								}
							}
					} );
				}
				else
					rebuild( rebuildComp, new RebuildEvent(rebuildComp) );
			}
			else
				rebuild( rebuildComponent, new RebuildEvent(rebuildComponent) );
		}
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.oglml.context.AbstractStyledElementContext#close()
	 */
	@Override
	public void close()
	{
		super.close();
		// element is cleared after the superclass close, so getContextType and getRootObjectType
		// return null from then on.
		element = null;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.oglml.context.IStyledElementContext#getControlFormatter()
	 */
	public ControlFormatter getControlFormatter()
	{
		// These delegating methods require a parent context; a placeholder built with a null
		// parent throws here.
		return getParentContext().getControlFormatter();
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.oglml.context.IStyledElementContext#getOglmlElementFactory()
	 */
	public IStyledElementFactory getOglmlElementFactory()
	{
		return placeholderFactory;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.oglml.context.IStyledElementContext#getRootRevealListener()
	 */
	public IRevealListener getRootRevealListener()
	{
		return getParentContext().getRootRevealListener();
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.oglml.context.IStyledElementContext#getRootContainer()
	 */
	public IReloadableContainer getRootContainer()
	{
		return getParentContext().getRootContainer();
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.oglml.context.IStyledElementContext#isUIThread()
	 */
	public boolean isUIThread()
	{
		return getParentContext().isUIThread();
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.oglml.context.IStyledElementContext#runInUIThread(java.lang.Runnable, boolean)
	 */
	public void runInUIThread(Runnable run, boolean wait)
	{
		getParentContext().runInUIThread(run, wait);
	}

	/**
	 * The parent rebuilds the component, since it owns the container the placeholder sits in.
	 */
	public void rebuild(Object source, RebuildEvent event)
	{
		getParentContext().rebuild(source, event);
	}

	/**
	 * The rebuilt placeholder panel is laid out and painted again.
	 */
	protected void refreshRebuiltComponentInEDT(Object reloadedObj, RebuildEvent evt)
	{
		if ( reloadedObj instanceof Component )
		{
			((Component)reloadedObj).revalidate();
			((Component)reloadedObj).repaint();
		}
	}

	/**
	 * A placeholder has no script commands of its own; those of the parent are used.
	 */
	protected AbstractOGScriptCommandsFactory createOgScriptCommandsFactory()
	{
		return ((AbstractStyledElementContext)getParentContext()).createOgScriptCommandsFactory();
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.oglml.context.IStyledElementContext#createSubContext(org.w3c.dom.Element)
	 */
	public IStyledElementContext createSubContext(Element element)
	{
		// Returning null stops any nested context from being created under a placeholder.
		return null;	// Explicit attempt to prevent sub-context from being created
	}

	public String getPrimaryIdentifier()
	{
		return primaryID;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.oglml.context.IProductRootContext#getContextType()
	 */
	public String getContextType()
	{
		if ( element == null )
			return null;
		else
			return element.getAttribute("contexttype");
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.oglml.context.IProductRootContext#getRootObjectType()
	 */
	public String getRootObjectType()
	{
		if ( element == null )
			return null;
		
		// Unlike getContextType, a missing attribute yields null here.
		if ( element.hasAttribute("objecttype") )
			return element.getAttribute("objecttype");
		else
			return null;
	}
	
	/**
	 * The identifier is inserted into the HTML label text unescaped. The ctx parameter is not
	 * used.
	 */
	public JComponent createPlaceholderPanel(IStyledElementContext ctx, String primaryIdentifier)
	{
		JLabel label = new JLabel("<html><center><strong>Waiting to locate:</strong><br/>" + primaryIdentifier + "</center></html>");
		label.setOpaque(true);
		label.setBackground(Color.BLACK);
		label.setForeground(Color.WHITE);
		
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setVerticalAlignment(SwingConstants.TOP);
		
		myComp = label;
		
		return(label);
	}
	
	public void headlessWait() {
	}	
	
	/**
	 * The action to attempt a restore of the product that this placeholder stands in for
	 */
	public interface RestoreDataSourceAction
	{
		/**
		 * Attempts to locate any data source(s) needed that connect with the product that should be reconnected to the local tree
		 * @param context - the current active context
		 */
		public void attemptRestore(IStyledElementContext context);
	}
}
