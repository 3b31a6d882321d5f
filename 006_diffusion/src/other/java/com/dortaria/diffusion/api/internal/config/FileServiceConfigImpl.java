package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation of {@link FileServiceConfig}.
 * 
 */
public final class FileServiceConfigImpl extends ConfigImpl implements
	FileServiceConfig {

	/**
	 * The {@link WebServerConfig} that owns this {@link FileServiceConfig}.
	 */
	private final WebServerConfig theWebServer;
	/**
	 * The name of this {@link FileServiceConfig}.
	 */
	private String theName;
	/**
	 * The default write timeout for this {@link FileServiceConfig}.
	 */
	private long theWriteTimeout;
	/**
	 * The map of {@link VirtualHostConfig}s owned by this
	 * {@link FileServiceConfig}.
	 */
	private final Map<String, VirtualHostConfig> theVirtualHosts;

	/**
	 * Create a {@link FileServiceConfig} with the given name.
	 */
	public FileServiceConfigImpl(WebServerConfig webServer, String name)
		throws ConfigException {

		theWebServer = webServer;
		theName = checkAndTrim("File service name", name);
		// The default timeout is 3000. The setter's lower bound is 1, so a timeout of 0 can never
		// be configured.
		theWriteTimeout = 3000;
		// Virtual hosts keep their insertion order, and getVirtualHosts returns them in that
		// order.
		theVirtualHosts = new LinkedHashMap<String, VirtualHostConfig>();
	}

	/**
	 * @see ConfigImpl#setLocked(boolean)
	 */
	@Override
	public void setLocked(boolean b) {

		// Locking cascades to every virtual host. The cast holds because addVirtualHost only ever
		// stores VirtualHostConfigImpl instances.
		super.setLocked(b);

		for (VirtualHostConfig vhost : theVirtualHosts.values()) {
			((VirtualHostConfigImpl) vhost).setLocked(b);
		}
	}

	/**
	 * @see FileServiceConfig#getWebServer()
	 */
	@Override
	public WebServerConfig getWebServer() {

		return theWebServer;
	}

	/**
	 * @see FileServiceConfig#getName()
	 */
	@Override
	public String getName() {

		return theName;
	}

	/**
	 * @see FileServiceConfig#getVirtualHosts()
	 */
	@Override
	public List<VirtualHostConfig> getVirtualHosts() {

		return new ArrayList<VirtualHostConfig>(theVirtualHosts.values());
	}
	
	/**
	 * @see FileServiceConfig#getVirtualHost(String)
	 */
	@Override
	public VirtualHostConfig getVirtualHost(String name) {
		
		return theVirtualHosts.get(name);
	}

	/**
	 * @see FileServiceConfig#addVirtualHost(String, String, String, String)
	 */
	@Override
	public VirtualHostConfig addVirtualHost(String name, String hostName,
		String documentRoot, String indexPage) throws ConfigException {

		failIfLocked();
		// Duplicates are detected using the checked name, which is also the key the host is stored
		// under. The error message shows the name exactly as it was passed in.
		String checkedName = checkAndTrim("Virtual Host name", name);
		VirtualHostConfig vhost = theVirtualHosts.get(checkedName);
		if (vhost != null) {
			throw new ConfigException("Virtual Host " + name
				+ " is already defined");
		}
		vhost = new VirtualHostConfigImpl(this, checkedName, hostName,
			documentRoot, indexPage);
		theVirtualHosts.put(checkedName, vhost);
		return vhost;
	}

	/**
	 * @see FileServiceConfig#removeVirtualHost(String)
	 */
	@Override
	public VirtualHostConfig removeVirtualHost(String vhostName)
		throws ConfigException {

		failIfLocked();
		// Returns null if no virtual host has that name.
		return theVirtualHosts.remove(vhostName);
	}

	/**
	 * @see FileServiceConfig#setWriteTimeout(long)
	 */
	@Override
	public void setWriteTimeout(long timeout) throws ConfigException {

		failIfLocked();
		theWriteTimeout = checkRange("File service write timeout", timeout, 1,
			Long.MAX_VALUE);
	}

	/**
	 * @see FileServiceConfig#getWriteTimeout()
	 */
	@Override
	public long getWriteTimeout() {

		return theWriteTimeout;
	}
}
