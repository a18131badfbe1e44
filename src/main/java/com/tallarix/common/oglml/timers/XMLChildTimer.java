/*
 * Builds a child counting timer from an XML element: the id, pattern, start, stop and autostart
 * attributes each pass through StringFixerRegistry.fixID, start and stop become long values, these
 * go to the inherited init, and the timer may then be started. The element is kept for the layout
 * getters.
 */
package com.tallarix.common.oglml.timers;

import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.text.ParseException;

import org.w3c.dom.Element;

public class XMLChildTimer extends ChildCountingTimer implements IXMLLayoutDescriptor
{
	private Element element;

	public XMLChildTimer(IStyledElementContext context, ICountingTimer parent,Element element) throws OGLMLException, ParseException
	{
		super(context);
		this.element = element;
		// Runs after super(context) because each fixID call reads getContext().
		init( parent, element );
	}

	protected void init( ICountingTimer parent, Element element ) throws ParseException
	{
		boolean autostart = true;
		String id = null;
		if( element.hasAttribute("id") )
		{
			id = StringFixerRegistry.getSingleton().fixID( element.getAttribute("id"), getContext() );
		}
		String pattern = null;
		if( element.hasAttribute("pattern") )
		{
			pattern = StringFixerRegistry.getSingleton().fixID( element.getAttribute("pattern"), getContext() );
		}
		TimerValueFormat format = null;
		if( pattern != null )
		{
			format = new TimerValueFormat( pattern );
		}
		Long startValue = null;
		if( element.hasAttribute("start") )
		{
			String startStr = StringFixerRegistry.getSingleton().fixID( element.getAttribute("start"), getContext() );
			// Without a pattern, or with milliseconds="true", the text must be a plain long, and
			// Long.parseLong throws NumberFormatException otherwise.
			if( format != null &&
				!"true".equals( element.getAttribute("milliseconds") ) )
			{
				//if it has a colon
					//still has to have a colon
				//if it's a number
					//it could be a date
				if( pattern.indexOf(":") <= 0 ||
					!startStr.matches("^[0-9]+$") )
				{
					try
					{
						startValue = format.parseObject( startStr );
					}
					catch ( ParseException pEx )
					{
						// Text that does not match the pattern is dropped here, so the value falls
						// back to stop, or to 0.
						startValue = null;
					}
				}
				else
				{
					startValue = Long.parseLong(startStr);
				}
			}
			else
			{
				startValue = Long.parseLong(startStr);
			}
		}

		Long stopValue = null;
		if( element.hasAttribute("stop") )
		{
			String stopStr = StringFixerRegistry.getSingleton().fixID( element.getAttribute("stop"), getContext() );
			if( format != null &&
				!"true".equals( element.getAttribute("milliseconds") ) )
			{
				//if it has a colon
					//still has to have a colon
				//if it's a number
					//it could be a date
				if( pattern.indexOf(":") <= 0 ||
					!stopStr.matches("^[0-9]+$") )
				{
					try
					{
						stopValue = format.parseObject( stopStr );
					}
					catch ( ParseException pEx )
					{
						stopValue = null;
					}
				}
				else
				{
					stopValue = Long.parseLong(stopStr);
				}
			}
			else
			{
				stopValue = Long.parseLong(stopStr);
			}
		}
		
		// If only one bound is given, it serves as both; if neither is given, both are 0.
		if( startValue != null &&
			stopValue == null )
		{
			stopValue = startValue;
		}
		else if( startValue == null &&
				stopValue != null )
		{
			startValue = stopValue;
		}
		if( startValue == null )
		{
			startValue = 0L;
		}
		if( stopValue == null )
		{
			stopValue = 0L;
		}

		init( id, parent,  startValue, stopValue, pattern );
		
		if( element.hasAttribute("autostart") )
		{
			// Autostart is on unless the attribute is present; then only the exact value "true"
			// keeps it on.
			autostart = "true".equals( StringFixerRegistry.getSingleton().fixID( element.getAttribute("autostart"), getContext() ) );
		}
		if( autostart )
		{
			startTimer( false );
		}
	}

	@Override
	public int getType()
	{
		return TYPE_XML;
	}

	@Override
	public Element getLayoutElement(String elementId)
	{
		// elementId is ignored, so every call returns the same element.
		return element;
	}

	@Override
	public Element getLayoutElement()
	{
		return element;	
	}

}
