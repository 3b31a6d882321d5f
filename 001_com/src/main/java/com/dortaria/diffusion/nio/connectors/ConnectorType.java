package com.dortaria.diffusion.nio.connectors;

import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.management.Manageable;
import com.dortaria.diffusion.properties.ConnectorsProperties;

import java.util.Iterator;
import java.util.Vector;

/**
 * A Connector Type, manageable through its MBean
 */
public final class ConnectorType implements 
		ConnectorTypeMBean, Manageable {

	/**
	 * Choices of connector types - Client
	 */
	public static final String CLIENT = "client";
	
	/**
	 * Choices of connector types - Policy
	 */
	public static final String POLICY = "policy";


	public static final String EVENT = "event";

	public static final String PUBLISHER = "publisher";
	
	/**
	 * Valid connector Types
	 */
	public static final String[] VALID_CONNECTOR_TYPES = {
		CLIENT,
		POLICY,
		EVENT,
		PUBLISHER
	};

	/**
	 * Names of connector Types
	 */
	public static final String[] CONNECTOR_TYPE_NAMES = {
		"Client",
		"Policy",
		"Event Publisher",
		"External Publisher"
	};

	/**
	 * @param connectorTypeId
	 * @return the connector type name for the given id
	 */
	public static String getConnectorTypeName(final String connectorTypeId) {
		// The two arrays are parallel and matched by index, so both must change together. Matching
		// is case-sensitive, so "Client" gives "Unknown Connector Type".
		for (int i = 0; i < VALID_CONNECTOR_TYPES.length; i++) {
			if (VALID_CONNECTOR_TYPES[i].equals(connectorTypeId)) {
				return CONNECTOR_TYPE_NAMES[i];
			}
		}
		return "Unknown Connector Type";
	}

	/**
	 * This Connector Type Id
	 */
	private String theConnectorTypeId;

	/**
	 * The Connectors of this type
	 */
	private Vector<Connector> theConnectors;

	/**
	 * Where messages go to
	 */
	private LogWriter theLogger;

	/**
	 * Whether this ConnectorType is running
	 */
	private boolean isRunning = false;

	/**
	 * Time that this connector type was started
	 */
	private long theStartTime;

	/**
	 * Create new ConnectorType
	 * 
	 * @param connectorTypeId
	 */
	ConnectorType(final String connectorTypeId) {
		theConnectorTypeId = connectorTypeId;
	}

	/**
	 * @see Manageable
	 */
	public final String getManagementName() {
		return getConnectorTypeName(getConnectorTypeId());
	}

	/**
	 * @see Manageable
	 */
	public final String getManagementType() {
		return "Connector Type";
	}

	/**
	 * Return the id used to identify this connector type
	 * 
	 * @return String
	 */
	public final String getConnectorTypeId() {
		return theConnectorTypeId;
	}

	/**
	 * Remove a connector
	 * 
	 * @param connector
	 */
	public final void removeConnector(final Connector connector) {
		theConnectors.remove(connector);
	}

	/**
	 * Start the ConnectorType
	 * 
	 * @see com.dortaria.diffusion.nio.connectors.ConnectorTypeMBean
	 */
	public final void startConnectorType() {
		// Set up a logger
		theLogger = Logs.createLogger(getClass());

		// Register the Connector Type
		ConnectorTypes.addConnectorType(this);

		// Logger creation and registration with ConnectorTypes happen on every call, before the
		// running check.
		theLogger.info("Starting " + toString());

		if (isRunning) {
			return;
		}

		// Set the uptime
		theStartTime = TimeService.getCurrentTimeMillis();

		// Create empty connectors
		theConnectors = new Vector<Connector>();

		// Load Connectors of this type
		loadConnectors();

		// running
		isRunning = true;
	}

	/**
	 * Stop all Connectors of this type
	 * 
	 * @see com.dortaria.diffusion.nio.connectors.ConnectorTypeMBean
	 */
	public final void stopConnectorType() {
		theLogger.info("Stopping " + this);

		if (!isRunning) {
			return;
		}

		// The loop iterates a copy, so connectors removed from theConnectors meanwhile don't
		// disturb it.
		Vector<Connector> connectors = new Vector<Connector>(theConnectors);
		for (Connector connector : connectors) {
			try {
				connector.stop();
			} catch (Exception ex) {
				Logs.getLogger().warning("Unable to stop connector "
						+ connector, ex);
			}
		}

		theStartTime = 0;
		// After stopping, theConnectors is null, which getNumberOfConnectors() reports as 0.
		theConnectors = null;
		isRunning = false;
	}

	public final String getUptime() {
		if (theStartTime == 0) {
			return Utils.formatElapsedTime(0);
		}
		return Utils.formatElapsedTime(TimeService.getCurrentTimeMillis()
				- theStartTime);
	}

	/**
	 * Remove this Connector type
	 */
	public final void removeConnectorType() {
		ConnectorTypes.removeConnectorType(this);
	}

	/**
	 * @return the number of Connectors of this type
	 */
	public final int getNumberOfConnectors() {
		if (theConnectors != null) {
			return theConnectors.size();
		}
		return 0;
	}

	/**
	 * @return where messages go to
	 */
	public final LogWriter getLogger() {
		return theLogger;
	}

	/**
	 * Create and start the connectors of this type
	 */
	private void loadConnectors() {
		Iterator<String> it =
			ConnectorsProperties.getConnectors(getConnectorTypeId())
			.iterator();
		while (it.hasNext()) {
			String id = it.next();

			try {
				// Create and start connector
				Connector connector = ConnectorFactory.createConnector(this,
						id);
				// A connector is added only once it has started. A failure is logged and the next
				// id is tried, so one bad connector does not block the others.
				connector.start();

				theConnectors.add(connector);
			} catch (Throwable ex) {
				// Permission failures are logged without the stack trace.
				if (isPermissionException(ex)) {
					getLogger()
							.warning(
									"Unable to start "
									+ getManagementName() + " connector '"
									+ id
									+ "', permission denied");
				} else {
					getLogger().warning(
							"Unable to start " + getManagementName()
							+ " connector '" + id
							+ "'", ex);
				}
			}
		}
	}

	/**
	 * This walks the whole cause chain, matching any message that starts with "Permission"
	 * (case-sensitive).
	 */
	private boolean isPermissionException(final Throwable ex) {
		Throwable currentEx = ex;
		while (currentEx != null) {
			String message = currentEx.getLocalizedMessage();
			if (message != null && message.startsWith("Permission")) {
				return true;
			}
			currentEx = currentEx.getCause();
		}
		return false;
	}

	/**
	 * @see java.lang.Object
	 */
	public final String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append('\'');
		buf.append(getManagementName());
		buf.append("' ");
		buf.append(getManagementType());

		return buf.toString();
	}
}
