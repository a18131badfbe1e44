package com.tallarix.common.oglml.smartgpi;

/**
 * An interface for components that have the ability to provide a GPIService instance.
 */
public interface ILocalGPIServiceProvider {
	/**
	 * Gets the provider's GPIService instance.
	 * 
	 * @return the provider's GPIService instance.
	 */
	public GPIService getLocalGPIService();
}
