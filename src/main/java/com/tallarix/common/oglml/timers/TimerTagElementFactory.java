package com.tallarix.common.oglml.timers;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the timer and timertask tags; neither adds a component.
 * <p>
 * A timer with a "source" attribute is a child timer driven by the timer of that id (an XMLChildTimer),
 * any other timer counts by itself (an XMLCountingTimer). The timer is registered with the context's
 * ContextTimerManager, and its timertask children become its tasks. A timertask outside a timer
 * names its timer with "timerid".
 */
public class TimerTagElementFactory implements IStyledElementFactory
{
	public static final String TAG_TIMER = "timer";
	public static final String TAG_TIMER_TASK = "timertask";

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException
	{
		// Tags match in any letter case.
		String tag = element.getTagName().toLowerCase();
		if ( TAG_TIMER_TASK.equals(tag) )
		{
			// Without a timer given, the task finds its timer from its own timerid attribute.
			new XMLTimerTask(context, null, element);
		}
		else if ( TAG_TIMER.equals(tag) )
		{
			ContextTimerManager manager = ContextTimerManager.getForContext(context, false);
			ICountingTimer timer;
			if ( element.hasAttribute("source") )
			{
				String source = StringFixerRegistry.getSingleton().fixID(element.getAttribute("source"), context);
				// The source timer has to be registered already, so its tag must be built before
				// this one.
				ICountingTimer parent = manager.getTimer(source);
				if ( parent == null )
				{
					throw new OGLMLException("No timer " + source + " to drive the timer", null, element);
				}
				try
				{
					timer = new XMLChildTimer(context, parent, element);
				}
				catch ( ParseException ex )
				{
					throw new OGLMLException("Bad timer value", ex, element);
				}
			}
			else
			{
				timer = new XMLCountingTimer(context, element);
			}
			// The timer is registered before its tasks are built, so tasks see it in the manager.
			manager.registerTimer(timer);

			NodeList nl = element.getChildNodes();
			for ( int i = 0; i < nl.getLength(); i++ )
			{
				Node node = nl.item(i);
				// Only direct children are read; timertask tags nested deeper are not built here.
				if ( node instanceof Element && TAG_TIMER_TASK.equals(((Element) node).getTagName().toLowerCase()) )
				{
					new XMLTimerTask(context, timer, (Element) node);
				}
			}
		}
		// An empty array, as these tags show nothing.
		return new Component[0];
	}
}
