/*
 * Sends typed requests either to a path or to one session's path. It encodes the value with a data
 * type looked up by class and reads the reply back as the caller's response class. Both send
 * variants look up their service on the session's locator on every call. Request streams live in a
 * local registry keyed by path, while request handlers and filter requests go to the registration
 * and listener objects given to the constructor. In the send methods and setRequestStream, type
 * lookups run on the calling thread, so their failures are thrown by the call rather than through
 * the returned future.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.internal.services.FilterResponseListener;
import com.dortaria.diffusion.client.internal.services.RequestReceiverRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.streams.RequestStreamParameters;
import com.dortaria.diffusion.client.internal.streams.RequestStreamRegistry;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * An implementation of {@link Messaging}: requests to paths and sessions,
 * request streams for the requests sent to this session, and request
 * handlers for the requests sent to paths.
 */
@Immutable
public final class MessagingImpl extends AbstractFeature implements Messaging {

    /**
     * The send methods and setRequestStream use this to resolve a class to a data type or to
     * validate a class.
     */
    private final DataTypes dataTypes;
    private final RequestStreamRegistry requestStreams;
    private final RequestReceiverRegistration requestReceiverRegistration;
    private final FilterResponseListener filterResponseListener;

    /**
     * Constructor.
     *
     * @param session the session
     * @param internalSession the internal session
     * @param dataTypes the data types
     * @param requestStreams the request streams of the session
     * @param requestReceiverRegistration registers request handlers
     * @param filterResponseListener sends requests to filters and receives the responses
     */
    public MessagingImpl(
        Session session,
        InternalSession internalSession,
        DataTypes dataTypes,
        RequestStreamRegistry requestStreams,
        RequestReceiverRegistration requestReceiverRegistration,
        FilterResponseListener filterResponseListener) {

        super(session, internalSession);
        this.dataTypes = dataTypes;
        this.requestStreams = requestStreams;
        this.requestReceiverRegistration = requestReceiverRegistration;
        this.filterResponseListener = filterResponseListener;
    }

    @Override
    public <T, R> CompletableFuture<R> sendRequest(
        String path,
        T request,
        Class<T> requestType,
        Class<R> responseType) {

        // The request class must resolve to a data type because the request is encoded with it
        // now, on the calling thread. The response class is only validated, because decoding uses
        // the data type that comes back with the response.
        final DataType<T> requestDataType = dataTypes.getByClass(requireNonNull(requestType, "requestType is null"));
        dataTypes.validateValueClass(requireNonNull(responseType, "responseType is null"));
        // The service is obtained on each call rather than held in a field. The cast requires
        // toBytes to return an IBytes.
        return internalSession()
            .getServiceLocator()
            .obtainService(CommonServices.MESSAGING_SEND)
            .sendCommand(new MessagingSendRequest(
                requireNonNull(path, "path is null"),
                requestDataType,
                (IBytes) requestDataType.toBytes(request)))
            .thenApply(response -> readResponse(response, responseType));
    }

    @Override
    public <T, R> CompletableFuture<R> sendRequest(
        SessionId sessionId,
        String path,
        T request,
        Class<T> requestType,
        Class<R> responseType) {

        final DataType<T> requestDataType = dataTypes.getByClass(requireNonNull(requestType, "requestType is null"));
        dataTypes.validateValueClass(requireNonNull(responseType, "responseType is null"));
        // This follows the same steps as the path variant, but it uses the receiver service and
        // first converts the target session to an internal id.
        return internalSession()
            .getServiceLocator()
            .obtainService(CommonServices.MESSAGING_RECEIVER_SERVER)
            .sendCommand(new MessagingClientSendRequest(
                internalSessionId(requireNonNull(sessionId, "sessionId is null")),
                requireNonNull(path, "path is null"),
                requestDataType,
                (IBytes) requestDataType.toBytes(request)))
            .thenApply(response -> readResponse(response, responseType));
    }

    /**
     * The reply is decoded with the data type it carries, not with one looked up from
     * responseType; responseType only tells readAs which class to produce.
     */
    private static <R> R readResponse(MessagingResponse response, Class<R> responseType) {
        return response.getDataType().readAs(responseType, response.getResponse());
    }

    /**
     * An id that is already an InternalSessionId is cast and reused. Any other SessionId is
     * converted by parsing its toString text, so such an implementation must render text that
     * parseString accepts.
     */
    private static InternalSessionId internalSessionId(SessionId sessionId) {
        return sessionId instanceof InternalSessionId ?
            (InternalSessionId) sessionId :
            SessionIdImpl.parseString(sessionId.toString());
    }

    @Override
    public <T, R> RequestStream<?, ?> setRequestStream(
        String path,
        Class<? extends T> requestType,
        Class<? super R> responseType,
        RequestStream<T, R> stream) {

        // Only the response class becomes a data type, because the stream's responses are encoded
        // with it. The request class is only validated and is stored in the parameters together
        // with the stream.
        final DataType<? super R> responseDataType =
            dataTypes.getByClass(requireNonNull(responseType, "responseType is null"));
        dataTypes.validateValueClass(requireNonNull(requestType, "requestType is null"));
        final RequestStreamParameters<?, ?> previous = requestStreams.set(
            requireNonNull(path, "path is null"),
            new RequestStreamParameters<>(requestType, responseDataType, requireNonNull(stream, "stream is null")));
        // The registry returns the parameters it held for the path before this call, if any. This
        // method returns that entry's stream, or null when there was none.
        return previous == null ? null : previous.getRequestStream();
    }

    @Override
    public RequestStream<?, ?> removeRequestStream(String path) {
        final RequestStreamParameters<?, ?> removed = requestStreams.remove(requireNonNull(path, "path is null"));
        // A null result from the registry means no stream was set for the path, and null is
        // returned in that case.
        return removed == null ? null : removed.getRequestStream();
    }

    @Override
    public <T, R> CompletableFuture<Registration> addRequestHandler(
        String pathPrefix,
        Class<? extends T> requestType,
        Class<? super R> responseType,
        RequestHandler<T, R> handler,
        String... specifiedScopes) {

        // Arrays.asList wraps the scopes array without copying it. A call with no scopes gives an
        // empty list, and an explicit null array throws NullPointerException.
        return requestReceiverRegistration.registerRequestReceiver(
            requireNonNull(pathPrefix, "pathPrefix is null"),
            requireNonNull(requestType, "requestType is null"),
            requireNonNull(responseType, "responseType is null"),
            requireNonNull(handler, "handler is null"),
            Arrays.asList(specifiedScopes));
    }

    @Override
    public <T, R> CompletableFuture<Integer> sendRequestToFilter(
        String filter,
        String path,
        T request,
        Class<T> requestType,
        Class<R> responseType,
        FilteredRequestCallback<? super R> callback) {

        // Every argument except the request value is passed through requireNonNull. The Integer in
        // the returned future comes from getCountChecked applied to the listener's result.
        return filterResponseListener
            .sendFilterRequest(
                requireNonNull(filter, "filter is null"),
                requireNonNull(path, "path is null"),
                request,
                requireNonNull(requestType, "requestType is null"),
                requireNonNull(responseType, "responseType is null"),
                requireNonNull(callback, "callback is null"))
            .thenApply(CountOrParserErrors::getCountChecked);
    }
}
