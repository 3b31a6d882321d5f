package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.IncompatibleDatatypeException;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.conversation.ResponseHandler;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * {@link FilterResponseListener} implementation.
 * <P>
 * Requires use of {@link ConversationSet} to correlate results of filter
 * responses back to the filter request.
 *
 */
@Immutable
public final class FilterResponseListenerImpl extends AbstractRegistration implements FilterResponseListener {

    /**
     * Shared session context.
     */
    private final InternalSession session;

    /**
     * Session data types.
     */
    private final DataTypes dataTypes;

    /** Logging */
    private static final Logger LOG = I18nLogger.getLogger(FilterResponseListenerImpl.class);

    /**
     * Constructor.
     *
     * @param session the internal session
     * @param dataTypes data types
     * @param services local service registry
     */
    public FilterResponseListenerImpl(
        InternalSession session,
        DataTypes dataTypes,
        MutableServiceRegistry services) {

        super(session);

        services.add(CommonServices.FILTER_RESPONSE, new FilterResponseResultReceiver());

        this.session = session;
        this.dataTypes = dataTypes;
    }

    @Override
    public <T, R> CompletableFuture<CountOrParserErrors> sendFilterRequest(
        String filter, String path, T request, Class<T> requestType, Class<R> responseType,
        Messaging.FilteredRequestCallback<? super R> callback) {

        // The request is serialised with the data type registered for requestType.
        final DataType<T> requestDataType = dataTypes.getByClass(requestType);

        final ConversationSet conversationSet = session.getConversations();

        final ServiceReference<MessagingClientFilterSendRequest, CountOrParserErrors> sender =
            session.getServiceLocator().obtainService(CommonServices.MESSAGING_FILTER_SENDER);

        // The conversation is created first because its id travels in the request. Per-session
        // responses arrive through FILTER_RESPONSE carrying that id.
        final ConversationId cid =
            conversationSet.newConversation(new FilterResponseHandler<>(callback, responseType));

        final MessagingClientFilterSendRequest filterRequest = new MessagingClientFilterSendRequest(
            cid, filter, path, requestDataType, IBytes.toIBytes(requestDataType.toBytes(request)));

        return sender.sendCommand(filterRequest)
            .whenComplete((result, ex) -> conversationSet.respondIfPresent(cid, ex == null ? result : null));
    }

    /**
     * Result receiver for filter responses.
     */
    @NotThreadSafe
    private static final class FilterResponseHandler<R> implements ResponseHandler {

        /**
         * User callback.
         */
        private final Messaging.FilteredRequestCallback<? super R> callback;

        /**
         * User response type.
         */
        private final Class<R> responseType;

        /**
         * The number of expected callback responses.
         */
        private int expected = -1;

        /**
         * The actual number of callback responses so far.
         */
        private int counter;

        /**
         * Constructor.
         *
         * @param callback
         *            to run after the filter deployed and once responses have
         *            been received.
         * @param responseType
         *            the response type
         */
        private FilterResponseHandler(
            Messaging.FilteredRequestCallback<? super R> callback,
            Class<R> responseType) {
            this.callback = callback;
            this.responseType = responseType;
        }

        @Override
        public boolean onResponse(ConversationId id, Object response) {
            if (response == null) {
                // Completion signal
                return true;
            }

            if (response instanceof FilterResponse) {
                // Client callback response
                counter++;
                return onFilterResponse((FilterResponse)response);
            }

            // Result of sending the filter request
            assert response instanceof CountOrParserErrors;
            return onCountOrParserErrorsResponse((CountOrParserErrors)response);
        }

        @Override
        public void onOpen(ConversationId id) {
        }

        @Override
        public boolean onResponse(ConversationId id, Object response1, Object response2) {
            throw new UnsupportedOperationException(
                String.format("%s does not support a two parameters", this));
        }

        @Override
        public void onDiscard(ConversationId id, Throwable reason) {
        }

        /**
         * Handle {@link CountOrParserErrors}.
         *
         * @param response
         *            {@link CountOrParserErrors}
         * @return true if the conversation is complete
         */
        private boolean onCountOrParserErrorsResponse(CountOrParserErrors response) {
            // Parser errors mean no requests were sent, so the conversation ends at once.
            if (!response.getErrors().isEmpty()) {
                return true;
            }

            expected = response.getCount();
            return isDone();
        }

        /**
         * Handle {@link FilterResponse}.
         *
         * @param response
         *            {@link FilterResponse}
         * @return true if the conversation is complete
         */
        private boolean onFilterResponse(FilterResponse response) {
            final SessionId sessionId = response.getSessionId();
            final MessagingResponse messagingResponse = response.getResponse();
            final ErrorReason errorReason = response.getErrorReason();

            if (errorReason != null) {
                callback.onResponseError(
                    sessionId,
                    ErrorReasonException.toApiException(errorReason, errorReason.getDescription()));

            } else {
                // Check whether the response datatype is compatible with the user
                // requested type. The response datatype is used because the
                // response comes from the server.
                final DataType<?> responseDataType = messagingResponse.getDataType();
                // Readability is checked against the data type the server reported, not the type
                // the caller requested.
                if (responseDataType.canReadAs(responseType)) {
                    final R responseData;
                    try {
                        // Read the data with the response datatype
                        responseData = responseDataType.readAs(responseType, messagingResponse.getResponse());
                    } catch (InvalidDataException e) {
                        callback
                            .onResponseError(sessionId, e);
                        // Unreadable data still counts as a response, so completion is checked
                        // here too.
                        return isDone();
                    }
                    // An exception from onResponse is logged so that it does not stop counting
                    // later responses.
                    try {
                        callback.onResponse(sessionId, responseData);
                    } catch (Exception e) {
                        LOG.error("MESSAGING_FILTER_EXCEPTION", callback, e);
                    }
                } else {
                    final IncompatibleDatatypeException e = new IncompatibleDatatypeException(
                        String.format(
                            "The server sent a %s which cannot be read as a %s",
                            responseDataType,
                            responseType));
                    callback.onResponseError(sessionId, e);
                }
            }

            return isDone();
        }

        /**
         * Check to see if all expected responses have been received.
         *
         * @return true if all expected responses have been received
         */
        private boolean isDone() {
            // expected stays -1 until the count arrives, and responses may arrive before it, so
            // both paths call this check. For example, with two responses already in and a count
            // of 3, 2 >= 3 is false; the third response completes the conversation. A count of 0
            // completes it immediately.
            return counter >= expected && expected != -1;
        }
    }

    /**
     * Result receiver for filter responses.
     */
    private static final class FilterResponseResultReceiver
        extends AbstractService<FilterResponse, Void, InternalSession> {

        @Override
        protected CompletionStage<Void> safeOnRequest(InternalSession session, FilterResponse response)
            throws NoSuchConversationException {
            // The response is routed to the conversation by the context id it carries.
            session.getConversations().respond(response.getContext(), response);
            return ConcurrencyUtilities.nullCompletedFuture();
        }
    }
}
