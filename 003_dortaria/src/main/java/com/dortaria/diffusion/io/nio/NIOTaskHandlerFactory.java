package com.dortaria.diffusion.io.nio;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * The NIOTaskHandlerFactory is responsible for creating handlers that can then be used by Tasks to handle
 * communications.
 *
 *
 */
public final class NIOTaskHandlerFactory {
	/**
	 * The implementation class
	 */
	private static NIOTaskHandlerFactorySupport theInstance = new NIOTaskHandlerFactorySupport();

	/**
	 * Prevent construction
	 */
	private NIOTaskHandlerFactory() {
	}

	/**
	 * Creates a Acceptor handler.
	 *
	 * @param connectorId
	 *            Id of the connector.
	 */
	public static NIOTaskHandlerAcceptor createAcceptorTaskHandler(
			final String connectorId) throws NIOException {
		// One static support instance serves every caller, so the handler class for each connector
		// id is looked up once and shared.
		return theInstance.createAcceptorTaskHandler(connectorId);
	}
}
