/*
 * Registers authentication handlers with the server and answers the authentication requests the
 * server then sends. The constructor adds a local AuthenticationService under
 * StandardServices.AUTHENTICATION. registerAuthenticationHandler opens a conversation that holds
 * an adapter around the caller's handler, then asks the server to register it under that
 * conversation id. Each incoming request is wrapped, with its reply callback, in a Response and
 * routed by the request's context to a conversation. That conversation's adapter calls the
 * handler's authenticate and turns the handler's choice into an AuthenticationResponse.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.security.authentication.AuthenticationHandler;
import com.dortaria.diffusion.client.security.authentication.AuthenticationResult;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationResponse;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.NoSuchConversationException;

import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link AuthenticationHandlerRegistration}.
 *
 */
@ThreadSafe
public final class AuthenticationHandlerRegistrationImpl
        extends AbstractRegistration
        implements AuthenticationHandlerRegistration {

    /**
     * Constructor.
     *
     * @param system the internal session
     * @param services registry to register local services with
     */
    public AuthenticationHandlerRegistrationImpl(
            InternalSession system,
            MutableServiceRegistry services) {

        super(system);

        // Register the authentication service
        services.add(
            StandardServices.AUTHENTICATION,
            new AuthenticationService());
    }

    /**
     * A registration request client response.
     */
    private static final class Response
        extends ServiceCallbackResponse<AuthenticationResponse> {
        /**
         * Kept so the adapter can read the principal, credentials and session details when the
         * conversation delivers this response to it.
         */
        private final AuthenticationRequest request;

        /**
         * Constructor.
         *
         * @param request the request
         * @param callback the callback to accept the response for the request
         */
        Response(
            AuthenticationRequest request,
            CommandService.ServiceCallback<AuthenticationResponse> callback) {

            // The base class keeps the reply callback, and respondToHandler reads it back through
            // getCallback.
            super(callback);
            this.request = request;
        }

        /**
         * @return the request.
         */
        AuthenticationRequest getRequest() {
            return request;
        }
    }

    /**
     * The conversation is created before the registration request is sent because the request
     * carries its id. Authentication requests are later routed by their context to the
     * conversation set that holds it.
     */
    @Override
    public void registerAuthenticationHandler(
            String handlerName,
            Set<SessionDetails.DetailType> requestedDetail,
            AuthenticationControl.ControlAuthenticationHandler handler) {

        final InternalSession system = getInternalSession();
        final HandlerAdapter<Response> apiHandler =
            new RegistrationHandlerAdapter(handler);

        // Server-side registration service; the reply type is Void, so only success or failure
        // comes back, and RegistrationReferenceCallback handles that for this conversation id.
        final ServiceReference<AuthenticationControlRegistrationRequest, Void> registration =
            system
                .getServiceLocator()
                .obtainService(
                    StandardServices.AUTHENTICATION_CONTROL_REGISTRATION);

        // Obtained up front so the deregistration closure below can capture it.
        final ServiceReference<AuthenticationControlRegistrationParameters, Void> deregistration =
            system
                .getServiceLocator()
                .obtainService(
                    StandardServices.AUTHENTICATION_CONTROL_DEREGISTRATION);

        // One parameters object is shared by registration and deregistration, so both requests
        // carry the same service, control group, handler name and requested detail.
        final AuthenticationControlRegistrationParameters parameters =
            new AuthenticationControlRegistrationParameters(
                StandardServices.AUTHENTICATION,
                ControlGroup.DEFAULT,
                handlerName,
                requestedDetail);

        // Create a conversation with a closure that triggers deregistration
        ConversationId cid = createConversation(
            apiHandler,
            handlerRegistered -> deregistration.sendCommand(parameters));

        // Ask the server to register the handler
        registration.sendCommand(
            new AuthenticationControlRegistrationRequest(parameters, cid),
            new RegistrationReferenceCallback(cid));

    }

    /**
     * A registered handler wrapper to transform API to legacy API.
     */
    private final class RegistrationHandlerAdapter
            extends AbstractLegacyHandlerAdapter<Response> {

        /**
         * The caller's handler; each adapter method forwards to it.
         */
        private final AuthenticationControl.ControlAuthenticationHandler newHandler;

        private RegistrationHandlerAdapter(
                AuthenticationControl.ControlAuthenticationHandler newHandler) {

            this.newHandler = newHandler;
        }

        /**
         * Hands the registration to the caller's onActive, which lets the handler later close it.
         */
        @Override
        public void activateHandler(InternalRegistration registration) {
            newHandler.onActive(registration);
        }

        /**
         * The anonymous callback captures the server's reply callback, so the handler may answer
         * later, from another thread. Each of its four methods sends one AuthenticationResponse:
         * ALLOW, allow(result) carrying the result, ABSTAIN or DENY.
         */
        @Override
        public void respondToHandler(Response response) {
            final AuthenticationRequest request = response.getRequest();
            final CommandService.ServiceCallback<AuthenticationResponse> callback = response.getCallback();

            newHandler.authenticate(
                request.getPrincipal(),
                request.getCredentials(),
                request.getSessionDetails(),
                new AuthenticationHandler.Callback() {

                    @Override
                    public void allow() {
                        callback.respond(AuthenticationResponse.ALLOW);
                    }

                    @Override
                    public void allow(AuthenticationResult result) {
                        callback.respond(AuthenticationResponse.allow(result));
                    }

                    @Override
                    public void abstain() {
                        callback.respond(AuthenticationResponse.ABSTAIN);
                    }

                    @Override
                    public void deny() {
                        callback.respond(AuthenticationResponse.DENY);
                    }

                });
        }

        /**
         * Forwards the close notice to the caller's onClose.
         */
        @Override
        public void closeHandler() {
            newHandler.onClose();
        }

        /**
         * Shows the wrapped handler's text so logs and diagnostics name the caller's handler.
         */
        @Override
        public String toString() {
            return newHandler.toString();
        }
    }

    /**
     * A service to handle authentication requests from the server.
     */
    private static final class AuthenticationService
        extends
            AbstractCommandService<AuthenticationRequest, AuthenticationResponse, InternalSession> {

        /**
         * Does not answer the reply callback itself; the answer is sent when the handler calls one
         * of the callback methods built in respondToHandler. If no conversation matches the
         * request context, respond throws NoSuchConversationException, which this method lets
         * propagate to its base class.
         */
        @Override
        public void safeOnRequest(
                InternalSession system,
                AuthenticationRequest request,
                CommandService.ServiceCallback<AuthenticationResponse> callback)
            throws NoSuchConversationException {

            system
                .getConversations()
                .respond(request.getContext(), new Response(request, callback));
        }
    }
}
