/*
 * Lets a client register a handler for requests sent to a topic path, and returns each reply to
 * the server through a future. The constructor installs RequestReceiverService under
 * MESSAGING_RECEIVER_CLIENT. registerRequestReceiver resolves the response data type, then
 * registerHandler opens a conversation for a RequestReceiverAdapter and sends a registration
 * request carrying that conversation's id. Each incoming request is wrapped in a Response future
 * and routed to its conversation; the adapter decodes the request data and calls the user's
 * handler with a RequestContextImpl and a ResponderImpl. The reply is whatever completes the
 * Response: a serialized value, a rejection, or a conversion error.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.IncompatibleDatatypeException;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A {@link RequestReceiverRegistration} that delegates to {@link InternalSession}.
 *
 */
@Immutable
public final class RequestReceiverRegistrationImpl extends AbstractRegistration
        implements RequestReceiverRegistration {

    /**
     * Looked up once per registration to find the DataType used to serialize every response for
     * that handler.
     */
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes the {@link DataTypes}
     * @param session the {@link InternalSession}
     * @param services the {@link MutableServiceRegistry}
     */
    public RequestReceiverRegistrationImpl(
            DataTypes dataTypes,
            InternalSession session,
            MutableServiceRegistry services) {

        super(session);
        this.dataTypes = dataTypes;

        services.add(CommonServices.MESSAGING_RECEIVER_CLIENT, new RequestReceiverService());
    }

    @Override
    public <T, R> CompletableFuture<Registration> registerRequestReceiver(String topicPath,
                                                   Class<? extends T> requestType,
                                                   Class<? super R> responseType,
                                                   Messaging.RequestHandler<T, R> requestHandler,
                                                   List<String> sessionProperties) {
        // Resolved before anything is sent, so every responder for this handler reuses the same
        // DataType rather than looking it up again for each reply.
        final DataType<? super R> responseDataType = dataTypes.getByClass(responseType);

        WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();

        // Uses the private registerHandler, which talks to the messaging-receiver registration
        // services, instead of an inherited register method; the session property names travel
        // inside the parameters.
        registerHandler(
                new MessageReceiverControlRegistrationParameters(
                    CommonServices.MESSAGING_RECEIVER_CLIENT,
                    ControlGroup.DEFAULT,
                    topicPath,
                    sessionProperties),
                new RequestReceiverAdapter<>(
                    result,
                    requestType,
                    responseDataType,
                    requestHandler));

        return result;
    }

    /**
     * Obtains the registration and deregistration services, opens a conversation whose second
     * argument sends the deregistration command with the same parameters and ignores its own
     * argument, then sends the registration tagged with the conversation id.
     */
    private void registerHandler(
            MessageReceiverControlRegistrationParameters parameters,
            HandlerAdapter<Response> adapter) {
        InternalSession internalSession = getInternalSession();

        ServiceReference<
                MessageReceiverControlRegistrationRequest,
                Void> registration = internalSession.getServiceLocator().obtainService(
                        CommonServices.MESSAGING_RECEIVER_CONTROL_REGISTRATION);
        ServiceReference<
                MessageReceiverControlRegistrationParameters,
                Void> deregistration = internalSession.getServiceLocator().obtainService(
                        CommonServices.MESSAGING_RECEIVER_CONTROL_DEREGISTRATION);

        // The conversation must exist first, because its id goes into the registration request
        // sent below.
        ConversationId cid = createConversation(
                adapter,
                ignored -> deregistration.sendCommand(parameters));
        // The outcome is handled by onRegistration for this conversation id; this method returns
        // without waiting for it.
        registration.sendCommand(new MessageReceiverControlRegistrationRequest(parameters, cid))
                .whenComplete(onRegistration(cid));
    }

    /**
     * Unlike the other services here, the stage returned is not already complete: it is the
     * Response future itself, which completes only when the responder or the adapter completes it.
     */
    private static final class RequestReceiverService
            extends AbstractService<MessagingClientForwardSendRequest, MessagingResponse, InternalSession> {
        @Override
        protected CompletionStage<MessagingResponse> safeOnRequest(
                InternalSession session,
                MessagingClientForwardSendRequest request)
                throws NoSuchConversationException {

            // One Response per incoming request; it carries the request so the adapter can read it
            // back through getRequest.
            Response response = new Response(request);

            ConversationSet conversations = session.getConversations();
            conversations.respond(request.getContext(), response);

            // Returning the pending future means the reply to this request waits until respond,
            // reject or a conversion failure completes it.
            return response;
        }
    }

    /**
     * A {@link Messaging.RequestHandler.Responder} that completes a {@link Response}.
     *
     * @param <R> response type
     */
    private static final class ResponderImpl<R> implements Messaging.RequestHandler.Responder<R> {

        private final Response response;
        private final DataType<? super R> responseDataType;

        private ResponderImpl(Response response, DataType<? super R> responseDataType) {
            this.response = response;
            this.responseDataType = responseDataType;
        }

        @Override
        public void respond(R r) {
            // Encodes with the response DataType chosen at registration, and both that DataType
            // and the encoded bytes go into the MessagingResponse.
            IBytes responseData = IBytes.toIBytes(responseDataType.toBytes(r));
            response.complete(new MessagingResponse(responseDataType, responseData));
        }

        @Override
        public void reject(String message) {
            // A rejection fails the Response with REJECTED_REQUEST and the handler's message
            // instead of a value.
            response.completeExceptionally(
                    new ErrorReasonException(ErrorReasonException.REJECTED_REQUEST, message));
        }
    }

    /**
     * Gives the handler the request's session id, path and session properties, with the properties
     * exposed only for reading.
     */
    private static final class RequestContextImpl
            implements Messaging.RequestHandler.RequestContext {

        private final SessionId sessionId;
        private final String path;
        private final Map<String, String> sessionProperties;

        RequestContextImpl(
                SessionId sessionId,
                String path,
                Map<String, String> sessionProperties) {
            this.sessionId = sessionId;
            this.path = path;
            this.sessionProperties = sessionProperties;
        }

        @Override
        public SessionId getSessionId() {
            return sessionId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public Map<String, String> getSessionProperties() {
            // Wraps the map in an unmodifiable view on each call rather than copying it, so the
            // handler cannot change the map through it but still sees any change made to the
            // underlying map.
            return Collections.unmodifiableMap(sessionProperties);
        }

    }

    /**
     * A handler for incoming requests.
     *
     * @param <R> the request type
     * @param <S> the response type
     */
    private static final class RequestReceiverAdapter<R, S> extends AbstractHandlerAdapter<Response> {
        private static final I18nLogger LOG = I18nLogger.getLogger(RequestReceiverAdapter.class);
        /**
         * Here R is the request type and S the response type; in ResponderImpl the letter R stands
         * for the response type.
         */
        private final Class<? extends R> requestType;
        private final DataType<? super S> responseDataType;
        private final Messaging.RequestHandler<R, S> requestHandler;

        private RequestReceiverAdapter(
                WaitProtectedCompletableFuture<Registration> registrationFuture,
                Class<? extends R> requestType,
                DataType<? super S> responseDataType,
                Messaging.RequestHandler<R, S> requestHandler) {
            super(registrationFuture);

            this.requestType = requestType;
            this.responseDataType = responseDataType;
            this.requestHandler = requestHandler;
        }

        @Override
        public void respondToHandler(Response response) {
            final MessagingClientForwardSendRequest req = response.getRequest();
            Messaging.RequestHandler.Responder<S> responder = new ResponderImpl<>(response, responseDataType);

            // The DataType comes from each incoming request, so compatibility is checked per
            // request, not at registration.
            final DataType<?> dataType = req.getDataType();
            // For example, a request whose DataType cannot be read as requestType never reaches
            // the handler; its Response fails with IncompatibleDatatypeException in the else
            // branch.
            if (dataType.canReadAs(requestType)) {
                R requestData;
                try {
                    // Passing canReadAs does not rule out failure: readAs may still throw
                    // InvalidDataException for the actual bytes, which is handled below.
                    requestData = dataType.readAs(requestType, req.getRequest());
                }
                catch (InvalidDataException ex) {
                    I18nLogger.Translation translation = I18nUtils.formatMessage(
                            "MESSAGING_REQUEST_CANNOT_CONVERT_VALUE",
                            requestType,
                            req.getPath(),
                            requestHandler);
                    // Logged at error level, and the return below means the handler is never
                    // called; the sender's Response fails with INVALID_DATA carrying the
                    // translated text.
                    LOG.error(translation, ex);
                    response.completeExceptionally(
                            new ErrorReasonException(ErrorReason.INVALID_DATA, translation.getText()));
                    return;
                }

                // This call does not complete the Response; the handler must do so through the
                // responder.
                requestHandler.onRequest(
                        requestData,
                        new RequestContextImpl(
                                req.getSessionId(),
                                req.getPath(),
                                req.getSessionProperties()),
                        responder);
            }
            else {
                I18nLogger.Translation translation = I18nUtils.formatMessage(
                        "MESSAGING_REQUEST_INCOMPATIBLE",
                        dataType,
                        req.getPath(),
                        requestHandler);
                // Only a debug log here, unlike the error log for a value that failed to convert.
                LOG.debug(translation);
                response.completeExceptionally(
                        new IncompatibleDatatypeException(translation.getText()));
            }
        }

        @Override
        public void closeHandler() {
            // Closing the conversation reaches the user's handler as onClose.
            requestHandler.onClose();
        }

        @Override
        protected void reportPostRegistrationError(Throwable reason) {
            // The Throwable is converted to an ErrorReason before reaching the handler's onError.
            requestHandler.onError(ErrorReasonException.localExceptionToErrorReason(reason));
        }
    }

    /**
     * A {@link ResponseCompletableFuture} for the handler registration.
     */
    private static final class Response
            extends ResponseCompletableFuture<MessagingClientForwardSendRequest, MessagingResponse> {

        /**
         * Binds ResponseCompletableFuture to the messaging request and response types, giving a
         * short name used by the service, responder and adapter.
         */
        Response(MessagingClientForwardSendRequest request) {
            super(request);
        }
    }
}
