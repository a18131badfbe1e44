package com.tallarix.common.oglml;

/**
 * Null implementation of {@link ILayoutDescriptor}. Primarily used
 * as a default implementation to avoid null checks.
 * 
 * 
 *
 */
public class NullLayoutDescriptor implements ILayoutDescriptor {

	/**
	 * Implement {@link ILayoutDescriptor#getType()}
	 */
	@Override
	public int getType() {
		// Always TYPE_NONE, so callers can test the type instead of checking for null.
		return TYPE_NONE;
		}
	}
