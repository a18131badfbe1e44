/*
 * Runs a script when something is dropped onto a Swing component. attatchHandler builds a
 * ScriptRunnable for the script and installs a copy-only DropTarget whose listener reads the
 * dropped data. That listener first looks for a file list, a JVM-local object reference or a
 * serialized object, and falls back to the best text flavor. It unwraps a SerializableWrapper and
 * packs the data and the drop location into a MouseDragValueHandler.DDEvent, which becomes the
 * script's event.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.lnf.util.SerializableWrapper;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;
import java.util.Collection;

import javax.swing.JComponent;

import org.w3c.dom.Element;

public class MouseDropHandler implements IOGScriptHandlerProcessor<Component> {
	public static final String H_MOUSE_DROP = "ondrop";
	@Override
	public HandleInstalled attatchHandler(String handler, String script, Element element, IStyledElementContext context, final Component component) {
		// Only JComponent has setDropTarget, so any other component, including null, is declined
		// before a runnable is built.
		if (!(component instanceof JComponent)) return HandleInstalled.NOT_HANDLED;
		// A null runnable means the script could not be prepared, and nothing is installed.
		final ScriptRunnable dropRunnable = StandardMouseHandlers.createRunnable(context, component, script, null, handler);
		if (dropRunnable == null) return HandleInstalled.NOT_HANDLED;
		((JComponent)component).setDropTarget(new DropTarget(component, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
			@Override
			public void drop(DropTargetDropEvent dtde) {
				if(dropRunnable!=null)	{
					// The drop is accepted as a copy before any data is read from the
					// transferable.
					dtde.acceptDrop(DnDConstants.ACTION_COPY);
					Object retObj = null;
					DataFlavor df = null;
					// The first flavor, in the order the source offers them, that matches any of
					// the three kinds wins, and later matches are ignored.
					for (DataFlavor data : dtde.getCurrentDataFlavors()) {
						if (data.equals(DataFlavor.javaFileListFlavor))
						{
							df = data; break;
						}
						else if (data.getMimeType().startsWith("application/x-java-jvm-local-objectref"))
						{
							df = data; break;
						}
						else if (data.getMimeType().startsWith("application/x-java-serialized-object"))
						{
							df = data; break;
						}
					}
					if (df != null) {
						try {
							retObj = dtde.getTransferable().getTransferData(df);
						} catch (UnsupportedFlavorException e) {
							// Clearing df on failure sends control to the text fallback below.
							df = null;
						} catch (IOException e) {
							System.err.println(e.getMessage() + " for mime type: "+ df.getMimeType());
							df = null;
						}
					}
					// The text fallback runs whenever nothing was read, including when no object
					// flavor matched. If selectBestTextFlavor finds no text flavor, the drop
					// produces no event.
					if (retObj == null) df = DataFlavor.selectBestTextFlavor(dtde.getTransferable().getTransferDataFlavors());
					if (retObj == null && df != null) try {
						retObj = dtde.getTransferable().getTransferData(df);
					} catch (UnsupportedFlavorException e) {
						e.printStackTrace();
					} catch (IOException e) {
					}

					if (retObj != null) {
						if (retObj instanceof SerializableWrapper) {
							retObj = ((SerializableWrapper)retObj).wrapped;
						}
						MouseDragValueHandler.DDEvent eObj = new MouseDragValueHandler.DDEvent(dtde.getSource());
						eObj.parentEvent = dtde;
						eObj.x = dtde.getLocation().x;
						eObj.y = dtde.getLocation().y;
						// df may now be the text flavor, so the file-list case needs both the
						// flavor check and a Collection. For example, two dropped files become a
						// two-element dropData array.
						if (df != null && df.equals(DataFlavor.javaFileListFlavor) && retObj instanceof Collection)
						{
							eObj.isFileList = true;
							eObj.dropData = ((Collection<?>)retObj).toArray();
						}
						else if (retObj instanceof ConnectionSettings)
						{
							eObj.isConnectionSettings = true;
							eObj.dropData = retObj;
						}
						else
						{
							eObj.dropData = retObj;
						}
						// One runnable serves every drop, and its event field is overwritten
						// before each run.
						dropRunnable.event = eObj;
						dropRunnable.run();
					}
				}
			}
		},true));
		return null;
	}

}
