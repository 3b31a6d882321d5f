/*
 * Decodes inbound service messages for a session and routes them by message type: requests go to a
 * registered service handler, while responses and errors complete pending conversations in the
 * session's conversation set. A request's handler is found in the service registry, its request
 * and response serialisers come from the service definition for the client type and protocol
 * version, and dispatch runs through the inbound service context. When the resulting stage
 * completes, the outcome is turned into a response or error message and sent back through the
 * given sender. The protocol version decides which message layout is built for responses and
 * errors.
 */
package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.AfterActionCompletableFuture;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.SerialisedResponse;
import com.dortaria.diffusion.message.ServiceMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;

/**
 * Receive service messages and dispatch to the appropriate command handler.
 *
 */
public final class ServiceAdapter<E> implements ServiceMessageHandler<E> {

    private static final I18nLogger LOG =
        I18nLogger.getLogger(ServiceAdapter.class);

    /**
     * Passed to the service definition so it can pick request and response serialisers.
     */
    private final SerialisationContext serialisationContext;

    /**
     * Supplies each session's protocol version, client type and conversations, performs request
     * dispatch, and is notified before each response or error is sent.
     */
    private final InboundServiceContext<E> serviceContext;

    /**
     * Keyed by service id; a missing entry means the request is answered with an
     * unsupported-service error.
     */
    private final ServiceRegistry<? super E> serviceRegistry;

    /**
     * Must hold a definition for every service id the service registry holds, because the
     * definition is cast and used without a null check.
     */
    private final ServiceDefinitionRegistry serviceDefinitionRegistry;

    /**
     * Creates an instance of a command adapter using the given command
     * registry to dispatch to handler instances.
     *
     * @param serviceRegistry registry of service handlers
     * @param commands is the service definition registry used to look up the
     * request and response serialisers
     * @param serialisers the serialisation context
     * @param serviceContext context for messages to access connection and
     * message sending
     */
    public ServiceAdapter(
        ServiceRegistry<? super E> serviceRegistry,
        ServiceDefinitionRegistry commands,
        SerialisationContext serialisers,
        InboundServiceContext<E> serviceContext) {

        this.serviceRegistry = serviceRegistry;
        this.serviceDefinitionRegistry = commands;
        this.serialisationContext = serialisers;
        this.serviceContext = serviceContext;
    }

