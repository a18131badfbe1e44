/*
 * Parses a "nudge:" attribute into x/y offsets and writes them as Integer client properties on a
 * JComponent. Four comma-separated integers set both a normal offset (NudgeX/NudgeY) and a
 * selected-state offset (NudgeXSel/NudgeYSel). Two integers set only the normal offset, and any
 * other value clears all four properties. A static descriptor map is built lazily for the single
 * prefix.
 */
package com.tallarix.common.oglml.format;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptorProvider;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;

import java.awt.Component;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

public class NudgeFormatter implements ISubFormatter, IAttributeDescriptorProvider {
	@Override
	public String[] getPrefixes() {
		return new String[]{"nudge:"};
	}

	@Override
	public void formatControl(ControlFormatter owner, String prefix, String att, Component component) {
		if( att == null )
			return;
		if( !(component instanceof JComponent ) )
			return;

		att = att.substring(prefix.length() ).toLowerCase();
		Point m = null;
		Point mSel = null;
		// Negative numbers are accepted here, so "nudge:1,-2,0,3" gives NudgeX 1, NudgeY -2,
		// NudgeXSel 0, NudgeYSel 3.
		if( att.matches("\\-?\\d+,\\-?\\d+,\\-?\\d+,\\-?\\d+") ){
			String[] strs = att.split(",");
			m = new Point( StringParseUtils.parseInt(strs[0]),
							StringParseUtils.parseInt(strs[1])
							 );
			mSel = new Point( StringParseUtils.parseInt(strs[2]),
					StringParseUtils.parseInt(strs[3])
					 );
		} else if( att.matches("\\-?\\d+,\\-?\\d+") ){
			String[] strs = att.split(",");
			m = new Point( StringParseUtils.parseInt(strs[0]),
						   StringParseUtils.parseInt(strs[1]) );
		} else if( "none".equals(att) ){
			m = null;
		}


		// Each call writes all four keys, so a new value fully replaces the previous nudge.
		// Putting null removes a client property.
		if( m != null ){
			((JComponent)component).putClientProperty("NudgeX", m.x );
			((JComponent)component).putClientProperty("NudgeY", m.y );
		} else {
			((JComponent)component).putClientProperty("NudgeX", null );
			((JComponent)component).putClientProperty("NudgeY", null );
		}
		if( mSel != null ){
			((JComponent)component).putClientProperty("NudgeXSel", mSel.x );
			((JComponent)component).putClientProperty("NudgeYSel", mSel.y );
		} else {
			((JComponent)component).putClientProperty("NudgeXSel", null );
			((JComponent)component).putClientProperty("NudgeYSel", null );
		}
	}


	/**
	 * Static and shared by all instances, filled once by generateDescriptors.
	 */
	private static Map<String, IAttributeDescriptor> descriptors = null;

	protected void generateDescriptors(){
		if( descriptors != null )
			return;

		//Create the main map that will land in the final result.
		descriptors = new HashMap<String, IAttributeDescriptor>();

 		descriptors.put("nudge:", new SimpleAttributeDescriptor(
 				"nudge:", "Nudge",
 				"Adjust the position of the text, icon, and background up/down or left/right. Nudge takes an x, y offset",
 				IAttributeDescriptor.CLASS_STRING,
				"Background"));
	}


	@Override
	public IAttributeDescriptor getDescriptor(String attributeName) {
		generateDescriptors();
		return descriptors.get(attributeName);
	}

	@Override
	public String[] getAttributeIDs() {
		return getPrefixes();
	}

}
