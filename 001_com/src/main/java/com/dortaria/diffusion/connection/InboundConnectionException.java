/*
 * Builds the message for a rejected inbound connection with the peer address appended and, as a
 * side effect, requests a WhoIs lookup whose listener logs a warning with the resolved name. Both
 * constructors take the socket channel from the given connection.
 */
package com.dortaria.diffusion.connection;

import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.whois.WhoIs;
import com.dortaria.diffusion.whois.WhoIsListener;

import java.nio.channels.SocketChannel;

/**
 * Exception thrown to indicate a problem with an inbound connection. This
 * exception uses {@link WhoIs} to log information about the connection source
 * when it is created.
 */
public class InboundConnectionException extends Exception {
	private static final long	serialVersionUID	= 1L;

	public InboundConnectionException(NIOConnectionChannel connection, String message, Throwable cause) {
		super(formatMessage(connection.getSocketChannel(), message), cause);
	}

	public InboundConnectionException(NIOConnectionChannel connection, String message) {
		super(formatMessage(connection.getSocketChannel(), message));
	}

	/**
	 * With no channel the message is returned as is; otherwise it gains " (from <peer address>)".
	 * If any step in the try throws, "unknown address" is appended, and the closing parenthesis is
	 * added in every case.
	 */
	private static String formatMessage(SocketChannel channel, String message) {
		if (channel == null) {
			return message;
		} else {
			StringBuilder sb = new StringBuilder(message);
			sb.append(" (from ");

			try {
				String address = channel.socket().getInetAddress().getHostAddress();
				sb.append(address);

				WhoIs.requestLookup(address, new WhoIsListener() {
					@Override
					public void whoIsReponse(WhoIsDetails details) {
						Logs.getLogger().warning("Invalid connection from " + details.getAddress() + "(" + details.getResolvedName() + ")");
					}
				});
			} catch (Throwable t) {
				sb.append("unknown address");
			}

			sb.append(")");

			return sb.toString();
		}
	}

}
