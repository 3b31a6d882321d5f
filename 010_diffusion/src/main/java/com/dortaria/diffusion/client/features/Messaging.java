package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionId;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface to a facility that sends and registers handlers for requests on topic paths.
 *
 */
public interface Messaging extends Feature {

    /**
     * Sends a request to a path.
     *
     * @param <T> the request type.
     * @param <R> the response type.
     * @param path the topic path to send the request to.
     * @param request the request.
     * @param requestType the request type.
     * @param responseType the response type.
     * @return a {@link CompletableFuture} that completes with the response when it is received. If there is an error
     * sending the request, the future will complete exceptionally.
     *
     * @throws NullPointerException if {@code path}, {@code request}, {@code requestType} or {@code responseType} is
     * {@code null} {@link NullPointerException}.
     */
    <T, R> CompletableFuture<R> sendRequest(String path, T request, Class<T> requestType, Class<R> responseType);

    /**
     * Sets a request stream, replacing any existing request stream.
     *
     * @param path the topic path.
     * @param requestType the request type.
     * @param responseType the response type.
     * @param stream the request stream to set.
     *
     * @return the previous stream set on this topic path, if any.
     * @throws NullPointerException if {@code path}, {@code requestType}, {@code responseType} or {@code stream} is
     * {@code null} {@link NullPointerException}.
     */
    <T, R> RequestStream<?, ?> setRequestStream(String path,
                                                            Class<? extends T> requestType,
                                                            Class<? super R> responseType,
                                                            RequestStream<T, R> stream);

    /**
     * Removes a request stream for the specified path if it exists.
     *
     * @param path the path of the request stream to remove.
     *
     * @return the previous request stream or null if no stream was registered.
     */
    RequestStream<?, ?> removeRequestStream(String path);

    /**
     * Sends a request to a session.
     *
     * @param <T> the request type.
     * @param <R> the response type.
     * @param sessionId the session id to send the request to.
     * @param path the topic path.
     * @param request the request.
     * @param requestType the request type.
     * @param responseType the response type.
     * @return a {@link CompletableFuture} that completes with the response when it is received. If there is an error
     * sending the request, the future will complete exceptionally.
     *
     * @throws NullPointerException if {@code sessionId}, {@code path}, {@code request}, {@code requestType} or
     * {@code responseType} is {@code null} {@link NullPointerException}.
     */
    <T, R> CompletableFuture<R> sendRequest(SessionId sessionId,
                                                        String path,
                                                        T request,
                                                        Class<T> requestType,
                                                        Class<R> responseType);

    /**
     * Registers a request handler to handle requests on the path namespace.
     *
     * @param <T> the request type.
     * @param <R> the response type.
     * @param pathPrefix the path prefix for which requests should be sent to this handler.
     * @param requestType the request type.
     * @param responseType the response type.
     * @param handler the request handler.
     * @param specifiedScopes zero or more scopes to associate this handler registration with.
     * @return a {@link CompletableFuture} that completes with the registration when it is received. If there is an
     * error registering the request handler, the future will complete exceptionally.
     *
     * @throws NullPointerException if {@code pathPrefix}, {@code requestType}, {@code responseType} or {@code handler}
     * is {@code null} {@link NullPointerException}.
     */
    <T, R> CompletableFuture<Registration> addRequestHandler(String pathPrefix,
                                                             Class<? extends T> requestType,
                                                             Class<? super R> responseType,
                                                             RequestHandler<T, R> handler,
                                                             String... specifiedScopes);

    /**
     * Sends a request to all sessions matching a filter.
     *
     * @param <T> the request type.
     * @param <R> the response type.
     * @param filter the filter expression to use when determining the destination sessions to send the request to.
     * @param path the topic path to send the request to.
     * @param request the request.
     * @param requestType the request type.
     * @param responseType the response type.
     * @param callback a callback that is called (potentially multiple times) with responses to the request.
     * @return a {@link CompletableFuture} that will be completed when sending the request is complete. If an error
     * occurs when sending the request, it will be notified via the future.
     *
     * @throws NullPointerException if {@code filter}, {@code path}, {@code request}, {@code requestType} or
     * {@code callback} is {@code null} {@link NullPointerException}.
     */
    <T, R> CompletableFuture<Integer> sendRequestToFilter(String filter,
                                                                       String path,
                                                                       T request,
                                                                       Class<T> requestType,
                                                                       Class<R> responseType,
                                                                       FilteredRequestCallback<? super R> callback);

    /**
     * A stream that handles a streaming request. The stream will be called when requests are sent to a matching
     * path.
     *
     * @param <T> the request type.
     * @param <R> the response type.
     */
    interface RequestStream<T, R> extends Stream {
        /**
         * Called when a request is received by the stream.
         *
         * @param path the path that the request was sent to.
         * @param request the request object itself.
         * @param responder the responder for this request; the handler must either respond or reject this request.
         */
        void onRequest(String path, T request, Responder<R> responder);

