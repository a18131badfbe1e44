package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptTaskQueue;
import com.tallarix.common.oglml.utils.AbstractTaskAcceptor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>GenericButtonElementFactory</code> represents the simple
 * ability to create generic JButtons that are styleable and can sensibly
 * be associated with arbitrary OGScript operations.
 * 
 */
public class GenericButtonElementFactory extends AbstractElementFactory {
	/**
	 * Name of tag recognized by this element factory
	 */
	public static final String TAG_NAME = "button";

	/**
	 * Create an empty styled element factory.
	 */
	public GenericButtonElementFactory() {
	}
	
	/**
	 * Process a single task associated with a button 
	 * action.
	 * 
	 * @param button the button that will receive the task
	 * @param element the element that describes the task
	 * @param context the style context information for the element
	 */
	private void processSingleTask(final AbstractButton button, Element element, IStyledElementContext context) {
		final OGScriptTaskQueue taskQueue = OGScriptTaskQueue.createQueueAndAddTask(button, context, element);
		if (taskQueue != null) {
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					taskQueue.executeTasks(context, evt);
				}
			});
		}
	} // end processSingleTask function
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException {
		AbstractButton panel = null;
		
		// A missing or unknown "buttontype" gives a plain push button.
		if ("push".equals(element.getAttribute("buttontype")))
			panel = new JButton();
		else if ("toggle".equals(element.getAttribute("buttontype")))
			panel = new JToggleButton();
		else if ("checkbox".equals(element.getAttribute("buttontype")))
			panel = new JCheckBox();
		else if ("radio".equals(element.getAttribute("buttontype")))
			panel = new JRadioButton();
		else
			panel = new JButton();
		
		// Only the exact string "true" selects the button. For JButton, the selection is set but
		// usually not shown.
		if ("true".equals(element.getAttribute("toggled")))
			panel.setSelected(true);
		
		if (element.hasAttribute("name"))
			panel.setText(context.getControlFormatter().removeFormatInfo(element.getAttribute("name")));

		// plays well with Arrow:
		if ("true".equals(element.getAttribute("flat")))
			panel.setName("Button.Arrow.Flat");

		// A final copy is needed so the anonymous task acceptor can capture the button.
		final AbstractButton button = panel;
		final AbstractTaskAcceptor buttonTaskAcceptor = new AbstractTaskAcceptor(context, element, "task") {
			public void processNewTask(Element element) {
				processSingleTask(button, element, context);
			}
		};
		// Later tasks given through this acceptor get their own action listeners, as tasks from
		// child elements do.
		panel.putClientProperty("AddTaskAcceptor", buttonTaskAcceptor);
		
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node instanceof Element) {
				if ("task".equals(((Element) node).getTagName()))
					processSingleTask(panel, (Element) node, context);
			}
		}
		
		// The GPI listener is added before styling, matching the order used for labels in
		// DefaultElementFactory.
		addGPIListener(panel, element, context);
		fixComponentStyle(element, context, panel);
		return new Component[] { panel };
	} // end getStyledElement function
}
