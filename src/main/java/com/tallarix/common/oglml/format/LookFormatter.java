/*
 * Stores the lower-cased value of a "look:" attribute as the "look" client property of a
 * JComponent. If the component sits inside a JViewport, the property goes on the viewport's parent
 * instead. getDescriptor offers the choices Normal, Flat, Label and Round.
 */
package com.tallarix.common.oglml.format;

import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptorProvider;
import com.tallarix.common.oglml.ListAttributeDescriptor;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JViewport;

public class LookFormatter implements ISubFormatter, IAttributeDescriptorProvider {
	@Override
	public String[] getPrefixes() {
		return new String[]{"look:"};
	}

	@Override
	public void formatControl(ControlFormatter owner, String prefix, String att, Component component) {
		if( att == null )
			return;
		if( !(component instanceof JComponent ) )
			return;

		// For a view inside a scroll pane, this moves two levels up so that the enclosing
		// container receives the look rather than the viewport's view.
		if( component.getParent() instanceof JViewport){
			component = component.getParent().getParent();
		}

		// "look:Flat" is stored as "flat".
		att = att.substring(prefix.length() ).toLowerCase();
		JComponent jc = (JComponent)component;
		jc.putClientProperty("look", att);
	}


	/**
	 * Created on the first getDescriptor call and kept per instance.
	 */
	private IAttributeDescriptor desc;
	@Override
	public IAttributeDescriptor getDescriptor(String attributeName) {
		if( desc == null )
			desc = new ListAttributeDescriptor("look:", "Look",
				null,
				"com.tallarix.misc.options",
				new String[]{"Normal", "Flat", "Label", "Round"},
				true, true,
				"Background");
		return desc;
	}

	@Override
	public String[] getAttributeIDs() {
		return getPrefixes();
	}

}
