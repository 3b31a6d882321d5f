package com.dortaria.diffusion.nio.connectors;

import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.nio.acceptor.Acceptor;
import com.dortaria.diffusion.nio.acceptor.ClientAcceptor;
import com.dortaria.diffusion.properties.ConnectorsProperties;
import com.dortaria.diffusion.queues.MessageQueue;
import com.dortaria.diffusion.queues.MessageQueueFactory;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A Client Acceptor Connector
 * 
 * A queue property value of -2 means it is not set and the queue default applies.
 */
public class ClientConnector extends Connector implements ClientConnectorMBean {

	private boolean isSecure = false;

	private SSLContext theSSLContext;

	/**
	 * -2 means not set; the getters then fall back to the MessageQueueFactory defaults.
	 */
	private int theMaximumQueueDepth = -2;

	private int theQueueLowerThreshold = -2;

	private int theQueueUpperThreshold = -2;

	/**
	 * null means conflation is not specified for this connector, so the factory default applies.
	 */
	private Boolean thisIsConflating = null;

	ClientConnector(ConnectorType aConnectorType, String anID)
			throws DiffusionException {
		super(aConnectorType, anID);

		/**
		 * Is it secure? Load SSL Context if it is
		 */
		if (ConnectorsProperties.isConnectorSSL(aConnectorType, anID)) {
			// A load failure throws out of the constructor, so an SSL connector whose keystore
			// cannot be loaded is never created.
			theSSLContext = loadSSLContext(aConnectorType, anID);
			isSecure = true;
		}

		/**
		 * Set the maximum queue depth - default to queues default
		 */
		try {
			// On failure the field stays -2, so the queue default applies.
			theMaximumQueueDepth = ConnectorsProperties
					.getClientConnectorMaxQueueDepth(anID);
		} catch (Exception ex) {
			/**
			 * Failed to get a value or invalid
			 */
			getLogger()
					.warning(
							"Invalid Maximum Queue Depth for " + this
									+ " - default assumed", ex);
		}

		/**
		 * Queue thresholds
		 */
		try {
			/**
			 * Get the values specific to this client connector, substituting
			 * the queue defaults where not set for validation
			 */

			/**
			 * Dont spot error at this point but use default if not found
			 */
			int aLower = ConnectorsProperties
					.getClientConnectorQueueLowerThreshold(anID);
			// Validation uses the defaults in place of -2, but the raw values are stored, so a -2
			// keeps following the current factory default.
			int aLowerDefault = aLower;
			if (aLowerDefault == -2) {
				aLowerDefault = MessageQueueFactory
						.getClientQueueLowerThreshold();
			}

			int aUpper = ConnectorsProperties
					.getClientConnectorQueueUpperThreshold(anID);
			int aUpperDefault = aUpper;
			if (aUpperDefault == -2) {
				aUpperDefault = MessageQueueFactory
						.getClientQueueUpperThreshold();
			}

			/**
			 * Validate
			 */
			MessageQueue.validateThresholds(aLowerDefault, aUpperDefault);

			/**
			 * Set the raw values against the client so thay can be obtained
			 * 
			 */
			theQueueLowerThreshold = aLower;
			// Both are assigned only after validation passes; on any failure both stay -2.
			theQueueUpperThreshold = aUpper;
		} catch (Exception ex) {
			/**
			 * Failed to get a value or invalid
			 */
			getLogger().warning(
					"Invalid Queue Threshold(s) for " + this
							+ " - defaults assumed", ex);
		}

		/**
		 * Determine IsConflating
		 */
		if (ConnectorsProperties.clientConnectorSpecifiesConflation(anID)) {
			// Set only when the connector specifies conflation; otherwise it stays null.
			thisIsConflating = new Boolean(ConnectorsProperties
					.clientConnectorConflates(anID));
		}
	}

	private SSLContext loadSSLContext(ConnectorType aConnectorType, String anID)
			throws DiffusionException {
		try {
			// First load the key store
			KeyStore aKeyStore = KeyStore.getInstance("JKS");

			File aKeystore = new File(
					ConnectorsProperties.getSSLKeystoreLocation(
							aConnectorType, anID));

			// Checked first so the error names the keystore's canonical path.
			if (!aKeystore.exists()) {
				throw new DiffusionException(this
						+ " - Keystore File "
						+ aKeystore.getCanonicalPath()
						+ " does not exist");
			}

			char[] aKeystorePassword = ConnectorsProperties
					.getSSLKeystorePasword(aConnectorType, anID).toCharArray();
			// -- could also be stored using its own password
			try (FileInputStream aKeystoreStream = new FileInputStream(aKeystore)) {
				aKeyStore.load(aKeystoreStream, aKeystorePassword);
			}

			Logs.getLogger().info(
					this + " - " + "SSL Keystore Loaded from "
							+ aKeystore.getCanonicalPath());

			// Initialize the SSLContext to work with our key managers
			SSLContext aContext = SSLContext.getInstance("TLS");

			// Get a key manager for the key store
			KeyManagerFactory aKeyManagerFactory = KeyManagerFactory
					.getInstance("SunX509");
			// The keystore password also unlocks the key entries.
			aKeyManagerFactory.init(aKeyStore, aKeystorePassword);

			TrustManagerFactory aTrustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The same keystore serves as the trust store, so client certificates are checked
			// against its entries.
			aTrustManagerFactory.init(aKeyStore);

			// A null SecureRandom selects the default source of randomness.
			aContext.init(aKeyManagerFactory.getKeyManagers(),
					aTrustManagerFactory.getTrustManagers(), null);
			// --trust manager is needed to process the client's certificate
			return aContext;
		} catch (Exception ex) {
			throw new DiffusionException(this + " - "
					+ "Unable to load SSL Context", ex);
		}

	}

