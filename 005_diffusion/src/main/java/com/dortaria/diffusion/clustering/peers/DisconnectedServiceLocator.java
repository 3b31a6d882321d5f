/*
 * Supplies service references for a peer that is not connected. The forwarding command service
 * gets the forwarding-specific reference, which fails with a ClusterRoutingException. Every other
 * definition falls back to the shared disconnected reference, which fails with a CLUSTER_ROUTING
 * error reason.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.collections.ExpandableArray;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.ServerServices;

import net.jcip.annotations.Immutable;

/**
 * The disconnected service locator uses the special disconnected service reference.
 *
 */
@Immutable
public final class DisconnectedServiceLocator implements ServiceLocator {

    /**
     * Indexed by service ID; written only in the constructor and only read afterwards.
     */
    private final ExpandableArray<ServiceReference> serviceReferences = new ExpandableArray<>();

    public DisconnectedServiceLocator() {
        final DisconnectedForwardingServiceReference forwardingServiceReference =
            new DisconnectedForwardingServiceReference();

        serviceReferences.set(ServerServices.FORWARDING_COMMAND_SERVICE.getID(), forwardingServiceReference);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {
        // For an ID with no stored entry the shared disconnected singleton is returned, typed to
        // the requested pair.
        return serviceReferences.getOrDefault(definition.getID(),
            DisconnectedServiceReference.disconnectedServiceReference());
    }
}
