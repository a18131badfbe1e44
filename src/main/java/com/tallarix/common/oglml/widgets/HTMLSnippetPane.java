package com.tallarix.common.oglml.widgets;

import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.common.oglml.htmlpatch.PatchedHTMLEditorKit;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.basic.BasicEditorPaneUI;
import javax.swing.text.DefaultCaret;
import javax.swing.text.html.HTMLDocument;

/**
 * The HTMLSnippetPane class is a read-only, transparent editor pane that renders
 * a snippet of HTML, meant to be embedded within another widget.
 *
 */
public class HTMLSnippetPane extends JEditorPane {
	private static final long serialVersionUID = -572559839944030276L;

	public HTMLSnippetPane(IControlFormatter formatter) {
		addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only a click opens the link. Hover enter and exit events are ignored.
				if (HyperlinkEvent.EventType.ACTIVATED == e.getEventType() ) {
					final URL url = e.getURL();

					try {
						// Failures to open the browser or build the URI are ignored, so a bad link
						// does nothing.
						Desktop.getDesktop().browse(url.toURI());
					} catch (IOException | URISyntaxException e1) {
					}
				}
			}
		});

		// The borders must be taken care of by whatever control wraps this
		setBorder(BorderFactory.createEmptyBorder());

		// Transparent, so the enclosing widget's background shows through.
		setOpaque(false);
		setEditable(false);

		// Set the UI
		setUI(new BasicEditorPaneUI());

		// Set the kit for HTML
		setEditorKitForContentType("text/html", new PatchedHTMLEditorKit(formatter));

		// Set the contents type
		setContentType("text/html");

		// Zero margin, combined with the empty border and the paragraph rule, keeps the snippet
		// flush with its container.
		setMargin(new Insets(0, 0, 0, 0));

		// Disable the caret (cursor)
		setCaret(new DefaultCaret() {
			private static final long serialVersionUID = 8670940481526942697L;

			// Leaving this empty stops the pane from scrolling itself to follow the caret when
			// text is set.
			protected void adjustVisibility(Rectangle nloc) {
				// Deny visibility adjustments thereby causing no-scrolling
			};
		});

		Color selColor = UIManager.getColor("Defaults.SelectionBackground");

		if (selColor != null) {
			setSelectionColor(selColor);
		}

		addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {}
			public void componentMoved(ComponentEvent e) {}
			public void componentShown(ComponentEvent e) {}

			public void componentResized(ComponentEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// The repaint is deferred until layout after the resize has finished, so
						// the text reflows at the new size.
						e.getComponent().repaint();
					}
					
				});
			}
		});
	}

	/**
	 * Override in order to tweak the font and wrap the snippet in an HTML body
	 */
	public void setText(String t) {
		// Force the font
		Font font = UIManager.getFont("Label.font");
		// Each channel is padded to two hex digits. For example, RGB 5,200,16 gives "05c810".
		Color col = getForeground();
		StringBuffer sb = new StringBuffer();
		String cStr = Integer.toHexString(col.getRed());

		if (cStr.length() == 1) {
			sb.append("0");
		}

		sb.append(cStr);

		cStr = Integer.toHexString(col.getGreen());
		if (cStr.length() == 1) {
			sb.append("0");
		}

		sb.append(cStr);

		cStr = Integer.toHexString(col.getBlue());
		if (cStr.length() == 1) {
			sb.append("0");
		}

		sb.append(cStr);

		String cssRule =
			new StringBuilder()
				.append("body { font-family: ").append(font.getFamily()).append("; ")
				.append("font-size: ").append(font.getSize()).append("pt; ")
				.append("color: #").append(sb.toString()).append("}")
						.toString();

		((HTMLDocument)getDocument()).getStyleSheet().addRule(cssRule);

		// Default paragraph spacing is removed so the snippet fits tightly in its host.
		cssRule = "p { padding: 0px; margin: 0px; border: 0px; }";

		((HTMLDocument)getDocument()).getStyleSheet().addRule(cssRule);

		Font ctrlFont = getFont();

		if (ctrlFont != null) {
			setFont(ctrlFont.deriveFont(Font.PLAIN, ctrlFont.getSize()));
		}

		// Callers pass only the body fragment. The stylesheet rules above apply to this body.
		super.setText(
				new StringBuilder()
						.append("<html><body>")
						.append(t)
						.append("</body></html>")
						.toString());
	}
}
