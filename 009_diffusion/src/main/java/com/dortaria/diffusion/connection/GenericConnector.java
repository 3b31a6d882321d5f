package com.dortaria.diffusion.connection;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.nio.buffers.ByteBuffers;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;

import java.nio.ByteBuffer;

/**
 * Utility to send and receive diffusion connection messages for all diffusion clients
 */
public final class GenericConnector
{
	/**
	 * Send a connection request and read the response
	 * @param aClientType The client type
	 * @param aChannel The channel to connect to
	 * @param aCredentials The user/password credentials
	 * @param aCommands Client specific commands
	 * @return The response data received from the server
	 * @throws ConnectionException if we can't connect or there is a timeout
	 */
	public static String connect(
			byte				aClientType,
			ConnectionChannel	aChannel,
			Credentials			aCredentials,
			String...			aCommands)
	throws ConnectionException
	{
		PoolBuffer thePoolBuffer = null;
		try
		{
			// The whole request must fit in 2048 bytes. An overflow throws from put and is wrapped
			// as a send failure.
			thePoolBuffer = ByteBuffers.getPool(2048).getBuffer();
		}
		catch (DiffusionException ex)
		{
			throw new ConnectionException(ex);
		}
		
		// Send connect request
		//
		sendConnectRequest(aClientType, aChannel, thePoolBuffer.getByteBuffer(), aCredentials, aCommands);

		// Read the response
		//
		readResponse(aChannel);

		// Read the response message data
		//
		ByteBuffer theRxBuffer = aChannel.getInputBuffer();
		// The parsed response is consumed, so the input buffer is cleared before the channel
		// carries message traffic.
		String theHeaders = readConnectResponse(theRxBuffer);
		theRxBuffer.clear();

		return theHeaders;
	}

	/**
	 * Send a connection request on the channel
	 * @param aClientType The client type
	 * @param aChannel The channel to connect to
	 * @param aBuffer The buffer to build the request in
	 * @param aCredentials The user/password credentials
	 * @param aCommands Client specific commands
	 * @throws ConnectionException if the request can't be sent
	 */
	private static void sendConnectRequest(
			byte				aClientType,
			ConnectionChannel	aChannel,
			ByteBuffer			aBuffer,
			Credentials			aCredentials,
			String... 			aCommands)
	throws ConnectionException
	{
		try
		{
			// Request layout: 0x23, version, client type, capabilities, an optional credentials
			// block, commands separated by 0x02, and a 0x00 terminator.
			ConnectionProtocol.putProtocolHeader(aBuffer);

			// Add the type of client
			//
			aBuffer.put(aClientType);

			// Put capabilities
			//
			aBuffer.put(ConnectionCapabilities.ALL);

			// Null credentials omit the block entirely, including its 0x02 and 0x01 bytes.
			if ( aCredentials != null )
			{
				populateCredentials(aCredentials, aBuffer);
			}

			// Commands are separated by 0x02
			boolean first = false;
			// `first` becomes true after the first command, so 0x02 goes only between commands.
			// "a","b" gives a 0x02 b, and no commands gives just the terminator.
			for (String cmd : aCommands)
			{
				if (first)
				{
					aBuffer.put((byte) 2);
				}
				else
				{
					first = true;
				}
				aBuffer.put(cmd.getBytes("UTF-8"));
			}

			// Request terminator
			aBuffer.put((byte) 0);

			// Send request
			//
			aBuffer.flip();

			// flip() sets the limit to the bytes written, so only the request is sent.
			aChannel.write(aBuffer);
		}
		catch (Throwable ex)
		{
			// Every failure, including buffer overflow and encoding errors, surfaces as one
			// ConnectionException.
			throw new ConnectionException("Unable to send connection request", ex);
		}
	}


	/**
	 * Write the user name and password, separated by 0x02 and ended by 0x01
	 * @param aCredentials
	 * @param aChannelBuffer
	 */
	private static void populateCredentials(Credentials aCredentials, ByteBuffer aChannelBuffer)
	{
		// A null username or password is written as empty, with both separators kept. getBytes()
		// uses the platform charset, while commands use UTF-8.
		if (aCredentials.getUsername() != null)
		{
			aChannelBuffer.put(aCredentials.getUsername().getBytes());
		}
		aChannelBuffer.put((byte) 2);
		if (aCredentials.getPassword() != null)
		{
			aChannelBuffer.put(aCredentials.getPassword().getBytes());
		}
		aChannelBuffer.put((byte) 1);
	}

	/**
	 * 
	 * @param aChannel
	 * @return the server response
	 * @throws ConnectionException 
	 */
	public static String readConnectResponse(ConnectionChannel aChannel)
	throws ConnectionException
	{
		// Read the response
		//
		readResponse(aChannel);

		// Read the response message data
		//
		ByteBuffer theRxBuffer = aChannel.getInputBuffer();
		// This reads a further connection response without sending a request, using the same parse
		// and clear steps as connect.
		String theHeaders = readConnectResponse(theRxBuffer);
		theRxBuffer.clear();

		return theHeaders;
	}
	 
