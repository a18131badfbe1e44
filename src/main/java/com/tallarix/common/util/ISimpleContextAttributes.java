package com.tallarix.common.util;

/**
 * Keys of the context attributes read by the generic context utilities. The values are lookup keys,
 * so changing one breaks any code storing or reading under the old string.
 */
public interface ISimpleContextAttributes {

	/** The shared lookup table (a Map of String to String). */
	public static final String KEY_LOOKUP = "lookup";

	/** Prefix of the per-id lookup tables; the key of a table is this prefix plus the lookup id. */
	public static final String KEY_LOOKUP_PREFIX = "idLookup-";
}
