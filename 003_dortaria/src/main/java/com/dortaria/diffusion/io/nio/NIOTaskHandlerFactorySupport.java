package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.IOConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * The implementation of the NIOTaskHandlerFactory
 *
 *
 */
public final class NIOTaskHandlerFactorySupport {
	/**
	 * Map of connector id to handler class - so we don't have to look up the
	 * class every time
	 */
	private Map<String, Class<?>> theHandlerClasses = new ConcurrentHashMap<String, Class<?>>();

	/** Create a new <code>NIOTaskHandlerFactorySupport</code> */
	NIOTaskHandlerFactorySupport() {
	}

	/**
	 * Create an acceptor task handler for the given connector.
	 *
	 * @param connectorId
	 *            The identifier of the connector the task responds to.
	 */
	NIOTaskHandlerAcceptor createAcceptorTaskHandler(String connectorId)
			throws NIOException {
		Class<?> handlerClass = theHandlerClasses.get(connectorId);

		if (handlerClass == null) {
			synchronized (this) {
				// Reading again under the lock means only one thread loads and caches the class
				// for a connector id.
				handlerClass = theHandlerClasses.get(connectorId);
				if (handlerClass == null) {
					final String handlerClassName = IOConfig
							.getAcceptorTaskHandler(connectorId);
					if (handlerClassName == null) {
						throw new NIOException(
								"No acceptor task handler class declared for connector id "
										+ connectorId);
					}
					try {
						handlerClass = Class.forName(handlerClassName);
					} catch (Exception ex) {
						throw new NIOException("Unable to load class "
								+ handlerClassName, ex);
					}
					// This is checked before caching, so an unsuitable class is never cached and
					// fails again on every call.
					if (!NIOTaskHandlerAcceptor.class
							.isAssignableFrom(handlerClass))
						throw new NIOException(handlerClass
								+ " is not an instance of "
								+ NIOTaskHandlerAcceptor.class);
					// Only successful lookups are cached. A missing name or a failed load is
					// retried on the next call.
					theHandlerClasses.put(connectorId, handlerClass);
				}
			}
		}

		try {
			// Every call creates a new instance through the no-argument constructor. Any failure,
			// including a constructor exception, becomes an NIOException.
			return (NIOTaskHandlerAcceptor) handlerClass.newInstance();
		} catch (Throwable ex) {
			throw new NIOException("Unable to instantiate an instance of "
					+ handlerClass, ex);
		}
	}
}
