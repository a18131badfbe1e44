/*
 * Signals that one table cell is claimed by two components; StyledTablePanel throws it with that
 * cell's column and row in the message when placements overlap.
 */
package com.tallarix.common.oglml.widgets;

import com.tallarix.common.oglml.OGLMLException;

public class TableCollisionException extends OGLMLException {
	private static final long serialVersionUID = -4276236126654057141L;

	public TableCollisionException() {
		super();
	}
	public TableCollisionException(String message) {
		super(message);
	}
	public TableCollisionException(Throwable cause) {
		super(cause);
	}
	public TableCollisionException(String message, Throwable cause) {
		super(message, cause);
	}
}
