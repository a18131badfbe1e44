package com.tallarix.common.oglml.utils;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Document;

/**
 * Namespace context for XPath expressions that resolves prefixes from the declarations of the
 * document being searched, so an expression can use the same prefixes as the document.
 */
public class UniversalNamespaceResolver implements NamespaceContext {
	private Document sourceDocument;

	public UniversalNamespaceResolver(Document document) {
		sourceDocument = document;
	}

	/**
	 * The default (empty) prefix gives the document's default namespace; a prefix the document does
	 * not declare gives XMLConstants.NULL_NS_URI.
	 */
	@Override
	public String getNamespaceURI(String prefix) {
		// DOM looks up the default namespace with a null prefix, not with the empty string.
		String uri = sourceDocument.lookupNamespaceURI(XMLConstants.DEFAULT_NS_PREFIX.equals(prefix) ? null : prefix);
		// NamespaceContext must not return null here.
		return uri != null ? uri : XMLConstants.NULL_NS_URI;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		// Null when the document declares no prefix for the URI.
		return sourceDocument.lookupPrefix(namespaceURI);
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		String prefix = getPrefix(namespaceURI);
		if (prefix == null) {
			// Empty when no prefix is declared. Otherwise only the one prefix found by getPrefix
			// is returned.
			return Collections.emptyIterator();
		}
		return Collections.singletonList(prefix).iterator();
	}
}
