/*
 * Checked exception for OGLML failures that can carry the DOM Element that caused it.
 * getBadElementString renders that element as text through XMLDebug.
 */
package com.tallarix.common.oglml;

import com.tallarix.common.oglml.utils.XMLDebug;

import org.w3c.dom.Element;

public class OGLMLException extends Exception {
	private static final long serialVersionUID = -2067554158626802136L;
private Element badElement;
public OGLMLException() {
	super();
	}
public OGLMLException(String message) {
	super(message);
	}
public OGLMLException(Throwable cause) {
	super(cause);
	}
public OGLMLException(String message, Throwable cause) {
	super(message, cause);
	}
/**
 * Only this constructor sets badElement; with any other constructor both getters return null.
 */
public OGLMLException(String message, Throwable cause, Element badElement) {
	this(message, cause);
	this.badElement = badElement;
	}
public Element getBadElement() {
	return badElement;
	}

public String getBadElementString() {
	if (badElement != null)
		return XMLDebug.sendXMLToString(badElement);
	else return null;
	}
}
