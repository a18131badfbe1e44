/*
 * Builds a popup from a popup element. Its first child element becomes the balloon contents, and
 * the balloon's trigger components are what the element returns. Contents are built in
 * createBalloonContents, or at once when delay is false. After each build, a task on the event
 * thread waits until the context reports no pending OnLoads, then marks the rebuild complete.
 * Popups with a group attribute get an owner keyed by the root context and the group name.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.widgets.BalloonTipControl;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StyledPopupFactory extends AbstractElementFactory {
    public static final String TAG_NAME = "popup";
    
    @Override
    public Component[] getStyledElement(Element element, final IStyledElementContext context) throws OGLMLException {
        if (element == null) {
            return null;
        }
        if (!element.getTagName().equals(TAG_NAME)) {
            return null;
        }
        // Only the first child element is used and later siblings are ignored. A popup with no
        // child element yields null.
        Element contents = null;
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                contents = (Element) node;
                break;
            }
        }
        if (contents == null) {
            return null;
        }
        final Element finalContents = contents;
        

        BalloonTipControl balloonControl = new BalloonTipControl(BasicIDFixer.fix(element.getAttribute("name"), context)) {
            // Re-posts itself to the event thread while the OnLoadCount attribute is a positive
            // Integer, so the rest runs only once that count is zero or not an Integer. It then
            // clears the window-scope LoadElement attribute and calls rebuildComplete. With a null
            // context it does nothing.
            protected void restoreSelectionsAndRunOnLoads(final boolean restoreComplete) {
            	// check if OnLoad's are done, before restoring stuff
                IStyledElementContext ctx = context;
                if (ctx != null) {
                	Object onLoadCount = ctx.getAttribute("OnLoadCount");
                	if ((onLoadCount instanceof Integer) && ((Integer) onLoadCount).intValue() > 0) {
                		// wait and try again
                        SwingUtilities.invokeLater(new Runnable() {
                        	public void run() {
                        		restoreSelectionsAndRunOnLoads(restoreComplete);
                        	}
                        });
                        return;
                	}
                    context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, "LoadElement", null);
                }
            	
            	// OnLoads are done
                if (ctx != null) {
                	ctx.rebuildComplete(null, null);
                }
            }
            
            @Override
            protected Component createBalloonContents() {
                try {
            		// These let the finally block put the local waitToLoad attribute back exactly
            		// as it was.
            		boolean waitToLoadOverride = false;
                	Object oldWaitToLoadValue = null;
                    Component[] comps = null;
                    try {
                        int width = -1;
                        int height = -1;
                        if (finalContents.hasAttribute("width")) {
                            width = StringParseUtils.parseIntSafe(BasicIDFixer.fix(finalContents.getAttribute("width"), context));
                        }
                        if (finalContents.hasAttribute("height")) {
                            height = StringParseUtils.parseIntSafe(BasicIDFixer.fix(finalContents.getAttribute("height"), context));
                        }
                        // Unless both sizes are positive, waitToLoad is set to true in local scope
                        // while the contents are built. Example: width=200 with no height leaves
                        // height at -1, so the override applies. The preferred width then becomes
                        // 200 and the preferred height stays as computed.
                        if (width <= 0 || height <= 0) {
                        	waitToLoadOverride = true;
                        	oldWaitToLoadValue = context.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "waitToLoad");
                        	context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "waitToLoad", "true");
                        }
                        
                        comps = (Component[]) context.getOglmlElementFactory().getStyledElement(finalContents, context);
                        // Only the dimensions that were given replace those of the first
                        // component's preferred size.
                        if (comps != null && comps.length > 0 && (width > 0 || height > 0)) {
                            Dimension pref = new Dimension(comps[0].getPreferredSize());
                            if (width > 0) {
                                pref.width = width;
                            }
                            if (height > 0) {
                                pref.height = height;
                            }
                            comps[0].setPreferredSize(pref);
                        }
                    }  finally {
	                    // The finally block runs even when building throws. So waitToLoad is
	                    // always restored and the OnLoad wait is always scheduled.
	                    if (waitToLoadOverride) {
	                    	context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "waitToLoad", oldWaitToLoadValue);
	                    }
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                            	// restoreSelectionsAndRunOnLoads waits for pending OnLoads to complete
                                restoreSelectionsAndRunOnLoads(true);
                            }
                        });
                    }
                    
                    // Only the first component becomes the balloon contents. An OGLMLException or
                    // an empty result gives null contents.
                    if (comps != null && comps.length > 0) {
                        return comps[0];
                    }
                } catch (OGLMLException e) {
                    // return null below
                }
                return null;
            }
        };

        if (element.hasAttribute("group")) {
            // The owner comes from the root context and the group name. So two popups in one
            // context tree with the same group get equal owners.
            balloonControl.setOwner(new GroupOwnerObject(context, BasicIDFixer.fix(element.getAttribute("group"), context)));
        }
        if (element.hasAttribute("title")) {
            balloonControl.setTitle(BasicIDFixer.fix(element.getAttribute("title"), context));
            balloonControl.setTitleLocked(true);
        }
        // The menu size is read from the contents element with Integer.parseInt, so a non-numeric
        // value throws NumberFormatException here.
        if (finalContents.hasAttribute("width")) {
            balloonControl.setMenuWidth(Integer.parseInt(BasicIDFixer.fix(finalContents.getAttribute("width"), context)));
        }
        if (finalContents.hasAttribute("height")) {
            balloonControl.setMenuHeight(Integer.parseInt(BasicIDFixer.fix(finalContents.getAttribute("height"), context)));
        }
        // delay="false" builds the contents immediately through getBalloonContents.
        if ("false".equals(BasicIDFixer.fix(finalContents.getAttribute("delay"), context))) {
            balloonControl.getBalloonContents();
        }
        
        // Each trigger gets the popup element's style before the triggers are returned.
        for (JComponent comp : balloonControl.getTriggers()) {
            fixComponentStyle(element, context, comp);
        }
        return balloonControl.getTriggers();
    }
    
    /**
     * Equality depends only on the root context and the group name.
     */
    protected static class GroupOwnerObject {
        private Object ownerObject;
        private String group;
        
        public GroupOwnerObject(IStyledElementContext context, String group) {
            // Walks parent links to the root context, so popups in nested contexts of one tree
            // compare by that root.
            while (context.getParentContext() != null) {
                context = context.getParentContext();
            }
            
            this.ownerObject = context;
            this.group = group;
        }

        @Override
        public int hashCode() {
            // A 31-based hash over both fields, with null counted as 0, consistent with equals.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((ownerObject == null) ? 0 : ownerObject.hashCode());
            result = prime * result + ((group == null) ? 0 : group.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // getClass is compared rather than instanceof, so a subclass instance never equals a
            // plain GroupOwnerObject.
            if (getClass() != obj.getClass()) {
                return false;
            }
            GroupOwnerObject other = (GroupOwnerObject) obj;
            if (ownerObject == null) {
                if (other.ownerObject != null) {
                    return false;
                }
            } else if (!ownerObject.equals(other.ownerObject)) {
                return false;
            }
            if (group == null) {
                if (other.group != null) {
                    return false;
                }
            } else if (!group.equals(other.group)) {
                return false;
            }
            return true;
        }
    }
}
