/*
 * Serves only policy requests. The constructor installs a PolicyRequestHandler built from the
 * given policy bytes, and createConnection refuses every other connection by throwing a
 * ConnectionException. With no connections to track, stopIfPossible closes at once.
 */
package com.dortaria.diffusion.nio.acceptor;

import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.nio.NIOInboundConnection;
import com.dortaria.diffusion.nio.PolicyRequestHandler;
import com.dortaria.diffusion.nio.connectors.Connector;

/**
 * Acceptor for a Policy Connector
 * 
 * Handles Policy Requests only
 *
 */

public final class PolicyAcceptor extends Acceptor {

	public PolicyAcceptor(Connector aConnector, String anID, byte[] aBsPolicy)
			throws DiffusionException {
		super(aConnector, anID);
		setPolicyRequestHandler(new PolicyRequestHandler(aBsPolicy));
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.nio.acceptor.Acceptor#createConnection(com.dortaria.diffusion.connection.NIOConnectionChannel)
	 */
	public NIOInboundConnection createConnection(NIOConnectionChannel aChannel)
			throws ConnectionException {
		throw new ConnectionException("Non Policy Connection to Policy Acceptor");
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.nio.acceptor.Acceptor#stopIfPossible()
	 */
	public void stopIfPossible() {
		// Nothing is held open here, so a stop request can always close immediately.
		close();
	}

}
