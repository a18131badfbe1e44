/*
 * Renders an element and its subtree as an indented XML 1.1 string with a UTF-8 declaration and
 * CRLF line ends, dropping comments.
 */
package com.tallarix.common.oglml.utils;

import java.io.ByteArrayOutputStream;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XML11Serializer;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Element;

public class XMLDebug {

	public static String sendXMLToString(Element element) {
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			OutputFormat format = new OutputFormat(element.getOwnerDocument());
			format.setLineSeparator("\r\n");
			format.setIndenting(true);
			format.setIndent(5);
			format.setEncoding("UTF-8");
			format.setMediaType("text/xml");
			format.setOmitComments(true);
			format.setOmitXMLDeclaration(false);
			format.setVersion("1.1");
			XMLSerializer serializer = new XML11Serializer(outStream,format);
			serializer.asDOMSerializer();
			serializer.serialize(element);
			return new String(outStream.toByteArray(),"UTF-8");
		} catch (Exception e) {
			// Any serialization or encoding failure yields null instead of an exception.
			return null;
		}
	}
}
