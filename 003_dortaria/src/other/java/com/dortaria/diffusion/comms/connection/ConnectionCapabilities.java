package com.dortaria.diffusion.comms.connection;

/**
 * Connections come in several flavours including the option to handle
 * encrypted data, encoded data and compressed data. This class provides the
 * basic functions for indicating if these capabilities are available.
 */
public final class ConnectionCapabilities {
	/**
	 * The value of the capability to determine if the connection can handle an
	 * encrypted messages.
	 */
	public static final byte CAPABILITY_ENCRYPT = 1 << 0;

	/**
	 * The value of the capability to determine if the connection can handle a
	 * compressed messages.
	 */
	public static final byte CAPABILITY_COMPRESS = 1 << 1;

	/**
	 * The value of the capability to determine if the connection can handle a
	 * base64 encoded messages.
	 */
	public static final byte CAPABILITY_BASE64 =  1 << 2;

	/**
	 * A connection which can not handle any extra encryption, compression or
	 * encoding.
	 */
	public static final ConnectionCapabilities NO_CAPABILITIES = new ConnectionCapabilities((byte) 0);

	/**
	 * The value of a connection which can handle any encryption, compression or
	 * encoding.
	 */
	public static final byte ALL = CAPABILITY_ENCRYPT | CAPABILITY_COMPRESS | CAPABILITY_BASE64;

	/**
	 * A connection which can handle all encryption, compression or encoding.
	 */
	public static final ConnectionCapabilities ALL_CAPABILITIES = new ConnectionCapabilities(ALL);

	/**
	 * The string representation of the connection capability which can handle
	 * all encryption, compression or encoding.
	 */
	public static final String ALL_STRING = Byte.toString(ALL);

	/**
	 * Bitmask: bit 0 is encrypt, bit 1 compress and bit 2 Base64. ALL is 1 | 2 | 4 = 7, so
	 * ALL_STRING is "7". Higher bits are stored as given, but no accessor reports them.
	 */
	private byte theCapabilities = 0;

	/**
	 * The constructor to fully describe this capability.
	 * 
	 * @param mask the mask representing the capabilities for the connection
	 */
	public ConnectionCapabilities(byte mask) {
		theCapabilities = mask;
	}

	/**
	 * Determine if this capability set can encrypt data.
	 * 
	 * @return <code>true</code> if it can encrypt data
	 */
	public boolean canEncrypt() {
		// Each test looks only at its own bit; mask 5, for example, means encrypt and Base64 but
		// not compress.
		return (theCapabilities & CAPABILITY_ENCRYPT) != 0;
	}

	/**
	 * Determine if this capability set can compress data.
	 * 
	 * @return <code>true</code> if it can compress data
	 */
	public boolean canCompress() {
		return (theCapabilities & CAPABILITY_COMPRESS) != 0;
	}

	/**
	 * Determine if this capability set can Base64 encode data.
	 * 
	 * @return <code>true</code> if it can Base64 encode data.
	 */
	public boolean canBase64() {
		return (theCapabilities & CAPABILITY_BASE64) != 0;
	}

	@Override
	public String toString() {
		// For mask 5 this gives "Encrypt=true,Compress=false,Base64=true".
		StringBuilder sb = new StringBuilder();
		sb.append("Encrypt=");
		sb.append(canEncrypt());
		sb.append(",Compress=");
		sb.append(canCompress());
		sb.append(",Base64=");
		sb.append(canBase64());
		return sb.toString();
	}
}
