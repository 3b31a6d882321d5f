package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Client Control with additional methods.
 */
public interface InternalClientControl extends ClientControl {

    /**
     * Returns an object which allows to configure and issue
     * a {@link SessionFetchRequest session fetch}.
     *
     * @return the session fetch
     */
    SessionFetchRequest sessionFetchRequest();

    /**
     * Defines parameters to be used when fetching sessions.
     */
    interface SessionFetchRequest {
        /**
         * Only sessions matched by filter {@code queryFilter} are selected.
         *
         * @param queryFilter the filtering expression
         * @return the request instance
         */
        SessionFetchRequest filter(String queryFilter);

        /**
         * Only sessions which have properties matching {@code patterns} are selected.
         * {@code patterns} are valid regular expressions.
         *
         * @param patterns the array of property name patterns
         * @return the request instance
         */
        SessionFetchRequest withProperties(String... patterns);

        /**
         * Matched sessions' creation instants must be greater than or equal {@code instant}.
         *
         * @param instant the instant to be used
         * @return the request instance
         */
        SessionFetchRequest from(Instant instant);

        /**
         * Matched sessions' creation instants must be less than or equal {@code instant}.
         *
         * @param instant the instant to be used
         * @return the request instance
         */
        SessionFetchRequest to(Instant instant);

        /**
         * Limits the number of matched sessions to be returned to {@code n}. Only the first {@code n} sessions in
         * creation order will be returned.
         *
         * @param n limit to number of sessions to be matched, not negative
         * @return this request instance
         */
        SessionFetchRequest first(int n);

        /**
         * Limits the number of matched sessions to be returned to {@code n}. Only the last {@code n} sessions in
         * creation order will be returned.
         *
         * @param n limit to number of sessions to be matched, not negative
         * @return this request instance
         */
        SessionFetchRequest last(int n);

        /**
         * Sessions are collected into the declared set until the maximum collection
         * size is reached. Once this size is reached, the result is marked to have
         * {@link SessionFetchResult#hasMore() more} which the client can fetch as
         * necessary.
         *
         * @param size the maximum number of sessions to collect
         * @return the request instance
         */
        SessionFetchRequest maximumResultSize(int size);

        /**
         * Fetches the sessions.
         * <P>
         * If the connection is lost while executing the request,
         * the returned stage will be completed with an error.
         *
         * @return A {@link CompletableFuture} containing the result of the fetch.
         */
        CompletableFuture<SessionFetchResult> fetch();
    }

    /**
     * Encapsulates the results of a session fetch.
     */
    interface SessionFetchResult {
        /**
         * Returns the list of sessions returned by the request.
         *
         * @return the list of session results
         */
        List<SessionResult> sessions();

        /**
         * Whether there are more sessions matching the request.
         *
         * @return true if there are more, false otherwise
         */
        boolean hasMore();

        /**
         * Returns the number of sessions matching the request.
         *
         * @return the session number
         */
        int size();

        /**
         * Whether there are no sessions matching the request.
         *
         * @return true if there are no matching sessions, false otherwise
         */
        boolean isEmpty();

        /**
         * Returns the number of sessions selected for this fetch.
         *
         * @return the session number
         */
        int totalSelected();

        /**
         * Encapsulates the details of a particular session.
         */
        interface SessionResult {
            /**
             * Returns the properties of the session.
             *
             * @return the session properties
             */
            Map<String, String> properties();
        }
    }
}
