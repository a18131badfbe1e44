package com.tallarix.common.util;

import javax.swing.JComponent;

/**
 * Finds the {@link IClientPropertyProvider} of an object.
 */
public final class PropertyProviderFactory {

	private PropertyProviderFactory() {
	}

	/**
	 * @return the object itself when it is a provider, the client properties of a JComponent, or
	 *         null for any other object
	 */
	public static IClientPropertyProvider getFor(Object object) {
		// This is checked first, so a JComponent that implements the interface keeps its own
		// storage instead of its client properties.
		if (object instanceof IClientPropertyProvider)
			return (IClientPropertyProvider) object;

		if (object instanceof JComponent) {
			final JComponent component = (JComponent) object;
			// A new adapter per call. It holds no state, so two adapters for one component see the
			// same properties.
			return new IClientPropertyProvider() {
				@Override
				public Object getClientProperty(Object key) {
					return component.getClientProperty(key);
				}

				@Override
				public void putClientProperty(Object key, Object value) {
					component.putClientProperty(key, value);
				}
			};
		}
		return null;
	}
}
