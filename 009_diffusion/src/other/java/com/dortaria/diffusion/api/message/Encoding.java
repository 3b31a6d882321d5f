package com.dortaria.diffusion.api.message;

/**
 * Enumeration defining the encoding types supported by Messages.
 */
public enum Encoding { 

	/**
	 * NONE means the data body has not been encoded.
	 */
	NONE ((byte) 0x00),
	
	/**
	 * ENCRYPT means the data body has been encrypted.
	 */
	ENCRYPT ((byte) 0x01),
	
	
	/**
	 * COMPRESS means the data body has been compressed.
	 */
	COMPRESS ((byte) 0x02),
	
	/**
	 * BASE64 means the data body has been base64 encoded.
	 */
	BASE64 ((byte) 0x03);
	
	// ////////////
	// Variables //
	// ////////////

	/**
	 * The byte value representing the encoding.
	 */
	private byte theByteValue;

	// /////////////
	// Constructor //
	// /////////////

	/**
	 * Create an instance of an Encoding with the corresponding byte value.
	 * @param byteValue The byte value of the encoding
	 */
	private Encoding(byte byteValue) {
		// These byte values are the encoding's wire form. They must stay unique, because parse
		// matches on them.
		theByteValue = byteValue;
	}

	// //////////
	// Methods //
	// //////////
	
	/**
	 * Returns the byte value of the encoding.
	 * @return The byte value of the encoding
	 */
	public byte byteValue() {
		return theByteValue;
	}
	
	/**
	 * Parse the byte value into an encoding
	 * @param byteValue The byte value to parse
	 * @return The corresponding encoding or null if not recognised
	 */
	public static Encoding parse(byte byteValue)
	{
		// Each constant is checked in turn. Any byte that is not one of the four values gives null
		// rather than an exception, so callers must check for null.
		if (byteValue == NONE.byteValue())
			return NONE;
		
		if (byteValue == COMPRESS.byteValue())
			return COMPRESS;
		
		if (byteValue == ENCRYPT.byteValue())
			return ENCRYPT;
		
		if (byteValue == BASE64.byteValue())
			return BASE64;
		
		return null;
	}
	
	
}
