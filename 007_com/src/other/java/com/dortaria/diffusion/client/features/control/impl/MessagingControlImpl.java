/*
 * Implements the messaging feature by turning each call into a command request and sending it
 * through service references taken once from the session's service locator. Handler registration
 * is passed on to the message and request receiver registration objects, and request-to-filter
 * calls go to the filter response listener. Overloads that lack options use one shared default
 * options object. Overloads that take a plain callback pass that callback as the context of the
 * context-callback overload, with a stateless adapter, so every callback-style send ends in one of
 * two methods. Future-returning overloads map the service response into the value the caller
 * receives.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.InvalidFilterException;
import com.dortaria.diffusion.client.features.control.topics.MessagingControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.FilterResponseListener;
import com.dortaria.diffusion.client.internal.services.MessageReceiverRegistration;
import com.dortaria.diffusion.client.internal.services.RequestReceiverRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.ClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.content.ContentImpl;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.types.SendOptionsImpl;

import java.util.Arrays;
import java.util.Collection;

import java8.util.Objects;
import java8.util.concurrent.CompletableFuture;

/**
 * Implementation of {@link MessagingControl} that re-uses other components
 * to implement similar bits of functionality.
 */
public class MessagingControlImpl extends AbstractFeature implements MessagingControl {

    /**
     * Stateless and shared by all instances: the SendCallback is passed in as the context, so
     * onComplete and onDiscard on the adapter call the same method on that callback.
     */
    private static final SendContextCallback<SendCallback> CALLBACK_ADAPTER =
        new ContextCallbackAdapter();
    /**
     * Same approach as CALLBACK_ADAPTER for filter sends: the SendToFilterCallback is the context,
     * and each of the three outcomes is forwarded to it.
     */
    private static final SendToFilterContextCallback<SendToFilterCallback> FILTER_CALLBACK_ADAPTER =
        new FilterContextCallbackAdapter();
    /**
     * Built once from the builder's defaults and reused by every overload that takes no
     * SendOptions, so those overloads never create their own options.
     */
    private static final SendOptions DEFAULT_OPTIONS = new SendOptionsImpl.Builder().build();

    /**
     * Service for one-way sends to a single session; its response carries no value, so success is
     * just completion.
     */
    private final ServiceReference<ClientSendRequest, Void> sender;
    /**
     * Service for request/response messaging; the MessagingResponse carries the response bytes and
     * the data type used to read them.
     */
    private final ServiceReference<MessagingClientSendRequest, MessagingResponse> requestSender;
    /**
     * Service for sends to a session filter; its response holds either a delivery count or the
     * parser errors for the filter.
     */
    private final ServiceReference<ClientFilterSendRequest, CountOrParserErrors> filterSender;
    private final MessageReceiverRegistration messageReceiverRegistration;
    private final RequestReceiverRegistration requestReceiverRegistration;
    /**
     * Handles requests sent to a filter; sendRequestToFilter delegates to it and only maps its
     * result.
     */
    private final FilterResponseListener filterResponseListener;
    private final DataTypes dataTypes;

    /**
     * Construct the implementation.
     *
     * @param session            the session to use.
     * @param internalSession    the internal session to use.
     * @param receiverRegistrar  the handler for message based registrations
     * @param requestRegistrar  the handler for request based registrations
     * @param filterResponseListener the filter response listener for receiving filter responses
     * @param dataTypes          the DataTypes service
     */
    public MessagingControlImpl(
        Session session,
        InternalSession internalSession,
        MessageReceiverRegistration receiverRegistrar,
        RequestReceiverRegistration requestRegistrar,
        FilterResponseListener filterResponseListener,
        DataTypes dataTypes) {
        // The superclass keeps the sessions; internalSession() is used later to reach the error
        // handler when a send fails.
        super(session, internalSession);
        messageReceiverRegistration = receiverRegistrar;
        requestReceiverRegistration = requestRegistrar;
        this.filterResponseListener = filterResponseListener;
        this.dataTypes = dataTypes;

        // Each service is resolved once here and reused for every later call, so the locator must
        // already offer these services when the feature is built.
        sender = internalSession.getServiceLocator()
            .obtainService(StandardServices.SEND_RECEIVER_SERVER);
        requestSender = internalSession.getServiceLocator()
            .obtainService(StandardServices.MESSAGING_RECEIVER_SERVER);

        filterSender = internalSession.getServiceLocator()
            .obtainService(StandardServices.FILTER_SENDER);
    }

