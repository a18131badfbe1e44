/*
 * Builds a grid panel from a simplegrid element and can wrap it so it collapses into a balloon
 * when space runs short. populateContainer sets a GridLayout from the rows and cols attributes,
 * adds each child's components and pads empty cells. getStyledElement may then wrap the single
 * result in a PopupPanel. PopupPanel watches its own size and moves the grid between itself and
 * the balloon, switching the grid to the popup row and column counts while it is inside.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.IOGLMLAttribute;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.widgets.ComboBalloonTipControl;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.swingbean.SimpleScrollablePanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StyledGridFactory extends AbstractReloadableContainerFactory<JPanel> {
	public static final String TAG_NAME = "simplegrid";
	/**
	 * Holds one inner component in a 1x1 grid. popupMode records where that component currently
	 * sits, so checkSize acts only when the state changes.
	 */
	public class PopupPanel extends JPanel{
		private static final long serialVersionUID = -8055778617346549930L;
		private Component panel;
		private ComboBalloonTipControl popup;
		/**
		 * If either the width or the height falls below this size, the inner panel moves into the
		 * balloon.
		 */
		private Dimension minBeforePopup;
		private boolean popupMode = false;
		private Element e;
		private IStyledElementContext context;
		/**
		 * Created on the first switch to popup mode and reused afterwards, so popupstyle is
		 * applied only once.
		 */
		private JPanel popupContent;
		/**
		 * Every resize of this panel reruns checkSize.
		 */
		private ComponentListener cl = new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				checkSize();	
			}
		};
		public PopupPanel(Component innerPanel, Dimension minBeforePopup, Element xmlElement, IStyledElementContext context){
			this.e = xmlElement;
			this.context = context;
			this.minBeforePopup = minBeforePopup;
			panel = innerPanel;
			addComponentListener(cl);
			popupMode = false;
			setLayout(new GridLayout(1, 1, 0, 0));
			add(panel);
		}
		public void checkSize(){
			Dimension size = getSize();
			// Example: with a minimum of 300x200, a size of 250x400 enters popup mode because the
			// width is short. It leaves popup mode only once both dimensions are back to at least
			// 300x200.
			if((size.getWidth() < minBeforePopup.getWidth()) || (size.getHeight() < minBeforePopup.getHeight())){
				// Further resizes while already collapsed do nothing.
				if(popupMode) return;
				popupMode = true;
				if(popupContent == null){
					popupContent = new JPanel(new GridLayout(1, 1, 0, 0));
					context.getControlFormatter().formatControl("<" + BasicIDFixer.fix(e.getAttribute("popupstyle"), context) + ">", popupContent);
				}
				// The inner panel is removed here before it is added to popupContent, since a
				// component has one parent at a time. A new balloon control, titled from the title
				// attribute, is made on each switch.
				synchronized(getTreeLock()){
					remove(panel);
					popupContent.add(panel);
					popup = new ComboBalloonTipControl(new JLabel(BasicIDFixer.fix(e.getAttribute("title"), context))) {
						@Override
						protected Component createBalloonContents() {
							return popupContent;
						}
					};
					add(popup.getComboControl());
					// While the grid sits in the balloon it uses popuprows and popupcols. Without
					// those attributes its layout is left as it was.
					refreshLayout((JComponent)panel, e, context, popupMode);
					invalidate();
					revalidate();
				}
			}else{
				// Leaving popup mode puts the inner panel back and restores the rows and cols
				// layout. It then closes and drops the balloon, so the next collapse builds a new
				// one.
				if(!popupMode) return;
				popupMode = false;
				remove(popup.getComboControl());
				add(panel);
				refreshLayout((JComponent)panel, e, context, popupMode);
				invalidate();
				revalidate();
				popup.close();
				popup = null;
			}
		
		}
	}
	public StyledGridFactory() {
		super();
	}
    
    @Override
	public Component[] getStyledElement(Element xmlElement, IStyledElementContext context) throws OGLMLException {
		// Wrapping is considered only when the base factory returns exactly one component.
		// Otherwise the components pass through unchanged.
		Component[] comps = super.getStyledElement(xmlElement, context);
		if(comps != null && comps.length == 1){
			if("true".equals(BasicIDFixer.fix(xmlElement.hasAttribute("popupready"), context))){
				// The collapse threshold is the component's preferred size at build time, unless
				// both pwidth and pheight are given. One of them alone is ignored.
				Dimension d = comps[0].getPreferredSize();
				if(xmlElement.hasAttribute("pwidth") && xmlElement.hasAttribute("pheight")){
					int w = StringParseUtils.parseInt(BasicIDFixer.fix(xmlElement.getAttribute("pwidth"), context));
					int h = StringParseUtils.parseInt(BasicIDFixer.fix(xmlElement.getAttribute("pheight"), context));
					d = new Dimension(w, h);
				}
				return new Component[]{new PopupPanel(comps[0], d, xmlElement, context)};
			}
		}
		return comps;
	}

	@Override
    protected JPanel createContainer(){
        return new SimpleScrollablePanel();
    }
    
    /**
     * Gives the container a GridLayout of the rows and cols attributes (popuprows and popupcols in
     * popup mode) and returns the two counts; without either attribute the layout stays as it is
     * and {0, 0} is returned.
     */
    private int[] refreshLayout(JComponent container, Element element, IStyledElementContext context, boolean popupMode) {
        String rowsAttrib = popupMode ? IOGLMLAttribute.ATTRIB_POPUP_ROWS : IOGLMLAttribute.ATTRIB_ROWS;
        String colsAttrib = popupMode ? IOGLMLAttribute.ATTRIB_POPUP_COLS : IOGLMLAttribute.ATTRIB_COLS;
        int rows = StringParseUtils.parseIntSafe(BasicIDFixer.fix(element.getAttribute(rowsAttrib), context));
        int cols = StringParseUtils.parseIntSafe(BasicIDFixer.fix(element.getAttribute(colsAttrib), context));
        // GridLayout rejects zero rows together with zero columns, so that case keeps the current
        // layout. A single zero still works: rows=3 with no cols gives three rows and as many
        // columns as needed.
        if (rows == 0 && cols == 0) {
            return new int[] {0, 0};
        }
        container.setLayout(new GridLayout(rows, cols));
        return new int[] {rows, cols};
    }
    
    @Override
    public boolean populateContainer(JPanel container, Element element, IStyledElementContext context) throws OGLMLException {

        // Old children are removed, then the layout is set from rows and cols before anything is
        // added.
        clearContainer(container);
        int[] rowsAndCols = refreshLayout(container, element, context, false);
        
        NodeList nl = element.getChildNodes();
        for(int i=0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if(node instanceof Element) {
                Component[] comps = (Component[]) context.getOglmlElementFactory().getStyledElement((Element)node, context);
                if(comps != null) {
                    for (Component comp : comps) {
                        if(comp != null) {
                    		StyledTablePanel.updateDimensions((Element)node, comp, context);
                            container.add(comp);
                        }
                    }
                }
            }
        }
        
        // Taken before padding, so the result reflects only real children.
        int compCount = container.getComponentCount();
        
        // With both counts set, empty panels fill the unused cells. For example, rows=2 and cols=3
        // with four children adds two fillers to reach six. A grid with no children is not padded.
        if((compCount > 0) && rowsAndCols[0] > 0 && rowsAndCols[1] > 0){
            while(container.getComponentCount() < (rowsAndCols[0] * rowsAndCols[1])){
                container.add(new JPanel());
            }
        }
        
        if(compCount > 0){
            return true;
        } 
        return false;
    }
}
