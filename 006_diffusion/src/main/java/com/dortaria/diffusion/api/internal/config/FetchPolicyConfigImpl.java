package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.FetchPolicyConfig;

/**
 * An implementation of {@link FetchPolicyConfig}.
 *
 */
public final class FetchPolicyConfigImpl extends ConfigImpl implements
	FetchPolicyConfig {

	/**
	 * The connector that owns this policy.
	 */
	private final ConnectorConfig theConnector;

	/**
	 * The batch size configuration.
	 */
	private int theBatchSize;

	/**
	 * The delay configuration.
	 */
	private long theDelay;

	/**
	 * Create a {@link FetchPolicyConfig} instance.
	 */
	public FetchPolicyConfigImpl(ConnectorConfig connector) {

		// Both values start at 0, which is the lowest value either setter accepts.
		theConnector = connector;
		theBatchSize = 0;
		theDelay = 0;
	}

	/**
	 * @see FetchPolicyConfig#getConnector()
	 */
	@Override
	public ConnectorConfig getConnector() {

		return theConnector;
	}

	/**
	 * @see FetchPolicyConfig#setBatchSize(int)
	 */
	@Override
	public void setBatchSize(int batchSize) throws ConfigException {

		// The batch size may be anything from 0 up to Integer.MAX_VALUE, so negative sizes are
		// rejected.
		theBatchSize = checkRange("Fetch Policy Batch Size", batchSize, 0,
			Integer.MAX_VALUE);
	}

	/**
	 * @see FetchPolicyConfig#getBatchSize()
	 */
	@Override
	public int getBatchSize() {

		return theBatchSize;
	}

	/**
	 * @see FetchPolicyConfig#setDelay(long)
	 */
	@Override
	public void setDelay(long delay) throws ConfigException {

		// The delay may be anything from 0 up to Long.MAX_VALUE.
		theDelay = checkRange("Fetch Policy Delay", delay, 0, Long.MAX_VALUE);
	}

	/**
	 * @see FetchPolicyConfig#getDelay()
	 */
	@Override
	public long getDelay() {

		return theDelay;
	}
}
