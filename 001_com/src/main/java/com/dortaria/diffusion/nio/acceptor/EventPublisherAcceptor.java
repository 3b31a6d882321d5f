/*
 * Accepts event publisher connections, wrapping each channel in an EventConnectionImpl named
 * EVP-1, EVP-2 and so on from a counter shared by all instances. Completed connections are held in
 * a set guarded by this object's lock. close closes the superclass and then stops each held
 * client. Closed connections leave the set, and a stopping acceptor closes once the set is empty.
 */
package com.dortaria.diffusion.nio.acceptor;

import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.eventpublisher.EventConnectionImpl;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.nio.NIOConnection;
import com.dortaria.diffusion.nio.NIOInboundConnection;
import com.dortaria.diffusion.nio.connectors.Connector;

import java.util.HashSet;
import java.util.Set;

/**
 * Acceptor for an Event Publisher Connector
 * 
 * Handles requests from Event Publisher Clients
 * 
 */

public final class EventPublisherAcceptor extends Acceptor {

	private static int theNextID = 1;

	private Set<EventConnectionImpl> theEventConnections = new HashSet<EventConnectionImpl>();

	public EventPublisherAcceptor(Connector aConnector, String anID)
			throws DiffusionException {
		super(aConnector, anID);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.diffusion.nio.acceptor.Acceptor#createConnection(com.dortaria.diffusion.connection.NIOConnectionChannel)
	 */
	public NIOInboundConnection createConnection(NIOConnectionChannel aChannel)
			throws ConnectionException {
		return new EventConnectionImpl(getNextId(), this, aChannel);
	}

	/**
	 * Synchronized on the class so that reading and advancing the shared counter happen as one
	 * step; the first call yields EVP-1 and leaves the counter at 2.
	 */
	private static synchronized String getNextId() {
		return "EVP-" + theNextID++;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.diffusion.nio.acceptor.Acceptor#connectionComplete(com.dortaria.diffusion.nio.NIOConnection)
	 */
	public synchronized void connectionComplete(NIOConnection aConnection) {
		super.connectionComplete(aConnection);
		theEventConnections.add((EventConnectionImpl) aConnection);
	}

	public void evenConnectionClosed(EventConnectionImpl aConnection) {
		synchronized (this) {
			theEventConnections.remove(aConnection);
		}
		// During shutdown each closing connection retries the stop, so the last one to leave lets
		// the acceptor close.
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

		Set<EventConnectionImpl> eventConnections;
		synchronized (this) {
			// Iterating a copy lets evenConnectionClosed remove entries from the live set while
			// the clients are being stopped.
			eventConnections = new HashSet<EventConnectionImpl>(
					theEventConnections);
		}

		for (EventConnectionImpl e : eventConnections) {
			e.stopEventPublisherClient();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.diffusion.nio.acceptor.Acceptor#stopIfPossible()
	 */
	public void stopIfPossible() {
		if (theEventConnections.isEmpty()) {
			super.close();
		}
	}

}
