/*
 * Makes a JComponent a drag source whose payload is computed by a "dragvalue" script. The first
 * mouse drag after a press schedules the script on the event thread. Its result is stored as the
 * "dragObject" client property, and the shared ClientPropertyTransferHandler exports it as a copy
 * drag. When the component has a size or a "dragIcon", a 32x32 thumbnail becomes two custom
 * cursors, used by a static motion listener during the drag and cleared in exportDone. Cursors,
 * overlay images and the transfer handler are static and shared by every component.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.utils.ClientPropertyTransferHandler;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.EventObject;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.w3c.dom.Element;

public class MouseDragValueHandler implements IOGScriptHandlerProcessor<Component> {
	public static final String H_DRAG_VALUE = "dragvalue";

    /**
     * Carries drop coordinates, the dropped data, the event that caused it and flags for the kind
     * of data. Only the fields are defined here.
     */
    public static class DDEvent extends EventObject {
		private static final long serialVersionUID = 982646564927623907L;
		public int x;
		public int y;
        public Object dropData;
        public EventObject parentEvent;
        public boolean isFileList = false;
        public boolean isConnectionSettings = false;

        public DDEvent(Object source) {
            super(source);
        }
    }

	/**
	 * One flag per handler instance, shared by both listeners that attatchHandler installs: a
	 * press clears it and a re-posted release sets it.
	 */
	private boolean mouseDragHandled = true;
	public static Cursor dragOverCursor = null;
	public static Cursor dragOverCursorNoAction = null;

	public static Image noOverlay = null;
	public static Image okOverlay = null;


	/**
	 * Returns {okay image, no-drop image}, or null when there is no "dragIcon" and the component
	 * has zero width or height.
	 */
	protected static Image[] getDragImages(JComponent jComp) {
		// The overlays are read once, on the first call. If reading fails, the stack trace is
		// printed and later calls try again.
		if( noOverlay == null ){
			try {
				noOverlay = ImageIO.read( OGScriptElementFactory.class.getResourceAsStream("no-overlay.png") );
				okOverlay = ImageIO.read( OGScriptElementFactory.class.getResourceAsStream("okay-overlay.png") );
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Image placeholder  = null;
		int newWidth = 32;
		int newHeight = 32;
		Object icon = jComp.getClientProperty("dragIcon");
		if( icon instanceof ImageIcon )
			placeholder = ((ImageIcon)icon).getImage();
		if( placeholder == null ){
			if( jComp.getWidth() == 0 || jComp.getHeight() == 0 )
				return null;
			placeholder = new BufferedImage( jComp.getWidth(), jComp.getHeight(), BufferedImage.TYPE_INT_RGB );
			jComp.paintAll(placeholder.getGraphics() );
			// Scales the snapshot to fit 32x32 while keeping its aspect ratio: a 100x50 component
			// gives newHeight = 0.5*32 = 16 and newWidth 32, so it is drawn at (0, 8).
			if( jComp.getWidth() > jComp.getHeight() ){
				newHeight = (int) (((double)jComp.getHeight() / jComp.getWidth() ) * newHeight);
			} else if( jComp.getWidth() < jComp.getHeight() ){
				newWidth = (int) (((double)jComp.getWidth() / jComp.getHeight() ) * newWidth);
			}
		}

		BufferedImage dropOkay = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB );
		dropOkay.getGraphics().drawImage(placeholder, (32-newWidth)/2, (32-newHeight)/2, newWidth, newHeight, null );
		BufferedImage dropNo = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB );
		// The no-drop image copies the thumbnail before the okay overlay is added at the last
		// step, so it carries only the no overlay.
		dropNo.getGraphics().drawImage(dropOkay, 0, 0, null );
		dropNo.getGraphics().drawImage(noOverlay, 0, 0, null );
		dropOkay.getGraphics().drawImage(okOverlay, 0, 0, null );

		return new Image[]{dropOkay, dropNo };
	}


	private static ClientPropertyTransferHandler cpt = new ClientPropertyTransferHandler("dragObject"){
		private static final long serialVersionUID = -2485371261191973372L;

		@Override
		protected void exportDone(JComponent source, Transferable data, int action) {
			super.exportDone(source, data, action);
			MouseDragValueHandler.dragOverCursor = null;
			// The motion listener is removed only when "sourceEvent" holds a MouseEvent. That
			// property is set right after exportAsDrag.
			Object evt = source.getClientProperty("sourceEvent");
			if( evt instanceof MouseEvent )
				DragSource.getDefaultDragSource().removeDragSourceMotionListener(MouseDragValueHandler.dragSourceListener);
		}
	};

	public static DragSourceMotionListener dragSourceListener = new DragSourceMotionListener(){

		public void dragMouseMoved(DragSourceDragEvent dsde) {
			// When the target accepts any action, the okay cursor is shown. Otherwise a null
			// cursor returns the choice to the drag source's default handling.
			if( dsde.getTargetActions() != 0){
				dsde.getDragSourceContext().setCursor(dragOverCursor);
			} else if( dragOverCursorNoAction != null ){
				dsde.getDragSourceContext().setCursor(null);
			}
		}

	};


	/**
	 * Two instances are registered per component, one for motion and one for press events. So
	 * dragStarted is tracked by the motion instance, while mouseDragHandled is shared through the
	 * handler.
	 */
	protected class MouseScriptListener extends MouseAdapter  {
		private boolean dragStarted = false;
		private ScriptRunnable dragValueRunnable;

		public MouseScriptListener(ScriptRunnable dragValueRunnable) {
			this.dragValueRunnable = dragValueRunnable;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			mouseDragHandled = false;
		}

		@Override
		public void mouseDragged(final MouseEvent e) {
			// Ignore drags until a new press resets the flag.
			if(mouseDragHandled)
				return;

			final ScriptRunnable dragValueRunnable = this.dragValueRunnable;
			// dragStarted stops further drag events from scheduling the script again until the
			// deferred work below resets it.
			if( !dragStarted && dragValueRunnable != null ){
				dragStarted = true;
				((JComponent)e.getComponent()).putClientProperty("dragStart", Boolean.TRUE);
				SwingUtilities.invokeLater( new Runnable(){
					public void run() {
						// A release is posted unless "ClickOnDrag" is a Boolean saying otherwise.
						// If it is not a Boolean, a JToggleButton gets one only while it is
						// unselected.
						boolean postClick = true;
						// Check for a post-click event.
						if( e.getComponent() instanceof JComponent ){
							JComponent jComp = (JComponent)e.getComponent();
							Object postClickObj = jComp.getClientProperty("ClickOnDrag");
							if( postClickObj instanceof Boolean ){
								postClick = ((Boolean)postClickObj).booleanValue();
							} else if( jComp instanceof JToggleButton ) {
								postClick = !((JToggleButton)jComp).isSelected();
							}
						}

						// The synthetic release is stamped with the current time and copies the
						// drag event's position, modifiers, click count and button.
						if( postClick ){
							// Re-post the mouse event so that the JButton can receive it.
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
									new MouseEvent((JComponent)e.getComponent(), MouseEvent.MOUSE_RELEASED,
										System.currentTimeMillis(),
										e.getModifiers(),
										e.getX(), e.getY(), e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(),
										e.isPopupTrigger(), e.getButton() ) );
							mouseDragHandled = true;
						}

						// This is nested one queue pass further, so it runs after the posted
						// release has been dispatched.
						SwingUtilities.invokeLater( new Runnable(){
							public void run() {
								dragValueRunnable.event = e;
								// A null result also clears "dragObject", so an earlier value is
								// never exported again.
								Object dragValue = dragValueRunnable.run();
								if( dragValue != null)
									((JComponent)e.getComponent()).putClientProperty("dragObject", dragValue);
								else
									((JComponent)e.getComponent()).putClientProperty("dragObject", null);
								TransferHandler handle = ((JComponent)e.getComponent()).getTransferHandler();
								dragStarted = false;
								((JComponent)e.getComponent()).putClientProperty("dragStart", Boolean.FALSE);
								// The drag is exported only when the component has a transfer
								// handler, which attatchHandler sets to the shared cpt.
								if( handle != null && dragValueRunnable != null ){
									Image[] images = MouseDragValueHandler.getDragImages((JComponent)e.getComponent());
									// Without images, the drag still starts but no custom cursor
									// or motion listener is installed.
									if( images != null  ){
										dragOverCursor = Toolkit.getDefaultToolkit().createCustomCursor(images[0], new Point(0, 0), "Drag Cursor Okay");
										dragOverCursorNoAction = Toolkit.getDefaultToolkit().createCustomCursor(images[1], new Point(0, 0), "Drag Cursor No");
										DragSource.getDefaultDragSource().addDragSourceMotionListener(dragSourceListener);
									}
									handle.exportAsDrag( ((JComponent)e.getComponent()), e, TransferHandler.COPY);
									((JComponent)e.getComponent()).putClientProperty("sourceEvent", e);
								}
							}
						});
					}
				});
			}
		}

	}

	public HandleInstalled attatchHandler(String handler, String script,
			Element elem, IStyledElementContext context, Component component) {

		if( !(component instanceof JComponent ) )
			return HandleInstalled.NOT_HANDLED;

		ScriptRunnable dragValueRunnable = StandardMouseHandlers.createRunnable(context, component, script, null, handler);
		if( dragValueRunnable == null )
			return HandleInstalled.NOT_HANDLED;

		// For a scroll pane, the handler goes on the view inside it. The script runnable is still
		// created with the scroll pane.
		if( component instanceof JScrollPane )
			component = ((JScrollPane)component).getViewport().getView();
		JComponent jComp = (JComponent)component;
		// JTable gets drag support switched on in addition to the shared handler.
		if( jComp instanceof JTable )
			((JTable)jComp).setDragEnabled(true);

		jComp.setTransferHandler(cpt);

		// Separate listener instances are used for motion and button events, so their dragStarted
		// flags are independent.
		jComp.addMouseMotionListener( new MouseScriptListener(dragValueRunnable) );
		jComp.addMouseListener( new MouseScriptListener(dragValueRunnable) );

        return HandleInstalled.HANDLED;
	}

}
