/*
 * Builds an absolute-layout panel for abs elements. Each child element is turned into components
 * through the shared element factory and placed with left, right, top, bottom, width and height
 * constraints read from its attributes. The panel maps each added component to its source element
 * and also keeps its own element, so callers can look up the XML behind any component.
 * populateContainer clears the panel, applies optional virtual-size proportion locking and a local
 * GridSize attribute, then appends the children without layout. A separate append call lays out
 * and reports rebuild completion.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.swingbean.ui.AbsoluteLayoutManager;
import com.tallarix.swingbean.ui.AbsolutePanel;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StyledAbsoluteFactory extends AbstractReloadableContainerFactory<StyledAbsoluteFactory.AbsolutePanelOGLML> {
  
  public static final String TAG_NAME = "abs";

  
  
  /**
   * Absolute panel that remembers which element each child came from. The three-argument add,
   * remove and removeAll keep the map in step with the children.
   */
  public static class AbsolutePanelOGLML extends AbsolutePanel {
    private static final long serialVersionUID = -7700355307345235730L;
    private Map<Component, Element> componentElementMap = new HashMap<Component, Element>();
    private Element myElement = null;
    
    public void setElement(Element element){
      this.myElement = element;
    }
    
    /**
     * Returns the panel's own element when asked about itself; otherwise the mapped element, or
     * null for a component added without an element.
     */
    public Element getElement(Component comp){
      if (comp == this) {
        return myElement;
      } else {
        return componentElementMap.get(comp);
      }
    }
    public void add(Component comp, Object constraints, Element element){
      componentElementMap.put(comp, element);
      super.add(comp,constraints);
    }
    
    @Override
    public void remove(Component comp) {
      componentElementMap.remove(comp);
      super.remove(comp);
    }
    @Override
    public void removeAll() {
      componentElementMap.clear();
      super.removeAll();
    }
  }
  
  @Override
  protected AbsolutePanelOGLML createContainer() {
    AbsolutePanelOGLML panel = new AbsolutePanelOGLML();
    panel.setOpaque(false);
    return panel;
  }

  @Override
  public boolean append(final AbsolutePanelOGLML container, final Element originalXML, final Element newXML,
      final IStyledElementContext context) throws OGLMLException {
    return append(container, originalXML, newXML, context, true);
  }
  public boolean append(final AbsolutePanelOGLML container, final Element originalXML, final Element childElement, 
      final IStyledElementContext context, final boolean doLayout) throws OGLMLException {
    // A closed context builds nothing.
    if (context.isClosed()) {
      return false;
    }
    
    // Off the event thread, the same call is queued to run on it and true is returned at once,
    // before anything is added. Exceptions from the queued run are only printed.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable(){
        @Override
        public void run() {
          try {
            append(container, originalXML, childElement, context, doLayout);
          } catch (OGLMLException e) {
            e.printStackTrace();
          }
        }});
      
      return true;
    }

    // Constraints are read before the child is built, so the same object positions either the
    // single component or the wrapper panel.
    AbsoluteLayoutManager.AbsoluteConstraints con = createConstraints(childElement, context);
    
    Component[] comps = (Component[]) context.getOglmlElementFactory().getStyledElement(childElement, context);
    if (comps != null) {
      if (comps.length != 0) {
        // Several components from one element are wrapped in a one-row grid panel tagged with the
        // element and context, so the absolute layout places them as one unit. Each inner
        // component's XMLElement property is cleared.
        if (comps.length != 1) {
          JPanel panel = new JPanel(new GridLayout(1,0,2,2));
          panel.putClientProperty("SimpleContainer", Boolean.TRUE);
          panel.putClientProperty("XMLElement", childElement);
          panel.putClientProperty("populatedContext", context);
          for (Component comp : comps){
            if (comp instanceof JComponent) {
              ((JComponent)comp).putClientProperty("XMLElement", null);
            }
            if (comp != null){
              panel.add(comp, con);
            }
          }
          
          container.add(panel, con, childElement);
          panel.setVisible(!"false".equals(BasicIDFixer.fix(childElement.getAttribute("visible"), context)));
        } else {
          container.add(comps[0], con, childElement);
          // Visible unless the resolved visible attribute equals false.
          comps[0].setVisible(!"false".equals(BasicIDFixer.fix(childElement.getAttribute("visible"), context)));
        }
      }

      // populateContainer passes false here, so a full rebuild lays out once rather than once per
      // child.
      if (doLayout) {
        container.invalidate();
        if (container.getParent() != null) {
          container.getParent().validate();
        }
      }
    }
    // Rebuild completion is reported only for appends with layout, and only while the context is
    // still open.
    if (doLayout && context != null && context.isClosed() == false) {
      context.rebuildComplete(this, new RebuildEvent(this));
    }
 
    return true;
  }
  
  /**
   * Sets only the attributes that are present; the others keep the constraint object's defaults.
   * Each value passes through BasicIDFixer, then parseIntSafe.
   */
  public AbsoluteLayoutManager.AbsoluteConstraints createConstraints(Element childElement, IStyledElementContext context) {
    AbsoluteLayoutManager.AbsoluteConstraints con = new AbsoluteLayoutManager.AbsoluteConstraints();
    if (childElement.hasAttribute("left")) {
      con.left = StringParseUtils.parseIntSafe(BasicIDFixer.fix(childElement.getAttribute("left"), context));
    }
    if (childElement.hasAttribute("right")) {
      con.right = StringParseUtils.parseIntSafe(BasicIDFixer.fix(childElement.getAttribute("right"), context));
    }
    if (childElement.hasAttribute("top")) {
      con.top = StringParseUtils.parseIntSafe(BasicIDFixer.fix(childElement.getAttribute("top"), context));
    }
    if (childElement.hasAttribute("bottom")) {
      con.bottom = StringParseUtils.parseIntSafe(BasicIDFixer.fix(childElement.getAttribute("bottom"), context));
    }
    if (childElement.hasAttribute("width")) {
      con.width = StringParseUtils.parseIntSafe(BasicIDFixer.fix(childElement.getAttribute("width"), context));
    }
    if (childElement.hasAttribute("height")) {
      con.height = StringParseUtils.parseIntSafe(BasicIDFixer.fix(childElement.getAttribute("height"), context));
    }
    return con;
  }

  @Override
  public boolean populateContainer(AbsolutePanelOGLML container, Element element, IStyledElementContext context) throws OGLMLException {
    // Clears before the closed check, so a closed context leaves the panel empty and returns
    // false.
    clearContainer(container);
    if (context == null || context.isClosed()) {
      return false;
    }
    container.setElement(element);

    AbsoluteLayoutManager layout = container.getAbsoluteLayout(true);
    // Proportions lock only when both virtual dimensions are present. The aspect is preserved only
    // when preserveaspect resolves to exactly true.
    if (element.hasAttribute("virtualwidth") && element.hasAttribute("virtualheight")) {
      layout.lockProportions(StringParseUtils.parseInt(BasicIDFixer.fix(element.getAttribute("virtualwidth"), context)),
          StringParseUtils.parseInt(BasicIDFixer.fix(element.getAttribute("virtualheight"), context)),
          "true".equals(BasicIDFixer.fix(element.getAttribute("preserveaspect"), context)));
    }
    
    if (element.hasAttribute("gridsize")) {
      IStyledElementContext.AttributeScope targetScope = IStyledElementContext.AttributeScope.SCOPE_LOCAL;
      context.putAttribute(targetScope, "GridSize", 
          StringParseUtils.parseInt(BasicIDFixer.fix(element.getAttribute("gridsize"), context)));
    }
    
    NodeList nl = element.getChildNodes();
    
    
    for (int i = 0; i < nl.getLength(); i++) {
      Node node = nl.item(i);
      if (node instanceof Element) {
        Element childElement = (Element)node;
        append(container, element, childElement, context, false);
      }
    }
    
    // Reports success only when at least one component was added.
    if (container.getComponentCount() > 0) {
      return true;
    }
    
    return false;
  }
}
