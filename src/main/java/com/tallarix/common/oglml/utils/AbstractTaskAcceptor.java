package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.w3c.dom.Element;

/**
 * A basic implementation of the ITaskAcceptor interface.
 *
 */
public abstract class AbstractTaskAcceptor implements ITaskAcceptor {
    
    /**
     * Constructor that establishes the context and element for this class and sets
     * the name of the tasks this class will accept.
     * @param parentContext The Parent context that owns this object
     * @param ownerElement The Element that owns tasks created by this class
     * @param taskTagName The Tag name that will be used to create Elements for this
     * object.
     */
    public AbstractTaskAcceptor(IStyledElementContext parentContext, Element ownerElement, String taskTagName) {
        this.parentContext = parentContext;
        this.ownerElement = ownerElement;
        this.taskTagName = taskTagName;
    }
    
    /**
     * Adds a task with the given type name and script, then does some extra processing of
     * Element specified.
     * @param taskType The task type to use for the task
     * @param script The script to use to implement the task
     * @param makeActive Flag indicating that this task will immediately can be called and processed.
     * @see processNewTask(Element)
     */
    @Override
    public Element addTask(String taskType, String script, boolean makeActive){
        // The task element is created in the owner's document with the configured tag name and
        // appended as the owner's last child.
        Element newElem =ownerElement.getOwnerDocument().createElement(taskTagName);
        newElem.setTextContent(script);
        newElem.setAttribute("tasktype", taskType);
        ownerElement.appendChild(newElem);
        // The context is marked dirty on every add, whether or not the task is made active.
        parentContext.setDirty(true);
        // processNewTask runs only after the element is attached, so subclasses see it inside its
        // owner.
        if (makeActive)
            processNewTask(newElem);  //need special processing afterwards
        return newElem;
    }
    /**
     * Receives the freshly appended element when addTask is called with makeActive true.
     */
    public abstract void processNewTask(Element newElem);

    private IStyledElementContext parentContext;
    private Element ownerElement;
    private String taskTagName;
}
