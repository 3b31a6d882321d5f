package com.dortaria.diffusion.connection;

import com.dortaria.diffusion.exceptions.ReadException;

import java.nio.ByteBuffer;

/**
 * Utility methods to implement HTTP 1.1 chunk encoding
 */
public class ChunkUtils
{
	/**
	 *  Private constructor
	 */
	private ChunkUtils()
	{}

	/**
	 * Return the length of a chunk from an HTTP stream
	 * @param aChannelBuffer
	 * 
	 * @return length of chunk also known as size	(0 == end of stream)
	 * @throws ReadException if the chunk size is invalid
	 */
	public static int readChunkSize(ByteBuffer aChannelBuffer)
	throws ReadException
	{
		// An HTTP chunk starts with the size in hex followed by a CRLF.
		//
		StringBuilder aHexIntBuf = new StringBuilder();

		// Read the chunk size (in hex)
		//
		byte aByte = aChannelBuffer.get();

		// Both upper and lower case hex digits are accepted. Any other character ends the size, so
		// a ';' extension or whitespace fails at the CR check.
		while
		( 
			(aByte>='0'&&aByte<='9') ||
			(aByte>='A'&&aByte<='F') ||
			(aByte>='a'&&aByte<='f')
		)
		{
			aHexIntBuf.append((char) aByte);
			// The size is capped at 8 hex digits, the most an int can hold.
			if ( aHexIntBuf.length() > 8 )
			{
				throw new ReadException("Invalid chunk size: too long");
			}
			// If the buffer runs out before the CRLF, get() throws BufferUnderflowException rather
			// than ReadException.
			aByte = aChannelBuffer.get();
		}

		if (aByte!=13/*CR*/)
		{
			throw new ReadException("Invalid chunk size: unknown char ("+aByte+")");
		}

		// Was that a trailing CRLF?
		if (aChannelBuffer.get()!=10/*LF*/)
		{
			throw new ReadException("Invalid chunk size: missing closing CRLF");
		}

		// The emptiness check comes after the CRLF check, so a bare CRLF is reported as a missing
		// size.
		if ( aHexIntBuf.length() == 0 )
		{
			throw new ReadException("Invalid chunk size: missing size");
		}

		try
		{
			// "1A" gives 26. Eight digits can still overflow: "80000000" is 2^31, which parseInt
			// rejects and the catch reports.
			int aLen = Integer.parseInt(aHexIntBuf.toString(), 16);
			if (aLen<0)
			{
				throw new ReadException("Invalid chunk size: must be zero or greater");
			}
			return aLen;
		}
		catch (NumberFormatException ex)
		{
			throw new ReadException("Invalid chunk size: unknown char: " + aHexIntBuf);
		}
	}

	/**
	 * Consume closing CRLF for a chunk
	 * @param aChannelBuffer
	 * @throws ReadException
	 */
	public static void consumeCRLF(ByteBuffer aChannelBuffer)
	throws ReadException
	{
		// Was that a trailing CRLF?
		//
		byte aByte = aChannelBuffer.get();
		// This reads exactly two bytes, which must be CR then LF, in that order.
		if (aByte!=13/*CR*/)
		{
			throw new ReadException("Invalid chunk data: missing closing CRLF (CR) " + aByte);
		}

		aByte = aChannelBuffer.get();
		if (aByte!=10/*LF*/)
		{
			throw new ReadException("Invalid chunk data: missing closing CRLF (LF) " + aByte);
		}
	}

}