    private void sendError(
        E session,
        Sender sender,
        int serviceId,
        long cid,
        ErrorReason errorReason,
        String errorMessage) {
        // Logged only at debug level, since error responses can be a normal part of a
        // conversation.
        LOG.debug(
            "Sending error {}: {} to {} for service {}",
            errorReason,
            errorMessage,
            session,
            serviceId);

        ProtocolVersion protocolVersion = serviceContext.getProtocolVersion(session);

        final ServiceMessage message;
        // Three layouts by version: for example, a protocol 15 session gets the protocol 9 layout
        // carrying the real reason, while a protocol 10 session gets that layout with the reason
        // reduced by toLegacyErrorReason.
        if (protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_18_VERSION)) {
            // Protocol 18 and later create an error with the given error reason
            message = ServiceMessage.createError(cid, errorReason, errorMessage);
        }
        else if (protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_12_VERSION)) {
            // Protocol 12 and later use the protocol 9 error message with the
            // given error reason
            message =
                ServiceMessage.createProtocol9Error(
                    serviceId,
                    cid,
                    errorReason,
                    errorMessage);
        }
        else {
            // Older versions are sent a legacy error reason
            message =
                ServiceMessage.createProtocol9Error(
                    serviceId,
                    cid,
                    toLegacyErrorReason(errorReason),
                    errorMessage);
        }

        sender.send(message);
    }

    /**
     * Map all error reasons to the legacy types.
     *
     * @param errorReason to map
     *
     * @return an old error reason that best represents the new one
     */
    private static ErrorReason toLegacyErrorReason(ErrorReason errorReason) {
        // Only these two reasons keep their identity for old clients; any other reason, such as an
        // unsupported service, reaches them as COMMUNICATION_FAILURE.
        if (errorReason == ErrorReason.ACCESS_DENIED ||
            errorReason == ErrorReason.TOPIC_TREE_REGISTRATION_CONFLICT) {

            return errorReason;
        }
        else {
            return ErrorReason.COMMUNICATION_FAILURE;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleServiceMessage(
        E session,
        Sender sender,
        ServiceMessage serviceMessage)
        throws ParseMessageException {

        // The body stream is read in order: each case parses the header fields it needs and leaves
        // the remaining bytes for the handler.
        final IBytesInputStream input = serviceMessage.getBody().newInputStream();
        final byte messageType = serviceMessage.getMessageType();
        switch (messageType) {
        case 0: // request
            final int reqServiceId = ServiceMessage.parseServiceId(input);
            final long reqCid = ServiceMessage.parseConversationId(input);
            handleRequest(
                session,
                sender,
                serviceContext.getClientType(session),
                reqServiceId,
                reqCid,
                input);
            break;
        // Falls through to case 6 on purpose: the protocol 9 layout has a leading service id that
        // is read and discarded, so the conversation id is next in the stream.
        case 1: // protocol 9 response, carries a service id
            ServiceMessage.parseServiceId(input);
        case 6: // response
            handleResponse(
                session,
                ServiceMessage.parseConversationId(input),
                input);
            break;
        // Falls through to case 7 in the same way, discarding the service id before the
        // conversation id is parsed.
        case 2: // protocol 9 error, carries a service id
            ServiceMessage.parseServiceId(input);
        case 7: // error
            handleError(
                session,
                ServiceMessage.parseConversationId(input),
                input);
            break;
        default:
            throw new AssertionError("Invalid service message: " + messageType);
        }
    }

    void handleRequest(
        E session,
        Sender sender,
        ClientType clientType,
        int reqServiceId,
        long reqCid,
        IBytesInputStream input) {

        Service<?, ?, ? super E> handler = serviceRegistry.get(reqServiceId);
        // A null handler means no service is registered under this id; the client gets an error
        // instead of a silent drop.
        if (handler == null) {
            sendErrorServiceUnsupported(session, sender, reqServiceId, reqCid);
            return;
        }

        handleRequest(
            session,
            sender,
            clientType,
            reqServiceId,
            reqCid,
            input,
            handler);
    }

    private <C, R> void handleRequest(
        E session,
        Sender sender,
        ClientType clientType,
        int serviceId,
        long cid,
        IBytesInputStream input,
        Service<C, R, ? super E> service) {

        ProtocolVersion protocolVersion = serviceContext.getProtocolVersion(session);

        @SuppressWarnings("unchecked")
        ServiceDefinition<C, R> serviceDefinition =
            (ServiceDefinition<C, R>) serviceDefinitionRegistry.getService(serviceId);

        Serialiser<C> requestSerialiser =
            serviceDefinition.requestSerialiserFor(
                serialisationContext,
                clientType,
                protocolVersion.asByte());

        // A null request serialiser means the definition has no form of this service for this
        // client type and protocol version, which is treated like an unknown service.
        if (requestSerialiser == null) {
            sendErrorServiceUnsupported(session, sender, serviceId, cid);
            return;
        }

        Serialiser<R> responseSerialiser = serviceDefinition.responseSerialiserFor(
            serialisationContext,
            clientType,
            protocolVersion.asByte());

        // From protocol 12 a request carrying the one-way conversation id expects no reply, so the
        // stage is ignored, including a failure from deserialisation.
        if (protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_12_VERSION)
            && cid == ConversationId.ONEWAY_CID.getId()) {

            dispatchRequest(session, serviceId, input, service, requestSerialiser);
        }
        else {
            CompletionStage<?> future =
                dispatchRequest(session, serviceId, input, service, requestSerialiser);

            // Both success and failure are routed through one callback, so every two-way request
            // gets exactly one response or error message.
            CompletionStage<?> handled = future.whenComplete(
                handleResponse(
                    session,
                    sender,
                    serviceId,
                    cid,
                    responseSerialiser));

            // The after-action is chained on the handled stage, so it runs only after the reply
            // has been built and sent, and only if the request and that callback completed
            // normally.
            if (future instanceof AfterActionCompletableFuture) {
                AfterActionCompletableFuture<?> extendedFuture =
                    (AfterActionCompletableFuture<?>) future;
                handled.thenRun(extendedFuture.getAfterAction());
            }
        }
    }

    private <C, R> CompletionStage<?> dispatchRequest(
        E session,
        int serviceId,
        IBytesInputStream input,
        Service<C, R, ? super E> service,
        Serialiser<C> requestSerialiser) {

        try {
            return serviceContext.onRequest(
                serviceId,
                service,
                session,
                input,
                requestSerialiser);
        }
        catch (IOException e) {
            // A deserialisation failure becomes a failed stage rather than a thrown exception, so
            // the caller sends the client an error through the usual fail path.
            LOG.debug("Failed to deserialise service request from {}", session, e);
            return CompletableFuture.failedFuture(e);
        }
    }

    private <R, T> BiConsumer<T, ? super Throwable> handleResponse(
        E session,
        Sender sender,
        int serviceId,
        long cid,
        Serialiser<R> responseSerialiser) {

        return (r, e) -> {
            if (e != null) {
                // Stages created by dependent actions wrap exceptions in CompletionException;
                // unwrapping lets the error reason be derived from the real cause.
                Throwable t =
                    e instanceof CompletionException ? e.getCause() : e;
                fail(session, sender, serviceId, cid, t);
            }
            else {
                respond(session, sender, serviceId, cid, responseSerialiser, r);
            }
        };
    }

    private <R> void respond(
        E session,
        Sender sender,
        int serviceId,
        long cid,
        Serialiser<R> responseSerialiser,
        Object response) {

        ProtocolVersion protocolVersion = serviceContext.getProtocolVersion(session);

        final ServiceMessage responseMessage;

        // A handler may return a SerialisedResponse that already holds the encoded bytes; those
        // are sent as is and the response serialiser is bypassed.
        if (response instanceof SerialisedResponse) {
            SerialisedResponse serialised =
                (SerialisedResponse) response;
            responseMessage = protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_18_VERSION)
                ? ServiceMessage.createResponse(cid, serialised)
                : ServiceMessage.createProtocol9Response(
                    serviceId,
                    cid,
                    serialised);
        }
        else {
            @SuppressWarnings("unchecked") // Safe cast
            final R r = (R) response;

            try {
                responseMessage = protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_18_VERSION)
                    ? ServiceMessage.createResponse(cid, responseSerialiser, r)
                    : ServiceMessage.createProtocol9Response(
                        serviceId,
                        cid,
                        responseSerialiser,
                        r);
            }
            catch (Exception e) {
                // If the result cannot be serialised, the client gets an error in place of the
                // response, and onResponse is never called for it.
                fail(session, sender, serviceId, cid, e);
                return;
            }
        }

        // The context is told before the message is sent, so its notification cannot be delayed or
        // skipped by a failure inside send.
        serviceContext.onResponse(serviceId);
        sender.send(responseMessage);
    }

    private void fail(
        E session,
        Sender sender,
        int serviceId,
        long cid,
        Throwable e) {

        ErrorReason errorReason =
            ErrorReasonException.localExceptionToErrorReason(e);

        String message = e.getMessage();
        // An error reply always carries text: for example, an exception with a null or empty
        // message is sent with the reason's description.
        String messageOrDefault = message == null || message.isEmpty()
            ? errorReason.getDescription()
            : message;

        serviceContext.onError(serviceId);
        sendError(
            session,
            sender,
            serviceId,
            cid,
            errorReason,
            messageOrDefault);
    }

    /**
     * Complete the conversation with the response.
     *
     * @param session from which the response was received
     * @param cid of the corresponding request
     * @param input associated with the response
     */
    void handleResponse(
        E session,
        long cid,
        InputStream input) {

        // respondIfPresent is used because the conversation may already be closed or unknown, in
        // which case the response is not delivered.
        ConversationId conversationId = new ConversationId(cid);
        serviceContext
            .getConversations(session)
            .respondIfPresent(conversationId, input);
    }

    void handleError(
        E session,
        long cid,
        InputStream async) {

        final ConversationId conversationId = new ConversationId(cid);
        ErrorReason errorReason;
        try {
            // Does not check that there is no extra data.
            final String errMessage = EncodedDataCodec.readString(async);
            final int errReason = EncodedDataCodec.readInt32(async);
            errorReason = new ErrorReason(errReason, errMessage);
        }
        catch (IOException e) {
            errorReason = ErrorReason.COMMUNICATION_FAILURE;
        }

        // Defer handling the error to the conversation set.
        serviceContext
            .getConversations(session)
            .discard(
                conversationId,
                new ErrorReasonException(errorReason));
    }

    private void sendErrorServiceUnsupported(
        E session,
        Sender sender,
        int serviceId,
        long cid) {
        // One translated message serves both the warning log and the error text sent to the
        // client.
        I18nLogger.Translation tr =
            I18nUtils.formatMessage(
                "COMMAND_ERROR_SERVICE_UNSUPPORTED",
                serviceId,
                session);

        // This could be an unsupported service request, or a handler could not
        // be found.
        LOG.warn(tr);
        sendError(
            session,
            sender,
            serviceId,
            cid,
            ErrorReason.COMMUNICATION_FAILURE,
            tr.getText());
    }
}
