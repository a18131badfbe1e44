/*
 * Declares no methods, so it acts only as a type marker that code can test with instanceof.
 */
package com.tallarix.common.oglml;

public interface ISelfScrollHandler {
}
