/*
 * Parses the header of a frame held in a ByteBuffer. A leading type byte selects a text frame,
 * which runs up to a terminator byte, or a binary frame, which starts with a length written in
 * 7-bit groups.
 */
package com.dortaria.diffusion.api.internal.client;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DataFrameReader {

	private static final byte TEXT_FRAME_TYPE  = (byte)0x00;
	private static final byte BINARY_FRAME_TYPE  = (byte)0x80;
	private static final byte TEXT_TERMINATE_BYTE  = (byte)0xFF;

	void parseFrame(ByteBuffer buffer) throws IOException 
	{
		byte frameType = buffer.get();
		int frameLength = 0;
		if(frameType == TEXT_FRAME_TYPE)
		{
			frameLength = parseTextFrame(buffer);
		}
		else
		{
			if(frameType != BINARY_FRAME_TYPE)
			{
				throw new IOException("Unknown Frame type");
			}
			frameLength = parseBinaryFrame(buffer);
		}
	}
	/**
	 * Scans from the current position up to the terminator and returns the bytes consumed,
	 * terminator included: for 'a','b',0xFF it returns 3. Without a terminator it returns -1 and
	 * leaves the position at the limit.
	 */
	int parseTextFrame(ByteBuffer buffer) 
	{
		int startPos = buffer.position();
		while(buffer.position() != buffer.limit()) 
		{
			byte b = buffer.get();
			if(b == TEXT_TERMINATE_BYTE )
			{
				return (buffer.position() - startPos);
			}
		}
		// No terminating byte found
		return -1;
	}
	/**
	 * The high bit of each length byte marks that more bytes follow. For 0x81,0x05 the result is
	 * (1<<7)+5 = 133.
	 */
	int parseBinaryFrame(ByteBuffer buffer) 
	{
		int dataLength = 0;
		boolean hasFrameLength = false;
		while(!hasFrameLength)
		{
			int value = (int)buffer.get();
			if((value & 0x80) == 0x80) 
			{
	        	value = value & 0x7F;
	        }
	        else
	        {
	        	hasFrameLength = true;
	        }
			dataLength = (dataLength << 7) + value;
		}
		return dataLength;
	}
}
