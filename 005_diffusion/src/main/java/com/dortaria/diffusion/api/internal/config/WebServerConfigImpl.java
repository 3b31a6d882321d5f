/*
 * Configures one web server: a fixed name, at most one client service, one file service and one
 * REST service, and any number of named HTTP services. The single services start null, and each
 * set method refuses a second one until the matching remove method clears the field. Lock state
 * set on the server is passed to the client service, the file service and each HTTP service when
 * they are present. Each service add, set and remove method calls failIfLocked first.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.RestServiceConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration of a web server.
 *
 */
public final class WebServerConfigImpl extends ConfigImpl implements
    WebServerConfig {

    private final String theName;
    /**
     * Typed as the implementation so that setLocked can call it directly without a cast.
     */
    private ClientServiceConfigImpl theClientService;
    private FileServiceConfigImpl theFileService;
    /**
     * Held as the interface type, unlike the client and file service fields.
     */
    private RestServiceConfig theRestServiceConfig;
    private final Map<String, HTTPServiceConfig> theHTTPServices;

    /**
     * Constructor.
     *
     * @param name the name of the web server
     * @throws ConfigException if the web server is not valid
     */
    public WebServerConfigImpl(String name) throws ConfigException {
        // All single services start absent, so their getters return null until the matching set
        // method runs.
        theClientService = null;
        theFileService = null;
        theRestServiceConfig = null;

        theHTTPServices = new LinkedHashMap<>();

        theName = checkAndTrim("Web Server name", name);
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);

        // Propagate lock status
        if (theClientService != null) {
            // The null checks are needed because an absent service is a null field. Calling it
            // without the check would throw a NullPointerException.
            theClientService.setLocked(locked);
        }

        if (theFileService != null) {
            theFileService.setLocked(locked);
        }

        // HTTP services are created only by addHTTPService as HTTPServiceConfigImpl, so the cast
        // holds.
        for (HTTPServiceConfig service : theHTTPServices.values()) {
            ((HTTPServiceConfigImpl) service).setLocked(locked);
        }
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public ClientServiceConfig getClientService() {
        return theClientService;
    }

    @Override
    public ClientServiceConfig setClientService(String name)
        throws ConfigException {

        failIfLocked();

        // A second call fails even with a different name. removeClientService must run first
        // before the service can be replaced.
        if (theClientService != null) {
            throw new ConfigException("Client service already has been added");
        }

        // Checking the name is left to the ClientServiceConfigImpl constructor. If it throws, the
        // field stays null.
        theClientService = new ClientServiceConfigImpl(name);

        return theClientService;
    }

    @Override
    public List<HTTPServiceConfig> getHTTPServices() {
        return new ArrayList<>(theHTTPServices.values());
    }

    @Override
    public HTTPServiceConfig getHTTPService(String name) {
        return theHTTPServices.get(name);
    }

    @Override
    public HTTPServiceConfig addHTTPService(
        String name,
        String className,
        String urlPattern
    ) throws ConfigException {

        failIfLocked();

        // The key and the duplicate lookup both use the checked name, so two raw names that check
        // to the same value collide.
        String serviceName = checkAndTrim("HTTP Service name", name);

        HTTPServiceConfig service = theHTTPServices.get(serviceName);
        if (service != null) {
            throw new ConfigException(
                "HTTP Service " + name + " is already defined");
        }

        // The service is built only after the duplicate check passes. It is put in the map only if
        // its constructor does not throw.
        service = new HTTPServiceConfigImpl(serviceName, className, urlPattern);

        theHTTPServices.put(serviceName, service);

        return service;
    }

    @Override
    public FileServiceConfig getFileService() {
        return theFileService;
    }

    @Override
    public FileServiceConfig setFileService(String name)
        throws ConfigException {

        failIfLocked();

        // Same one-only rule as the client service: removeFileService must clear the field before
        // another can be set.
        if (theFileService != null) {
            throw new ConfigException("File service already has been added");
        }

        theFileService = new FileServiceConfigImpl(name);

        return theFileService;
    }

    @Override
    public ClientServiceConfig removeClientService() throws ConfigException {
        failIfLocked();
        // The old service is saved before the field is cleared, so the caller gets it back, or
        // null if none was set.
        ClientServiceConfig clientService = theClientService;
        theClientService = null;
        return clientService;
    }

    @Override
    public HTTPServiceConfig removeHTTPService(String name)
        throws ConfigException {

        failIfLocked();
        // Uses the name as given and returns null when no service has that key.
        return theHTTPServices.remove(name);
    }

    @Override
    public FileServiceConfig removeFileService() throws ConfigException {
        failIfLocked();
        FileServiceConfig fileService = theFileService;
        theFileService = null;
        return fileService;
    }

    @Override
    public RestServiceConfig getRestServiceConfig() {
        return theRestServiceConfig;
    }

    @Override
    public RestServiceConfig setRestServiceConfig() throws ConfigException {
        failIfLocked();

        // As with the client and file services, only one REST configuration can exist until
        // removeRestServiceConfig clears it.
        if (theRestServiceConfig != null) {
            throw new ConfigException("REST service already has been added");
        }

        theRestServiceConfig = new RestServiceConfigImpl();

        return theRestServiceConfig;
    }

    @Override
    public void removeRestServiceConfig() throws ConfigException {
        failIfLocked();

        // Clears the field without returning the old configuration, unlike the other remove
        // methods.
        theRestServiceConfig = null;
    }
}
