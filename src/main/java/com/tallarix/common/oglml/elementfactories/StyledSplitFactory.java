/*
 * Builds a JSplitPane from a split element. createContainer makes a horizontal, non-opaque pane
 * with an empty border. populateContainer then sets the layout mode and orientation from
 * attributes, places the components built from the element children left and then right, and
 * derives the divider position and resize weight from each child's weight attribute.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.widgets.StyledTablePanel;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StyledSplitFactory extends AbstractReloadableContainerFactory<JSplitPane>
{
	public static final String TAG_NAME = "split";

	@Override
	public boolean populateContainer(JSplitPane splitPane, Element element, IStyledElementContext context) throws OGLMLException
	{
		boolean continuousLayout = false;
		// A missing attribute comes back from getAttribute as empty, so continuous layout is on by
		// default. Any value other than "true" turns it off.
		String contLayoutAttr = BasicIDFixer.fix(element.getAttribute("continuousLayout"), context);
		if ( contLayoutAttr == null || "".equals(contLayoutAttr) || "true".equals(contLayoutAttr) )
			continuousLayout = true;

		splitPane.setContinuousLayout(continuousLayout);
		// Both sides are reset so that a pane populated again does not keep components from an
		// earlier pass.
		splitPane.setLeftComponent(null);
		splitPane.setRightComponent(null);

		// default is horizontal!
		boolean verticalSplit = "vertical".equals(BasicIDFixer.fix(element.getAttribute("orientation"),context));
		if ( verticalSplit )
		{
			splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		}

		NodeList childNodes = element.getChildNodes();
		int childLen = childNodes.getLength();
		int elementCount = 0;
		double[] weightX = new double[2];
		for (int ii=0; ii<childLen; ii++)
		{
			Node child = childNodes.item(ii);
			if (child instanceof Element)
			{
				// A third element child is rejected before it is built. Text and comment nodes are
				// skipped by the instanceof test and do not count.
				if (elementCount == 2)
					throw new OGLMLException("Split panes can only contain 2 elements");
				Component[] comps = (Component[]) context.getOglmlElementFactory().getStyledElement((Element)child, context);
				if (comps != null && comps.length > 0)
				{
					for (Component comp : comps)
					{
						// a zero minimum size lets the divider be placed freely
						comp.setMinimumSize(new Dimension(0,0));
						if ( comp != null )
							StyledTablePanel.updateDimensions((Element)child, comp, context);

						StyledTablePanel.updateDimensions((Element)child, comp, context);
						// The first placed component goes left (top when vertical), and later ones
						// go right.
						if ( elementCount == 0 )
							splitPane.setLeftComponent(comp);
						else
							splitPane.setRightComponent(comp);

						// The weight is stored in the slot of the component being placed. A
						// non-numeric value throws NumberFormatException out of populateContainer.
						String weightXStr = BasicIDFixer.fix(((Element)child).getAttribute("weight"),context);
						if ( weightXStr != null && weightXStr.trim().length() > 0 )
							weightX[elementCount] = Double.parseDouble(weightXStr);
						elementCount++;
					}
				}
			}
		}
		// i don't even know if this is an option since one must be empty
		if ( elementCount == 1 )
			splitPane.setDividerLocation(1.0d);
		else
		{
			// With both weights positive, the left share is w0/(w0+w1), used for both the divider
			// and the resize weight. For example, weights 3 and 1 give 3/4 = 0.75.
			if ( weightX[0] > 0 && weightX[1] > 0 )
			{
				splitPane.setDividerLocation((weightX[0])/(weightX[0]+weightX[1]));
				splitPane.setResizeWeight((weightX[0])/(weightX[0]+weightX[1]));
			}
			else if ( weightX[0] <=1 && weightX[0] > 0 )
			{
				// Reached when the right weight is not positive. A left weight in (0,1] is taken
				// directly as the left share, so 0.3 puts the divider at 30%.
				splitPane.setDividerLocation(weightX[0]);
				splitPane.setResizeWeight(weightX[0]);
			}
			else if ( weightX[1] <=1 && weightX[1] > 0 )
			{
				// Only the right weight is usable, so the left share is its complement: 0.25 gives
				// 0.75. If no branch applies, the divider keeps the pane's default location.
				splitPane.setDividerLocation(1-weightX[1]);
				splitPane.setResizeWeight(1-weightX[1]);
			}
			// One-touch arrows are added whenever the placed count is not exactly one.
			splitPane.setOneTouchExpandable(true);
		}
		return true;
	}

	@Override
	protected JSplitPane createContainer()
	{
		// The true argument turns continuous layout on, but populateContainer overrides it from
		// the attribute.
		JSplitPane splitPane =  new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		splitPane.setOpaque(false);
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		return splitPane;
	}
}
