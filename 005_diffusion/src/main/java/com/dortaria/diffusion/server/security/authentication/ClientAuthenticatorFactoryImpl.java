/*
 * Creates control authenticators. Each one is bound to the registry's global control point for the
 * AUTHENTICATOR service under its handler name, and all of them share the single load balancing
 * strategy given at construction.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.loadbalancing.LoadBalancingStrategy;

import net.jcip.annotations.Immutable;

/**
 * Creates the control authenticator as a server.
 *
 */
@Immutable
public class ClientAuthenticatorFactoryImpl implements ClientAuthenticatorFactory {

    private final ControlRegistry controlRegistry;
    private final LoadBalancingStrategy<ServiceWiring> loadBalancingStrategy;

    /**
     * Construct.
     *
     * @param controlRegistry
     * @param loadBalancingStrategy
     */
    public ClientAuthenticatorFactoryImpl(
            ControlRegistry controlRegistry,
            LoadBalancingStrategy<ServiceWiring> loadBalancingStrategy) {

        this.controlRegistry = controlRegistry;
        this.loadBalancingStrategy = loadBalancingStrategy;
    }

    /**
     * Returns the control point with the given name.
     * 
     * @param name
     * @return the control point with the given name.
     */
    final ControlRegistry.GlobalControlPoint<AuthenticatorRequest, AuthenticatorResponse> getControlPoint(String name) {
        // The control point is looked up in the registry by service and name on each call.
        // createAuthenticator calls this once per authenticator, which then keeps the point it
        // received.
        return controlRegistry.ensureGlobalControlPoint(CommonServices.AUTHENTICATOR, name);
    }

    /**
     * @return the load balancing strategy.
     */
    final LoadBalancingStrategy<ServiceWiring> getLoadBalancingStrategy() {
        return loadBalancingStrategy;
    }

    @Override
    public Authenticator createAuthenticator(String name) {
        // A new ClientAuthenticatorImpl is returned on every call, even for a repeated name; the
        // declared return type hides that it is also a ClientAuthenticator.
        return new ClientAuthenticatorImpl(
                name,
                getControlPoint(name),
                getLoadBalancingStrategy());
    }
}
