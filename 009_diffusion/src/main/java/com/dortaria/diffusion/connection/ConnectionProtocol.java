package com.dortaria.diffusion.connection;

import java.nio.ByteBuffer;

/**
* Utility to deal with the diffusion initial connection protocol.
* It writes the protocol header to a ByteBuffer
*/
public final class ConnectionProtocol
{
	/** The magic protocol identifier byte */
	public static final byte PROTOCOL_BYTE = 0x23; //	(#)

	/** The protocol's version, fixed to be 1 */
	public static final int PROTOCOL_VERSION = 1;

	/** The protocol version as a byte */
	public static final byte PROTOCOL_VERSION_BYTE = (byte) (PROTOCOL_VERSION & 0xff);

	/**
	 * Helper method to write the data for the diffusion connection protocol
	 * to a buffer.
	 * @param aBuffer The buffer to write to
	 */
	public static void putProtocolHeader(ByteBuffer aBuffer)
	{
		// The header is 2 bytes: 0x23 then version 1. readConnectResponse requires the same 0x23
		// as the first byte of the reply.
		aBuffer.put(PROTOCOL_BYTE);
		aBuffer.put(PROTOCOL_VERSION_BYTE);
	}
}
