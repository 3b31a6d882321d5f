package com.dortaria.diffusion.nio.connectors;

import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.http.HTTPWebServerDetails;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.management.Manageable;
import com.dortaria.diffusion.management.Management;
import com.dortaria.diffusion.nio.acceptor.Acceptor;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.nio.buffers.ByteBuffers;
import com.dortaria.diffusion.properties.ConnectorsProperties;
import com.dortaria.diffusion.threads.InboundThreadPool;
import com.dortaria.diffusion.threads.ThreadManager;
import com.dortaria.diffusion.threads.ThreadPoolDetails;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract to the specific connector types
 */
public abstract class Connector
		implements RunnableTask, Manageable, ConnectorMBean {
	/**
	 * Name of the connector
	 */
	private String theName;

	/**
	 * This Connectors' type
	 */
	private final ConnectorType theConnectorType;

	/**
	 * This Connectors' id
	 */
	private String theConnectorId;

	/**
	 * Time this connector was started
	 */
	private long theStartTime;

	/**
	 * Selector for accept events
	 */
	private Selector theSelector;

	/**
	 * Socket for listening for connections
	 */
	private ServerSocketChannel theServerSocketChannel;

	/**
	 * Port to listen on
	 */
	private int thePort;

	/**
	 * Host to listen on
	 */
	private String theHost;

	/**
	 * Whether this Connector is running
	 */
	private volatile boolean thisIsRunning = false;

	/**
	 * Where messages are logged
	 */
	private LogWriter theLogger;

	/**
	 * Total number of connections accepted
	 */
	private long theTotalNumberOfConnections = 0;

	/**
	 * Acceptor tasks
	 */
	private List<Acceptor> theAcceptors = null;

	/**
	 * Index of the Acceptor to assign to next connection
	 */
	private int theAcceptorIndex = 0;

	/**
	 * Number of acceptors to use
	 */
	private int theNumberOfAcceptors = 0;

	/**
	 * Pool of Input Buffers for Acceptors to use
	 */
	private ByteBufferPool theInputBufferPool = null;

	/**
	 * Size of Input Buffers for Acceptors to use
	 */
	private int theInputBufferSize = -1;

	/**
	 * Pool of Output Buffers for Acceptors to use
	 */
	private ByteBufferPool theOutputBufferPool = null;

	/**
	 * Size of Output Buffers for Acceptors to use
	 */
	private int theOutputBufferSize = -1;

	/**
	 * Backlog value for this connector
	 */
	private int theListenBacklog = 0;

	/**
	 * The inbound thread pool to which all work is submitted
	 */
	private InboundThreadPool theInboundThreadPool;

	/**
	 * Create a new Connector
	 * 
	 * @param connectorType
	 * @param id
	 * @throws DiffusionException
	 */
	public Connector(final ConnectorType connectorType, final String id)
			throws DiffusionException {
		// theName must be set before anything that logs "this", because toString() prints
		// getManagementName(). Registration with Management comes last, so a connector whose
		// properties fail to load is never registered.
		theConnectorType =  connectorType ;
		theName = ConnectorsProperties.getConnectorName(connectorType, id);
		theConnectorId = id;
		theLogger = Logs.createLogger(getClass());
		thePort = ConnectorsProperties.getConnectorPort(connectorType, id);
		theHost = ConnectorsProperties.getConnectorHost(connectorType, id);
		theListenBacklog =
			ConnectorsProperties.getConnectorBacklog(connectorType, id);
		loadBufferDetails(connectorType, id);
		// This runs after theConnectorType and theConnectorId are set, because the pool properties
		// and pool name are looked up from them.
		loadInboundThreadPool();
		Management.register(this);
	}

	/**
	 * Load the inbound thread pool
	 */
	private void loadInboundThreadPool() throws DiffusionException {
		// Any failure while reading the pool sizes or building the dedicated pool falls back to
		// the shared inbound pool. Construction does not fail here.
		try {
			int coreSize = ConnectorsProperties.getConnectorCorePoolSize(
					theConnectorType, theConnectorId);
			int maxSize = ConnectorsProperties.getConnectorMaxPoolSize(
					theConnectorType, theConnectorId);
			int queueSize = ConnectorsProperties.getConnectorQueuePoolSize(
					theConnectorType, theConnectorId);
			ThreadPoolDetails details = new ThreadPoolDetails(
					getManagementName() + " Inbound Thread Pool",
						coreSize, maxSize,
						queueSize);
			theInboundThreadPool = new InboundThreadPool(details);
			theLogger.info(this + " -  using " + details.toString());
			Management.register(theInboundThreadPool);
		} catch (Exception ex) {
			theInboundThreadPool = ThreadManager.getInboundPool();
		}
	}

	/**
	 * Load the buffers that the acceptor may use for reading and writing data.
	 * 
	 * @param connectorType
	 * @param id
	 * @throws DiffusionException
	 */
	private void loadBufferDetails(final ConnectorType connectorType,
			final String id) throws DiffusionException {
		String poolName = null;
		// Input Buffers
		poolName =
			ConnectorsProperties.getConnectorInputBufferPool(connectorType, id);
		int bufferSize =
			ConnectorsProperties.getConnectorInputBufferSize(connectorType, id);
		// A named input pool must exist. Otherwise a pool matching the configured size is used
		// when the size is positive, and the default pool when none matches.
		if (poolName != null) {
			theInputBufferPool =
				ByteBuffers.getPool(poolName);
			if (theInputBufferPool == null) {
				throw new DiffusionException(this
						+ " - Input Buffer Pool '" + poolName
						+ "' is not known");
			}
		} else {
			if (bufferSize > 0) {
				theInputBufferPool =
					ByteBuffers.getPool(bufferSize);
			}
			if (theInputBufferPool == null) {
				theInputBufferPool = ByteBuffers.getDefaultPool();
			}
		}
		theLogger.info(this + " - Input Buffer Pool is '"
				+ theInputBufferPool + "'");
		// A positive configured size wins over the pool's own buffer size. For example, 4096
		// configured with a pool of 8192-byte buffers gives acceptors 4096.
		if (bufferSize > 0) {
			theInputBufferSize = bufferSize;
		} else {
			theInputBufferSize = theInputBufferPool.getBufferSize();
		}
		theLogger.info(this + " - Input Buffer Size is '"
				+ theInputBufferSize + "'");

		// Output Buffers
		bufferSize =
			ConnectorsProperties.getConnectorOutputBufferSize(connectorType, id);
		// When the connector uses no output pool, theOutputBufferPool stays null and the size
		// stays -1 unless a positive size is configured below.
		if (usesOutputBufferPool()) {
			poolName =
				ConnectorsProperties.getConnectorOutputBufferPool(connectorType,
						id);
			if (poolName != null) { // is there a named pool?
				theOutputBufferPool =
					ByteBuffers.getPool(poolName);
				if (theOutputBufferPool == null) {
					throw new DiffusionException(this
							+ " - Output Buffer Pool '" + poolName
							+ "' is not known");
				}
			} else {
				// get a pool of a certain size if we can
				theOutputBufferPool = ByteBuffers.getPool(bufferSize);
				// The size lookup is tried even when the configured size is zero or negative. A
				// null result falls back to the default pool.
				if (theOutputBufferPool == null) {
					theOutputBufferPool = ByteBuffers.getDefaultPool();
				}
			}
			theLogger.info(this + " - Output Buffer Pool is '"
					+ theOutputBufferPool + "'");
			theOutputBufferSize = theOutputBufferPool.getBufferSize();
		}

		// A positive configured output size overrides the pool's buffer size, and applies even
		// when there is no output pool.
		if (bufferSize > 0) {
			theOutputBufferSize = bufferSize;
		}
		if (theOutputBufferSize > 0) {
			theLogger.info(this + " - Output Buffer Size is '"
					+ theOutputBufferSize + "'");
		}
	}

	public final ConnectorType getConnectorType() {
		return theConnectorType;
	}

	/**
	 * Return the id for this connector
	 * 
	 * @return the connector id
	 */
	public final String getConnectorId() {
		return theConnectorId;
	}

	/**
	 * @return where message go to
	 */
	final LogWriter getLogger() {
		return theLogger;
	}

	/**
	 * By default, connectors to not service to serve up web pages
	 * 
	 * @return true if this connector handles web pages
	 */
	public boolean handlesHTTP() {
		return false;
	}

	/**
	 * Return details of a pool of threads for servicing HTTP if need
	 * be.
	 * 
	 * @return a set of details for the web server thread pool or null
	 */
	public HTTPWebServerDetails getWebServerDetails() {
		return null;
	}

	/**
	 * @see com.dortaria.diffusion.management.Manageable
	 */
	public String getManagementName() {
		return theName;
	}

	/**
	 * @see com.dortaria.diffusion.management.Manageable
	 */
	public String getManagementType() {
		return "Connector";
	}

	/**
	 * @throws Exception
	 */
	public final synchronized void start() throws Exception {
		// thisIsRunning is set by start() just before the connector thread starts.
		if (thisIsRunning) {
			throw new Exception("Connector already running");
		}
		try {
			theTotalNumberOfConnections = 0;

			// Set the uptime
			theStartTime = System.currentTimeMillis();

			// Start the selector
			theSelector = Selector.open();

			// Create the listen socket
			theServerSocketChannel = ServerSocketChannel.open();
			InetSocketAddress address = null;
			if (theHost != null) {
				address = new InetSocketAddress(theHost, thePort);
				theLogger.info(this + " Starting on  "
						+ address.getAddress().getHostAddress() + ":"
						+ thePort);
			} else {
				address = new InetSocketAddress(thePort);
				theLogger.info(this + " Starting on " + thePort);
			}
			// The channel must be non-blocking before it is registered with the selector, so bind
			// and configureBlocking come before register.
			theServerSocketChannel.socket().bind(address, getListenBacklog());
			theServerSocketChannel.configureBlocking(false);

			// Create and create the Acceptor threads
			theAcceptors = createAcceptors();

			// Set the socket up to receive and accept connections
			theServerSocketChannel.register(theSelector,
					SelectionKey.OP_ACCEPT);

			// start all of the acceptors
			for (Acceptor acceptor : theAcceptors) {
				// Acceptors are created and started before the accept thread starts, so the first
				// accepted connection always has an acceptor to go to.
				acceptor.start();
			}

			// Start the Connector
			thisIsRunning = true;
			ThreadService.newThread(this, theName, Thread.MAX_PRIORITY,
					true).start();

			// Register the connector service
			registerConnectorService();

		} catch (Throwable ex) {
			// Any Throwable, Errors included, is rethrown as a plain Exception carrying only the
			// message.
			thisIsRunning = false;
			if (theSelector != null) {
				try {
					theSelector.close();
				} catch (Throwable ignore) {
					// nothing to do
				}
			}
			if (theServerSocketChannel != null) {
				try {
					theServerSocketChannel.close();
				} catch (Throwable ignore) {
					// nothing to do
				}
			}
			getLogger().warning(this + " - Failed to Start ", ex);
			throw new Exception(this + " - Failed to Start "
					+ ex.getLocalizedMessage());
		}
	}

	/**
	 * Create a list of empty Acceptors.
	 */
	private List<Acceptor> createAcceptors() throws DiffusionException {
		// Create and create the Acceptor threads
		theNumberOfAcceptors =
			ConnectorsProperties.getNumberOfAcceptors(theConnectorType,
					theConnectorId);
		ArrayList<Acceptor> acceptors =
			new ArrayList<Acceptor>(theNumberOfAcceptors);
		for (int i = 0; i < theNumberOfAcceptors; i++) {
			acceptors.add(newAcceptor(i));
		}
		// A fresh acceptor list restarts the round-robin at index 0.
		theAcceptorIndex = 0;

		return acceptors;
	}

	/**
	 * Create an acceptor with default details
	 * 
	 * @return the new acceptor
	 * @throws DiffusionException
	 */
	private Acceptor newAcceptor(final int index) throws DiffusionException {
		// Acceptor names are 1-based, for example "name (1)" and "name (2)".
		String name = theName + " (" + (index + 1) + ")";
		Acceptor acceptor = createAcceptor(name);
		acceptor.setBufferPools(theInputBufferPool,
				theOutputBufferPool);
		acceptor.setBufferSizes(theInputBufferSize,
				theOutputBufferSize);
		return acceptor;
	}

	/**
	 * Create an acceptor for particular type of Connector
	 * 
	 * @param name
	 * @return the new acceptor
	 * @throws DiffusionException
	 */
	abstract Acceptor createAcceptor(final String name)
			throws DiffusionException;

	/**
	 * @return true if this Connector type needs an output buffer pool
	 */
	boolean usesOutputBufferPool() {
		return true;
	}

	/**
	 * Stop the Connector.
	 * 
	 * @throws Exception
	 */
	public final synchronized void stop() throws Exception {
		// Stopping a connector that is not running does nothing.
		if (!thisIsRunning) {
			return;
		}

		theLogger.info(this + " Closing");

		// The flag is cleared before the selector is closed. The accept loop, woken by the close,
		// then sees it and exits.
		thisIsRunning = false;

		// Close the listen socket
		try {
			// Each close is guarded on its own, so a failure closing the selector still lets the
			// channel close.
			theSelector.close();
		} catch (Throwable ex) {
			theLogger.warning("Unable to stop selector ", ex);
		}
		try {
			theServerSocketChannel.close();
		} catch (Throwable ex) {
			theLogger.warning("Unable to close socket channel ", ex);
		}

		for (Acceptor acceptor : theAcceptors) {
			acceptor.close();
		}
		// The list is emptied and the count zeroed; start() builds a new set.
		theAcceptors.clear();
		theNumberOfAcceptors = 0;

		unregisterConnectorService();

		theTotalNumberOfConnections = 0;
		theStartTime = 0;
	}

	/**
	 * Stop and remove the Connector.
	 * 
	 * @throws Exception
	 */
	public final void remove() throws Exception {
		// Order is stop, detach from the type, then unregister from management. A failure at any
		// step skips the rest and is rethrown with its message only.
		try {
			stop();

			theConnectorType.removeConnector(this);

			Management.unregister(this);
		} catch (Throwable ex) {
			throw new Exception("Unable to remove Connector " + this + " - "
					+ ex.getLocalizedMessage());
		}
	}

	/**
	 * Accept connections
	 */
	public final void run() {
		getLogger().info(this + " Started");

		// Accept connections until we are stopped!
		int selectKeys = 0;
		SelectionKey selectionKey = null;
		try {
			while (thisIsRunning) {
				try {
					// select() blocks until a key is ready or the selector is woken.
					selectKeys = theSelector.select();

				} catch (CancelledKeyException ignore) {
					continue;
				}

				// Zero ready keys, for example after a wakeup, just loops again, which rechecks
				// thisIsRunning.
				if (selectKeys == 0) {
					Thread.yield();
					continue;
				}

				// something to do....
				Iterator<SelectionKey> it =
					theSelector.selectedKeys().iterator();
				while (it.hasNext()) {
					selectionKey = it.next();

					// A cancelled key is skipped without re-arming.
					if (!selectionKey.isValid()) {
						continue;
					}

					try {
						// Accept interest is switched off while the connection is handed over and
						// re-armed below whatever the outcome.
						if (selectionKey.isAcceptable()) {
							// turn off Acceptable until we get the Acceptor
							// set-up to assigned the connection to an Acceptor
							selectionKey.interestOps(0);

							// new connection
							SocketChannel socketChannel =
								theServerSocketChannel.accept();
							// On a non-blocking channel accept() returns null when no connection
							// is actually pending.
							if (socketChannel != null) {
								// if this is a TCP socket (most of the time)
								// set KeepAlive and TCPNoDelay
								try {
									// A SocketException setting these options is ignored, and the
									// connection is still handed to an acceptor.
									Socket socket = socketChannel.socket();
									socket.setKeepAlive(true);
									socket.setTcpNoDelay(true);
								} catch (SocketException ignore) {
									// This socket is not a TCP socket - so
									// ignore
								}

								// Find an Acceptor to be our home
								acceptConnection(socketChannel);

								// The count rises only after a successful hand-off; an exception
								// from acceptConnection skips it.
								theTotalNumberOfConnections++;
							}
						}
					} catch (IOException ex) {
						getLogger().warning(this + " - Unable to accept connection",
								ex);
					} catch (CancelledKeyException ignore) {
						// nothing to do
					} catch (Throwable ex) {
						getLogger().severe(this + " - Unexpected Error",
								ex);
					}

					// Accept new connections again
					try {
						// The key is re-armed even after a failure. It may already be cancelled,
						// hence the ignored Throwable.
						selectionKey.interestOps(SelectionKey.OP_ACCEPT);
					} catch (Throwable ignore) {
						// nothing to do
					}
				}

				// The selector never removes keys from its selected set itself. Without this
				// clear, the same keys would be processed again on the next pass.
				theSelector.selectedKeys().clear();

				Thread.yield();
			}

			theLogger.info(this + " Closed");
		} catch (Throwable ex) {
			// Anything escaping the loop ends accepting and marks the connector not running.
			thisIsRunning = false;
			getLogger().warning(this + " Has Failed", ex);
		}
	}

	/**
	 * Round-Robin Acceptor selector....
	 * 
	 * @param socketChannel
	 */
	private synchronized void acceptConnection(
			final SocketChannel socketChannel) {

		// fair round-robin
		theAcceptorIndex = ++theAcceptorIndex % theNumberOfAcceptors;

		// Assign the connection to the acceptor
		theAcceptors.get(theAcceptorIndex).accept(socketChannel);
	}

	/**
	 * @param numberOfAcceptors
	 */
	@Override
	public synchronized void setNumberOfAcceptors(final int numberOfAcceptors)
			throws Exception {
		// An unchanged count returns before the range check. Setting 0 when already at 0 (after
		// stop()) is therefore accepted silently. Otherwise the count must be 1 to 1000.
		if (numberOfAcceptors == theNumberOfAcceptors) {
			// same number
			return;
		} else if (numberOfAcceptors < 1) {
			throw new Exception("Must have at least one Acceptor");
		} else if (numberOfAcceptors > 1000) {
			throw new Exception("Number of Acceptors may not exceed 1000");
		} else if (numberOfAcceptors > theNumberOfAcceptors) {
			// need more acceptors
			for (int i = theNumberOfAcceptors; i < numberOfAcceptors; i++) {
				// create and start a new Acceptor
				Acceptor acceptor = newAcceptor(i);
				// New acceptors continue the index and naming from the current count and are
				// started at once.
				theAcceptors.add(acceptor);
				acceptor.start();
			}
		} else {
			// need less Acceptors (i.e:  numberOfAcceptors is less than theNumberOfAcceptors
			for (int i = theNumberOfAcceptors; i > numberOfAcceptors; i--) {
				// Acceptors are removed from the tail: going from 5 to 3 removes index 4, then
				// index 3.
				Acceptor acceptor = theAcceptors.remove(i - 1);
				acceptor.requestStop();	// stop this acceptor
			}
			// force a reset of the roundRobin index if it would be beyond the
			// last entry in the list
			if (theAcceptorIndex > (numberOfAcceptors -1)) {
				// The index is clamped to the last entry. acceptConnection pre-increments, so the
				// next connection wraps to 0. For example, index 4 after shrinking to 3 becomes 2,
				// and (2+1) % 3 = 0.
				theAcceptorIndex = numberOfAcceptors - 1;
			}
		}

		// set the new number
		theNumberOfAcceptors = numberOfAcceptors;
	}

	/**
	 * An Acceptor has failed....
	 */
	public final synchronized void acceptorFailed(final Acceptor acceptor) {
		// remove() is false for an unknown or already removed acceptor, so a repeated failure
		// report does nothing.
		if (theAcceptors.remove(acceptor)) {
			acceptor.close();

			// reduce number
			theNumberOfAcceptors--;

			// Losing the last acceptor stops the whole connector. stop() takes the same monitor,
			// which this thread already holds.
			if (theNumberOfAcceptors <= 0) {
				theLogger.severe(this
						+ " Connector has no more Acceptors - Stopping");
				try {
					stop();
				} catch (Exception ex) {
					theLogger.warning(this
							+ " Connector stop failed", ex);
				}
			} else {
				// force a reset of the roundRobin index if it would be beyond the
				// last entry in the list
				if (theAcceptorIndex > (theNumberOfAcceptors -1)) {
					theAcceptorIndex = theNumberOfAcceptors - 1;
				}
			}
		}
	}

	/**
	 * @return the number of Acceptors currently running in this Connector
	 */
	public final int getNumberOfAcceptors() {
		return theNumberOfAcceptors;
	}

	/**
	 * Number of connection this Connector has accepted
	 * 
	 * @return the total number of connections
	 */
	public final long getTotalNumberOfConnections() {
		return theTotalNumberOfConnections;
	}

	public final String getUptime() {
		// Reports "0" whenever the connector is not running.
		if (thisIsRunning) {
			return Utils.formatElapsedTime(TimeService.getCurrentTimeMillis()
					- theStartTime);
		}
		return "0";
	}

	/**
	 * Return the port this connector is listening on
	 * 
	 * @return the port
	 */
	final int getPort() {
		return thePort;
	}

	public final int getListenBacklog() {
		return theListenBacklog;
	}

	/**
	 * Simple socket connections have no need of a secure channel.
	 * @return false
	 */
	public boolean isSecure() {
		return false;
	}

	/**
	 * Called when the connector is started
	 */
	void registerConnectorService() {
		// No-op hook called at the end of start(); subclasses override it.
		return;
	}

	/**
	 * Called when the connector is stopped
	 */
	void unregisterConnectorService() {
		// No-op hook called from stop(); subclasses override it.
		return;
	}

	public InboundThreadPool getInboundThreadPool() {
		return theInboundThreadPool;
	}

	/**
	 * Get details of this Connector to display
	 * 
	 * @return String
	 */
	public final String toString() {
		// Every log line of the connector uses this form: Connector 'name'.
		StringBuffer buf = new StringBuffer();
		buf.append(getManagementType());
		buf.append(" '");
		buf.append(getManagementName());
		buf.append('\'');
		return buf.toString();
	}

}
