package com.dortaria.diffusion.api.config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Interface through which the Multiplexer configuration may be modified.
 */
public interface MultiplexerConfig extends Config {

    /**
     * The default size of the event queue for the multiplexer.
     */
    static int DEFAULT_EVENT_QUEUE_SIZE = 128 * 1024;

    /**
     * Get the configuration root.
     */
    @Deprecated
    RootConfig getRoot();

    /**
     * Get the name of the multiplexer.
     */
    String getName();

    /**
     * Sets the size of the thread pool used for this multiplexer.
     * Each thread will have its own event queue of the configured
     * maximum size.
     * If changed, a restart is required.
     *
     * @param threads the size of the thread pool.
     */
    void setSize(int threads) throws ConfigException;

    /**
     * Gets the size of the thread pool used by the multiplexer.
     *
     * @return the size of the thread pool.
     */
    int getSize();

    /**
     * Sets the priority to use for the threads of this multiplexer.
     *
     * @param priority The thread priority. Between 1 and 10
     *                  with 10 being the highest.
     */
    void setThreadPriority(int priority) throws ConfigException;

    /**
     * Gets the priority used for the threads of this multiplexer.
     *
     * @return The priority.
     */
    int getThreadPriority();

    /**
     * Sets the load balancer for distributing ClientSessions,
     * channels, and queues to processing threads in the
     * multiplexer. The supported load balancers
     * are:
     *
     *  <ul>
     *    <li><tt>round_robin</tt>: Each processing thread
     *    is chosen in turn.
     *    <li><tt>least_clients</tt>: The processing thread with
     *    the fewest ClientSessions is chosen.
     *  </ul>
     *
     * @param balancer the load balancer type.
     */
    void setLoadBalancer(LoadBalancer balancer) throws ConfigException;

    /**
     * Gets the load balancer used by the multiplexer.
     *
     * @return the load balancer.
     */
    LoadBalancer getLoadBalancer();

    /**
     * Sets the threshold (in microseconds) at which a latency warning
     * will be logged.
     *
     * @param warningLatency microsecond threshold for warning latency
     */
    void setLatencyWarning(long warningLatency) throws ConfigException;

    /**
     * Gets the latency warning threshold for the multiplexer.
     *
     * @return the microsecond threshold for warning latency.
     */
    long getLatencyWarning();

    /**
     * Sets the initial maximum size of any of the event queues in the multiplexer.
     * Even if the queues grow beyond this size, the maximum size is returned to
     * this level once processing time allows the backed up messages to be absorbed.
     *
     * @param maximumEventQueueSize The size of the event queue in the multiplexer.
     */
    void setMaximumEventQueueSize(int maximumEventQueueSize) throws ConfigException;

    /**
     * Gets the size of the event queue in the multiplexer.
     *
     * @return the size of the event queue in the multiplexer.
     */
    int getMaximumEventQueueSize();

    /**
     * Enumeration of load balancers available.
     *
     * @see MultiplexerConfig#setLoadBalancer(LoadBalancer)
     */
    public enum LoadBalancer {
        /**
         * Choose each event processing thread in turn.
         */
        ROUND_ROBIN,
        /**
         * Choose the event processing thread with the least
         * clients.
         */
        LEAST_CLIENTS;

        /**
         * Map from constant name (as declared, lowercase, and lowercase without
         * underlines) to {@link LoadBalancer}.
         */
        private static final Map<String, LoadBalancer> theStringToEnum = new HashMap<String, LoadBalancer>();

        static {
            // Initialize map from constant name to load balancer
            for (LoadBalancer m : values()) {
                theStringToEnum.put(m.toString(), m);
                theStringToEnum.put(m.toString().toLowerCase(Locale.ROOT), m);
                // A third key drops the underscores from the lowercase name, so LEAST_CLIENTS is
                // also stored as "leastclients" and ROUND_ROBIN as "roundrobin".
                theStringToEnum.put(removeUnderlines(m.toString().toLowerCase(Locale.ROOT)), m);
            }
        }

        /**
         * Removes underlines from enum name.
         *
         * @param symbol The enum name.
         * @return The simplified version without underlines.
         */
        private static String removeUnderlines(String symbol) {
            // replaceAll takes a regular expression, and "_" has no special meaning there, so
            // every underscore is removed and nothing else.
            return symbol.replaceAll("_", "");
        }

        /**
         * Returns the LoadBalancer represented by the specified String.
         * If the String does not represent a LoadBalancer, null is returned.
         *
         * @param symbol The String to parse.
         */
        public static LoadBalancer fromString(String symbol) {
            // Needed because the lookup below calls toLowerCase on the symbol, which would throw
            // NullPointerException for null.
            if (null == symbol) {
                return null;
            }

            // Unlike Mode and Type, the input is lowercased first, so any casing of the lowercase
            // or underscore-free keys matches. "Round_Robin" and "RoundRobin" both give
            // ROUND_ROBIN, while other separators such as "round-robin", or added spaces, still
            // give null.
            return theStringToEnum.get(symbol.toLowerCase(Locale.ROOT));
        }
    }
}
