/*
 * A Connector whose acceptors are EventPublisherAcceptor instances, and which advertises itself
 * through DiffusionDNSService while running.
 */
package com.dortaria.diffusion.nio.connectors;

import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.jmdns.DiffusionDNSService;
import com.dortaria.diffusion.nio.acceptor.Acceptor;
import com.dortaria.diffusion.nio.acceptor.EventPublisherAcceptor;

final class EventPublisherConnector extends Connector {

	/**
	 * @throws DiffusionException
	 *             If Properties cannot be accessed
	 */
	EventPublisherConnector(final ConnectorType connectorType,
			final String id) throws DiffusionException {
		super(connectorType, id);
	}

	/**
	 * Returning false makes loadBufferDetails skip the output pool lookup, so acceptors get a null
	 * output pool and an output size of -1 unless one is configured.
	 */
	boolean usesOutputBufferPool() {
		return false;
	}

	Acceptor createAcceptor(final String name) throws DiffusionException {
		return new EventPublisherAcceptor(this, name);
	}

	/**
	 * @see com.dortaria.diffusion.nio.connectors.Connector#registerConnectorService()
	 */
	@Override
	void registerConnectorService() {
		// start() calls this after the acceptors exist, so the advertised count is the count at
		// start.
		DiffusionDNSService.registerEventPublisher(getManagementName(),
				getPort(), getNumberOfAcceptors());
	}

	/**
	 * @see com.dortaria.diffusion.nio.connectors.Connector#unregisterConnectorService()
	 */
	@Override
	void unregisterConnectorService() {
		DiffusionDNSService.unregisterEventPublisher(getManagementName());
	}
}
