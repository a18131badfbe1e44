/*
 * Builds a counting timer from an XML element, reading rate (default 500), delay, id, pattern,
 * start, stop, milliseconds and autostart attributes, with the text values passed through
 * StringFixerRegistry first. When both start and stop are known it uses the ranged superclass
 * init; otherwise it uses the open-ended form. If autostart applies, starting is deferred to the
 * context's on-load runnables. The element is kept and returned as the layout element.
 */
package com.tallarix.common.oglml.timers;

import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.text.ParseException;

import org.w3c.dom.Element;

public class XMLCountingTimer extends CountingTimer implements IXMLLayoutDescriptor{

	private Element element;
	
	public XMLCountingTimer(IStyledElementContext context, Element element) throws OGLMLException {
		super(context);
		this.element = element;
		init(element);
	}

	protected void init(final Element element){
		boolean autostart = false;
		long rate = 500;
		long delay = 0;
		if (element.hasAttribute("rate"))
			rate = Long.parseLong(element.getAttribute("rate"));
		if (element.hasAttribute("delay"))
			delay = Long.parseLong(element.getAttribute("delay"));
		
		String id = null;
		if (element.hasAttribute("id"))
			id = StringFixerRegistry.getSingleton().fixID(element.getAttribute("id"), getContext());
		String pattern = null;
		if (element.hasAttribute("pattern"))
			pattern = StringFixerRegistry.getSingleton().fixID(element.getAttribute("pattern"), getContext());
		TimerValueFormat format = null;
		if (pattern!=null)
			format = new TimerValueFormat(pattern);
		
		Long startValue = null;
		if (element.hasAttribute("start")){
			String startStr = StringFixerRegistry.getSingleton().fixID(element.getAttribute("start"), getContext());
			// Plain numeric parse when there is no pattern, milliseconds is "true", or the pattern
			// has ':' past its first character and the value is all digits; e.g. pattern "mm:ss"
			// with start "90" gives 90, while "01:30" goes through the format. A format parse
			// failure leaves the value null.
			if (format==null || "true".equals(element.getAttribute("milliseconds")) || (pattern.indexOf(":") > 0 && startStr.matches("^[0-9]+$")) ){
				startValue = Long.parseLong(startStr);
			}
			else{
				try{
					startValue = format.parseObject(startStr);
				}
				catch(ParseException pe){startValue = null;}
			}
		}
		Long stopValue = null;
		if (element.hasAttribute("stop")){
			String stopStr = StringFixerRegistry.getSingleton().fixID(element.getAttribute("stop"), getContext());
			if (format==null || "true".equals(element.getAttribute("milliseconds")) || (pattern.indexOf(":") > 0 && stopStr.matches("^[0-9]+$")) ){
				stopValue = Long.parseLong(stopStr);
			}
			else{
				try{
					stopValue = format.parseObject(stopStr);
				}
				catch(ParseException pe){stopValue = null;}				
			}
		}
		// A start with no stop gives a range of zero length, e.g. start 60 gives stop 60.
		if (startValue!=null && stopValue == null)
			stopValue = startValue;
		// Without a start value the open-ended init is used and autostart defaults to true; a
		// stop, if one parsed, is still applied.
		if (startValue==null || stopValue==null){
			autostart = true;
			init(id, rate, pattern, true);
			if (stopValue!=null)
				setStop(stopValue);
		}
		else{
			init(id, startValue.longValue(), stopValue.longValue(), rate, pattern);
		}
		
		
		
		// An explicit autostart attribute overrides the default chosen above, in either direction.
		if (element.hasAttribute("autostart"))
			autostart = "true".equals(StringFixerRegistry.getSingleton().fixID(element.getAttribute("autostart"), getContext()));
		if (autostart){
			final long fDelay = delay;
			Runnable r = new Runnable() {
				
				@Override
				public void run() {					
					if (fDelay > 0){
						//need a delay
						startTimer(false, fDelay );
					}
					else
						startTimer(false);
				}
			};
			// The timer starts only when the context runs its on-load runnables, not during
			// construction.
			OGScriptStatics.addOnLoad(getContext(), r);
		}
	}
	
	@Override
	public int getType(){
		return TYPE_XML;
	}

	@Override
	public Element getLayoutElement(String layoutPath) {
		return element;
	}

	@Override
	public Element getLayoutElement() {
		return element;
	}

	
}
