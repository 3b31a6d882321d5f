package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementation of the web server configuration.
 *
 */
public final class WebServerConfigImpl extends ConfigImpl implements WebServerConfig {

	/**
	 * The server to which the web server belongs.
	 */
	private final ServerConfig theServer;

	/**
	 * The name of the web server.
	 */
	private final String theName;

	/**
	 * The Client Service or null if there is none.
	 */
	private ClientServiceConfigImpl theClientService = null;

	/**
	 * The file service or null if there is none.
	 */
	private FileServiceConfigImpl theFileService = null;

	/**
	 * The ordered map of HTTP services, keyed by name.
	 */
	private final Map<String, HTTPServiceConfig> theHTTPServices;

	/**
	 * Constructor.
	 * 
	 * @param server
	 *            the server to which the web server belongs
	 * @param name
	 *            the name of the web server
	 * @throws ConfigException
	 *             if the name is invalid
	 */
	public WebServerConfigImpl(ServerConfig server, String name) throws ConfigException {
		theServer = server;
		theName = checkAndTrim("Web Server name", name);
		// A LinkedHashMap keeps HTTP services in the order added, and getHTTPServices returns them
		// in that order.
		theHTTPServices = new LinkedHashMap<String, HTTPServiceConfig>();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void setLocked(boolean locked) {
		// Each child service that is present is locked along with the web server. A null service
		// is skipped.
		super.setLocked(locked);
		if (theClientService != null) {
			theClientService.setLocked(locked);
		}
		if (theFileService != null) {
			theFileService.setLocked(locked);
		}
		for (HTTPServiceConfig service : theHTTPServices.values()) {
			((HTTPServiceConfigImpl) service).setLocked(locked);
		}
	}

	/**
	 * @inheritDoc
	 */
	public ServerConfig getServer() {
		return theServer;
	}

	/**
	 * @inheritDoc
	 */
	public String getName() {
		return theName;
	}

	/**
	 * @inheritDoc
	 */
	public ClientServiceConfig getClientService() {
		return theClientService;
	}

	/**
	 * @inheritDoc
	 */
	public ClientServiceConfig setClientService(String name) throws ConfigException {
		failIfLocked();
		// A web server holds at most one client service. A second call fails until
		// removeClientService clears the field.
		if (theClientService != null) {
			throw new ConfigException("Client service already has been added");
		}
		// The field is set only after the constructor succeeds, so an invalid name leaves no
		// client service behind.
		theClientService = new ClientServiceConfigImpl(this, name);
		return theClientService;
	}

	/**
	 * @inheritDoc
	 */
	public List<HTTPServiceConfig> getHTTPServices() {
		return new ArrayList<HTTPServiceConfig>(theHTTPServices.values());
	}

	/**
	 * @inheritDoc
	 */
	public HTTPServiceConfig getHTTPService(String name) {
		// The lookup uses the name exactly as passed, while addHTTPService keys by the trimmed
		// name.
		return theHTTPServices.get(name);
	}

	/**
	 * @inheritDoc
	 */
	public HTTPServiceConfig addHTTPService(String name, String className, String urlPattern) throws ConfigException {
		failIfLocked();

		// Duplicates are detected on the trimmed name. The error message shows the name as passed.
		String serviceName = checkAndTrim("HTTP Service name", name);
		HTTPServiceConfig service = theHTTPServices.get(serviceName);
		if (service != null) {
			throw new ConfigException("HTTP Service " + name + " is already defined");
		}
		// The service is put in the map only after its constructor succeeds, so invalid arguments
		// leave the map unchanged.
		service = new HTTPServiceConfigImpl(this, serviceName, className, urlPattern);
		theHTTPServices.put(serviceName, service);
		return service;
	}

	/**
	 * @inheritDoc
	 */
	public FileServiceConfig getFileService() {
		return theFileService;
	}

	/**
	 * @inheritDoc
	 */
	public FileServiceConfig setFileService(String name) throws ConfigException {
		failIfLocked();
		// As with the client service, only one file service is allowed until removeFileService
		// clears it.
		if (theFileService != null) {
			throw new ConfigException("File service already has been added");
		}
		theFileService = new FileServiceConfigImpl(this, name);
		return theFileService;
	}

	/**
	 * @inheritDoc
	 */
	public ClientServiceConfig removeClientService() throws ConfigException {
		failIfLocked();
		// Returns the previous client service, or null if there was none. After this,
		// setClientService can add a new one.
		ClientServiceConfig clientService = theClientService;
		theClientService = null;
		return clientService;
	}

	/**
	 * @inheritDoc
	 */
	public HTTPServiceConfig removeHTTPService(String name) throws ConfigException {
		failIfLocked();
		return theHTTPServices.remove(name);
	}

	/**
	 * @inheritDoc
	 */
	public FileServiceConfig removeFileService() throws ConfigException {
		failIfLocked();
		// Returns the previous file service, or null if there was none. After this, setFileService
		// can add a new one.
		FileServiceConfig fileService = theFileService;
		theFileService = null;
		return fileService;
	}

}
