package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.VirtualHostCacheConfig;
import com.dortaria.diffusion.api.config.VirtualHostConfig;

/**
 * The implementation of the virtual host cache configuration.
 *
 */
public final class VirtualHostCacheConfigImpl extends ConfigImpl implements VirtualHostCacheConfig {

	/**
	 * The virtual host to which the cache belongs.
	 */
	private final VirtualHostConfig theVirtualHost;

	/**
	 * The largest file size that is cached.
	 */
	private int theFileSizeLimit = 1024000;
	
	/**
	 * The maximum size of the cache.
	 */
	private int theCacheSizeLimit = 10240000;

	/**
	 * The maximum number of milliseconds that a file is cached.
	 */
	private long theFileLifeTime = 1L * 24L * 60L * 60L * 1000L;

	// True if debugging is enabled for the cache.
	private boolean thisIsDebug = false;

	/**
	 * Constructor.
	 * 
	 * @param owner
	 *            the virtual host to which the cache belongs
	 */
	public VirtualHostCacheConfigImpl(VirtualHostConfig owner) {
		// The cache keeps its virtual host as a back reference. VirtualHostConfigImpl creates one
		// in its constructor and locks it in its own setLocked.
		theVirtualHost = owner;
	}

	/**
	 * @inheritDoc
	 */
	public VirtualHostConfig getVirtualHost() {
		return theVirtualHost;
	}

	/**
	 * @inheritDoc
	 */
	public void setFileSizeLimit(int limit) throws ConfigException {
		// Every setter calls failIfLocked before changing anything, so a locked cache is left
		// unchanged when it throws.
		failIfLocked();
		// Unlike the compression threshold on the virtual host, a limit of 0 is within the range
		// passed here.
		theFileSizeLimit = checkRange("Virtual host file size limit", limit, 0, Integer.MAX_VALUE);
	}

	/**
	 * @inheritDoc
	 */
	public int getFileSizeLimit() {
		return theFileSizeLimit;
	}

	/**
	 * @inheritDoc
	 */
	public void setCacheSizeLimit(int limit) throws ConfigException {
		failIfLocked();
		theCacheSizeLimit = checkRange("Virtual Host cache size limit", limit, 0, Integer.MAX_VALUE);
	}

	/**
	 * @inheritDoc
	 */
	public int getCacheSizeLimit() {
		return theCacheSizeLimit;
	}

	/**
	 * @inheritDoc
	 */
	public void setFileLifeTime(long lifeTime) throws ConfigException {
		failIfLocked();
		// The value is in milliseconds. The default is one day: 1 × 24 × 60 × 60 × 1000 =
		// 86,400,000.
		theFileLifeTime = checkRange("Virtual Host file life time", lifeTime, 0L, Long.MAX_VALUE);
	}

	/**
	 * @inheritDoc
	 */
	public long getFileLifeTime() {
		return theFileLifeTime;
	}
	
	/**
	 * @inheritDoc
	 */
	public void setDebug(boolean debug) throws ConfigException {
		failIfLocked();
		thisIsDebug = debug;
	}

	/**
	 * @inheritDoc
	 */
	public boolean isDebug() {
		return thisIsDebug;
	}

}
