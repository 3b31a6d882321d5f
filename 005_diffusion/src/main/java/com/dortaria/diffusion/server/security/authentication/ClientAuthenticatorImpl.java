/*
 * Authenticates by sending an AuthenticatorRequest to one binding of a control point and turning
 * the AuthenticatorResponse into calls on a callback. authenticateLocal is the direct path and
 * reports fail() when no binding is chosen or the send fails. authenticate is the chain path used
 * by AuthenticationManagerImpl. It runs authenticateLocal with a wrapping ClientCallback that
 * passes allow, deny and abstain straight through and turns fail() into handleLocalFailure, which
 * by default abstains so the chain moves to its next authenticator.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.loadbalancing.LoadBalancingStrategy;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Authenticator implementation that uses the command service to authenticate.
 *
 */
@Immutable
class ClientAuthenticatorImpl
        implements ClientAuthenticator {

    private final String theHandlerName;

    private final ControlRegistry.GlobalControlPoint<AuthenticatorRequest, AuthenticatorResponse> theControlPoint;

    private final LoadBalancingStrategy<ServiceWiring> theLoadBalancingStrategy;

    /**
     * Constructs the authenticator implementation.
     * 
     * @param handlerName
     * @param controlPoint
     * @param loadBalancingStrategy
     */
    ClientAuthenticatorImpl(
            String handlerName,
            ControlRegistry.GlobalControlPoint<AuthenticatorRequest, AuthenticatorResponse> controlPoint,
            LoadBalancingStrategy<ServiceWiring> loadBalancingStrategy) {
        // The fields are assigned once here and never reassigned, matching the @Immutable marker.
        theControlPoint = controlPoint;
        theHandlerName = handlerName;
        theLoadBalancingStrategy = loadBalancingStrategy;
    }

    @Override
    public final String getHandlerName() {
        return theHandlerName;
    }

    @Override
    public final void authenticateLocal(String principal,
                                        Credentials credentials,
                                        Map<String, String> sessionProperties,
                                        Map<String, String> proposedProperties,
                                        ClientCallback callback) {

        // The load balancing strategy picks among the bindings registered on the control point;
        // null means none was available.
        ControlRegistry.Binding<AuthenticatorRequest, AuthenticatorResponse> endpoint =
                theControlPoint.chooseBinding(theLoadBalancingStrategy);

        if (endpoint == null) {
            // With no binding the request is never sent. For example, in a chain [control "a",
            // system] with nothing bound to "a", this fail() becomes an abstain in authenticate,
            // and the system authenticator is asked next.
            callback.fail();
        }
        else {
            endpoint.getServiceReference().sendCommand(
                    new AuthenticatorRequest(principal, credentials, sessionProperties, proposedProperties),
                    new ReferenceCallback<AuthenticatorResponse>() {
                        @Override
                        public void onResponse(AuthenticatorResponse response) {
                            // The response object decides which callback method is invoked, so the
                            // outcome is whatever the remote handler returned.
                            response.apply(callback);
                        }

                        @Override
                        public void onFailure(Throwable reason) {
                            // Any send failure, whatever its reason, is reported as fail(), the
                            // same as having no binding at all.
                            callback.fail();
                        }
                    });
        }
    }

    /**
     * From a failing local authentication call, deal with it appropriately.
     * 
     * @param principal
     * @param credentials
     * @param sessionProperties
     * @param proposedProperties
     * @param callback
     */
    protected void handleLocalFailure(
            String principal,
            Credentials credentials,
            Map<String, String> sessionProperties,
            Map<String, String> proposedProperties,
            Callback callback) {

        /* The local authentication failed - we abstain from the decision in this case */
        callback.abstain();
    }

    @Override
    public final void authenticate(
            final String principal,
            final Credentials credentials,
            final Map<String, String> sessionProperties,
            final Map<String, String> proposedProperties,
            final Callback callback) {

        // The wrapper is itself passed through LoggingAuthenticatorCallback, which adds debug
        // logging only when debug is enabled and otherwise returns the wrapper unchanged.
        authenticateLocal(
                principal,
                credentials,
                sessionProperties,
                proposedProperties,
                LoggingAuthenticatorCallback.createClientCallback(new ClientCallback() {

                    @Override
                    public void allow(Map<String, String> sessionProperties) {
                        // The parameter shadows the outer sessionProperties, so the map forwarded
                        // is the one supplied by the response, not the session's original
                        // properties.
                        callback.allow(sessionProperties);
                    }

                    @Override
                    public void allow() {
                        callback.allow();
                    }

                    @Override
                    public void abstain() {
                        callback.abstain();
                    }

                    @Override
                    public void deny() {
                        callback.deny();
                    }

                    @Override
                    public void fail() {
                        // The outer callback is a plain Callback, so fail() cannot be forwarded as
                        // such. Instead it goes to the overridable handleLocalFailure together
                        // with the original request arguments.
                        handleLocalFailure(
                                principal,
                                credentials,
                                sessionProperties,
                                proposedProperties,
                                callback);
                    }
                }, this, principal));
    }

    @Override
    public final String toString() {
        return "Control Authenticator : " + theHandlerName;
    }
}
