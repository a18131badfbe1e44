/*
 * Stand-in for the host program's look and feel, which is not part of this project. The engine
 * reads the host's palette, fonts and borders from UIManager and hands the look and feel what to
 * paint as client properties. This is the standard Metal look and feel plus plain values for the
 * UIManager keys that the engine reads and Metal does not define, and a label UI that paints a
 * label's "bgImage" icon behind its content and moves the content by its NudgeX/NudgeY.
 * It stays outside com.tallarix.common.lnf, so UIUtils.rossCommonLookAndFeel() stays false.
 */
package com.tallarix.common.oglml;

import com.tallarix.common.oglml.format.AbstractIconSubFormatter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.IconUIResource;
import javax.swing.plaf.metal.MetalLabelUI;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The viewer's stand-in for the host's look and feel.
 */
public class HostLookAndFeel extends MetalLookAndFeel
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void initClassDefaults(UIDefaults table)
	{
		super.initClassDefaults(table);
		table.put("LabelUI", HostLabelUI.class.getName());
		// the UI class is loaded with this loader, not the one of JLabel
		table.put("ClassLoader", HostLookAndFeel.class.getClassLoader());
	}

	@Override
	protected void initComponentDefaults(UIDefaults table)
	{
		super.initComponentDefaults(table);
		Color panel = table.getColor("Panel.background");
		Color text = table.getColor("Panel.foreground");
		Color white = table.getColor("List.background");
		Color shadow = table.getColor("controlShadow");
		Color darkShadow = table.getColor("controlDkShadow");
		Color highlight = table.getColor("Tree.selectionBackground");
		Color darkGrey = new Color(80, 80, 80);
		Object[] colors = {
			"Color.panelbg", panel, "Color.legacy.panelfg", text, "Color.foreground", text,
			"Color.legacy.foreground", text, "Color.activetext", text, "Color.wizardFG", text,
			"Color.legacy.listfg", text, "Color.legacy.tabfg", text, "Color.legacy.selectfg", text,
			"Color.legacy.navigationfg", text, "Control.lightForeground", text,
			"Color.inactivetext", darkGrey, "Color.calendar.daysofweek", darkGrey,
			"Color.legacy.textbg", white, "Color.inputbg", white, "Color.wizardPageBG", white,
			"Color.buttonbg", table.getColor("Button.background"), "Color.wizardBG", panel,
			"Control.lightBackground", table.getColor("control"), "Color.scrollbg", panel,
			"Color.legacy.readonlybg", table.getColor("TextField.inactiveBackground"),
			"Color.legacy.readonlyfg", table.getColor("TextField.inactiveForeground"),
			"Color.legacy.control", darkShadow, "Color.controlbg", darkShadow,
			"Color.dark", shadow, "JPanel.darkBackground", shadow, "Color.divider", shadow,
			"Color.readonlyborder", shadow, "Color.scrollthumb", shadow, "Color.wizardScrollTouchBorder", shadow,
			"Color.selected", highlight, "Color.listbg", highlight, "Color.legacy.selectbg", highlight, "Defaults.SelectionBackground", highlight,
			"Color.tabbg", table.getColor("Menu.selectionBackground"), "Color.selectedmuted", new Color(218, 228, 240),
			"Color.legacy.navigationbg", new Color(200, 168, 240), "Color.legacy.timerfg", new Color(0, 128, 0),
			"Color.tabsecondbg", new Color(225, 225, 225), "Color.tableheader", table.getColor("TableHeader.background"),
			"Color.tablezebra", new Color(245, 245, 245), "Color.lightdivider", new Color(220, 220, 220),
			"Color.darkdivider", Color.GRAY, "Color.hoveroverlay", new Color(0, 0, 0, 32),
			"Color.modaloverlay", new Color(0, 0, 0, 96), "Color.transparent", new Color(0, 0, 0, 0),
			"Color.progressbarstripe", new Color(255, 255, 255, 64),
			"Color.red", Color.RED, "Color.orange", Color.ORANGE, "Color.yellow", Color.YELLOW,
			"Color.green", new Color(0, 160, 0), "Color.teal", new Color(0, 128, 128), "Color.blue", Color.BLUE,
			"Color.purple", new Color(128, 0, 128), "Color.pink", Color.PINK };
		for (int i = 0; i < colors.length; i += 2)
		{
			table.put(colors[i], new ColorUIResource((Color) colors[i + 1]));
		}

		Font font = table.getFont("TextField.font");
		table.put("Fonts.default", new FontUIResource(font));
		table.put("Fonts.bold", new FontUIResource(font.deriveFont(Font.BOLD)));
		table.put("Fonts.mono", new FontUIResource(Font.MONOSPACED, Font.PLAIN, font.getSize()));
		table.put("JPanel.insetBorder", new BorderUIResource(BorderFactory.createLoweredBevelBorder()));
		table.put("ArrowButton.images.left", new IconUIResource(new ArrowIcon(true)));
		table.put("ArrowButton.images.right", new IconUIResource(new ArrowIcon(false)));
	}

	/** A plain triangle pointing left or right. */
	private static class ArrowIcon implements Icon
	{
		private final boolean left;

		ArrowIcon(boolean left)
		{
			this.left = left;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			g.setColor(c == null ? Color.DARK_GRAY : c.getForeground());
			int tip = left ? x : x + 8;
			int base = left ? x + 8 : x;
			g.fillPolygon(new int[] { tip, base, base }, new int[] { y + 6, y, y + 12 }, 3);
		}

		public int getIconWidth()
		{
			return 9;
		}

		public int getIconHeight()
		{
			return 13;
		}
	}

	/**
	 * Paints the label's "bgImage" icon scaled to the label behind its content, and the content
	 * moved by the label's NudgeX and NudgeY.
	 */
	public static class HostLabelUI extends MetalLabelUI
	{
		public static ComponentUI createUI(JComponent c)
		{
			return new HostLabelUI();
		}

		@Override
		public void paint(Graphics g, JComponent c)
		{
			Object image = c.getClientProperty(AbstractIconSubFormatter.PROP_BG_IMAGE);
			if (image instanceof Icon)
			{
				Icon icon = (Icon) image;
				if (icon.getIconWidth() > 0 && icon.getIconHeight() > 0)
				{
					Graphics2D g2 = (Graphics2D) g.create();
					g2.scale(c.getWidth() / (double) icon.getIconWidth(), c.getHeight() / (double) icon.getIconHeight());
					icon.paintIcon(c, g2, 0, 0);
					g2.dispose();
				}
			}
			int dx = nudge(c, "NudgeX");
			int dy = nudge(c, "NudgeY");
			g.translate(dx, dy);
			super.paint(g, c);
			g.translate(-dx, -dy);
		}

		private static int nudge(JComponent c, String key)
		{
			Object value = c.getClientProperty(key);
			return value instanceof Number ? ((Number) value).intValue() : 0;
		}
	}
}
