/*
 * Uploads a file, with or without a target component.
 */
package com.tallarix.common.oglml.ogscript;

import java.awt.Component;
import java.io.File;

public interface IUploadHandler  {
	void doFileUpload(final File fileToLoad, final Component targetComponent);
  void doFileUpload(final File fileToLoad);
}
