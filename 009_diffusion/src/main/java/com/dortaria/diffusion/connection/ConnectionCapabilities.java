package com.dortaria.diffusion.connection;

/**
* An object for describing the connection capabilities of a client. Three
* different capabilities are currently supported: encryption, compression and
* BASE64 encoding. There is also a set of constants for convenience.
*/
public class ConnectionCapabilities
{
	/** Capable of data encryption */
	public static final byte CAPABILITY_ENCRYPT = 0x01;
	/** Capable of data compression */
	public static final byte CAPABILITY_COMPRESS = 0x02;
	/** Capable of BASE64 encoding */
	public static final byte CAPABILITY_BASE64 = 0x04;

	/** An entry with all capabilities set to <code>false</code> */
	public static final ConnectionCapabilities NO_CAPABILITIES = new ConnectionCapabilities((byte) 0);
	/** Every capability */
	public static final byte ALL = CAPABILITY_ENCRYPT | CAPABILITY_COMPRESS | CAPABILITY_BASE64;
	/** A string describing every capability */
	public static final String ALL_STRING = Byte.toString(ALL);

	/** The current connection capabilities */
	private byte theCapabilities = 0;

	/**
	 * Construct the connection capabilities
	 * @param aConnectionCapabilities Bit encoded connection capabilities
	 */
	public ConnectionCapabilities(byte aConnectionCapabilities)
	{
		// Bits outside the three flags are stored but ignored by every can* method.
		theCapabilities = aConnectionCapabilities;
	}

	/**
	 * Is encryption supported?
	 * @return true if the encryption capability is set
	 */
	public boolean canEncrypt()
	{
		// Each flag is a separate bit, so any combination is valid. For example, 0x05 means
		// encrypt and BASE64 without compression.
		return (theCapabilities & CAPABILITY_ENCRYPT) != 0;
	}

	/**
	 * Is compression supported?
	 * @return true if the compression capability is set
	 */
	public boolean canCompress()
	{
		return (theCapabilities & CAPABILITY_COMPRESS) != 0;
	}

	/**
	 * Is BASE64 encoding supported?
	 * @return true if the BASE64 capability is set
	 */
	public boolean canBase64()
	{
		return (theCapabilities & CAPABILITY_BASE64) != 0;
	}
	
	/**
	 * Override toString for logging
	 *
	 */
	@Override
	public String toString()
	{
		// For ALL (0x07) this prints "Encrypt=true,Compress=true,Base64=true". ALL_STRING for the
		// same value is "7".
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
