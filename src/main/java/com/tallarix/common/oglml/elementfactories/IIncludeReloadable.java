package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;

/** Interface for elements that can have their content fully gotten from a SRC argument and built at once
 * 
 *
 */
public interface IIncludeReloadable {

	/** Set the url sourcing the element
	 * 
	 * @param src The source url
	 */
	public void setSrc(String src);
	
	/** Get the url sourcing the element
	 * 
	 * @return The source url
	 */
	public String getSrc();
	
	/** Method to reconstruct the element contents from the source
	 * 
	 * @throws OGLMLException
	 */
	public void rebuild() throws OGLMLException;
}
