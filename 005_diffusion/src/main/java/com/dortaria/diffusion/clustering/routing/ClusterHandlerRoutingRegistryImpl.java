package com.dortaria.diffusion.clustering.routing;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.routing.hazelcast.DeregisterGlobalScopeHandler;
import com.dortaria.diffusion.clustering.routing.hazelcast.DeregisterPathScopeHandler;
import com.dortaria.diffusion.clustering.routing.hazelcast.DeregisterPathScopeHandlersForServer;
import com.dortaria.diffusion.clustering.routing.hazelcast.RegisterGlobalScopeHandler;
import com.dortaria.diffusion.clustering.routing.hazelcast.RegisterPathScopeHandler;
import com.dortaria.diffusion.clustering.routing.hazelcast.StringSetHierarchyIndexWrapper;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of the cluster service handler map.
 *
 * This maintains two maps, one of each type of service routing.
 *
 */
@ThreadSafe
public final class ClusterHandlerRoutingRegistryImpl implements ClusterHandlerRoutingRegistry {

    /**
     * These names must be the same on every member, because Hazelcast resolves a distributed map
     * by its name and all servers have to share these two maps.
     */
    public static final String GLOBAL_SCOPE_HANDLER_MAP = "df.hz.global_scope_handlers";
    public static final String PATH_SCOPE_HANDLER_MAP = "df.hz.path_scope_handlers";

    // Filters for services that have global-scoped handlers
    private static final Map<ServiceDefinition<?, ?>, ServiceDefinition<?, ?>> GLOBAL_SERVICE_MAPPINGS;

    // Filters for services that have path-scoped handlers
    private static final Map<ServiceDefinition<?, ?>, ServiceDefinition<?, ?>> PATH_SERVICE_MAPPINGS;

    static {
        // Keys are the service passed to the lookup methods and values are the service whose
        // handlers get recorded. Registration checks values, while lookup turns a key into its
        // value's ID, so both meet on the same map key.
        Map<ServiceDefinition<?, ?>, ServiceDefinition<?, ?>> globalScopeServiceMappings = new HashMap<>();

        globalScopeServiceMappings.put(
            ServerServices.PEER_AUTHENTICATOR,
            CommonServices.AUTHENTICATOR);

        GLOBAL_SERVICE_MAPPINGS = Collections.unmodifiableMap(globalScopeServiceMappings);
    }

    static {
        Map<ServiceDefinition<?, ?>, ServiceDefinition<?, ?>> pathScopeServiceMappings = new HashMap<>();

        pathScopeServiceMappings.put(
            ServerServices.PEER_HANDLE_MISSING_TOPIC,
            CommonServices.MISSING_TOPIC);
        pathScopeServiceMappings.put(
            CommonServices.MESSAGING_SEND,
            CommonServices.MESSAGING_RECEIVER_CLIENT);

        PATH_SERVICE_MAPPINGS = Collections.unmodifiableMap(pathScopeServiceMappings);
    }

    /**
     * A map of service IDs to UUIDs of the servers to which the services reside; all locally-registered services
     * are added and maintained in this map. This map MUST be replicated!
     * This map is from {@link ServiceDefinition#getID() int} to a
     * {@link Set Set&lt;String&gt;} of all the server's
     * local UUIDs that define the handler
     */
    private volatile IMap<Integer, Set<String>> serverHandlerMap;

    /**
     * A map of service IDs to a hierarchy index to UUIDs of the servers to which the service-topics reside;
     * all locally-registered service-topics are stored in this map. This map MUST be replicated!
     */
    private volatile IMap<Integer, StringSetHierarchyIndexWrapper> topicHandlerMap;

    /**
     * The local cluster member.
     */
    private volatile ClusterMember localMember;

    /**
     * @param hazelcast the reference to Hazelcast.
     */
    public void setHazelcastInstance(HazelcastInstance hazelcast) {
        // Both setters must run before any other method. Until then the maps and local member are
        // null, and registering a mapped service or removing a server fails with
        // NullPointerException.
        serverHandlerMap = hazelcast.getMap(GLOBAL_SCOPE_HANDLER_MAP);
        topicHandlerMap = hazelcast.getMap(PATH_SCOPE_HANDLER_MAP);

    }

    /**
     * @param member the local cluster member.
     */
    public void setLocalClusterMember(ClusterMember member) {
        localMember = member;
    }

    @Override
    public void registerGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition) {
        // A service that is not a mapping value is ignored. Nothing is recorded and no cluster
        // call is made.
        if (GLOBAL_SERVICE_MAPPINGS.containsValue(serviceDefinition)) {
            // The entry processor runs on the member owning this key, so registrations from
            // several servers are applied one at a time and do not overwrite each other.
            serverHandlerMap.executeOnKey(
                serviceDefinition.getID(),
                new RegisterGlobalScopeHandler(localMember.getUuid()));
        }
    }

    @Override
    public void deregisterGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition) {
        if (GLOBAL_SERVICE_MAPPINGS.containsValue(serviceDefinition)) {
            serverHandlerMap.executeOnKey(
                serviceDefinition.getID(),
                new DeregisterGlobalScopeHandler(localMember.getUuid()));
        }
    }

    @Override
    public Set<String> getPeersWithRegisteredGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition) {
        // The argument is the lookup-side service, not the registered one. For example,
        // PEER_AUTHENTICATOR reads the set stored under AUTHENTICATOR's ID. Null means the service
        // is unmapped or no server has registered it.
        ServiceDefinition<?, ?> definition = GLOBAL_SERVICE_MAPPINGS.get(serviceDefinition);
        return definition == null ? null : serverHandlerMap.get(definition.getID());
    }

    @Override
    public void registerPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path) {
        if (PATH_SERVICE_MAPPINGS.containsValue(serviceDefinition)) {
            topicHandlerMap.executeOnKey(
                serviceDefinition.getID(),
                new RegisterPathScopeHandler(path, localMember.getUuid()));
        }
    }

    @Override
    public void deregisterPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path) {
        if (PATH_SERVICE_MAPPINGS.containsValue(serviceDefinition)) {
            topicHandlerMap.executeOnKey(
                serviceDefinition.getID(),
                new DeregisterPathScopeHandler(path, localMember.getUuid()));
        }
    }

    @Override
    public Set<String> getPeersWithRegisteredPathScopeHandler(ServiceDefinition<?, ?> serviceDefinition, String path) {
        // There are three distinct nulls: the service has no path mapping, no entry exists for it
        // yet, or the stored wrapper holds no index.
        ServiceDefinition<?, ?> definition = PATH_SERVICE_MAPPINGS.get(serviceDefinition);
        if (definition == null) {
            return null;
        }

        StringSetHierarchyIndexWrapper wrapper = topicHandlerMap.get(definition.getID());
        if (wrapper == null) {
            return null;
        }

        HierarchyIndex<Set<String>> index = wrapper.getHierarchyIndex();
        if (index == null) {
            return null;
        }

        // As the interface states, the result covers handlers registered at path and at each of
        // its ancestors.
        return index.find(path);
    }

    @Override
    public void removeServer(String serverUuid) {
        // This visits every entry of both maps. It strips the UUID from each global set and from
        // each path of each index.
        serverHandlerMap.executeOnEntries(new DeregisterGlobalScopeHandler(serverUuid));
        topicHandlerMap.executeOnEntries(new DeregisterPathScopeHandlersForServer(serverUuid));
    }
}
