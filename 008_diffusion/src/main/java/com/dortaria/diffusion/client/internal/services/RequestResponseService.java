/*
 * Dispatches an inbound messaging request to the request stream registered for its path,
 * converting the payload to that stream's request type and returning a stage the stream completes
 * through a responder. onRequest unpacks the path, datatype and bytes and hands them to a generic
 * helper that looks the stream up in the shared registry. A missing stream, incompatible or
 * unreadable data, and a runtime exception from the stream each become an already-failed stage
 * rather than a thrown exception. The responder is itself the returned future, so a later respond
 * or reject by the stream settles the reply, possibly after onRequest has returned.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.IncompatibleDatatypeException;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.features.RejectedRequestException;
import com.dortaria.diffusion.client.features.UnhandledMessageException;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.streams.RequestStreamParameters;
import com.dortaria.diffusion.client.internal.streams.RequestStreamRegistry;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Services inbound requests and sends either a response or an exception back to the sending
 * client.
 *
 */
public final class RequestResponseService implements Service<MessagingSendRequest, MessagingResponse, InternalSession> {

    private static final I18nLogger LOG = I18nLogger.getLogger(RequestResponseService.class);

    /**
     * The only state this service holds; every request is matched to a stream solely through this
     * registry's lookup by path.
     */
    private final RequestStreamRegistry registry;

    public RequestResponseService(RequestStreamRegistry registry) {
        this.registry = registry;
    }

    @Override
    public CompletionStage<MessagingResponse> onRequest(InternalSession session, MessagingSendRequest request) {
        return onRequestReceivedInternal(session, request.getPath(), request.getDataType(), request.getRequest());
    }

    /**
     * The helper's type parameters let the request type, response datatype and stream, all read
     * from one parameters object, be used together without casts.
     */
    private <T, R> CompletionStage<MessagingResponse> onRequestReceivedInternal(
        InternalSession session, String path, DataType<?> dataType, IBytes request
    ) {
        final RequestStreamParameters<T, R> parameters = registry.getStreamToNotify(path);
        // A null lookup means no stream is registered for the path; the sender gets an
        // UnhandledMessageException naming this session and path, and it is logged only at debug
        // level.
        if (parameters == null) {
            LOG.debug("There are no request streams registered to path {}", path);
            return CompletableFuture.failedFuture(
                new UnhandledMessageException(
                    "Session " + session.getSessionId()
                        + " has no registered streams for message sent to path '"
                        + path + "'"));
        }

        final Class<? extends T> requestType = parameters.getRequestType();
        final DataType<? super R> responseDataType = parameters.getResponseDataType();
        final Messaging.RequestStream<T, R> requestStream = parameters.getRequestStream();

        // canReadAs only says a conversion to the stream's request type is possible; readAs can
        // still fail on malformed bytes, which the catch below handles.
        if (dataType.canReadAs(requestType)) {
            final T requestData;
            try {
                requestData = dataType.readAs(requestType, request);
            }
            catch (InvalidDataException ex) {
                // Unreadable data is reported back as INVALID_DATA with the translated text, and
                // the stream is never called.
                final I18nLogger.Translation translation = I18nUtils.formatMessage(
                    "MESSAGING_REQUEST_CANNOT_CONVERT_VALUE", requestType, path, requestStream);
                LOG.error(translation, ex);
                return CompletableFuture.failedFuture(
                    new ErrorReasonException(ErrorReason.INVALID_DATA, translation.getText()));
            }
            // One responder per request, typed to the stream's response datatype, so the reply is
            // serialized the way the stream was registered to produce it.
            final ResponderImpl<R> responder = new ResponderImpl<>(responseDataType);

            try {
                // The stream may call respond or reject now or later; returning the responder lets
                // the caller's stage follow whichever happens.
                requestStream.onRequest(path, requestData, responder);
                return responder;
            }
            catch (RuntimeException ex) {
                // Only runtime exceptions are caught; the exception's message is returned as
                // CALLBACK_EXCEPTION, and because a failed future replaces the responder, any
                // response the stream gave before throwing is discarded.
                LOG.error("MESSAGING_REQUEST_EXCEPTION", ex);
                return CompletableFuture.failedFuture(
                    new ErrorReasonException(ErrorReason.CALLBACK_EXCEPTION, ex.getMessage()));
            }
        }
        else {
            // The datatype cannot be read as the stream's request type at all, so the sender gets
            // an IncompatibleDatatypeException.
            final I18nLogger.Translation translation = I18nUtils.formatMessage(
                "MESSAGING_REQUEST_INCOMPATIBLE", dataType, path, requestStream);
            LOG.debug(translation);
            return CompletableFuture.failedFuture(new IncompatibleDatatypeException(translation.getText()));
        }
    }

    /**
     * {@link Messaging.RequestStream.Responder} implementation for sending a response back to a
     * requester.
     *
     */
    private static final class ResponderImpl<R>
        extends CompletableFuture<MessagingResponse>
        implements Messaging.RequestStream.Responder<R> {

        /**
         * Used both to turn the response value into bytes and as the datatype carried in the
         * reply.
         */
        private final DataType<? super R> responseDataType;

        /**
         * Constructor.
         */
        private ResponderImpl(DataType<? super R> responseDataType) {
            this.responseDataType = responseDataType;
        }

        @Override
        public void respond(R response) {
            // The value is serialized with the registered datatype and wrapped as IBytes before
            // being sent.
            final IBytes responseData = IBytes.toIBytes(responseDataType.toBytes(response));
            final MessagingResponse messagingResponse = new MessagingResponse(responseDataType, responseData);

            // A CompletableFuture completes once, so after the first respond or reject any further
            // call has no effect on the reply.
            complete(messagingResponse);
        }

        @Override
        public void reject(String message) {
            // The requester receives the rejection as a RejectedRequestException carrying this
            // message.
            completeExceptionally(new RejectedRequestException(message));
        }

    }
}
