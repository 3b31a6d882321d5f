package com.dortaria.diffusion.metrics;

/**
 * Support for incrementing the service metrics.
 *
 */
public interface ServiceMetrics<T> {

    /**
     * The inbound requests, responses and errors for the given service.
     * <p>
     * Requests should be incremented when a request for the service is
     * received from the client, and then either a response or an error
     * incremented as appropriate.
     *
     * @param sid the sid to which the metrics apply
     * @return the service metrics counters
     */
    ServiceCounters<T> inboundCountersFor(int sid);

    /**
     * The outbound requests, responses and errors for the given service.
     * <p>
     * Requests should be incremented when a request to the service is
     * sent to the client, and then either a response or an error
     * incremented as appropriate.
     *
     * @param sid the sid to which the metrics apply
     * @return the service metrics counters
     */
    ServiceCounters<T> outboundCountersFor(int sid);

    /**
     * Interface for incrementing the local service metric counters.
     *
     */
    interface ServiceCounters<T> {

        /**
         * Increment the number of requests.
         *
         * @param session
         *            The session being used to process the service requests.
         *
         * @see ServiceMetricsMXBean#getRequests()
         */
        void incrementRequests(T session);

        /**
         * Increment the number of response messages.
         *
         * @see ServiceMetricsMXBean#getResponses()
         */
        void incrementResponses();

        /**
         * Increment the number of error messages.
         *
         * @see ServiceMetricsMXBean#getErrors()
         */
        void incrementErrors();
    }
}
