package com.dortaria.diffusion.nio.connectors;

import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.management.Management;
import com.dortaria.diffusion.properties.ConnectorsProperties;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Startup / Shutdown all Connector Types
 */
public final class ConnectorTypes {
	/**
	 * Singleton
	 */
	private static volatile ConnectorTypes theInstance;

	/**
	 * List of started connector types
	 */
	private ArrayList<ConnectorType> theConnectorTypes =
		new ArrayList<ConnectorType>();

	/**
	 * Private constructor
	 */
	private ConnectorTypes() {
	}

	/**
	 * Fetch singleton
	 * 
	 * @return this classes' singleton
	 */
	private static ConnectorTypes instance() {
		// The single instance is created on first use.
		if (theInstance == null) {
			synchronized (ConnectorTypes.class) {
				if (theInstance == null) {
					theInstance = new ConnectorTypes();
				}
			}
		}
		return theInstance;
	}

	/**
	 * Add a Connector Type to the list of registered connectors...
	 * 
	 * @param connectorType
	 */
	public static void addConnectorType(final ConnectorType connectorType) {
		instance().addConnectorTypeImpl(connectorType);
	}

	/**
	 * Add a Connector Type to the list of registered connectors...
	 * 
	 * @param connectorType
	 */
	private void addConnectorTypeImpl(final ConnectorType connectorType) {
		// The type is added before registration, so it stays listed even if registration fails.
		// The failure is only logged.
		try {
			// add
			theConnectorTypes.add(connectorType);

			// register
			Management.register(connectorType);
		} catch (Throwable ex) {
			Logs.getLogger().warning(
					"Unable to register Connector Type '" + connectorType
					+ "'", ex);
		}
	}

	/**
	 * Unregister this connector type
	 * 
	 * @param connectorType
	 */
	public static void removeConnectorType(final ConnectorType connectorType) {
		instance().removeConnectorTypeImpl(connectorType);
	}

	/**
	 * Unregister this connector type
	 * 
	 * @param connectorType
	 */
	private void removeConnectorTypeImpl(final ConnectorType connectorType) {
		// Connectors are stopped before the type is delisted and unregistered. A failure logs and
		// skips the remaining steps.
		try {
			// ensure connectors are stopped
			connectorType.stopConnectorType();

			// remove
			theConnectorTypes.remove(connectorType);

			// de-register
			Management.unregister(connectorType);
		} catch (Throwable ex) {
			Logs.getLogger().warning("Unable to unregister Connector Type '"
					+ connectorType + "'", ex);
		}
	}

	/**
	 * Fetch list of Connector Types
	 * 
	 * @return ArrayList
	 */
	public static ArrayList<ConnectorType> getConnectorTypes() {
		return instance().getConnectorTypesImpl();
	}

	/**
	 * Fetch list of Connector Types
	 * 
	 * @return ArrayList
	 */
	private ArrayList<ConnectorType> getConnectorTypesImpl() {
		// This returns the live list, not a copy.
		return theConnectorTypes;
	}

	/**
	 * Start Connecter types that have been set up
	 */
	public static void start() {
		instance().startImpl();
	}

	/**
	 * Start Connecter types that have been set up. Policy connectors are
	 * always started first.
	 */
	private void startImpl() {
		Set<String> allTypes = ConnectorsProperties.getConnectorTypes();
		Set<String> otherTypes = new LinkedHashSet<String>();

		// Policy is started the moment it is seen; the other types wait until the loop ends. They
		// are lowercased and deduplicated in first-seen order. For example,
		// {"Client","policy","CLIENT"} starts policy, then client once.
		for (String typeName : allTypes) {
			if (ConnectorType.POLICY.equalsIgnoreCase(typeName)) {
				startConnectorType(ConnectorType.POLICY);
			} else {
				otherTypes.add(typeName.toLowerCase());
			}
		}
		
		for (String typeName : otherTypes) {
			startConnectorType(typeName);
		}
	}

	/**
	 * start a connecter type
	 * @param type
	 */
	private void startConnectorType(final String type) {
		// A ConnectorType is created only when the properties define connectors of that type.
		if (ConnectorsProperties.hasConnectorsOfType(type)) {
			ConnectorType connectorType = new ConnectorType(type);
			connectorType.startConnectorType();
		}
	}
	
	/**
	 * De-register and remove all ConnectorTypes
	 */
	public static void close() {
		instance().closeImpl();
	}

	/**
	 * De-register and remove all ConnectorTypes
	 */
	private void closeImpl() {
		// The loop works on a copy because removeConnectorTypeImpl removes from theConnectorTypes
		// while it runs.
		ArrayList<ConnectorType> connectorTypes = 
			new ArrayList<ConnectorType>(theConnectorTypes);
		
		for (ConnectorType connectorType : connectorTypes) {
			removeConnectorTypeImpl(connectorType);
		}
	}
}
