package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.session.SessionId;

import java.util.Map;

import java8.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Messaging functions for handling requests and sending requests to
 * sessions selected by a filter.
 */
@Deprecated
public interface MessagingControl extends Messaging {

    /**
     * A handler which processes inbound requests and which can generate suitable responses.
     * @param <T> the type of the common base request class handled
     * @param <R> the type of the common base response class for responses to the handled requests
     */
    
    @Deprecated
    public interface RequestHandler<T, R> extends Stream {

        /**
         * A provider of context information relating to a request.
         *
         */
        interface RequestContext {

            /**
             * @return the operation's path
             */
            String getPath();

            /**
             * @return the Id of the session which is performing the operation
             */
            SessionId getSessionId();

            /**
             * @return details of the session's properties.
             */
            Map<String, String> getSessionProperties();
        }

        /**
         * A responder which may be used to forward a response.
         */
        @Deprecated
        interface Responder<R> {

            /**
             * @param response the response to be sent to the requester
             */
            void respond(R response);
    
            /**
             * @param reason the reason for the operation's failure
             */
            void reject(String reason);
        }

        /**
         * A callback which is passed details of an inbound request and the
         * {@link Responder} which may be used to forward a response.
         *
         * @param request
         *            the inbound request
         * @param context
         *            details of the inbound request (including session details)
         * @param responder
         *            a mechanism by which the callback handler may send a
         *            response to the originator of the request
         */
        void onRequest(T request, RequestContext context, Responder<R> responder);
    }

    /**
     * An interface which is used to notify arrival of response(s) to a submitted request.
     * 
     * @param <R> the type of the response
     */
    @Deprecated
    public interface FilteredRequestCallback<R> extends Stream {

        /**
         * A default implementation which only logs.
         *
         * @param <R> The response type
         */
    
        public static class Default<R> extends Stream.Default implements FilteredRequestCallback<R> {

        /**
         * One logger shared by every instance of this default callback, named after the nested
         * Default class rather than the outer interface.
         */
        private static final Logger LOG = LoggerFactory.getLogger(Default.class);

            /**
             * Only logs at debug level and keeps nothing, so a subclass that needs the response
             * value must override this method.
             */
            @Override
            public void onResponse(SessionId sessionId, R response) {
                // SLF4J fills the placeholders only when debug logging is enabled, so the
                // response's toString is not called otherwise.
                LOG.debug("Response received: {} from session {}", response, sessionId);
            }

            /**
             * The error is logged and nothing else happens: the throwable is neither rethrown nor
             * stored.
             */
            @Override
            public void onResponseError(SessionId sessionId, Throwable throwable) {
                // There is one placeholder but two arguments. SLF4J treats a trailing Throwable
                // with no matching placeholder as the exception to log, so the stack trace is
                // printed as well.
                LOG.warn("Error on response from session {}", sessionId, throwable);
            }
        }

        /**
         * A response has been received for a request that was sent.
         * 
         * @param sessionId the unique ID of the session which sent the response
         * @param response the response
         */
        void onResponse(SessionId sessionId, R response);

        /**
         * An error occurred while a response was being obtained from a session.
         * 
         * @param sessionId the unique ID of the session concerned
         * @param throwable the exception thrown
         */
        void onResponseError(SessionId sessionId, Throwable throwable);
    }

    /**
     * Add a {@link RequestHandler} to handle requests arriving at the topicPath.
     *
     * @param topicPath
     *            determines the Topics associated with the handler.
     * @param requestClass
     *            the base class for requests handled by the request handler.
     * @param responseClass
     *            the base class for responses generated by the request handler.
     * @param requestHandler
     *            the request handler being registered.
     * @param properties
     *            additional properties for the registration
     * @param <T>
     *            the type of the request
     * @param <R>
     *            the type of the response that will be returned from the request
     * @return a CompletableFuture which completes with a {@link Registration}
     */
    
    @Deprecated
    <T, R> CompletableFuture<Registration>
        addRequestHandler(String topicPath,
                          Class<? extends T> requestClass,
                          Class<? super R> responseClass,
                          RequestHandler<T, R> requestHandler,
                          String... properties);

    /**
     * Send a request to all sessions matching the selection.
     * 
     * @param sessionFilter
     *            session filter selecting recipients
     * @param topicPath
     *            request's topic
     * @param request
     *            the request
     * @param requestClass
     *            the class of the requests
     * @param responseClass
     *            the class of the responses
     * @param callback
     *            the callback for response(s) to the request
     * @param <T>
     *            the type of the request
     * @param <R>
     *            the type of the response that will be returned from the request
     * @return a CompletableFuture which completes with the number of sessions that will receive the request
     */
    @Deprecated
    <T, R> CompletableFuture<Integer>
        sendRequestToFilter(String sessionFilter,
                            String topicPath,
                            T request,
                            Class<T> requestClass,
                            Class<R> responseClass,
                            FilteredRequestCallback<? super R> callback);
}
