package com.tallarix.common.oglml.utils;

/**
 * Interface used to signal a class can accept a url.
 * Note, urls given this way may be relative to the
 * container's layout. 
 *
 */
public interface IUrlAcceptor {
	/**
	 * Sets the url.  Will always be implemented so it can be changed at any time.
	 */
	public void setUrl(String url);
}
