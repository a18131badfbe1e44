/*
 * Opens the style-tags.xml panel through PanelFixture and checks the colours, fonts, borders,
 * margins, tool tips, alignment and images that its style tags, color tags and style strings put
 * on labels. Each test first polls with waitFor until the last element or image it needs is
 * present, then reads the components. The second test reads everything inside onEdt. It also
 * registers a monospaced font under a UIManager key before the panel opens and removes that key in
 * finally.
 */
package com.tallarix.common.oglml.elementfactories;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static com.tallarix.common.oglml.elementfactories.LayoutTagsTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.format.AbstractIconSubFormatter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import org.junit.jupiter.api.Test;

/**
 * The style and color tags and the style strings of components, built by the root container as
 * the viewer builds them.
 */
public class StyleTagsTest {

	/**
	 * Casts without checking, so every id passed here must name a JLabel in the panel; a component
	 * of another type throws ClassCastException.
	 */
	private static JLabel label(PanelFixture panel, String id) {
		return (JLabel) panel.byId(id);
	}

	@Test
	public void styleAndColorTagsRegisterAStyleClassAndANamedColour() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "style-tags.xml")) {
			// Only "named" is awaited; the other labels are read straight after, on the assumption
			// that they exist once it does.
			waitFor(() -> find(panel, "named") != null);
			assertEquals(Color.GREEN, label(panel, "classed").getBackground());
			assertEquals(Color.RED, label(panel, "classed").getForeground());
			// the text of the element serves as the value too
			assertEquals(20, label(panel, "textClassed").getFont().getSize());
			assertEquals(Color.BLUE, label(panel, "named").getBackground());
			assertEquals(new Color(0x123456), label(panel, "named").getForeground());
			// eight digits are AARRGGBB, as ControlFormatter.colorToString writes them
			assertEquals(new Color(255, 0, 0, 128), label(panel, "alpha").getBackground());
		}
	}

	@Test
	public void styleStringsSetColoursBordersFontsMarginsTipsAlignmentAndImages() throws Exception {
		// Registered before the panel opens so the font: style can resolve the key; the family
		// checked later comes from this font, while the 16.5 size differs from its 11 and so comes
		// from the style string.
		Font mono = new Font(Font.MONOSPACED, Font.PLAIN, 11);
		// font: picks the look and feel's fonts
		UIManager.put("Fonts.mono", mono);
		try (PanelFixture panel = PanelFixture.open(getClass(), "style-tags.xml")) {
			// Waits for the icon and the background image as well, since an element can exist
			// before either is set.
			waitFor(() -> find(panel, "bgImage") != null && label(panel, "icon").getIcon() != null
					&& label(panel, "bgImage").getClientProperty(AbstractIconSubFormatter.PROP_BG_IMAGE) != null);
			onEdt(() -> {
				JLabel line = label(panel, "line");
				// Insets of 1 on every side mean a one-pixel line border.
				assertEquals(new Insets(1, 1, 1, 1), line.getInsets());
				// Paints the label off screen so the border colour can be read as a pixel; the
				// label must be wider than 50 pixels for the read below.
				BufferedImage image = new BufferedImage(line.getWidth(), line.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = image.createGraphics();
				line.paint(g);
				g.dispose();
				// Pixel (50, 0) lies in the top row, inside the one-pixel border, so it carries
				// the border colour.
				assertEquals(Color.MAGENTA.getRGB(), image.getRGB(50, 0));
				assertEquals(new Insets(5, 5, 5, 5), label(panel, "thick").getInsets());
				assertInstanceOf(EtchedBorder.class, label(panel, "etched").getBorder());
				assertEquals(new Insets(0, 0, 0, 0), label(panel, "none").getInsets());

				Font font = label(panel, "font").getFont();
				assertEquals(Font.MONOSPACED, font.getFamily());
				assertEquals(16.5f, font.getSize2D());
				// The margin style must produce an EmptyBorder, whose insets read top 5, left 10,
				// bottom 6, right 11.
				EmptyBorder margin = (EmptyBorder) label(panel, "margin").getBorder();
				assertEquals(new Insets(5, 10, 6, 11), margin.getBorderInsets());
				// assertEquals compares the boxed int with equals, so the client property must be
				// an Integer; a Long 5 would fail.
				assertEquals(5, label(panel, "nudge").getClientProperty("NudgeX"));
				assertEquals(-3, label(panel, "nudge").getClientProperty("NudgeY"));
				assertEquals("Hello tip", label(panel, "tip").getToolTipText());
				assertEquals(SwingConstants.RIGHT, label(panel, "aligned").getHorizontalAlignment());
				assertEquals(SwingConstants.BOTTOM, label(panel, "aligned").getVerticalAlignment());

				// image URLs are relative to the panel
				assertEquals(6, label(panel, "icon").getIcon().getIconWidth());
				Icon background = (Icon) ((JComponent) label(panel, "bgImage")).getClientProperty(AbstractIconSubFormatter.PROP_BG_IMAGE);
				assertEquals(3, background.getIconWidth());
				return null;
			});
		} finally {
			// Runs even when an assertion fails, so later tests see the look and feel without this
			// key.
			UIManager.put("Fonts.mono", null);
		}
	}
}
