package com.dortaria.diffusion.clustering.routing;

import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.Set;

/**
 * A registry for servers that are clustered.
 *
 */
public interface ClusterHandlerRoutingRegistry {

    /**
     * Notify packages that the local server has registered a handler for a global scoped service.
     * @param serviceDefinition to register
     */
    public void registerGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition);

    /**
     * Notify packages that the local server has deregistered a handler for a global scoped service.
     * @param serviceDefinition to deregister
     */
    public void deregisterGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition);

    /**
     * Get the set of peers with a registered handler for a global scoped service.
     *
     * Returns a set of peer UUIDs, which are eventually consistent.
     *
     * @param serviceDefinition to search for handlers
     * @return a set of unique peer UUIDs to that server, null if not mapped.
     */
    public Set<String> getPeersWithRegisteredGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition);

    /**
     * Notify packages that the local server has registered a handler for a path scoped service.
     * @param serviceDefinition ID of the service
     * @param path of the service
     */
    public void registerPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path);

    /**
     * Notify packages that the local server has deregistered a handler for a path scoped service.
     * @param serviceDefinition ID to deregister
     * @param path of the service
     */
    public void deregisterPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path);

    /**
     * Get the set of peers with a registered path scoped handler for a service for a path and all of its ancestors.
     *
     * Returns a set of peer UUIDs, which are eventually consistent.
     *
     * @param serviceDefinition of the service
     * @param path of the service
     * @return the deep hierarchy of handlers for {@code path} and its ancestors
     */
    public Set<String> getPeersWithRegisteredPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path);

    /**
     * Remove all mappings for a server.
     * @param serverUuid UUID of the server
     */
    public void removeServer(String serverUuid);
}
