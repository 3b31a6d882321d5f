/*
 * Registers client-side authentication handlers with the server and routes the server's
 * authentication requests to them. The constructor installs AuthenticationService under the
 * AUTHENTICATION service, and each incoming request is passed, together with its reply callback,
 * to the conversation named in the request's context. registerAuthenticationHandler opens that
 * conversation with an adapter that calls the handler and turns allow, abstain or deny into a
 * reply. It then sends a registration command carrying the conversation id. On success the handler
 * receives a RegisteredHandler whose close sends deregistration. Discarding the conversation calls
 * the handler's onClose.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.features.RegisteredHandler;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.security.authentication.AuthenticationHandler;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticationResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationRequest;
import com.dortaria.diffusion.conversation.AbstractTwoResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ResponseHandler;

import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * The implementation of the {@link AuthenticationHandlerRegistration}.
 *
 */
@ThreadSafe
public final class AuthenticationHandlerRegistrationImpl extends AbstractRegistration implements AuthenticationHandlerRegistration {

    /**
     * Constructor.
     *
     * @param internalSession of the client
     * @param serviceRegistry {@link MutableServiceRegistry}
     */
    public AuthenticationHandlerRegistrationImpl(final InternalSession internalSession, final MutableServiceRegistry serviceRegistry) {
        super(internalSession);

        // The service is installed once per instance at construction, so it is in place before any
        // registerAuthenticationHandler call can cause requests to arrive.
        serviceRegistry.add(StandardServices.AUTHENTICATION, new AuthenticationService());
    }

    /**
     * The authentication service implementation.
     *
     * <P>
     * This registers the conversation manager to receive responses from the service.
     *
     */
    private static final class AuthenticationService implements
            CommandService<AuthenticationRequest, AuthenticationResponse, InternalSession> {

        /** Default constructor. */
        AuthenticationService() {
        }

        @Override
        public void onRequest(final InternalSession internalSession, final AuthenticationRequest request,
                final ServiceCallback<AuthenticationResponse> callback) {
            // The request's context identifies the conversation. Both the request and the callback
            // are handed to that conversation, which is why the adapter below is a two-response
            // handler expecting an AuthenticationRequest and a ServiceCallback. No reply goes to
            // the server until the API handler invokes one of the callback methods.
            internalSession.getConversations().respond(request.getContext(), request, callback);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }

    @Override
    public void registerAuthenticationHandler(final String handlerName, final Set<SessionDetails.DetailType> requestedDetail,
            final AuthenticationControl.ControlAuthenticationHandler newHandler) {
        final ResponseHandler serviceToAPIHandlerAdapter = new AbstractTwoResponseHandler<AuthenticationRequest, CommandService.ServiceCallback<AuthenticationResponse>>(AuthenticationRequest.class, CommandService.ServiceCallback.class) {
            @Override
            protected boolean onTypedResponse(final ConversationId id, final AuthenticationRequest request, final CommandService.ServiceCallback<AuthenticationResponse> serviceCallback) {
                // The reply is sent whenever the handler calls allow, abstain or deny, which may
                // happen after authenticate has returned.
                newHandler.authenticate(request.getPrincipal(), request.getCredentials(),
                        request.getSessionDetails(), new AuthenticationHandler.Callback() {
                            @Override
                            public void allow() {
                                serviceCallback.respond(AuthenticationResponse.ALLOW);
                            }

                            @Override
                            public void abstain() {
                                serviceCallback.respond(AuthenticationResponse.ABSTAIN);
                            }

                            @Override
                            public void deny() {
                                serviceCallback.respond(AuthenticationResponse.DENY);
                            }
                        });
                return false;
            }

            @Override
            public void onDiscard(final ConversationId id) {
                // The shown callbacks discard the conversation after a failed registration and
                // after any deregistration reply, so onClose follows either case.
                newHandler.onClose();
            }
        };

        // The conversation must exist before registration because its id travels in the
        // registration request and comes back in the context of later authentication requests.
        final ConversationId cid = getInternalSession().getConversations().newConversation(serviceToAPIHandlerAdapter);
        final ServiceReference<AuthenticationControlRegistrationRequest, Void> registrationService =
                getInternalSession().getServiceLocator().obtainService(StandardServices.AUTHENTICATION_CONTROL_REGISTRATION);
        final ServiceReference<AuthenticationControlRegistrationParameters, Void> deregistration =
                getInternalSession().getServiceLocator().obtainService(StandardServices.AUTHENTICATION_CONTROL_DEREGISTRATION);
        // The same parameters object is sent for both registration and deregistration. This means
        // close withdraws exactly the registration made here: handler name, requested detail
        // types, the AUTHENTICATION service and the default control group.
        final AuthenticationControlRegistrationParameters parameters
                = new AuthenticationControlRegistrationParameters(StandardServices.AUTHENTICATION, ControlGroup.DEFAULT, handlerName, requestedDetail);
        final RegisteredHandler registeredHandler = new RegisteredHandler() {
            @Override
            public void close() {
                // DeregistrationReferenceCallback discards the conversation whether the server
                // replies or fails, so the handler gets onClose in both cases.
                deregistration.sendCommand(parameters, new DeregistrationReferenceCallback(cid));
            }
        };

        // onActive runs only on a successful reply. On failure, RegistrationReferenceCallback
        // discards the conversation, so the handler receives onClose without ever having seen
        // onActive.
        registrationService.sendCommand(new AuthenticationControlRegistrationRequest(parameters, cid),
                new RegistrationReferenceCallback(cid) {
                    @Override
                    protected void onActive() {
                        newHandler.onActive(registeredHandler);
                    }
                });
    }

}