    @Override
    public CompletableFuture<Registration> addMessageHandler(
        String path,
        MessageHandlerStream handler,
        String... sessionProperties) {
        // The arguments are evaluated left to right, so a null path is reported before a null
        // handler; a null varargs array makes Arrays.asList throw a NullPointerException.
        // thenApply gives a new future typed as Registration that completes when the registration
        // does.
        return messageReceiverRegistration.registerMessageHandler(
            Objects.requireNonNull(path, "path is null"),
            Objects.requireNonNull(handler, "handler is null"),
            Arrays.asList(sessionProperties))
            .thenApply(Functions.identity());
    }

    @Override
    public void addMessageHandler(String path, MessageHandler handler,
        String... sessionProperties) throws SessionClosedException {
        // Same registration as the future overload, but the returned value is dropped, so this
        // returns without waiting for the registration to finish.
        messageReceiverRegistration.registerMessageHandler(
            Objects.requireNonNull(path, "path is null"),
            Objects.requireNonNull(handler, "handler is null"),
            Arrays.asList(sessionProperties)
        );
    }

    @Override
    public <T, R> CompletableFuture<Registration> addRequestHandler(
        String path,
        Class<? extends T> requestType,
        Class<? super R> responseType,
        RequestHandler<T, R> handler,
        String... sessionProperties) {
        // All four references are null-checked in argument order before any registration happens;
        // the types are passed on so the registration can read requests and write responses.
        return requestReceiverRegistration.registerRequestReceiver(
            Objects.requireNonNull(path, "path is null"),
            Objects.requireNonNull(requestType, "request type is null"),
            Objects.requireNonNull(responseType, "response type is null"),
            Objects.requireNonNull(handler, "request handler is null"),
            Arrays.asList(sessionProperties))
            .thenApply(Functions.identity());
    }

    @Override
    public SendOptions.Builder sendOptionsBuilder() {
        // Returns a new builder on each call, so callers never share builder state.
        return new SendOptionsImpl.Builder();
    }

