/*
 * Builds a flow panel. createContainer supplies a scrollable panel laid out by ModifiedFlowLayout.
 * populateContainer then sets that layout's alignment, fill flags and gaps from the flow element's
 * attributes, and adds the components made from each child element in document order.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.widgets.ModifiedFlowLayout;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.swingbean.SimpleScrollablePanel;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StyledFlowFactory extends AbstractReloadableContainerFactory<JPanel> { 
    public static final String TAG_NAME = "flow";
    
    public StyledFlowFactory(){
    }
    
    @Override
    protected JPanel createContainer(){
        // Starts left-aligned with 1-pixel gaps. populateContainer resets alignment to center
        // unless align says otherwise, and keeps these gaps unless hspace or vspace are present.
        JPanel panel = new SimpleScrollablePanel(new ModifiedFlowLayout(FlowLayout.LEFT, 1, 1));
        return panel;
    }        
    
    @Override
    public boolean populateContainer(JPanel container, Element element, IStyledElementContext context) throws OGLMLException 
    {
        // Alignment defaults to center, and an unrecognised align value also ends up as center;
        // for example, align="east" gives FlowLayout.RIGHT. The layout casts below need a
        // container made by createContainer. The fill flags turn on only for the exact text true
        // and are read without ID fixing.
        int align = FlowLayout.CENTER;
        if (element.hasAttribute("align")) {
            String alignStr = BasicIDFixer.fix(element.getAttribute("align"), context);
            if ("center".equals(alignStr)) {
                align = FlowLayout.CENTER;
            } else if ("left".equals(alignStr) || "west".equals(alignStr)) {
                align = FlowLayout.LEFT;
            } else if ("right".equals(alignStr) || "east".equals(alignStr)) {
                align = FlowLayout.RIGHT;
            }
        }
        ((ModifiedFlowLayout)container.getLayout()).setAlignment(align);
        ((ModifiedFlowLayout)container.getLayout()).setFillWidth("true".equals(element.getAttribute("horizontalfill")));
        ((ModifiedFlowLayout)container.getLayout()).setFillHeight("true".equals(element.getAttribute("verticalfill")));
        ((ModifiedFlowLayout)container.getLayout()).setFillSingleLine("true".equals(element.getAttribute("linefill")));
        // Gaps change only when their attribute is present, so the 1-pixel values set in
        // createContainer otherwise stay.
        if (element.hasAttribute("hspace")) {
            ((ModifiedFlowLayout)container.getLayout()).setHgap(StringParseUtils.parseInt(BasicIDFixer.fix(element.getAttribute("hspace"), context)));
        }
        if (element.hasAttribute("vspace")) {
            ((ModifiedFlowLayout)container.getLayout()).setVgap(StringParseUtils.parseInt(BasicIDFixer.fix(element.getAttribute("vspace"), context)));
        }
    
        // Clearing comes after the layout is configured and before children are added, so only the
        // new children fill the panel.
        clearContainer(container);
        NodeList nl = element.getChildNodes();
        
        for(int i=0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if(node instanceof Element) {
                // One child element may yield several components. Null arrays and null entries are
                // skipped, and each kept component gets the child's dimension attributes before it
                // is added.
                Component[] comps = (Component[]) context.getOglmlElementFactory().getStyledElement((Element)node, context);
                if(comps != null){
                    for (Component comp : comps) {
                        if(comp != null) {
                    		StyledTablePanel.updateDimensions((Element)node, comp, context);
                            container.add(comp);
                        }
                    }
                }
            }
        }
        // True only when at least one component was added.
        if(container.getComponentCount() > 0){
            return true;
        } 
        return false;
    }
}
