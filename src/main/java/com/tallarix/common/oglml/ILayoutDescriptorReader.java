/*
 * Produces an ILayoutDescriptor, reporting load failures as IOException.
 */
package com.tallarix.common.oglml;

import java.io.IOException;

public interface ILayoutDescriptorReader {
public ILayoutDescriptor getLayoutDescriptor() throws IOException;
}
