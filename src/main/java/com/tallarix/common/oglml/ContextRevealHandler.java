package com.tallarix.common.oglml;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.widgets.BalloonTipControl;
import com.tallarix.swingbean.drawer.DrawerControl;
import com.tallarix.swingbean.drawer.TabPanel;
import com.tallarix.swingbean.ui.AbsoluteLayoutManager;

import java.awt.Component;
import java.awt.Container;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Handles revealStateChange() calls by locating the elements identified by the reveal ID. Elements that implement
 * IRevealListener are passed the call directly; balloon tips, drawer tabs, components in an absolute layout and
 * components inside tabbed panes are shown or hidden by this handler.
 */
public class ContextRevealHandler implements IRevealListener
{
	public static final String INJECTED_REVEALLISTENER = "injectedRevealListener";

	private IStyledElementContext context;
	
	/**
	 * Creates a new handler that operates against the passed context
	 * @param context - the context to use
	 */
	public ContextRevealHandler(IStyledElementContext context)
	{
		this.context = context;
	}
	
	private boolean isInSimpleContainer(Component comp)
	{
		if ( comp == null )
			return(false);
		
		if ( comp.getParent() == null )
			return(false);
		
		if ( (comp.getParent() instanceof JComponent) &&
				Boolean.TRUE.equals(((JComponent)comp.getParent()).getClientProperty("SimpleContainer")) )
			return(true);
		
		return(false);
	}
	
	private boolean isDirectlyInAbs(Component comp)
	{
		if ( comp == null )
			return(false);
		
		if ( comp.getParent() == null )
			return(false);
		
		if ( comp.getParent().getLayout() instanceof AbsoluteLayoutManager )
			return(true);
		
		return(false);
	}
	/**
	 * Handles a state change for all elements matching the ID, elements implementing IRevealListener
	 * are passed the call on
	 * 
	 * @param executionContext - The context that has triggered the state change
	 * @param id - a unique identifier of the element to display/hide
	 * @param state - the change of state (0 reveals, 1 hides)
	 * @param passFocus - Should the element take focus if it can upon state change
	 * @see com.tallarix.common.oglml.IRevealListener#revealStateChange(com.tallarix.common.oglml.context.IStyledElementContext, java.lang.String, int, boolean)
	 */
	public void revealStateChange(
			IStyledElementContext executionContext, 
			String id,
			final int state,
			final boolean passFocus)
	{
		// A null execution context falls back to the context this handler was built with, so
		// callers may omit it.
		if ( executionContext == null )
			executionContext = context;
		final IStyledElementContext fContext = executionContext;

		// Nothing is done once the handler's own context is closed, even if a different execution
		// context was passed.
		if ( (id == null) || context.isClosed() )
			return;
		
		// Swing components are only touched on the event dispatch thread; other threads requeue
		// the same call there and return at once.
		if ( !SwingUtilities.isEventDispatchThread() )
		{
			SwingUtilities.invokeLater(
					new Runnable()
					{
						public void run()
						{
							ContextRevealHandler.this.revealStateChange( fContext, id, state, passFocus);
						}
					}
				);
			return;
		}

		String mainID = id;
		// An ID such as "a:b" looks up elements by "a", but listeners still receive the full ID
		// with its sub-part. An ID starting with ":" is used whole.
		int subIDIndex = id.indexOf(":");
		if (subIDIndex > 0) {
			mainID = id.substring(0, subIDIndex);
		}

		Collection<Object> comps = fContext.getElementsById(mainID);
		if ( comps == null )
			return;
		
		// The collection is copied first, so a listener that adds or removes elements during the
		// call does not disturb this loop.
		for ( Object obj : comps.toArray() )
		{
			if ( obj instanceof IRevealListener)
				((IRevealListener)obj).revealStateChange( executionContext, id, state, passFocus );
			else if ( obj instanceof Component )
			{
				Component comp = (Component)obj;
				Component originalComp = comp;
				
				/* Use the enclosing scroll pane in place of a component wrapped by one */
				Container cont = comp.getParent();
				
				// The wrapped component's grandparent is checked because a scroll pane holds its
				// view inside a viewport.
				if ( (comp.getParent() != null) && (comp.getParent().getParent() instanceof JScrollPane) )
					comp = comp.getParent().getParent();
				
				// Balloon tip and drawer properties are read from the original component, not the
				// scroll pane that may have replaced it.
				if ( originalComp instanceof JComponent )
				{
					obj = ((JComponent)originalComp).getClientProperty(BalloonTipControl.PROP_BALLOON_TIP_CONTROL);
					if ( obj instanceof BalloonTipControl )
					{
						if ( state == REVEAL_STATE_SHOW )
							((BalloonTipControl)obj).popup();
						else if ( state == REVEAL_STATE_HIDE )
							((BalloonTipControl)obj).hide();
						
						// A balloon tip is handled entirely by its control; layout and tab
						// handling are skipped.
						continue;
					}
					
					obj = ((JComponent)originalComp).getClientProperty(DrawerControl.DRAWER_CONTROL);
					if ( obj instanceof DrawerControl )
					{
						TabPanel tab = (TabPanel)((JComponent)originalComp).getClientProperty( TabPanel.TAB_PANEL );
						
						if ( state == REVEAL_STATE_SHOW )
							((DrawerControl)obj).revealTab(tab);
						else if ( state == REVEAL_STATE_HIDE )
							((DrawerControl)obj).hideTab(tab);
						
						continue;
					}
				}
				
				/* Futher adjust component location if placed directly in another simple container */
				while ( isInSimpleContainer( comp ) )
					comp = comp.getParent();
				
				// Only states 0 and 1 act; any other state value leaves the component unchanged.
				if ( isDirectlyInAbs(comp) )
				{
					if ( state == REVEAL_STATE_SHOW )
					{
						comp.setVisible(true);
						comp.invalidate();
						// The parent is validated so the absolute layout repositions siblings
						// around the shown component.
						comp.getParent().validate();
						
						if ( passFocus )
							comp.requestFocusInWindow();
						
						final Component fComp = comp;
						// Repaints the parent on up to 10 later event-queue passes, stopping early
						// if the component loses its parent.
						SwingUtilities.invokeLater(
								new Runnable()
								{
									private int repaintCount;

									public void run()
									{
										if ( (fComp.getParent() != null) && (repaintCount < 10) )
										{
											repaintCount++;
											fComp.getParent().repaint();
											
											SwingUtilities.invokeLater(this);
										}
									}
								}
							);

					}
					else if ( state == REVEAL_STATE_HIDE )
					{
						comp.setVisible(false);
						comp.invalidate();
						comp.getParent().validate();
						comp.getParent().repaint();
					}
				}
				/* TabbedPane handling, try to switch to the tab by default */
				else if ( state == REVEAL_STATE_SHOW )
				{
					// Walks upward until a tabbed pane is found. The walk stops at any container
					// holding more than one child, unless it is a scroll pane. The child reached
					// at that point becomes the selected tab. Hiding inside tabs is not handled.
					while ( cont != null )
					{
						if ( (cont instanceof JTabbedPane) )
						{
							((JTabbedPane)cont).setSelectedComponent(comp);
							break;
						}
						else if ( (cont.getComponentCount() > 1) && !(cont instanceof JScrollPane) )
							break;
						
						comp = cont;
						cont = cont.getParent();
					}
				}
			}
		}
	}
}
