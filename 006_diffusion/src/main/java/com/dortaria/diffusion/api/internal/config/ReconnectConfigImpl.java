package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ReconnectConfig;

/**
 * An implementation of Reconnection configuration.
 *
 */
public final class ReconnectConfigImpl extends ConfigImpl
	implements ReconnectConfig {

	/**
	 * Keep-alive time.
	 */
	private long theKeepAlive = 0;
	
	/**
	 * Maximum queue depth for reconnection.
	 */
	private int theMaxDepth = 0;

	/**
	 * Recovery buffer size in bytes, zero when disabled.
	 */
	private int theRecoveryBufferSize = 0;

	/**
	 * Creates a new instance.
	 */
	public ReconnectConfigImpl() {
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.ReconnectConfig#setKeepAlive(long)
     */
	@Override
	public void setKeepAlive(long keepAlive) throws ConfigException {
		// Zero is accepted and is also the default; only negative values are rejected.
		theKeepAlive = checkRange("Reconnect keep alive time", 
		        keepAlive, 0L, Long.MAX_VALUE);
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.ReconnectConfig#getKeepAlive()
     */
	@Override
	public long getKeepAlive() {
		return theKeepAlive;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.ReconnectConfig#setMaximumQueueDepth(int)
     */
	@Override
	public void setMaximumQueueDepth(int maxDepth)
		throws ConfigException {
		// Accepts 0 to Integer.MAX_VALUE. There is no failIfLocked call, so the lock state does
		// not stop the change.
		theMaxDepth = checkRange("Reconnect maximum queue depth", 
		        maxDepth, 0, Integer.MAX_VALUE);
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.ReconnectConfig#getMaximumQueueDepth()
     */
	@Override
	public int getMaximumQueueDepth() {
		return theMaxDepth;
	}

	@Override
	public void setRecoveryBufferSize(int recoveryBufferSize) throws ConfigException {
		failIfLocked();
		theRecoveryBufferSize = checkRange("Reconnect recovery buffer size",
		        recoveryBufferSize, 0, Integer.MAX_VALUE);
	}

	@Override
	public int getRecoveryBufferSize() {
		return theRecoveryBufferSize;
	}

}
