/*
 * A styled element context that also lets sub-contexts be registered with it and removed from it.
 */
package com.tallarix.common.oglml.context;

public interface IParentStyledElementContext<E> extends IStyledElementContext<E>
{
	public void registerSubContext(IStyledElementContext<E> subContext);
	
	public void unregisterSubContext(IStyledElementContext<E> subContext);

}
