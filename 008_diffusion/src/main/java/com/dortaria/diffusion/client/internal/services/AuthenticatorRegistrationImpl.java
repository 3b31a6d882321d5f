/*
 * Registers a named client authenticator with the server and passes each authentication request
 * the server sends on to it. register opens a conversation whose handler wraps an
 * AuthenticatorAdapter, then sends the registration request carrying that conversation id. The
 * returned future completes with the registration once the server accepts it, or exceptionally if
 * the request fails. After that, AuthenticatorService, which is added to the local service
 * registry at construction, routes each incoming request to its conversation as a Response future.
 * The adapter hands that future to the authenticator, and the future completes with the
 * authenticator's decision as the reply to the server.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the {@code AuthenticatorRegistration} feature.
 *
 */
@Immutable
public final class AuthenticatorRegistrationImpl extends AbstractRegistration implements AuthenticatorRegistration {

    /**
     * Constructor.
     *
     * @param internalSession
     *            {@link InternalSession}
     * @param serviceRegistry a service registry
     */
    public AuthenticatorRegistrationImpl(InternalSession internalSession, MutableServiceRegistry serviceRegistry) {
        super(internalSession);
        // Adding the service at construction is what lets requests arriving under
        // CommonServices.AUTHENTICATOR reach this session's conversations.
        serviceRegistry.add(CommonServices.AUTHENTICATOR, new AuthenticatorService());
    }

    @Override
    public CompletableFuture<Registration> register(String name,
        AuthenticationControl.ControlAuthenticator authenticator) {

        final InternalSession internalSession = getInternalSession();
        final ServiceReference<AuthenticatorRegistrationRequest, Void> registrationService =
            internalSession.getServiceLocator().obtainService(CommonServices.AUTHENTICATOR_REGISTRATION);
        final ServiceReference<AuthenticatorRegistrationParameters, Void> deregistration =
            internalSession.getServiceLocator().obtainService(CommonServices.AUTHENTICATOR_DEREGISTRATION);

        // Both deregistration paths capture these parameters: Registration.close and the handler's
        // cleanup after a callback exception. Each therefore sends exactly what was used to
        // register.
        final AuthenticatorRegistrationParameters parameters =
            new AuthenticatorRegistrationParameters(CommonServices.AUTHENTICATOR, ControlGroup.DEFAULT, name);

        // Hook up the conversation to receive the authentication requests
        final WaitProtectedCompletableFuture<Registration> result =
            new WaitProtectedCompletableFuture<>();
        // The adapter owns result. activateHandler completes it with the registration when the
        // conversation receives ACTIVE, and onError completes it exceptionally if the conversation
        // is discarded before that.
        final HandlerAdapter<Response> adapter = new AuthenticatorAdapter(authenticator, result);

        final ConversationId cid =
            createConversation(adapter, ignored -> deregistration.sendCommand(parameters));

        // The conversation must exist before this send because its id travels inside the request.
        // onRegistration(cid) then responds ACTIVE on success or discards the conversation with
        // the failure.
        registrationService
            .sendCommand(new AuthenticatorRegistrationRequest(parameters, cid))
            .whenComplete(onRegistration(cid));

        // Callers get a stage that depends on result, not result itself.
        return result.thenApply(Function.identity());
    }

    /**
     * {@link ResponseCompletableFuture} with an
     * {@link AuthenticatorRequest} context.
     */
    private static final class Response
        extends ResponseCompletableFuture<AuthenticatorRequest, AuthenticatorResponse> {

        Response(AuthenticatorRequest request) {
            super(request);
        }
    }

    /**
     * Adapter for callback responses.
     */
    private final class AuthenticatorAdapter
        extends AbstractHandlerAdapter<Response> {

        private final AuthenticationControl.ControlAuthenticator authenticator;

        private AuthenticatorAdapter(AuthenticationControl.ControlAuthenticator authenticator,
            WaitProtectedCompletableFuture<Registration> registrationFuture) {
            super(registrationFuture);
            this.authenticator = authenticator;
        }

        @Override
        public void respondToHandler(final Response response) {
            final AuthenticatorRequest request = response.getRequest();
            // The original map is kept unmodified for the comparison in allow(Map), while the
            // authenticator receives a mutable copy.
            final Map<String, String> sessionProperties = request.getSessionProperties();
            authenticator.authenticate(
                request.getPrincipal(),
                request.getCredentials(),
                // The passed properties may be modified
                new HashMap<>(sessionProperties),
                request.getProposedProperties(),
                new Authenticator.Callback() {
                    @Override
                    public void deny() {
                        response.complete(AuthenticatorResponse.DENY);
                    }

                    @Override
                    public void allow(Map<String, String> properties) {
                        // An entry is sent only if its key is not a fixed session property, or if
                        // the authenticator changed its value. For example, a fixed property
                        // originally "a" and returned as "a" is dropped, but returned as "b" it is
                        // kept.
                        response.complete(AuthenticatorResponse.allow(
                            properties.entrySet().stream()
                                .filter(e ->
                                    // The only fixed session properties that are kept are ones that the authenticator
                                    // has not changed
                                    !PropertyUtils.isFixedSessionProperty(e.getKey()) ||
                                    !e.getValue().equals(sessionProperties.get(e.getKey())))
                                .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    Map.Entry::getValue))));
                    }

                    @Override
                    public void allow() {
                        // No session properties are added or changed.
                        response.complete(AuthenticatorResponse.allow(Collections.emptyMap()));
                    }

                    @Override
                    public void abstain() {
                        response.complete(AuthenticatorResponse.ABSTAIN);
                    }
                });
        }

        @Override
        public void closeHandler() {
            // Reached when the conversation receives CLOSED after deregistration through
            // Registration.close succeeds.
            authenticator.onClose();
        }

        @Override
        protected void reportPostRegistrationError(Throwable reason) {

            // Errors after registration has finished, such as session closure while active, reach
            // the authenticator as an ErrorReason instead of failing the registration future.
            authenticator.onError(ErrorReasonException.localExceptionToErrorReason(reason));
        }

        @Override
        public String toString() {
            // This text appears when handler exceptions are logged, since the adapter is passed as
            // the log argument.
            return authenticator.toString();
        }
    }

    /**
     * Service to receive requests to authenticate clients.
     */
    private static final class AuthenticatorService
        extends AbstractService<AuthenticatorRequest, AuthenticatorResponse, InternalSession> {

        @Override
        public CompletionStage<AuthenticatorResponse> safeOnRequest(
                final InternalSession internalSession,
                final AuthenticatorRequest request) throws NoSuchConversationException {

            // The Response is delivered to the conversation named by the request context and is
            // also returned. The reply to the server is therefore whatever the authenticator's
            // callback completes it with, or CALLBACK_EXCEPTION if the authenticator throws.
            final Response response = new Response(request);

            internalSession
                .getConversations()
                .respond(request.getContext(), response);

            return response;
        }
    }
}
