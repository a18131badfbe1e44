/*
 * A styled element context acting as a product root, exposing its context type, object type and
 * primary identifier.
 */
package com.tallarix.common.oglml.context;

public interface IProductRootContext<E> extends IStyledElementContext<E>
{
	public String getRootObjectType();
	
	public String getPrimaryIdentifier();
	
	public boolean isProductRoot();
	
	public String getContextType();

}
