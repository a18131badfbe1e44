/*
 * Builds a border-layout panel for borderlayout elements, using an aspect-locking border layout.
 * Each child element is built through the shared element factory, sized from its attributes, and
 * added at the area named by its anchor attribute. When the parent has a grow attribute, the
 * component in that area becomes the layout's locked component.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.swingbean.ui.BorderLayoutAspectLock;

import java.awt.Component;

import javax.swing.JPanel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StyledBorderLayoutFactory extends AbstractReloadableContainerFactory<JPanel> {
  
  public static final String TAG_NAME = "borderlayout";

  
  @Override
  protected JPanel createContainer() {
    JPanel panel = new JPanel(new BorderLayoutAspectLock());
    return panel;
  }
  
  @Override
  public boolean populateContainer(JPanel container, Element element, IStyledElementContext context) throws OGLMLException {

    // Clears the panel first, so repopulating replaces the children rather than adding to them.
    clearContainer(container);
    
    NodeList nl = element.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node node = nl.item(i);
      if (node instanceof Element) {
        Component[] comps = (Component[]) context.getOglmlElementFactory().getStyledElement((Element)node, context);
        if (comps != null) {
          String lockArea = null;
          // grow is resolved again for each child, and the lock is reapplied after each one, so
          // the lock takes effect once its area has been filled.
          if (element.hasAttribute("grow")) {
            lockArea = BasicIDFixer.fix(element.getAttribute("grow"), context);
          }
          
          
          for (Component comp : comps){
            if (comp != null) {
              StyledTablePanel.updateDimensions((Element)node, comp, context);
              String attrib = BasicIDFixer.fix(((Element)node).getAttribute("anchor"), context);
              String anchor = getAnchor(attrib);
             
              container.add(comp,anchor);
            }
          }

          if (lockArea != null) {
            Component c =  ((BorderLayoutAspectLock)container.getLayout()).getChild(getAnchor(lockArea));
            if (c != null) {
              ((BorderLayoutAspectLock)container.getLayout()).setLockedComponent(c);
            }
            
          }
          
          
        }
      }
    }
    
    if (container.getComponentCount() > 0) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Maps lower-case names, with left, top, right and bottom as synonyms, to BorderLayout
   * constraint strings. Null, unknown or differently cased values give Center.
   */
  protected String getAnchor(String attrib) {
    String anchor = "Center";
    if ("center".equals(attrib)) {
      anchor = "Center";
    } else if ("west".equals(attrib) || "left".equals(attrib)) {
      anchor = "West";
    } else if ("north".equals(attrib) || "top".equals(attrib)) {
      anchor = "North";
    } else if ("east".equals(attrib) || "right".equals(attrib)) {
      anchor = "East";
    } else if ("south".equals(attrib) || "bottom".equals(attrib)) {
      anchor = "South";
    }
    
    return anchor;
  }
}
