/*
 * Reads an inset specification of four comma-separated whole numbers (top, left, bottom, right)
 * from a prefixed attribute value and applies it to a Swing component. The "bg-insets:" prefix
 * stores the insets as a client property, while "m:" applies them in a way that depends on the
 * component type. A static descriptor map, built lazily on the first lookup, describes both
 * prefixes.
 */
package com.tallarix.common.oglml.format;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptorProvider;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;

import java.awt.Component;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class InsetsFormatter implements ISubFormatter, IAttributeDescriptorProvider {
	//m:{top,left,bottom,right}

	public String[] getPrefixes(){
		return new String[]{"m:","bg-insets:"};
	}

	public void formatControl(ControlFormatter owner, String prefix, String att, Component component) {
		if( att == null )
			return;

		// Drops the prefix before matching, so "m:2,4,2,4" becomes "2,4,2,4" and yields Insets(top
		// 2, left 4, bottom 2, right 4).
		att = att.substring(prefix.length() ).toLowerCase();
		Insets m = null;
		// The pattern allows digits only, with no spaces or minus signs, so "2, 4,2,4" or
		// "-1,0,0,0" leaves m null and the component is not changed.
		if( att.matches("\\d+,\\d+,\\d+,\\d+") ){
			String[] strs = att.split(",");
			m = new Insets( StringParseUtils.parseInt(strs[0]),
							StringParseUtils.parseInt(strs[1]),
							StringParseUtils.parseInt(strs[2]),
							StringParseUtils.parseInt(strs[3]) );
		}

		if( m == null )
			return;

		// With "bg-insets:", any JComponent gets the insets under "bgInsets", whatever its
		// concrete type, and the type branches below are skipped.
		if( "bg-insets:".equals(prefix) ){
			if( !(component instanceof JComponent ) )
				return;
			JComponent jc = (JComponent)component;
			jc.putClientProperty("bgInsets", m );
		}else if( component instanceof AbstractButton ){
			AbstractButton btn = (AbstractButton)component;
			btn.setMargin(m);
		} else if( component instanceof JLabel ){
			JLabel label = (JLabel)component;
			// An empty border of the same sizes gives a label its padding, and it replaces
			// whatever border the label had before.
			label.setBorder( BorderFactory.createEmptyBorder(m.top, m.left, m.bottom, m.right) );
		} else {
			if( !(component instanceof JComponent ) )
				return;
			JComponent jc = (JComponent)component;
			// Any other JComponent only gets the insets as an "InsetsHint" client property, and
			// plain AWT components are left unchanged.
			jc.putClientProperty("InsetsHint", m );
		}


	}

	/**
	 * Static, so every instance shares one map, which generateDescriptors fills on the first call
	 * and then reuses.
	 */
	private static Map<String, IAttributeDescriptor> descriptors = null;

	protected void generateDescriptors(){
		if( descriptors != null )
			return;

		//Create the main map that will land in the final result.
		descriptors = new HashMap<String, IAttributeDescriptor>();


 		descriptors.put("bg-insets:", new SimpleAttributeDescriptor(
 				"bg-insets:", "Background Insets",
 				"Required for \"Paint9\" background fill. Specify the top, left, bottom, and right insets for the 9-box background image.",
 				IAttributeDescriptor.CLASS_STRING,
				"Background"));
 		descriptors.put("m:", new SimpleAttributeDescriptor(
 				"m:", "Insets", null, IAttributeDescriptor.CLASS_STRING, null));
	}

	@Override
	public IAttributeDescriptor getDescriptor(String attributeName) {
		generateDescriptors();
		// Yields null for any name other than the two prefixes.
		return descriptors.get(attributeName);
	}

	@Override
	public String[] getAttributeIDs() {
		return getPrefixes();
	}

}
