/*
 * Opens factories.xml only to get a live root context, then calls the factories directly on the
 * Swing thread with elements parsed from strings. The lookup factory is checked through its
 * tables, the const fixer and the context attributes. The api factory is checked through what it
 * builds from its content function.
 */
package com.tallarix.common.oglml.elementfactories;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.XMLHelper;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The newer lookup and api factories, created by a caller and run in a built panel's context.
 */
public class BasicFactoriesTest {

	/**
	 * Each call parses a new document and returns its root element.
	 */
	private static Element element(String xml) throws Exception {
		return XMLHelper.parseXML(xml).getDocumentElement();
	}

	@Test
	public void basicLookupFactoryFillsTablesAndAttributes() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "factories.xml")) {
			IStyledElementContext<Component> ctx = panel.container.getContext();
			BasicLookupElementFactory<Component> factory = new BasicLookupElementFactory<Component>(Component.class);

			// A plain table, a table stored as window-scope attributes and a table with an id are
			// built in turn; only the last call's result is kept.
			Component[] built = onEdt(() -> {
				factory.getStyledElement(element("<lookup><entry key='greeting'>Hello</entry></lookup>"), ctx);
				factory.getStyledElement(element("<lookup attributes='true' scope='window'><entry key='mode'>live</entry></lookup>"), ctx);
				return factory.getStyledElement(element("<lookup id='colors'><entry key='red'>#ff0000</entry></lookup>"), ctx);
			});
			// A lookup builds no components.
			assertEquals(0, built.length);
			assertEquals("#ff0000", BasicLookupElementFactory.findLookup("colors", ctx).get("red"));
			// The older LookupElementFactory finds a table built by the newer factory in the same
			// context.
			assertEquals("#ff0000", LookupElementFactory.findLookup("colors", ctx).get("red"));
			assertEquals("Hello", StringFixerRegistry.getSingleton().fixID("%const['greeting']%", ctx));
			// attributes='true' put the entry into the context, where the root reads it.
			assertEquals("live", ctx.getAttribute("mode"));
		}
	}

	@Test
	public void basicApiFactoryBuildsWhatTheContentFunctionReturns() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "factories.xml")) {
			IStyledElementContext<Component> ctx = panel.container.getContext();
			BasicAPIElementFactory<Component> factory = new BasicAPIElementFactory<Component>(Component.class);

			// The content function returns layout text, which is built in place of the api element
			// into a single label.
			Component[] built = onEdt(() -> factory.getStyledElement(element("<api id='maker' contentfunction='build'><![CDATA["
					+ "function build() { return \"<label name='Made by api'/>\"; }]]></api>"), ctx));
			assertEquals(1, built.length);
			assertEquals("Made by api", ((JLabel)built[0]).getText());
		}
	}
}
