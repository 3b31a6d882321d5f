package com.dortaria.diffusion.io.nio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BaseNIOTaskHandler for use during the connection phase.
 */
public abstract class NIOServerTaskHandler extends BaseNIOTaskHandler {

	private static final Logger LOG = LoggerFactory.getLogger(NIOServerTaskHandler.class);

	private Connector theConnector;

	/**
	 * theConnector stays null until setConnector is called. handleEOF, handleConnectionTimeout and
	 * getConnectorName dereference it.
	 */
	public NIOServerTaskHandler() {
		// do nothing, leaving init objects for later.
	}

	/**
	 * Constructor.
	 *
	 * @param aConnector Parent Connector
	 * @param aChannel Channel to listen to.
	 */
	public NIOServerTaskHandler(Connector aConnector, NIOBufferedChannel aChannel) {
		super(aChannel);
		theConnector = aConnector;
	}

	/**
	 * Set the parent Connector.
	 *
	 * @param aConnector Connector
	 */
	public final void setConnector(Connector aConnector) {
		theConnector = aConnector;
	}

	/**
	 * Get the parent Connector.
	 *
	 * @return Connector
	 */
	public final Connector getConnector() {
		return (theConnector);
	}

	/**
	 * Are we still connecting?
	 *
	 * @return boolean
	 */
	@Override
	public boolean isConnecting() {
		// This handler always reports the connection phase.
		return(true);
	}

	/**
	 * Handle EOF, End of File.
	 * This means that the remote client dropped its end of this connection.
	 */
	@Override
	public void handleEOF() {
		// Nothing is logged for addresses the connector ignores. HTTP connectors log failed
		// attempts at trace level, others at debug.
		if (!theConnector.ignoresErrorsFrom(getChannel().getRemoteAddress())) {
			if (theConnector.handlesHTTP()) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Connection Attempt Failed on connector '{}' : EOF [{}]", theConnector.toString(), getChannel().getRemoteAddress());
				}
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Connection Attempt Failed : EOF ['{}']", getChannel().getRemoteAddress());
				}
			}
		}
	}

	/**
	 * Timed out.
	 *
	 * @see com.dortaria.diffusion.io.nio.BaseNIOTaskHandler#handleConnectionTimeout()
	 */
	@Override
	public final void handleConnectionTimeout() {
		if (!theConnector.ignoresErrorsFrom(getChannel().getRemoteAddress())) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Connection Attempt Failed on connector '{}' : Timed out ['{}'].", theConnector.toString(), getChannel().getRemoteAddress());
			}
		}
	}

	public final String getConnectorName() {
		return theConnector.getName();
	}
}
