/*
 * Registers an application authentication handler with the server and relays the server's
 * authentication requests to it. The constructor adds AuthenticationService to the service
 * registry. Each incoming request is paired with its reply callback and delivered as a response on
 * the conversation named by the request's context. registerAuthenticationHandler opens that
 * conversation and sends the registration. RegistrationHandlerAdapter turns each delivered pair
 * into a call to the handler's authenticate method, whose callback answers the server with ALLOW,
 * ABSTAIN, DENY or an allow carrying a result.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.security.authentication.AuthenticationHandler;
import com.dortaria.diffusion.client.security.authentication.AuthenticationResult;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Register authentication server.
 *
 */
@ThreadSafe
public final class AuthenticationHandlerRegistrationImpl extends AbstractRegistration
        implements AuthenticationHandlerRegistration {

    /**
     * Constructor.
     *
     * @param internalSession
     *            to access the command service
     * @param serviceRegistry
     *            to register the client authentication service
     */
    public AuthenticationHandlerRegistrationImpl(
            final InternalSession internalSession,
            final MutableServiceRegistry serviceRegistry) {
        super(internalSession);
        // One service instance serves every handler registered through this object, since each
        // request identifies its target conversation by its context.
        serviceRegistry.add(StandardServices.AUTHENTICATION, new AuthenticationService());
    }

    /**
     * Handle authentication registration.
     */
    private static final class AuthenticationService implements
            CommandService<AuthenticationRequest, AuthenticationResponse, InternalSession> {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRequest(
                final InternalSession internalSession,
                final AuthenticationRequest request,
                final ServiceCallback<AuthenticationResponse> callback) {

            // No reply is sent here. The callback travels in the pair, so the server is answered
            // only when the application handler calls its authentication callback.
            internalSession.getConversations().respond(request.getContext(), Pair.of(request, callback));
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return this.getClass().getSimpleName();
        }
    }

    /**
     * @see com.dortaria.diffusion.client.internal.services.AuthenticationHandlerRegistration#registerAuthenticationHandler(java.lang.String,
     * java.util.Set, com.dortaria.diffusion.client.features.control.clients.AuthenticationControl.ControlAuthenticationHandler)
     */
    @Override
    public void registerAuthenticationHandler(
            final String handlerName,
            final Set<SessionDetails.DetailType> requestedDetail,
            final AuthenticationControl.ControlAuthenticationHandler newHandler) {

        final InternalSession internalSession = getInternalSession();
        // The adapter is created first so the conversation's response handler can forward the
        // paired requests to it.
        final HandlerAdapter<Pair<AuthenticationRequest, CommandService.ServiceCallback<AuthenticationResponse>>> apiHandler =
                new RegistrationHandlerAdapter(newHandler, internalSession);
        final ServiceReference<AuthenticationControlRegistrationRequest, Void> registrationService =
                internalSession.getServiceLocator().obtainService(
                        StandardServices.AUTHENTICATION_CONTROL_REGISTRATION);

        final ServiceReference<AuthenticationControlRegistrationParameters, Void> deregistration =
                internalSession.getServiceLocator().obtainService(
                        StandardServices.AUTHENTICATION_CONTROL_DEREGISTRATION);

        // This one parameters object is sent both to register and to deregister. It names the
        // AUTHENTICATION service as the target for requests, the default control group, the
        // handler name, and the session details the handler wants with each request.
        final AuthenticationControlRegistrationParameters parameters =
                new AuthenticationControlRegistrationParameters(
                        StandardServices.AUTHENTICATION,
                        ControlGroup.DEFAULT,
                        handlerName,
                        requestedDetail);

        // Opening the conversation before sending lets its id go into the registration request,
        // and the context of later authentication requests refers back to this handler through
        // that id.
        final ConversationId cid =
                internalSession.getConversations().newConversation(
                        new AbstractHandlerResponseHandler<Pair<AuthenticationRequest, CommandService.ServiceCallback<AuthenticationResponse>>>(
                                apiHandler) {
                            @Override
                            /* package */ @SuppressWarnings("synthetic-access")
                            void deregister(
                                    final ConversationId cid,
                                    final ReferenceCallback<Void> deregistrationCallback) {
                                deregistration.sendCommand(parameters, deregistrationCallback);
                            }
                        });

        // On success the callback activates the handler through the conversation. On failure it
        // discards the conversation, which reaches reportErrorToHandler.
        registrationService.sendCommand(
                new AuthenticationControlRegistrationRequest(parameters, cid),
                new RegistrationReferenceCallback(cid));
    }

    /**
     * Man in the middle of registration operations.
     */
    private final static class RegistrationHandlerAdapter implements
            HandlerAdapter<Pair<AuthenticationRequest, CommandService.ServiceCallback<AuthenticationResponse>>> {

        /** The control client auth handler. */
        private final AuthenticationControl.ControlAuthenticationHandler newHandler;

        /** The internal session. */
        private final InternalSession internalSession;

        private RegistrationHandlerAdapter(
                final AuthenticationControl.ControlAuthenticationHandler newHandler,
                final InternalSession internalSession) {
            this.newHandler = newHandler;
            this.internalSession = internalSession;
        }

        /**
         * Activate.
         */
        @Override
        public void activateHandler(final InternalRegistration registration) {
            // The handler receives the registration so that it can close it, which sends the
            // deregistration.
            newHandler.onActive(registration);
        }

        /**
         * Actual authentication request handler in the middle of the registration.
         */
        @Override
        public void respondToHandler(
                final Pair<AuthenticationRequest, CommandService.ServiceCallback<AuthenticationResponse>> response) {

            // The pair is the one built in AuthenticationService.onRequest: the server's request
            // and the callback that must answer it.
            final AuthenticationRequest request = response.getFirst();
            final CommandService.ServiceCallback<AuthenticationResponse> callback = response.getSecond();

            // Principal, credentials and the requested session details come from the server's
            // request. Each callback method sends one response on the server's callback, chosen by
            // the application handler.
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
                            // A result given here is wrapped in an allow response instead of the
                            // plain ALLOW constant.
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
         * Error with the registration.
         */
        @Override
        public void reportErrorToHandler(Throwable reason) {
            // The error goes first to the session's error handler as a session error, and then the
            // application handler is closed, so every reported error also ends with onClose.
            this.internalSession.getErrorHandler().notifyError(new SessionErrorImpl(reason.toString(), reason));
            newHandler.onClose();
        }

        /**
         * Handle the close for the handler.
         */
        @Override
        public void closeHandler() {
            this.newHandler.onClose();
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Log messages about this adapter show the application handler's own text.
            return newHandler.toString();
        }
    }
}
