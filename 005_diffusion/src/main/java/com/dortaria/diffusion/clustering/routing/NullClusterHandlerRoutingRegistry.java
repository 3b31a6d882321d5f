/*
 * Implements the routing registry with no cluster behind it: register, deregister and removeServer
 * calls do nothing, and both lookups return null, the same result the clustered implementation
 * gives for an unmapped service.
 */
package com.dortaria.diffusion.clustering.routing;

import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.Set;

/**
 * Implementation for a standalone server.
 *
 */
public class NullClusterHandlerRoutingRegistry implements ClusterHandlerRoutingRegistry {
    @Override
    public void registerGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition) {
    }

    @Override
    public void deregisterGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition) {
    }

    @Override
    public Set<String> getPeersWithRegisteredGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition) {
        // Null rather than an empty set, so callers must check for null before iterating; the path
        // lookup below behaves the same way.
        return null;
    }

    @Override
    public void registerPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path) {
    }

    @Override
    public void deregisterPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path) {
    }

    @Override
    public Set<String> getPeersWithRegisteredPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path) {
        return null;
    }

    @Override
    public void removeServer(String serverUuid) {
    }
}
