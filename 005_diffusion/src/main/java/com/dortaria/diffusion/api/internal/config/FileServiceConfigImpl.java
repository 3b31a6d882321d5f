/*
 * Configures one named file service: a write timeout and a set of virtual hosts keyed by trimmed
 * name. addVirtualHost, removeVirtualHost and setWriteTimeout each call failIfLocked first.
 * setLocked passes the lock on to each virtual host.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.VirtualHostConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the config for an file service.
 */
public final class FileServiceConfigImpl extends ConfigImpl implements FileServiceConfig {

    /**
     * Trimmed at construction and fixed afterwards.
     */
    private final String theName;

    private long theWriteTimeout = 3000L; // default of 3 seconds

    /**
     * Insertion-ordered, so getVirtualHosts lists hosts in the order they were added.
     */
    private final Map<String, VirtualHostConfig> theVirtualHosts = new LinkedHashMap<>();

    /**
     * Constructor.
     *
     * @param name for the file service
     * @throws ConfigException if the name is invalid
     */
    public FileServiceConfigImpl(String name) throws ConfigException {
        theName = ConfigImpl.checkAndTrim("File service name", name);
    }

    @Override
    public void setLocked(boolean isLocked) {
        super.setLocked(isLocked);
        // The cast holds because addVirtualHost only stores VirtualHostConfigImpl instances.
        for(VirtualHostConfig virtualHost: theVirtualHosts.values())
            ((VirtualHostConfigImpl)virtualHost).setLocked(isLocked);
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public List<VirtualHostConfig> getVirtualHosts() {
        return new ArrayList<>(theVirtualHosts.values());
    }

    @Override
    public VirtualHostConfig getVirtualHost(String name) {
        return theVirtualHosts.get(name);
    }

    @Override
    public VirtualHostConfig addVirtualHost(String name, String host, String documentRoot,
        String homePage) throws ConfigException {
        failIfLocked();
        String virtualHostName = ConfigImpl.checkAndTrim("Virtual Host name", name);
        // Duplicates are detected by trimmed name. host, documentRoot and homePage are passed to
        // VirtualHostConfigImpl without checks in this method.
        VirtualHostConfig virtualHost = theVirtualHosts.get(virtualHostName);
        if (virtualHost != null) {
            throw new ConfigException("Virtual Host " + name + " is already defined");
        }
        virtualHost = new VirtualHostConfigImpl(virtualHostName, host, documentRoot, homePage);
        theVirtualHosts.put(virtualHostName, virtualHost);
        return virtualHost;
    }

    @Override
    public void setWriteTimeout(long theWriteTimeout) throws ConfigException {
        failIfLocked();
        // The write timeout must be at least 1.
        this.theWriteTimeout = ConfigImpl.checkRange("File service write timeout", theWriteTimeout, 1L,
            Long.MAX_VALUE);
    }

    @Override
    public long getWriteTimeout() {
        return theWriteTimeout;
    }

    @Override
    public VirtualHostConfig removeVirtualHost(String name) throws ConfigException {
        failIfLocked();
        // Uses the name as passed, not trimmed, and returns null when no host has that key.
        return theVirtualHosts.remove(name);
    }

}