	/**
	 * Read the Diffusion connection response.
	 * A correct response is parsed, any other response throws a connection exception
	 * @param aChannelBuffer input buffer
	 * @return The string representation of the response data (utf8)
	 * @throws ConnectionException
	 */
	private static String readConnectResponse(ByteBuffer aChannelBuffer)
	throws ConnectionException
	{
		// Was there any data?
		//
		if ( aChannelBuffer.limit() == 0 )
		{
			// A limit of 0 means the terminator was the very first byte.
			throw new ConnectionException("Empty Connection Response");
		}

		// Was the response long enough?
		//
		// The response contains the protocol byte, the version byte 
		// and the OK response, so at least three characters are required
		//
		if ( aChannelBuffer.limit() < 3 )
		{
			throw new ConnectionException("Short Connection Response '" + Utils.byteBufferToHex(aChannelBuffer) + "'");
		}

		// Was there a valid protocol response
		//
		byte aByte = aChannelBuffer.get();
		if ( aByte != ConnectionProtocol.PROTOCOL_BYTE )
		{
			throw new ConnectionException("Invalid Returned Protocol Byte " + aByte);
		}

		// Was there a valid protocol version
		//
		aByte = aChannelBuffer.get();
		// Any version of 1 or higher is accepted. Only 0 or a negative byte is rejected.
		if ( aByte < 1 )
		{
			throw new ConnectionException("Invalid Protocol Version " + aByte);
		}

		// Was there a valid response to the connection 
		//
		aByte = aChannelBuffer.get();
		if ( aByte != ConnectionResponse.RESPONSE_OK )
		{
			// The server's code is kept so the message comes from the ConnectionResponse table and
			// isRejected works.
			throw new ConnectionException(aByte);
		}

		// Does the remote client use the same number of bytes to represent a message length?
		//
		if ( aChannelBuffer.limit() < 4 )
		{
			throw new ConnectionException("Short Connection Response '" + Utils.byteBufferToHex(aChannelBuffer) + "'");
		}
		
		// The fourth byte must match the local message length size, or later message framing would
		// misread lengths.
		byte theRemoteMessageLengthSize = (byte) aChannelBuffer.get();
		byte theLocalMessageLengthSize = (byte) MessageUtils.getMessageLengthSize();
		if ( theRemoteMessageLengthSize != theLocalMessageLengthSize )
		{
			throw new ConnectionException(
					"Message Length Size Mismatch - Remote size is " + 
							theRemoteMessageLengthSize + 
							", Local size is " + theLocalMessageLengthSize
			);
		}

		// Turn remaining bytes into response string
		//
		byte[] theHeaderBytes = new byte[aChannelBuffer.limit() - 4];
		// Everything after the 4 fixed bytes, up to the terminator, forms the header text. For
		// example, a limit of 10 yields 6 bytes.
		aChannelBuffer.get(theHeaderBytes);
		
		try
		{
			return new String(theHeaderBytes, "UTF-8");
		}
		catch (Exception ex)
		{
			return new String(theHeaderBytes);
		}
	}

	/**
	 * Read the connection response from a channel
	 * 
	 * @param aChannel
	 * @throws ConnectionException
	 */
	private static void readResponse(ConnectionChannel aChannel)
	throws ConnectionException
	{
		// The timeout applies only while waiting for the response. It is reset to 0 once the
		// terminator arrives.
		aChannel.setTimeout((int) SystemProperties.getConnectionTimeout());

		aChannel.clearInputBuffer();
		ByteBuffer theRxBuffer = aChannel.getInputBuffer();

		int theHeaderSize = 0;
		int theSize = 0;
		
		// Read until the response terminator has been received
		//
		try
		{
			while(true)
			{
				theSize = aChannel.read();
				// A zero-byte read just loops again, relying on the timeout to end a silent wait.
				if ( theSize > 0 )
				{
					theHeaderSize += theSize;

					// The response must leave at least one byte of buffer spare.
					if ( theHeaderSize == theRxBuffer.limit() )
					{
						throw new ConnectionException("Connection Buffer Full at " + theHeaderSize);
					}

					// Has the 0x00 terminator been received?
					//
					for(int i = 0; i < theHeaderSize; i++)
					{
						// The first 0x00 ends the response, and bytes after it are dropped.
						if ( theRxBuffer.get(i) == 0x00 )
						{
							theRxBuffer.position(i);
							// With position set to the terminator, flip() sets the limit there and
							// the position to 0, so the terminator itself is excluded.
							theRxBuffer.flip();
							aChannel.setTimeout(0);
							return;
						}
					}
				}
				else if ( theSize == -1 )
				{
					throw new ConnectionException("End of Stream");
				}
			}
		}
		catch (Exception ex)
		{
			// This also wraps the ConnectionExceptions thrown above, so callers find the specific
			// reason in the cause.
			throw new ConnectionException("Unable to read from channel", ex);
		}
	}
}
