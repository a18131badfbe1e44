package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.utils.ObjectChoice;
import com.tallarix.swingbean.dnd.ListTransferHandler;

/**
 * Class that extends ListTransferHandler and uses the text of the object
 * wrapped by an ObjectChoice, falling back to the default handling otherwise.
 *
 */
public class ListObjectTransferHandler extends ListTransferHandler {


	private static final long serialVersionUID = 7869587434345817376L;
	
	@Override
	protected String objectToString(Object obj) {
		// An ObjectChoice transfers the text of the object it wraps. One wrapping null falls
		// through to the default conversion.
		if (obj instanceof ObjectChoice){
			//special handling
			if (((ObjectChoice) obj).getObject()!=null)
				return ((ObjectChoice) obj).getObject().toString();
		}
		
		return super.objectToString(obj);
	}

}
