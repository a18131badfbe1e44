/*
 * Builds a JTabbedPane from a tab element. populateContainer reads tab placement, minimum tab
 * height and layout policy from attributes, then adds one tab per component built from each
 * element child. Children marked for delay get a PlaceHolderPanel instead. Once all tabs are
 * added, the selected placeholder is built at once, and the others listen for selection changes
 * and build themselves the first time their tab is shown. append adds further children later,
 * rerunning itself on the event dispatch thread when needed.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.ISelfScrollHandler;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.XMLUtils;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.swingbean.ui.HiddenTabUI;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StyledTabFactory extends AbstractReloadableContainerFactory<JTabbedPane>
{
	public static final String TAG_NAME = "tab";
	
	@Override
	public boolean populateContainer(JTabbedPane jTab, Element element, IStyledElementContext context) throws OGLMLException
	{
		// The pane is emptied first so repopulation does not add tabs after old ones.
		clearContainer(jTab);
		
		boolean noTabs = false;
		// Values other than south, west, east and none leave the placement as it is. none hides
		// the tab strip, and noTabs later skips per-page formatting.
		String value = element.getAttribute("tabposition");
		if ( "south".equals(value) )
		{
			jTab.setTabPlacement(SwingConstants.BOTTOM);
		}
		else if ( "west".equals(value) )
		{
			jTab.setTabPlacement(SwingConstants.LEFT);
		}
		else if ( "east".equals(value) )
		{
			jTab.setTabPlacement(SwingConstants.RIGHT);
		}
		else if ( "none".equals(value) )
		{
			jTab.setUI(new HiddenTabUI());
			jTab.setBorder(BorderFactory.createEmptyBorder());
			jTab.setOpaque(false);
			noTabs = true;
		}
		value = BasicIDFixer.fix(element.getAttribute("tabheight"), context);
		// Only all-digit values are stored as the Tab.minHeight client property, so "20px" is
		// ignored.
		if ( value != null && value.matches("\\d+") )
			jTab.putClientProperty("Tab.minHeight", Integer.parseInt(value));
		boolean scrollTabs = "scroll".equals(element.getAttribute("tablayout"));
		if (scrollTabs)
		{
			jTab.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		}
		else
			jTab.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
		
		NodeList childNodes = element.getChildNodes();
		int childLen = childNodes.getLength();
		for (int ii=0; ii<childLen; ii++)
		{
			Node child = childNodes.item(ii);
			if (child instanceof Element)
			{
				// if this is a delayed call, then check if its something we can load like a light weight xmlpanel
				// if so do that otherwise throw in a placeholder and let that load the panel upon first view
				Element childElement = (Element)child;
				Component[] comps = null;
				// Setting the delaytabs system property to "true" delays every child except those
				// with delay="false".
				boolean autoDelay = "true".equals(System.getProperty("delaytabs"));
				if ( "true".equals(childElement.getAttribute("delay")) || (autoDelay && !"false".equals(childElement.getAttribute("delay"))) )
				{
					// Non-include children get a plain placeholder that builds the whole element
					// later.
					if ( !childElement.getTagName().toLowerCase().equals("include") )
						comps = new Component[]{new PlaceHolderPanel(jTab, childElement, context)};
					else if ( childElement.hasAttribute("src")) // attempt to use light weight load structure
					{
						try
						{
							// For an include with src, the layout descriptor is fetched now.
							// XMLUtils.copyAttributes is given the included layout element and
							// this child, and the placeholder keeps the returned array so it can
							// pass it to XMLUtils.removeAttributes on this child before building
							// or on close.
							ILayoutDescriptor desc = IncludeReloadableContainer.getLayoutDescriptor(BasicIDFixer.fix(childElement.getAttribute("src"), context), context, childElement);
							if ( desc instanceof IXMLLayoutDescriptor )
							{
								Element realChild = ((IXMLLayoutDescriptor)desc).getLayoutElement();
								String[] attribs = XMLUtils.copyAttributes(realChild, childElement);
								comps = new Component[]{new PlaceHolderPanel(jTab, childElement, context, attribs)};
							}
						}
						catch (Exception e)
						{
							// Any failure while fetching the descriptor skips this child entirely,
							// and no tab is added for it.
							continue;
						}
					}
					// The include path leaves comps null if the descriptor is not XML-based or
					// there is no "src", so a plain placeholder is used then.
					if ( comps == null )
						comps = new Component[]{new PlaceHolderPanel(jTab, childElement, context)};
					// Container attributes go onto the placeholder because it occupies the child's
					// place until the real component is built.
					applyContainerAttributes(childElement, context, comps[0]);
				}
				else
				{
					comps = (Component[]) context.getOglmlElementFactory().getStyledElement((Element)child, context);
				}
				if (comps != null && comps.length > 0)
				{
					for (Component comp : comps)
					{
						// With hidden tabs, pages are left as built. Otherwise nested tabbed panes
						// get formatTabPage and other JComponents are made opaque.
						if ( !noTabs )
						{
							if ( comp instanceof JTabbedPane )
								UIUtils.formatTabPage(comp);
							else if ( comp instanceof JComponent )
								((JComponent)comp).setOpaque(true);
						}
						if ( comp != null )
							StyledTablePanel.updateDimensions((Element)child, comp, context);
						String tabName = BasicIDFixer.fix(((Element)child).getAttribute("name"),context);
						// Without a name, jTab.add(comp) titles the tab from the component's own
						// name.
						if (tabName != null && tabName.length() > 0)
						{
							jTab.addTab(tabName, comp);
						}
						else
							jTab.add(comp);
						String selected = BasicIDFixer.fix(((Element)child).getAttribute("selected"), context);
						// Both "default" and "force" select this tab, and a later child can
						// override an earlier one. RestoreSelection is true for "default" and
						// false for "force".
						if ( "default".equals(selected) || "force".equals(selected) )
						{
							jTab.setSelectedComponent(comp);
							jTab.putClientProperty("RestoreSelection", !"force".equals(selected));
						}
					}
				}
			}
		}
		// A false result signals that no tab came out of the element.
		if ( jTab.getTabCount() == 0 )
			return false;
		// populate swaps a placeholder for its real component at the same index, so the tab count
		// and the loop indices stay valid while this runs.
		for ( int i=0;i<jTab.getTabCount();i++ )
		{
			Component comp = jTab.getComponentAt(i);
			if ( comp instanceof IPlaceHolderPanel )
				if ( i == jTab.getSelectedIndex() )
					((IPlaceHolderPanel)comp).populate();
				else
					((IPlaceHolderPanel)comp).waitToLoad();
		}
		return true;
	}
	
	@Override
	public boolean append(final JTabbedPane container, final Element originalXML, final Element childElement, final IStyledElementContext context) throws OGLMLException
	{
		// The inherited entry point always lays out and fires rebuildComplete.
		return append(container, originalXML, childElement, context, true);
	}

	public boolean append(final JTabbedPane container, final Element originalXML, final Element childElement, final IStyledElementContext context, final boolean doLayout) throws OGLMLException
	{
		// A closed context adds nothing and reports false.
		if ( context.isClosed() )
			return false;
		// Off the event dispatch thread, the call is queued to run again on it, and true is
		// returned before any tab exists. Exceptions in the queued run are only printed.
		if ( !SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable(){
				public void run()
				{
					try
					{
						append(container, originalXML, childElement, context, doLayout);
					}
					catch ( OGLMLException e)
					{
						e.printStackTrace();
					}
				}});
			return true;
		}

		// Children appended here are always built directly; the delay attribute is not consulted.
		Component[] comps = (Component[]) context.getOglmlElementFactory().getStyledElement(childElement, context);
		if ( comps != null )
		{
			if ( comps.length != 0 )
			{
				String tabName = BasicIDFixer.fix(childElement.getAttribute("name"), context);
				for ( Component comp : comps )
				{
					if ( comp != null )
						StyledTablePanel.updateDimensions(childElement, comp, context);
					if (tabName != null && tabName.length() > 0)
						container.addTab(tabName, comp);
					else
						container.add(comp);
				}
			}
			// Invalidating the pane and validating its parent makes the new tabs show in an
			// already displayed layout.
			if ( doLayout )
			{
				// are we nested ...
				container.invalidate();
				if ( container.getParent() != null)
					container.getParent().validate();
			}
		}
		
		// Listeners hear about the change only when doLayout is set.
		if ( doLayout && context != null && !context.isClosed() )
			context.rebuildComplete(this, new RebuildEvent(this));
		return true;
	}

	@Override
	protected JTabbedPane createContainer()
	{
		return new JTabbedPane();
	}
	
	/**
	 * An empty BorderLayout panel standing in for a delayed tab. It builds the real component
	 * once, either when populate is called or when its tab becomes selected, and then removes
	 * itself from the pane.
	 */
	public static class PlaceHolderPanel extends JPanel implements ChangeListener, IPlaceHolderPanel, ISelfScrollHandler
	{
		private static final long serialVersionUID = 714863556766106831L;

		private Element myElement = null;

		private IStyledElementContext context;

		/**
		 * Guards against building twice. It is cleared again if building throws while the
		 * placeholder is still in the pane.
		 */
		private boolean populated = false;

		private JTabbedPane jtp;

		/**
		 * Null when no attributes were copied, and set to null once they are removed.
		 */
		private String[] copiedAttributes;
		
		public PlaceHolderPanel(final JTabbedPane jtp, Element element, IStyledElementContext context)
		{
			this(jtp, element, context, null);
		}
		
		public PlaceHolderPanel(final JTabbedPane jtp, Element element, IStyledElementContext context, String[] copiedAttributes)
		{
			this.copiedAttributes = copiedAttributes;
			this.jtp = jtp;
			this.myElement = element;
			this.context = context;
			setLayout(new BorderLayout());
		}
		
		public void waitToLoad()
		{
			// The listener is registered only while unbuilt, so a built placeholder never listens
			// again.
			if ( !populated )
				jtp.addChangeListener(this);
		}

		public void populate()
		{
			if ( populated )
				return;
			// The flag is set and the listener removed before building, so the selection change
			// caused by inserting and selecting the real tab does not re-enter populate.
			populated = true;
			jtp.removeChangeListener(this);
			removeCopiedAttributes();
			try
			{
				Component[] comps = (Component[]) context.getOglmlElementFactory().getStyledElement(myElement, context);
				// Only a single non-null component replaces the placeholder. Any other result
				// leaves the placeholder in place with populated still true.
				if ( comps!=null && comps.length == 1 && comps[0] != null )
				{
					String tabName = BasicIDFixer.fix(myElement.getAttribute("name"), context);
					if (tabName != null && tabName.length() > 0)
					{
						// Inserting at the placeholder's index shifts it one place right, which is
						// why its index is looked up again before removal.
						jtp.insertTab(tabName, null, comps[0], null, jtp.indexOfComponent(PlaceHolderPanel.this));
					}
					else
						jtp.insertTab(comps[0].getName(), null, comps[0], null, jtp.indexOfComponent(PlaceHolderPanel.this));
					// The real component is selected before the placeholder is removed.
					jtp.setSelectedComponent(comps[0]);
					jtp.remove(jtp.indexOfComponent(PlaceHolderPanel.this));
					StyledTablePanel.updateDimensions(myElement, comps[0], context);
					context.rebuildComplete(jtp, new RebuildEvent(this));
				}
			}
			catch ( Exception e)
			{
				e.printStackTrace();
				// If the placeholder is still in the pane after a failure, it resets and listens
				// again so a later selection retries the build.
				if ( jtp.indexOfComponent(PlaceHolderPanel.this) >= 0 )
				{
					populated = false;
					waitToLoad();
				}
			}
		}

		public void stateChanged(ChangeEvent e)
		{
			// Every selection change reaches this listener, but it acts only when this
			// placeholder's tab is the one selected.
			if ( jtp.getSelectedComponent() == this )
				populate();
		}

		protected void removeCopiedAttributes()
		{
			XMLUtils.removeAttributes(myElement, copiedAttributes);
			copiedAttributes = null;
		}

		@Override
		public void close()
		{
			// Closing undoes the attribute copy and stops listening, whether or not the panel was
			// ever built.
			removeCopiedAttributes();
			jtp.removeChangeListener(this);
		}
	}

	/**
	 * Lets the post-population loop in populateContainer build or defer placeholders without
	 * knowing their concrete class.
	 */
	public interface IPlaceHolderPanel extends IMustBeClosed
	{
		void populate();
		void waitToLoad();
	}
}
