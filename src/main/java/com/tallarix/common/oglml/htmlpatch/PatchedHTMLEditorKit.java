/*
 * HTML editor kit whose view factory is a PatchedHTMLViewFactory, built once in the constructor
 * and returned for every request.
 */
package com.tallarix.common.oglml.htmlpatch;

import com.tallarix.common.oglml.format.IControlFormatter;

import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;

public class PatchedHTMLEditorKit extends HTMLEditorKit {

	private static final long serialVersionUID = -3478038121149317815L;
	private PatchedHTMLViewFactory defaultFactory;

	public PatchedHTMLEditorKit()
	{
		// The no-argument form passes a null formatter through to the factory.
		this(null);
	}

	public PatchedHTMLEditorKit(IControlFormatter controlFormatter ){
		defaultFactory = new PatchedHTMLViewFactory(controlFormatter);
	}

	/**
	 * Returns the same factory instance on each call instead of HTMLEditorKit's default factory.
	 */
	@Override
	public ViewFactory getViewFactory() {
		return defaultFactory;
	}


}
