/*
 * Parses the connection message in a channel's input buffer into type, capabilities, credentials
 * and data fields, and writes the framed response back on that channel. acceptConnection must run
 * before the getters or getDataItem return parsed values.
 */
package com.dortaria.diffusion.connection;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.nio.buffers.ByteBuffers;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

/**
 * Data structure that describes a connection that has been made.
 */
public class NIOConnectionDetails extends ConnectionDetails {
	private final NIOConnectionChannel theChannel;
	private Vector<String> theData;
	/**
	 * 0 lets any connection type through; any other value must match the type byte exactly.
	 */
	private byte theAllowedConnectionType = 0;

	public NIOConnectionDetails(NIOConnectionChannel channel) {
		theChannel = channel;
	}

	public NIOConnectionDetails(NIOConnectionChannel channel,
			byte allowedConnectionType) {
		this(channel);

		theAllowedConnectionType = allowedConnectionType;
	}

	public final void acceptConnection() throws ConnectionException {
		ByteBuffer buffer = theChannel.getInputBuffer();

		// Four header bytes are read below and one more is reserved, so 5 is the shortest accepted
		// message, with an empty variable part.
		if (buffer.limit() < 5) {
			throw new ConnectionException(new InboundConnectionException(
					theChannel, "Short connection message"));
		}

		buffer.position(0);
		byte protocol = buffer.get();

		if (protocol != 35) {
			throw new ConnectionException(new InboundConnectionException(
					theChannel, "Invalid Protocol Byte " + protocol));
		}

		byte version = buffer.get();

		// Unlike the other checks, this one is not wrapped in an InboundConnectionException, so no
		// peer address is added or looked up.
		if (version < 1) {
			throw new ConnectionException("Invalid Protocol Version "
					+ version);
		}

		byte connectionType = buffer.get();

		if (theAllowedConnectionType != 0
				&& connectionType != theAllowedConnectionType) {
			throw new ConnectionException(new InboundConnectionException(
					theChannel, "Invalid Connection Type " + connectionType));
		}

		setConnectionType(connectionType);
		setCapabilities(new ConnectionCapabilities(buffer.get()));

		// The variable part spans offsets 4 to limit-2; the final byte is not copied. Example:
		// limit 12 gives 7 data bytes at offsets 4–10.
		byte[] data = new byte[buffer.limit() - 5];
		buffer.get(data);

		for (int i = 0; i < data.length; i++) {
			byte b = data[i];

			// Only the first 0x01 counts: bytes before it are credentials and bytes after it are
			// data, both decoded with the platform charset and not trimmed.
			if (b == 0x01) {
				/*
				 * If we find a 0x01 then we have a set of credentials (possibly
				 * empty) so process these and take the rest as the data
				 */
				processCreds(new String(data, 0, i));
				setData(new String(data, i + 1, data.length - i - 1));
				break;
			}
		}

		/*
		 * The credentials are still null if no 0x01 byte was found, so treat
		 * the whole variable part as data
		 */
		if (null == getCredentials()) {
			try {
				// processCreds always sets non-null credentials, so this branch runs only when no
				// 0x01 was found; the text is decoded as UTF-8 and trimmed, with the platform
				// charset as fallback.
				setData(new String(data, "UTF-8").trim());
			} catch (Throwable t) {
				setData(new String(data).trim());
			}
		}
	}

	private void processCreds(String creds) {
		Credentials c = new Credentials();
		// The -1 limit keeps empty fields, so a section without a delimiter gets password "" and
		// an empty section gets username "".
		String[] frags = creds.split(Message.FIELD_DELIMITER_STRING, -1);

		c.setUsername(frags[0]);
		c.setPassword(frags.length > 1 ? frags[1] : "");

		setCredentials(c);
	}

	private void setData(String data) {
		if (null != data) {
			// With the -1 limit an empty string still yields one empty item, so getDataItem(0)
			// returns "" rather than null.
			theData = new Vector<String>(Arrays.asList(data.split(
					Message.FIELD_DELIMITER_STRING, -1)));
		} else {
			theData = null;
		}
	}

	public final String getDataItem(int item) {
		if (null != theData && theData.size() > item) {
			return theData.get(item);
		} else {
			return null;
		}
	}

	/**
	 * Return true if the data contains the specified field
	 *
	 * @param item the index of the field
	 * @return true if the field is present
	 */
	public final boolean hasDataItem(int item) {
		return getDataItem(item) != null;
	}

	@Override
	public void writeConnectedResponse(String... data) throws ConnectionException {
		writeResponse((byte) 100, data);
	}

	@Override
	public final void writeRejectedResponse() throws ConnectionException {
		writeResponse((byte) 111, "");
	}

	public final void writeResponse(byte responseCode, String... data) throws ConnectionException {
		PoolBuffer buffer = null;

		try {
			// The 2048-byte pooled buffer is recycled on success and on failure; every error,
			// including formatting, becomes a ConnectionException.
			buffer = ByteBuffers.getPool(2048).getBuffer();
			formatConnectionResponse(buffer.getByteBuffer(), responseCode, data);
			theChannel.write(buffer.getByteBuffer());
			buffer.recycle();
		} catch (Throwable t) {
			if (buffer != null) {
				buffer.recycle();
			}

			throw new ConnectionException("Unable to write connection response", t);
		}
	}

	public static void formatConnectionResponse(ByteBuffer out, byte resp, String... data) throws ConnectionException {
		try {
			ConnectionProtocol.putProtocolHeader(out);

			out.put(resp);
			out.put((byte) MessageUtils.getMessageLengthSize());

			// first becomes true after the first string, so 0x02 goes only between strings: data
			// ("a", "b") gives a, 0x02, b, then 0x00.
			boolean first = false;

			for (String s : data) {
				if (first) {
					out.put((byte) 0x02);
				} else {
					first = true;
				}

				out.put(s.getBytes("UTF-8"));
			}

			// A rejected response, one empty string, is just the header, code, length-size byte
			// and this 0x00; the flip readies out for writing.
			out.put((byte) 0x00);
			out.flip();
		} catch (Throwable t) {
			throw new ConnectionException("Unable to format connection response", t);
		}
	}
}
