package com.tallarix.common.lnf;

import com.tallarix.common.oglml.widgets.ZaplaxCloseIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * Styling helpers shared by the widgets. Every colour, font and border comes from the installed
 * look and feel ({@link UIManager}); the helpers only decide which of its values a kind of
 * component gets.
 * <p>
 * Colours and fonts taken from the look and feel are {@link javax.swing.plaf.UIResource}s, which
 * Swing replaces whenever a component's UI is installed again. The helpers therefore set plain
 * copies (see {@link #convertToStandardColor(Color)}), so the styling stays on the component.
 */
public final class UIUtils {

	/** Look and feel flag: true when the interface is laid out for touch screens. */
	private static final String KEY_TOUCH_UI = "TouchUI";
	/** Look and feel flag: true when the interface uses large fonts. */
	private static final String KEY_LARGE_FONTS = "LargeFonts";
	/** Palette colour that only the non-classic look and feel defines. */
	private static final String KEY_PALETTE_PANEL_BG = "Color.panelbg";

	/**
	 * Text sizes, after the HTML heading levels, relative to the look and feel's label font. The
	 * factors are the heading sizes of the common browser style sheets (h1 2em, h2 1.5em, h4 1em).
	 */
	public enum FontTypes {
		/** Title size, twice the label font. */
		h1(2f),
		/** Sub-title size, one and a half times the label font. */
		h2(1.5f),
		/** The size of the label font itself. */
		h4(1f);

		/**
		 * Multiplies the label font's point size: a 12 pt label font gives h1 24 pt, h2 18 pt, h4
		 * 12 pt.
		 */
		private final float scale;

		FontTypes(float scale) {
			this.scale = scale;
		}
	}

	private UIUtils() {
		// static methods only
	}

	/**
	 * @return true unless the installed look and feel defines the newer colour palette (the
	 *         "Color.panelbg" family of keys). Any standard Swing look and feel is classic.
	 */
	public static boolean isClassicUI() {
		// Only the absence of this one key decides; no other palette key is looked at.
		return UIManager.getColor(KEY_PALETTE_PANEL_BG) == null;
	}

	/**
	 * @return true when the look and feel sets its "TouchUI" flag, for layouts meant for touch
	 *         screens (page scrolling, larger targets)
	 */
	public static boolean isTouchUI() {
		// UIManager.getBoolean is false when the key is missing or its value is not a Boolean.
		return UIManager.getBoolean(KEY_TOUCH_UI);
	}

	/**
	 * @return true when the look and feel sets its "LargeFonts" flag
	 */
	public static boolean isLargeFonts() {
		return UIManager.getBoolean(KEY_LARGE_FONTS);
	}

	/**
	 * @return true when the installed look and feel is the common one of this package, which
	 *         paints the background of a non-opaque component that has the "ForceBackground"
	 *         client property set
	 */
	public static boolean rossCommonLookAndFeel() {
		LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
		// The trailing dot matches this package and its subpackages, but not a sibling package
		// whose name merely starts the same.
		return lookAndFeel != null
				&& lookAndFeel.getClass().getName().startsWith(UIUtils.class.getPackageName() + ".");
	}

	/**
	 * @return true when the border is, or a compound border holds, a border of a Synth based look
	 *         and feel (such as Nimbus), which paints from the component's style and must stay on it
	 */
	public static boolean containsSynthBorder(Border border) {
		// Walks nested compound borders on both sides; the first Synth border found decides.
		if (border instanceof CompoundBorder) {
			return containsSynthBorder(((CompoundBorder) border).getOutsideBorder())
					|| containsSynthBorder(((CompoundBorder) border).getInsideBorder());
		}
		// A null border, such as an empty side of a compound border, counts as none.
		return border != null && border.getClass().getName().startsWith("javax.swing.plaf.synth.");
	}

	/**
	 * Turns a colour of the look and feel (a UIResource, a system colour or a derived colour that
	 * follows its parent) into a plain {@link Color} of the same value, alpha included, that
	 * Swing leaves in place when the UI is installed again.
	 * 
	 * @param color any colour, or null
	 * @return a plain colour, the same object when it is one already, or null for null
	 */
	public static Color convertToStandardColor(Color color) {
		// Exact class check: any subclass, such as ColorUIResource, is copied; a plain Color is
		// returned unchanged.
		if (color == null || color.getClass() == Color.class) {
			return color;
		}
		// The true flag keeps the alpha of getRGB(); a colour that follows its parent is frozen at
		// its present value.
		return new Color(color.getRGB(), true);
	}

	/**
	 * The font counterpart of {@link #convertToStandardColor(Color)}: a plain {@link Font} with the
	 * same face, style and size (deriving keeps the platform's fallback fonts for missing glyphs).
	 * 
	 * @param font any font, or null
	 * @return a plain font, the same object when it is one already, or null for null
	 */
	public static Font convertToStandardFont(Font font) {
		if (font == null || font.getClass() == Font.class) {
			return font;
		}
		// Deriving with the same style and size yields a new Font of the same face, no longer a
		// UIResource.
		return font.deriveFont(font.getStyle(), font.getSize2D());
	}

	/**
	 * @return the look and feel's label font scaled to the text size, plain or bold
	 */
	public static Font getFont(FontTypes type, boolean bold) {
		// The look and feel must define "Label.font"; getDefaultRoundness, getTouchItemHeight and
		// the icon helpers rely on it too.
		Font base = UIManager.getFont("Label.font");
		// A 12 pt label font with h2 gives 18 pt.
		return base.deriveFont(bold ? Font.BOLD : Font.PLAIN, base.getSize2D() * type.scale);
	}

	/**
	 * @return the corner arc, in pixels, of rounded borders: the point size of the label font, so
	 *         corners grow with the text
	 */
	public static int getDefaultRoundness() {
		return UIManager.getFont("Label.font").getSize();
	}

	/**
	 * @return the height of an item meant to be touched: a line of the label font with half a line
	 *         of space above and below it
	 */
	public static int getTouchItemHeight() {
		Font font = UIManager.getFont("Label.font");
		// "Xg" spans a capital and a descender; the context is the identity transform with
		// antialiasing and fractional metrics.
		LineMetrics metrics = font.getLineMetrics("Xg", new FontRenderContext(null, true, true));
		// Doubling gives a line plus half a line above and below: a height of 15.2 is rounded up
		// to 16, giving 32.
		return 2 * (int) Math.ceil(metrics.getHeight());
	}

	/**
	 * @return a small cross, sized to the label font, for close buttons
	 */
	public static Icon getCloseSmallIcon() {
		return new ZaplaxCloseIcon(UIManager.getFont("Label.font").getSize(), UIManager.getColor("Label.foreground"));
	}

	/**
	 * @return a small triangle pointing right, sized to the label font
	 */
	public static Icon getTriangleRightIcon() {
		return new TriangleIcon(1, UIManager.getFont("Label.font").getSize());
	}

	/**
	 * Styles a label as a header, in the colours and bold font the look and feel gives table
	 * headers.
	 */
	public static void formatHeader(JComponent label) {
		label.setOpaque(true);
		label.setBackground(convertToStandardColor(UIManager.getColor("TableHeader.background")));
		label.setForeground(convertToStandardColor(UIManager.getColor("TableHeader.foreground")));
		// The derived bold font is a plain Font, so it stays when the UI is reinstalled;
		// "TableHeader.font" must be defined.
		label.setFont(UIManager.getFont("TableHeader.font").deriveFont(Font.BOLD));
	}

	/**
	 * Styles a panel as the bottom layer of a layout, the base that inset panels and tab pages sit
	 * on: its background becomes the look and feel's shadow colour ("controlShadow").
	 */
	public static void formatBottomJPanel(Component comp) {
		// Only the colour is set; whether it shows depends on the component being opaque.
		comp.setBackground(convertToStandardColor(UIManager.getColor("controlShadow")));
	}

	/**
	 * Gives a component a sunken frame: the look and feel's "JPanel.insetBorder" when it has one,
	 * a lowered etched border otherwise. Components other than JComponents have no border and are
	 * left as they are.
	 */
	public static void formatInsetJPanel(Component comp) {
		if (comp instanceof JComponent) {
			Border inset = UIManager.getBorder("JPanel.insetBorder");
			((JComponent) comp).setBorder(inset != null ? inset : BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		}
	}

	/**
	 * Styles a component as a tab page: an etched frame and, unless it is a tabbed pane (which
	 * colours its own pages), the look and feel's tab content colour when it has one. Components
	 * other than JComponents are left as they are.
	 */
	public static void formatTabPage(Component comp) {
		if (comp instanceof JComponent) {
			((JComponent) comp).setBorder(BorderFactory.createEtchedBorder());
			Color pageColor = UIManager.getColor("TabbedPane.contentAreaColor");
			// A tabbed pane keeps its background; its pages take the colour themselves.
			if (pageColor != null && !(comp instanceof JTabbedPane)) {
				comp.setBackground(convertToStandardColor(pageColor));
			}
		}
	}

	/**
	 * Makes the button an arrow button: its icon becomes a triangle in the button's foreground
	 * colour, sized to the label font.
	 * 
	 * @param direction where the arrow points, in quarter turns clockwise from up: 0 up, 1 right,
	 *        2 down, 3 left
	 */
	public static void formatArrowButton(JButton button, int direction) {
		button.setIcon(new TriangleIcon(direction, UIManager.getFont("Label.font").getSize()));
	}

	/**
	 * Makes the button the drop-down arrow of a combo: an arrow pointing down, on the look and
	 * feel's combo button colour when it has one.
	 */
	public static void formatComboBoxButton(JButton button) {
		// Direction 2 points down.
		formatArrowButton(button, 2);
		Color background = UIManager.getColor("ComboBox.buttonBackground");
		if (background != null) {
			button.setBackground(convertToStandardColor(background));
		}
	}

	/**
	 * Styles the text part of a combo like an enabled text field: opaque, in the text field
	 * colours, framed by the text field border with the text field margin inside it. Calling it
	 * again restores that look after the component was shown disabled.
	 */
	public static void formatComboText(JComponent text) {
		text.setOpaque(true);
		text.setBackground(convertToStandardColor(UIManager.getColor("TextField.background")));
		text.setForeground(convertToStandardColor(UIManager.getColor("TextField.foreground")));
		// Without a margin the compound border has no inner border and shows the text field border
		// alone.
		Insets margin = UIManager.getInsets("TextField.margin");
		// A compound border is no UIResource, so it stays when the component's UI is reinstalled.
		text.setBorder(BorderFactory.createCompoundBorder(UIManager.getBorder("TextField.border"),
				margin != null ? new EmptyBorder(margin) : null));
	}

	/**
	 * Makes the button one of the up/down arrows of a spinner, with the look and feel's spinner
	 * arrow border when it has one.
	 */
	public static void formatTimerSpinnerButton(JButton button, boolean up) {
		formatArrowButton(button, up ? 0 : 2);
		Border border = UIManager.getBorder("Spinner.arrowButtonBorder");
		if (border != null) {
			button.setBorder(border);
		}
	}

	/**
	 * Sizes a dialog and centres it on a component. Each dimension that is greater than zero is
	 * used as given; any other value keeps the dialog's packed (preferred) size in that dimension.
	 * 
	 * @param dialog the dialog
	 * @param relativeTo the component to centre on; null centres on the screen
	 * @param width the width in pixels, or 0 or less for the preferred width
	 * @param height the height in pixels, or 0 or less for the preferred height
	 */
	public static void setDialogSize(JDialog dialog, Component relativeTo, int width, int height) {
		// Packed first so that a dimension not given takes the preferred size; centred last so the
		// final size is used.
		dialog.pack();
		Dimension size = dialog.getSize();
		if (width > 0) {
			size.width = width;
		}
		if (height > 0) {
			size.height = height;
		}
		dialog.setSize(size);
		dialog.setLocationRelativeTo(relativeTo);
	}

	/**
	 * Colour to draw a glyph icon in: the component's foreground, or the look and feel's label
	 * foreground when the icon is painted without a component.
	 */
	private static Color glyphColor(Component c) {
		// With no component, the look and feel colour is used uncopied.
		return (c != null) ? c.getForeground() : UIManager.getColor("Label.foreground");
	}

	/**
	 * A filled triangle in a square of the given size, pointing up, right, down or left.
	 */
	private static final class TriangleIcon implements Icon {
		private final int direction;
		private final int size;

		TriangleIcon(int direction, int size) {
			this.direction = direction;
			this.size = size;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// A copy, so the rotation and the hint never reach the caller's Graphics.
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(glyphColor(c));
				double centre = size / 2.0;
				// Drawn pointing up, then turned about the centre of the square.
				g2.rotate(Math.PI / 2 * direction, x + centre, y + centre);
				// For size 16: half 6, apex at y + 4, base at y + 12 and 12 wide, centred on x +
				// 8.
				int half = size * 3 / 8;
				int top = y + size / 4;
				int bottom = y + size * 3 / 4;
				int mid = x + size / 2;
				g2.fillPolygon(new Polygon(new int[] { mid, mid + half, mid - half },
						new int[] { top, bottom, bottom }, 3));
			} finally {
				g2.dispose();
			}
		}

		@Override
		public int getIconWidth() {
			return size;
		}

		@Override
		public int getIconHeight() {
			return size;
		}
	}
}
