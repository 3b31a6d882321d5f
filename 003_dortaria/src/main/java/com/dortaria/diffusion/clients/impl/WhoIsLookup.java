/*
 * Performs a WHO IS lookup on the remote address before a connection or reconnection continues
 * along the handler chain. When the WhoIs service has a provider, the next handler is called from
 * the lookup listener after the details are stored in the connection state. Without a provider,
 * the chain continues at once with no details.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.whois.WhoIs;

import net.jcip.annotations.Immutable;

/**
 * A {@link ConnectionHandler} that does a WHO IS lookup.
 */
@Immutable
final class WhoIsLookup implements ConnectionHandler {

	private final WhoIs whoIs;

	/**
	 * Constructor.
	 *
	 * @param whoIs the who is service.
	 */
	public WhoIsLookup(WhoIs whoIs) {
		this.whoIs = whoIs;
	}

    @Override
	public void connect(final ConnectionHandler next, final InboundHandshake handshake, final ConnectorContext connectorContext, final ConnectionInfo connectionInfo, final MessageChannel messageChannel, final ConnectionState connectionState, final TopicSet initialTopics) {
		if (whoIs.hasProvider()) {
            // The next handler runs inside the listener, so the chain proceeds only when
            // onWhoIsResponse is called.
            whoIs.requestLookup(connectionInfo.getRemoteAddress(), new WhoIs.Listener() {

                @Override
                public void onWhoIsResponse(WhoIsDetails details) {
					// The details are stored before next.connect so that later handlers can read
					// them from the connection state.
					connectionState.setWhoIsDetails(details);
					next.connect(
						null,
						handshake,
						connectorContext,
						connectionInfo,
						messageChannel,
						connectionState,
						initialTopics);
				}
			});
		}
		else {
			// No provider: continue at once, and the connection state gets no WHO IS details.
			next.connect(
				null,
				handshake,
				connectorContext,
				connectionInfo,
				messageChannel,
				connectionState,
				initialTopics);
		}
	}

    @Override
	public void reconnect(final ConnectionHandler next, final InboundHandshake handshake, final ClientPackageInterface client, final ConnectorContext connectorContext, final ConnectionInfo connectionInfo, final MessageChannel messageChannel, final ConnectionState connectionState) {
		// Same flow as connect, with the existing client passed through to next.reconnect.
		if (whoIs.hasProvider()) {
            whoIs.requestLookup(connectionInfo.getRemoteAddress(), new WhoIs.Listener() {

                @Override
                public void onWhoIsResponse(WhoIsDetails details) {
					connectionState.setWhoIsDetails(details);
					next.reconnect(
						null,
						handshake,
						client,
						connectorContext,
						connectionInfo,
						messageChannel,
						connectionState);
				}
			});
		}
		else {
			next.reconnect(
				null,
				handshake,
				client,
				connectorContext,
				connectionInfo,
				messageChannel,
				connectionState);
		}
	}
}
