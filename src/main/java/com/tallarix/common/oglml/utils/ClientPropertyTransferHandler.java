package com.tallarix.common.oglml.utils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Transfer handler that copies out the value a component keeps under a client property. The value
 * is offered as a local object of its own class and, for targets that only take text, as its
 * string form. A component without the property starts no transfer.
 */
public class ClientPropertyTransferHandler extends TransferHandler {
	private static final long serialVersionUID = 3391780318652906212L;

	private String propertyName;

	/**
	 * @param propertyName the client property whose value is exported
	 */
	public ClientPropertyTransferHandler(String propertyName) {
		this.propertyName = propertyName;
	}

	@Override
	public int getSourceActions(JComponent c) {
		// Only a copy is offered, so the source component keeps its property value.
		return COPY;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		Object value = c.getClientProperty(propertyName);
		if (value == null) {
			// Returning null stops the transfer from starting.
			return null;
		}
		return new ValueTransferable(value);
	}

	/**
	 * Carries one value as a local object reference and as text.
	 */
	private static class ValueTransferable implements Transferable {
		private Object value;
		private DataFlavor[] flavors;

		ValueTransferable(Object value) {
			this.value = value;
			// A JVM-local flavour carries the reference itself, so only drop targets in this JVM
			// can take it.
			DataFlavor localFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + value.getClass().getName() + "\"",
					value.getClass().getSimpleName());
			flavors = new DataFlavor[] { localFlavor, DataFlavor.stringFlavor };
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			// A copy, so callers cannot change the flavours this object answers to.
			return flavors.clone();
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			for (DataFlavor f : flavors) {
				if (f.equals(flavor)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			// flavors[0] is always the local flavour built in the constructor.
			if (flavors[0].equals(flavor)) {
				return value;
			}
			if (DataFlavor.stringFlavor.equals(flavor)) {
				// Text targets get the value's toString form.
				return value.toString();
			}
			throw new UnsupportedFlavorException(flavor);
		}
	}
}
