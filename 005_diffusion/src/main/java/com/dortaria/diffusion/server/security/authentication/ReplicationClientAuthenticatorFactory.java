/*
 * Creates authenticators for named handlers that can fall back to a cluster peer. Each
 * createAuthenticator call builds a new ReplicationClientAuthenticator from three things: the
 * control point the superclass provides for that handler name, the superclass's load balancing
 * strategy, and the peer connection manager supplier held here. One supplier instance is shared by
 * every authenticator this factory creates.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManagerSupplier;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.loadbalancing.LoadBalancingStrategy;

import net.jcip.annotations.Immutable;

/**
 * Factory for creating {@link ReplicationClientAuthenticator} instances.
 *
 */
@Immutable
public final class ReplicationClientAuthenticatorFactory extends ClientAuthenticatorFactoryImpl {
    /**
     * The supplier itself is handed on, not a manager taken from it, so each authenticator
     * resolves the manager only when it needs a peer.
     */
    private final ClusterPeerConnectionManagerSupplier theConnectionManagerSupplier;

    /**
     * Constructor.
     *
     * @param controlRegistry the singleton {@link ControlRegistry}.
     * @param loadBalancingStrategy the {@link LoadBalancingStrategy}
     * @param connectionManagerSupplier the {@link ClusterPeerConnectionManagerSupplier}
     */
    public ReplicationClientAuthenticatorFactory(
        ControlRegistry controlRegistry,
        LoadBalancingStrategy<ServiceWiring> loadBalancingStrategy,
        ClusterPeerConnectionManagerSupplier connectionManagerSupplier) {

        super(controlRegistry, loadBalancingStrategy);

        theConnectionManagerSupplier = connectionManagerSupplier;
    }

    @Override
    public Authenticator createAuthenticator(String handlerName) {
        // A new instance is created on every call; nothing is cached per handler name.
        return new ReplicationClientAuthenticator(
            handlerName,
            getControlPoint(handlerName),
            getLoadBalancingStrategy(),
            theConnectionManagerSupplier);
    }
}
