/*
 * Accepts external publisher connections: each channel is handed to a new ExternalPublisher, and
 * the connection it exposes is returned. Completed connections are kept in a set guarded by this
 * object's lock. close closes the superclass and then stops each publisher from a copy of the set.
 * publisherConnectionClosed removes a connection and, while the acceptor is stopping, lets
 * stopIfPossible close it once the set is empty.
 */
package com.dortaria.diffusion.nio.acceptor;

import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.nio.NIOConnection;
import com.dortaria.diffusion.nio.NIOInboundConnection;
import com.dortaria.diffusion.nio.connectors.Connector;
import com.dortaria.diffusion.publisher.ExternalPublisher;
import com.dortaria.diffusion.publisher.ExternalPublisherNIOConnection;

import java.util.HashSet;
import java.util.Set;

/**
 * @see Acceptor
 * 
 *      Handles requests from External Publishers
 * 
 */

public final class ExternalPublisherAcceptor extends Acceptor {

	private Set<ExternalPublisherNIOConnection> thePublisherConnections = new HashSet<ExternalPublisherNIOConnection>();

	public ExternalPublisherAcceptor(Connector aConnector, String anId)
			throws DiffusionException {
		super(aConnector, anId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.diffusion.nio.acceptor.Acceptor#createConnection(com.dortaria.diffusion.connection.NIOConnectionChannel)
	 */
	public NIOInboundConnection createConnection(NIOConnectionChannel aChannel)
			throws ConnectionException {
		// The ExternalPublisher receives this acceptor and the channel, and only its connection is
		// returned to the caller.
		return new ExternalPublisher(this, aChannel).getConnection();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.diffusion.nio.acceptor.Acceptor#connectionComplete(com.dortaria.diffusion.nio.NIOConnection)
	 */
	public synchronized void connectionComplete(NIOConnection aConnection) {
		super.connectionComplete(aConnection);
		// The cast throws ClassCastException for a connection of any other type, after the
		// superclass has already been told of it.
		thePublisherConnections.add((ExternalPublisherNIOConnection) aConnection);
	}

	public void publisherConnectionClosed(
			ExternalPublisherNIOConnection aConnection) {
		synchronized (this) {
			thePublisherConnections.remove(aConnection);
		}
		if (isStopping()) {
			stopIfPossible();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.diffusion.nio.acceptor.Acceptor#close()
	 */
	public void close() {
		super.close();

		Set<ExternalPublisherNIOConnection> publisherConnections;
		synchronized (this) {
			publisherConnections = new HashSet<ExternalPublisherNIOConnection>(
					thePublisherConnections);
		}

		for (ExternalPublisherNIOConnection e : publisherConnections) {
			e.stopExternalPublisher();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.diffusion.nio.acceptor.Acceptor#stopIfPossible()
	 */
	public void stopIfPossible() {
		// An empty set means no publisher is still shutting down, so the acceptor can finish
		// closing.
		if (thePublisherConnections.isEmpty()) {
			super.close();
		}
	}

}