        /**
         * A responder to a request. The responder or its reject method must be called by the handler to avoid leaking
         * resources.
         *
         * @param <R> the type of the response
         */
        interface Responder<R> {
            /**
             * Sends a response to this request.
             *
             * @param response the response to send.
             *
             * @throws NullPointerException if {@code response} is {@code null} {@link NullPointerException}.
             */
            void respond(R response);

            /**
             * Rejects the request.
             *
             * @param errorReason the reason the request could not be handled.
             *
             * @throws NullPointerException if {@code errorReason} is {@code null} {@link NullPointerException}.
             */
            void reject(String errorReason);
        }
    }

    /**
     * Callback for receiving the responses to a request sent to a filter.
     * <P>
     * The main lifecycle
     * <UL>
     * <LI> <I>0..*</I> calls to onResponse.  One call per Session.
     * <LI> <I>0..*</I> calls to onResponseError.
     * </UL>
     *
     * @param <R> the type of the response
     */
    interface FilteredRequestCallback<R> {

        /**
         * Called when a response has been received from one of the sessions receiving a request.
         *
         * @param sessionId the id of the session the response was received from.
         * @param response the response object itself.
         */
        void onResponse(SessionId sessionId, R response);

        /**
         * Called when an error has occurred during the processing of a request for a session.
         *
         * @param sessionId the possibly null id of the session that the error originated from.
         * @param error the exceptional completion of the request.
         *
         * @throws NullPointerException if {@code error} is {@code null} {@link NullPointerException}.
         */
        void onResponseError(SessionId sessionId, Throwable error);

        /**
         * Empty class that logs Responses and errors.
         *
         * @param <R> the response type.
         */
        class Default<R>
            extends Stream.Default
            implements FilteredRequestCallback<R> {

            /**
             * Static, so every instance and every subclass shares it. All output therefore appears
             * under this nested class's logger name, not the subclass's. A class nested in an
             * interface is implicitly public and static.
             */
            private static final Logger LOG = LoggerFactory.getLogger(Default.class);

            /**
             * Only logs at debug. The response is not kept or forwarded, so a subclass that needs
             * the value must override this.
             */
            @Override
            public void onResponse(SessionId sessionId, R response) {
                // With parameterised logging, response and sessionId are converted to text only
                // when debug is enabled. Either may be null and is then printed as null.
                LOG.debug("Response received: {} from session {}", response, sessionId);
            }

            /**
             * Per the interface contract sessionId may be null here. It is only formatted, never
             * dereferenced.
             */
            @Override
            public void onResponseError(SessionId sessionId, Throwable throwable) {
                // One placeholder and two arguments: SLF4J treats the trailing Throwable as the
                // exception and logs its stack trace. Adding a second {} would consume the
                // throwable as a plain value and drop the trace. Logged at warn rather than debug,
                // so errors still show when debug output is off.
                LOG.warn("Error on response from session {}", sessionId, throwable);
            }
        }
    }

    /**
     * Interface for receiving and sending responses for requests.
     * <p>
     * The main lifecycle
     * <UL>
     * <LI><I>0..*</I> calls to onRequest. These may occur in any order.
     * </UL>
     *
     * @param <T> the request type.
     * @param <R> the response type.
     */
    interface RequestHandler<T, R> extends Stream {
        /**
         * Called when a request is received by the handler registered with
         * {@link Messaging#addRequestHandler}.
         *
         * @param request the request object itself.
         * @param requestContext the {@link RequestContext} with additional information for this request
         * @param responder the responder for this request; the handler must either respond or reject this request.
         */
        void onRequest(T request, RequestContext requestContext, Responder<R> responder);

        /**
         * Contains additional information surrounding a request.
         */
        interface RequestContext {
            /**
             * @return the id of the session that sent the request.
             */
            SessionId getSessionId();

            /**
             * @return the path that the request was sent to.
             */
            String getPath();

            /**
             * @return a map of session properties for the session that sent this request.
             */
            Map<String, String> getSessionProperties();
        }

        /**
         * A responder to a request. The responder or its reject method must be called by the handler to avoid leaking
         * resources.
         *
         * @param <R> the type of the response
         */
        interface Responder<R> {
            /**
             * Sends a response to this request.
             *
             * @param response the response to send.
             *
             * @throws NullPointerException if {@code response} is {@code null} {@link NullPointerException}.
             */
            void respond(R response);

            /**
             * Rejects the request.
             *
             * @param errorReason the reason the request could not be handled.
             *
             * @throws NullPointerException if {@code errorReason} is {@code null} {@link NullPointerException}.
             */
            void reject(String errorReason);
        }
    }
}
