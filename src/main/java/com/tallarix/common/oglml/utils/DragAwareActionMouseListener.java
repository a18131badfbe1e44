package com.tallarix.common.oglml.utils;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A MouseListener that provides some drag-awareness that doesn't depend on
 * the DnD.  The action only runs if the source component is at the same screen
 * location on release as it was when the mouse was pressed.
 *
 */
public class DragAwareActionMouseListener extends MouseAdapter{

	@Override
	public void mousePressed(MouseEvent e) {
		//only record the component's screen location when the mouse is pressed
		// if it is still in the exact same location on release, then it's not a drag
		if (e.getSource() instanceof Component)
			startPoint = ((Component) e.getSource()).getLocationOnScreen();
	}
	
	/**
	 * The action runs only when a press was recorded and the component has not moved on screen
	 * since. Comparing component position rather than mouse position is what separates a click
	 * from dragging the component.
	 */
	public void mouseReleased(MouseEvent e){
		if (startPoint != null && 
				e.getSource() instanceof Component &&
				startPoint.equals(((Component) e.getSource()).getLocationOnScreen()))
			execAction(e);
		//always clear the start position
		startPoint = null;
	}
	
	/**
	 * Executes the action that should happen when mouse event occurs.
	 * @param e
	 */
	public void execAction(MouseEvent e){
		//do whatever needs to be done
	}
	
	//store the start location here
	private Point startPoint;
}
