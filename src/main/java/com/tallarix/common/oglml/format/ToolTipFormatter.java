/*
 * Applies the text after "tt:" as a Swing tooltip. Multi-line plain text is wrapped as HTML so
 * that its line breaks show. For a JPanel, the text is set on the panel and on every JComponent
 * nested inside it.
 */
package com.tallarix.common.oglml.format;

import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptorProvider;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ToolTipFormatter implements ISubFormatter, IAttributeDescriptorProvider {
	@Override
	public String[] getPrefixes() {
		return new String[]{"tt:"};
	}

	@Override
	public void formatControl(ControlFormatter owner, String prefix, String text, Component component) {
		if( text == null || component == null )
			return;

		text = text.substring(prefix.length() );
		// An empty value becomes null, and setToolTipText(null) removes any tooltip.
		if( text.length() == 0 )
			text = null;
		// "a\nb" becomes "<html>a<br/>\nb</html>". Text that already contains "<html>" is left as
		// written.
		if( text != null && text.indexOf('\n') >= 0 && text.indexOf("<html>") < 0 )
			text = new StringBuilder("<html>").append(text.replace("\n", "<br/>\n")).append("</html>").toString();
		if( component instanceof JComponent ){
			// Panels are handled separately so the tooltip still shows when the pointer is over a
			// child component rather than the panel itself.
			if( component instanceof JPanel )
				this.setToolTipForPanel((JComponent)component, text );
			else
				((JComponent)component).setToolTipText(text);
		}
	}

	private IAttributeDescriptor desc;

	@Override
	public IAttributeDescriptor getDescriptor(String attributeName) {
		if( desc == null )
			desc = new SimpleAttributeDescriptor("tt:", "Tooltip",
				null,
				IAttributeDescriptor.CLASS_STRING,
				null);
		return desc;
	}

	@Override
	public String[] getAttributeIDs() {
		return getPrefixes();
	}


	/**
	 * Walks the whole component tree depth-first and overwrites every descendant JComponent's
	 * tooltip with the same text.
	 */
	private void setToolTipForPanel(JComponent c, String text){
		c.setToolTipText(text);
		Component[] components = c.getComponents();
		for( Component cc : components )
			if( cc instanceof JComponent )
				this.setToolTipForPanel((JComponent)cc, text);
	}
}