	Acceptor createAcceptor(String anId) throws DiffusionException {
		ClientAcceptor aClientAcceptor = new ClientAcceptor(this, anId);
		// theSSLContext is null when the connector is not secure.
		aClientAcceptor.setSSLContext(theSSLContext);
		return aClientAcceptor;
	}

	public boolean isSecure() {
		return isSecure;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.diffusion.nio.connectors.ClientConnectorMBean#setQueueMaximumDepth(int)
	 */
	public void setQueueMaximumDepth(int aValue) {
		// Only positive depths or -1 are accepted; 0, -2 and other negatives are silently ignored.
		if (aValue > 0 || aValue == -1) {
			theMaximumQueueDepth = aValue;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.diffusion.nio.connectors.ClientConnectorMBean#getQueueMaximumDepth()
	 */
	public int getQueueMaximumDepth() {
		if (theMaximumQueueDepth == -2) {
			return MessageQueueFactory.getClientQueueMaximumDepth();
		}
		return theMaximumQueueDepth;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.diffusion.nio.connectors.ClientConnectorMBean#getQueueLowerThreshold()
	 */
	public int getQueueLowerThreshold() {
		if (theQueueLowerThreshold == -2) {
			return MessageQueueFactory.getClientQueueLowerThreshold();
		}
		return theQueueLowerThreshold;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.diffusion.nio.connectors.ClientConnectorMBean#getQueueUpperThreshold()
	 */
	public int getQueueUpperThreshold() {
		if (theQueueUpperThreshold == -2) {
			return MessageQueueFactory.getClientQueueUpperThreshold();
		}
		return theQueueUpperThreshold;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.diffusion.nio.connectors.ClientConnectorMBean#setQueueLowerThreshold(int)
	 */
	public void setQueueLowerThreshold(int aValue) {
		// -2 resets to the default and is validated as the default's value, e.g. -2 with a default
		// lower of 5 and an upper of 10 validates (5, 10).
		int aLower = aValue;
		if (aLower == -2) {
			aLower = MessageQueueFactory.getClientQueueLowerThreshold();
		}
		int aUpper = getQueueUpperThreshold();
		try {
			MessageQueue.validateThresholds(aLower, aUpper);
			// If validation throws, the threshold is left unchanged and nothing is logged; an
			// unchanged value is not logged either.
			if (aValue != theQueueLowerThreshold) {
				theQueueLowerThreshold = aValue;

				/**
				 * Report change
				 */
				if (aValue == -2) {
					Logs.getLogger().info(
							this + " - "
									+ "Queue Lower Threshold set to default ("
									+ aLower + ")");
				} else {
					Logs.getLogger().info(
							this + " - " + "Queue Lower Threshold set to "
									+ aValue);
				}
			}
		} catch (Exception ex) {

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.diffusion.nio.connectors.ClientConnectorMBean#setQueueUpperThreshold(int)
	 */
	public void setQueueUpperThreshold(int aValue) {
		int aUpper = aValue;
		if (aUpper == -2) {
			aUpper = MessageQueueFactory.getClientQueueUpperThreshold();
		}
		// Checked against the effective lower threshold, including its default when not set.
		int aLower = getQueueLowerThreshold();
		try {
			MessageQueue.validateThresholds(aLower, aUpper);
			// If validation throws, the threshold is left unchanged and nothing is logged; an
			// unchanged value is not logged either.
			if (aValue != theQueueUpperThreshold) {
				theQueueUpperThreshold = aValue;

				/**
				 * Report change
				 */

				if (aValue == -2) {
					Logs.getLogger().info(
							this + " - "
									+ "Queue Upper Threshold set to default ("
									+ aUpper + ")");
				} else {
					Logs.getLogger().info(
							this + " - " + "Queue Upper Threshold set to "
									+ aValue);
				}
			}
		} catch (Exception ex) {

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.diffusion.nio.connectors.ClientConnectorMBean#isQueueConflating()
	 */
	public boolean isQueueConflating() {
		if (thisIsConflating == null) {
			return MessageQueueFactory.isClientQueueConflating();
		}
		return thisIsConflating.booleanValue();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.diffusion.nio.connectors.ClientConnectorMBean#setQueueConflating(boolean)
	 */
	public void setQueueConflating(boolean aBValue) {
		// The first call always sets it, even to the default's value; after that, changes to the
		// factory default no longer apply.
		if (thisIsConflating == null || aBValue != thisIsConflating.booleanValue()) {
			thisIsConflating = aBValue;
			Logs.getLogger().info(
					this + " - " + "Conflating set to " + aBValue);
		}
	}
}