    @Override
    public CompletableFuture<?> send(
        SessionId sessionId,
        String path,
        Bytes message,
        SendOptions options) {
        // requireNonNull runs before the cast, so a null id fails with "sessionId is null"; a
        // SessionId that is not an InternalSessionId fails with a ClassCastException. With both
        // sessionId and path null, only the sessionId message is seen.
        final ClientSendRequest request = new ClientSendRequest(
            (InternalSessionId) Objects.requireNonNull(sessionId, "sessionId is null"),
            Objects.requireNonNull(path, "path is null"),
            ContentImpl.bytesToContent(Objects.requireNonNull(message, "message is null")),
            Objects.requireNonNull(options, "options is null")
        );
        // The Void response is mapped so the caller gets a future that completes when the server
        // has answered.
        return sender.sendCommand(request).thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<?> send(
        SessionId sessionId, String path, Bytes message) {
        return send(sessionId, path, message, DEFAULT_OPTIONS);
    }

    @Override
    public CompletableFuture<?> send(
        SessionId sessionId, String path, CharSequence message) {
        // The text is wrapped in a ContentImpl, which is passed as Bytes; the Bytes overload then
        // applies the defaults and builds the request.
        return send(sessionId,
                    path,
                    new ContentImpl(
                        Objects.requireNonNull(message, "message is null")));
    }

    @Override
    public void send(
        SessionId sessionId,
        String path,
        Bytes message,
        SendOptions options,
        SendCallback callback) throws SessionClosedException {
        // Funnels into the context overload: the callback becomes the context and CALLBACK_ADAPTER
        // forwards the outcome to it.
        send(sessionId, path, message, options, callback, CALLBACK_ADAPTER);
    }

    @Override
    public <T, R> CompletableFuture<R> sendRequest(
        SessionId sessionId,
        String path,
        T request,
        Class<T> requestType,
        Class<R> responseType
        ) {
        // The request is serialised with the DataType registered for requestType; request itself
        // is not null-checked here, so null handling depends on that data type.
        final DataType<T> requestDataType = dataTypes.getByClass(
            Objects.requireNonNull(requestType, "request type is null"));
        // Checked before the send so a missing response type fails at once instead of in the
        // completion stage.
        Objects.requireNonNull(responseType, "response type is null");
        // Here the cast comes before requireNonNull, and casting null succeeds, so a null id still
        // fails with "sessionId is null".
        MessagingClientSendRequest sendRequest = new MessagingClientSendRequest(
            Objects.requireNonNull(
                (InternalSessionId)sessionId,
                "sessionId is null"),
            Objects.requireNonNull(path, "path is null"),
            requestDataType,
            ArrayIBytes.toIBytes(requestDataType.toBytes(request)));
        // The response is decoded with the data type the response names, read as responseType; if
        // reading fails, the returned future completes exceptionally.
        return requestSender.sendCommand(sendRequest)
            .thenApply(response ->
                response.getDataType().readAs(responseType, response.getResponse())
            );
    }

    @Override
    public CompletableFuture<Integer> sendToFilter(
        String sessionFilter,
        String path,
        Bytes message,
        SendOptions options) {

        // Built the same way as a single-session send, but it targets a filter expression instead
        // of one session id.
        final ClientFilterSendRequest request = new ClientFilterSendRequest(
            Objects.requireNonNull(sessionFilter, "sessionFilter is null"),
            Objects.requireNonNull(path, "path is null"),
            ContentImpl.bytesToContent(Objects.requireNonNull(message, "message is null")),
            Objects.requireNonNull(options, "options is null")
        );
        // Throwing inside thenApply completes the returned future exceptionally, with the
        // InvalidFilterException wrapped in a CompletionException; otherwise the future yields how
        // many sessions the message was sent to.
        return filterSender.sendCommand(request).thenApply(response -> {
            if (response.hasErrors()) {
                throw new InvalidFilterException("Invalid filter",
                    response.getErrors());
            } else {
                return response.getCount();
            }
        });
    }

    @Override
    public CompletableFuture<Integer> sendToFilter(
        String sessionFilter, String path, CharSequence message) {
        // The text is wrapped as content and passed to the Bytes overload, which applies
        // DEFAULT_OPTIONS.
        return sendToFilter(sessionFilter,
                            path,
                            new ContentImpl(
                                Objects.requireNonNull(
                                    message, "message is null")));
    }

    @Override
    public CompletableFuture<Integer> sendToFilter(
        String sessionFilter, String path, Bytes message) {
        return sendToFilter(sessionFilter, path, message, DEFAULT_OPTIONS);
    }

    @Override
    public void sendToFilter(
        String sessionFilter,
        String path,
        Bytes message,
        SendOptions options,
        SendToFilterCallback callback) throws SessionClosedException {
        // Funnels into the context overload with the callback as context, so onComplete,
        // onRejected and onError reach it through FILTER_CALLBACK_ADAPTER.
        sendToFilter(sessionFilter,
                     path,
                     message,
                     options,
                     callback,
                     FILTER_CALLBACK_ADAPTER);
    }

    @Override
    public void send(SessionId sessionId,
                     String path,
                     Bytes message,
                     SendCallback callback) throws SessionClosedException {
        // Chain for a send without options: this call, then the options overload, then the context
        // overload with CALLBACK_ADAPTER.
        send(sessionId, path, message, DEFAULT_OPTIONS, callback);
    }

    @Override
    public void sendToFilter(String sessionFilter,
                             String path,
                             Bytes message,
                             SendToFilterCallback callback)
        throws SessionClosedException {
        sendToFilter(sessionFilter,
                     path,
                     message,
                     DEFAULT_OPTIONS,
                     callback);
    }

    @Override
    public void send(SessionId sessionId,
                     String path,
                     CharSequence message,
                     SendCallback callback) throws SessionClosedException {
        // For example send(id, "a/b", "hi", cb) wraps "hi", goes to the five-argument overload
        // with DEFAULT_OPTIONS, and from there to the context overload, where cb becomes the
        // context.
        send(sessionId,
             path,
             new ContentImpl(Objects.requireNonNull(message, "message is null")),
             DEFAULT_OPTIONS,
             callback);
    }

    @Override
    public void sendToFilter(String sessionFilter,
                             String path,
                             CharSequence message,
                             SendToFilterCallback callback)
        throws SessionClosedException {
        // The text overload with a callback resolves to the options overload and then to the
        // context overload with FILTER_CALLBACK_ADAPTER.
        sendToFilter(sessionFilter,
                     path,
                     new ContentImpl(Objects.requireNonNull(message, "message is null")),
                     DEFAULT_OPTIONS,
                     callback);
    }

    @Override
    public <C> void send(SessionId sessionId,
                     String path,
                     Bytes message,
                     C context,
                     SendContextCallback<C> callback)
        throws SessionClosedException {
        // Caller-supplied context and callback are passed on unchanged; only the options are
        // defaulted.
        send(sessionId, path, message, DEFAULT_OPTIONS, context, callback);
    }

    @Override
    public <C> void sendToFilter(String sessionFilter,
                             String path,
                             Bytes message,
                             C context,
                             SendToFilterContextCallback<C> callback)
        throws SessionClosedException {
        sendToFilter(sessionFilter,
                     path,
                     message,
                     DEFAULT_OPTIONS,
                     context,
                     callback);
    }

    @Override
    public <T, R> CompletableFuture<Integer> sendRequestToFilter(
        String filter,
        String path,
        T request,
        Class<T> requestType,
        Class<R> responseType,
        FilteredRequestCallback<? super R> callback)
        throws SessionClosedException {
            // request is not null-checked here, unlike the other arguments; the listener returns a
            // result that holds either filter errors or the number of sessions the request went
            // to.
            return filterResponseListener.sendFilterRequest(
                Objects.requireNonNull(filter, "session filter is null"),
                Objects.requireNonNull(path, "path is null"),
                request,
                Objects.requireNonNull(requestType, "request type is null"),
                Objects.requireNonNull(responseType, "response type is null"),
                Objects.requireNonNull(callback, "callback is null")
            ).thenApply(result -> {
                // Filter parse errors complete the future exceptionally with
                // InvalidFilterException; per-session responses reach the callback through the
                // listener, not through this future.
                if (result.hasErrors()) {
                    throw new InvalidFilterException("Invalid filter",
                        result.getErrors());
                } else {
                    return result.getCount();
                }
            });
    }

    @Override
    public <C> void send(
        SessionId sessionId,
        String path,
        CharSequence message,
        C context,
        SendContextCallback<C> callback) throws SessionClosedException {
        // Same text-to-content wrapping as the other CharSequence overloads, keeping the caller's
        // context.
        send(sessionId,
             path,
             new ContentImpl(Objects.requireNonNull(message, "message is null")),
             DEFAULT_OPTIONS,
             context,
             callback);
    }

    @Override
    public <C> void sendToFilter(
        String sessionFilter,
        String path,
        CharSequence message,
        C context,
        SendToFilterContextCallback<C> callback)
        throws SessionClosedException {
        sendToFilter(sessionFilter,
                     path,
                     new ContentImpl(Objects.requireNonNull(message, "message is null")),
                     DEFAULT_OPTIONS,
                     context,
                     callback);
    }

    @Override
    public <C> void send(
        SessionId sessionId,
        String path,
        Bytes message,
        SendOptions options,
        C context,
        SendContextCallback<C> callback)
        throws SessionClosedException {
        // The callback is checked first, so a null callback fails before any other argument is
        // looked at and before anything is sent.
        Objects.requireNonNull(callback, "callback is null");

        final ClientSendRequest request = new ClientSendRequest(
            (InternalSessionId) Objects.requireNonNull(sessionId, "sessionId is null"),
            Objects.requireNonNull(path, "path is null"),
            ContentImpl.bytesToContent(Objects.requireNonNull(message, "message is null")),
            Objects.requireNonNull(options, "options is null")
        );

        // Exactly one of the two ReferenceCallback methods decides whether the caller sees
        // completion or discard.
        sender.sendCommand(request, new ReferenceCallback<Void>() {
            @Override
            public void onResponse(Void response) {
                callback.onComplete(context);
            }

            @Override
            public void onFailure(Throwable reason) {
                // The failure is first reported to the session's error handler and then onDiscard
                // is called, so error listeners are notified before the caller learns the message
                // was dropped.
                internalSession().getErrorHandler()
                    .notifyError(new SessionErrorImpl(
                        reason.toString(), reason));
                callback.onDiscard(context);
            }
        });
    }

    @Override
    public <C> void sendToFilter(
        String sessionFilter,
        String path,
        Bytes message,
        SendOptions options,
        C context,
        SendToFilterContextCallback<C> callback)
        throws SessionClosedException {
        // As in the single-session path, a null callback fails before the request is built or
        // sent.
        Objects.requireNonNull(callback, "callback is null");

        final ClientFilterSendRequest request = new ClientFilterSendRequest(
            Objects.requireNonNull(sessionFilter, "sessionFilter is null"),
            Objects.requireNonNull(path, "path is null"),
            ContentImpl.bytesToContent(Objects.requireNonNull(message, "message is null")),
            Objects.requireNonNull(options, "options is null")
        );

        filterSender.sendCommand(request, new ReferenceCallback<CountOrParserErrors>() {

            @Override
            public void onResponse(CountOrParserErrors response) {
                // A response with parser errors means the filter was rejected, so onComplete is
                // not called; otherwise the count is the number of sessions the message was sent
                // to.
                if (response.hasErrors()) {
                    callback.onRejected(context, response.getErrors());
                } else {
                    callback.onComplete(context, response.getCount());
                }
            }

            @Override
            public void onFailure(Throwable reason) {
                // Unlike the single-session send, a failure is not passed to the session error
                // handler; it becomes an ErrorReason given only to the callback.
                callback.onError(context, ErrorReasonException.localExceptionToErrorReason(reason));
            }

        });
    }

    /**
     * Lets a plain SendCallback act as the context of a SendContextCallback, so the callback-only
     * overloads share the context implementation.
     */
    private static class ContextCallbackAdapter implements SendContextCallback<SendCallback> {

        @Override
        public void onDiscard(SendCallback context) {
            context.onDiscard();
        }

        @Override
        public void onComplete(SendCallback context) {
            context.onComplete();
        }
    }

    /**
     * Lets a plain SendToFilterCallback act as the context, mapping each context-callback method
     * onto the matching method without a context.
     */
    private static class FilterContextCallbackAdapter
            implements SendToFilterContextCallback<SendToFilterCallback> {

        @Override
        public void onError(SendToFilterCallback context, ErrorReason errorReason) {
            context.onError(errorReason);
        }

        @Override
        public void onRejected(SendToFilterCallback context, Collection<ErrorReport> errors) {
            context.onRejected(errors);
        }

        @Override
        public void onComplete(SendToFilterCallback context, int numberSent) {
            context.onComplete(numberSent);
        }
    }
}
