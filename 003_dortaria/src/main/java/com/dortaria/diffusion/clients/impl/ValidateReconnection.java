/*
 * Rejects a reconnection whose new connection differs from the existing session in API family,
 * client type or connector, and otherwise passes it to the next connection handler. The
 * constructor builds a fixed list of rule objects. Reconnect runs them in order, and the first
 * rule that returns a reason rejects the connection with that reason.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.io.message.MessageChannel;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A connection handler that checks the capabilities of the new client are
 * compatible with the existing client session.
 */
@Immutable
final class ValidateReconnection extends AbstractConnectionHandler {

	private final List<Rule> rules;

	public ValidateReconnection() {
		// List order decides which reason is reported when several rules would fail. Arrays.asList
		// gives a fixed-size list, so no rules can be added later.
		rules = Arrays.asList(
			new V5SessionCantReconnectAsV4(),
			new V4SessionCantReconnectAsV5(),
			new ClientTypeCantChange(),
			new ConnectorCantChange()
		);
	}

	@Override
	public void reconnect(
		ConnectionHandler next,
		InboundHandshake handshake,
		ClientPackageInterface client,
		ConnectorContext connectorContext,
		ConnectionInfo connectionInfo,
		MessageChannel messageChannel,
		ConnectionState connectionState) {

		// Stops at the first failing rule and returns without calling next, so a rejected
		// reconnection goes no further along the chain.
		for (Rule rule : rules) {
			String failure = rule.check(client, connectorContext, connectionInfo);
			if (failure != null) {
				connectionRejected(failure, client, handshake);
				return;
			}
		}

		// Reached only when every rule returned null; null is passed as the next handler's own
		// successor.
		next.reconnect(null, handshake, client, connectorContext, connectionInfo, messageChannel, connectionState);
	}

	/**
	 * A rule that check's some constraint about a reconnection.
	 */
	private interface Rule {

		/**
		 * Tests the rule.
		 *
		 * @param existingClient the connected client session.
		 * @param newConnectorContext the context of the connection after
		 * reconnection.
		 * @param newConnnection the connection info after reconnection.
		 * @return null if the rule passes. Otherwise a rejection reason.
		 */
		String check(
			ClientPackageInterface existingClient,
			ConnectorContext newConnectorContext,
			ConnectionInfo newConnnection);
	}

	private static class V5SessionCantReconnectAsV4 implements Rule {

		@Override
		public String check(
			ClientPackageInterface existingClient,
			ConnectorContext newConnectorContext,
			ConnectionInfo newConnnection) {
			// A session with a peer session counts as Unified, and it may not come back on a
			// connection whose capabilities lack the Unified API.
			if (existingClient.getPeerSession() != null &&
				!newConnnection.getCapabilities().isUnifiedAPI()) {
				return "Disallowing reconnection from Unified"
					+ " to Classic API";
			}
			return null;
		}

	}

	private static class V4SessionCantReconnectAsV5 implements Rule {

		@Override
		public String check(
			ClientPackageInterface existingClient,
			ConnectorContext newConnectorContext,
			ConnectionInfo newConnectionInfo) {
			// The mirror rule: a session with no peer session counts as Classic, and it may not
			// come back on a connection with Unified capabilities.
			if (existingClient.getPeerSession() == null &&
				newConnectionInfo.getCapabilities().isUnifiedAPI()) {
				return "Disallowing reconnection from Classic"
					+ " to Unified API";
			}
			return null;
		}

	}

	private static class ClientTypeCantChange implements Rule {

		@Override
		public String check(
			ClientPackageInterface existingClient,
			ConnectorContext newConnectorContext,
			ConnectionInfo newConnectionInfo) {
			// Compares the client type stored on the existing session with the one the new
			// connection reports. Any difference rejects, and the message names both types.
			ClientType existingClientType = existingClient.getConnectionType().getClientType();
			ClientType newClientType = newConnectionInfo.getConnectionType().getClientType();
			if (!existingClientType.equals(newClientType)) {
				return new StringBuilder()
					.append("Disallowing reconnect with changed client type ")
					.append(newClientType)
					.append(", current client type is ")
					.append(existingClientType)
					.toString();
			}
			return null;
		}
	}

	private static class ConnectorCantChange implements Rule {

		@Override
		public String check(
			ClientPackageInterface existingClient,
			ConnectorContext newConnectorContext,
			ConnectionInfo newConnectionInfo) {
			// The existing name's equals is used, so a null connector name on the existing session
			// would throw rather than reject.
			String existingConnector = existingClient.getConnectorName();
			String newConnector = newConnectorContext.getConfiguration().getName();
			if (!existingConnector.equals(newConnector)) {
				return new StringBuilder()
					.append("Disallowing reconnect with changed connector ")
					.append(newConnector)
					.append(", current connector is ")
					.append(existingConnector)
					.toString();
			}
			return null;
		}
	}
}
