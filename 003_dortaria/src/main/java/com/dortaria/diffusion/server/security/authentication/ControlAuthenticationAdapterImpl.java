/*
 * Builds authentication handlers that forward each request to a control client registered for the
 * authentication service under a handler name. createHandler obtains the registry's server control
 * point for that name. Every authenticate call on the returned handler then picks one binding with
 * the shared load-balancing strategy, sends a request with filtered session details, and maps the
 * reply onto the caller's callback. When no binding is available or the request fails, the handler
 * abstains rather than denying.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.security.authentication.AuthenticationHandler;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationResponse;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsImpl;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.loadbalancing.LoadBalancingStrategy;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Creates {@link AuthenticationHandler}s that delegate to the Control
 * Authentication Service.
 */
@Immutable
public class ControlAuthenticationAdapterImpl implements ControlAuthenticationAdapter {

    private final ControlRegistry controlRegistry;
    private final LoadBalancingStrategy<PeerSession> loadBalancingStrategy;

    /**
     * Constructor.
     *
     * @param controlRegistry the control registry connecting to partner servers
     * @param loadBalancingStrategy to use to choose between candidate
     * endpoints
     */
    public ControlAuthenticationAdapterImpl(
            ControlRegistry controlRegistry,
            LoadBalancingStrategy<PeerSession> loadBalancingStrategy) {
        this.controlRegistry = controlRegistry;
        this.loadBalancingStrategy = loadBalancingStrategy;
    }

    @Override
    public AuthenticationHandler createHandler(String handlerName) {
        // Looked up once, when the handler is created; the choice of binding is deferred to each
        // authenticate call.
        final ControlRegistry.ServerControlPoint<AuthenticationRequest, AuthenticationResponse> controlPoint =
                controlRegistry.ensureServerControlPoint(StandardServices.AUTHENTICATION, handlerName);
        return new ControlGroupHandler(controlPoint, handlerName);
    }

    @Immutable
    private final class ControlGroupHandler implements AuthenticationHandler {
        private final ControlRegistry.ServerControlPoint<AuthenticationRequest, AuthenticationResponse> controlPoint;
        private final String handlerName;

        public ControlGroupHandler(
                ControlRegistry.ServerControlPoint<AuthenticationRequest, AuthenticationResponse> controlPoint,
                String handlerName) {
            this.controlPoint = controlPoint;
            this.handlerName = handlerName;
        }

        @Override
        public void authenticate(
                String principal,
                Credentials credentials,
                SessionDetails sessionDetails,
                final Callback callback) {
            // A binding is chosen per request, so successive requests may reach different control
            // clients.
            final ControlRegistry.Binding<AuthenticationRequest, AuthenticationResponse> endpoint =
                    controlPoint.chooseBinding(loadBalancingStrategy);

            // A null binding means no control client can take the request.
            if (endpoint == null) {
                // no control client is available, so abstain
                callback.abstain();
            } else {
                // The cast relies on the binding's attachment being the set of session detail
                // types that this control client needs.
                @SuppressWarnings("unchecked")
                final Set<SessionDetails.DetailType> requiredTypes =
                        (Set<SessionDetails.DetailType>) endpoint.getAttachment();

                // Narrows the session details to the types in requiredTypes before they go into
                // the request.
                final SessionDetails filteredDetails =
                        SessionDetailsImpl.filterSessionDetails(sessionDetails, requiredTypes);

                endpoint.getServiceReference().sendCommand(
                        new AuthenticationRequest(principal, credentials, filteredDetails),
                        new ReferenceCallback<AuthenticationResponse>() {

                            @Override
                            public void onResponse(AuthenticationResponse response) {
                                // ALLOW and ABSTAIN map directly onto the callback; any other
                                // response value ends in deny.
                                switch (response) {
                                case ALLOW:
                                    callback.allow();
                                    break;
                                case ABSTAIN:
                                    callback.abstain();
                                    break;
                                default:
                                    callback.deny();
                                    break;
                                }
                            }

                            @Override
                            public void onFailure() {
                                // abstain if the request fails
                                callback.abstain();
                            }
                        });
            }
        }

        @Override
        public String toString() {
            // AuthenticationHandlerBulkhead and LoggingCallback use this string as the handler
            // description, so their logs name the control handler.
            return "ControlAuthenticationHandler(" + handlerName + ")";
        }
    }
}
