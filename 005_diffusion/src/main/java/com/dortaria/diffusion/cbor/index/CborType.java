package com.dortaria.diffusion.cbor.index;

/**
 * CborType.
 */
public enum CborType {
	/**
	 * Null.
	 */
	NULL,
	/**
	 * Boolean.
	 */
	BOOLEAN,
	/**
	 * Long. Note that the CBOR RFC allows integers up to 2^64-1 so may not be
	 * representable as a Java long without clamping.
	 */
	LONG,
	/**
	 * Double.
	 */
	DOUBLE,
	/**
	 * String.
	 */
	STRING,
}
