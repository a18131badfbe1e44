package com.tallarix.common.oglml.utils;

import org.w3c.dom.Element;

/**
 * Class that adds tasks to a component.
 *
 */
public interface ITaskAcceptor {
	/**
	 * addTask's makeActive flag is undocumented below. In AbstractTaskAcceptor, true means the new
	 * element is processed at once.
	 */
	static final String ADD_TASK_LABEL= "Add task";
	static final String ADD_TASK_ACCEPTOR_CLIENT_PROPERTY = "AddTaskAcceptor";
	
	/**
	 * Adds a task to this object.
	 * @param taskType the value of the tasktype attribute.
	 * @param script The script to use to implement the function.  It's text content of the
	 * element that will be added.
	 * @return The Element that represents the task
	 */
	public Element addTask(String taskType, String script, boolean makeActive);
}
