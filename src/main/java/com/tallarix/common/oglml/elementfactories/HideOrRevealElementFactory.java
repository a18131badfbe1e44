package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.w3c.dom.Element;

/**
 * The <code>HideOrRevealElementFactory</code> provides a UI action-
 * based mechanism to trigger the hiding or revealing of individual
 * elements specified by identifier names.
 * <p>
 * An element of display "none" or "block" can do the same in a non-
 * UI based location, but the ability to change display settings
 * from a click interaction is useful for concepts such as wizards, 
 * etc. where the UI may need to change as the user interacts with
 * the display.
 * 
 */
public class HideOrRevealElementFactory extends AbstractElementFactory {
	/**
	 * Names of tags recognized by this element factory
	 */
	public static final String TAG_NAME_HIDE = "hide";
	public static final String TAG_NAME_REVEAL = "reveal";
	
	/**
	 * Create an empty styled element factory.
	 */
	public HideOrRevealElementFactory() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component[] getStyledElement(Element element, final IStyledElementContext context) throws OGLMLException {
		String nodeType = element.getTagName().toLowerCase();
		String labelName = BasicIDFixer.fix(element.getAttribute("name"), context);
		final String revealID = BasicIDFixer.fix(element.getAttribute("targetid"), context);
		final String hideID = BasicIDFixer.fix(element.getAttribute("hideid"), context);
		
		// Tag names are lower-cased, so "Reveal" or "REVEAL" also reveal. Any other tag name hides
		// the targetid list.
		final boolean reveal = ("reveal".equals(nodeType));
		final JButton button = new JButton(labelName);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// display state 0 reveals the target, 1 hides it
				String[] ids = revealID.split("[,;]");
				for (String id : ids) {
					if (id.trim().length() > 0) {
						if (reveal)
							context.getRootRevealListener().revealStateChange(context, id, IRevealListener.REVEAL_STATE_SHOW, true);
						else
							context.getRootRevealListener().revealStateChange(context, id, IRevealListener.REVEAL_STATE_HIDE, true);
					}
				}
				// The hideid list is always hidden, whichever tag this is, and it is processed
				// after the targetid list.
				ids = hideID.split("[,;]");
				for (String id : ids) {
					if (id.trim().length() > 0) {
						context.getRootRevealListener().revealStateChange(context, id, IRevealListener.REVEAL_STATE_HIDE, true);
					}
				}
			}
		});
		fixComponentStyle(element, context, button);
		return new Component[] { button };
	} // end getStyledElement function
}
