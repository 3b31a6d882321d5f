package com.dortaria.diffusion.messagequeue;

/**
 * An SPI for creating an application specific {@link ServerOutboundMessageQueue}.
 */
public interface ServerOutboundMessageQueueFactory {

    /**
     * Create a {@link ServerOutboundMessageQueue}.
     * @param configuration
     *            the configuration. NEVER NULL.
     * @param callbacks
     *            the callbacks. NEVER NULL.
     * @param sessionClassStatistics
     *            the session class statistics that will be updated on behalf of the outbound message queue.
     *            NEVER NULL.
     * @return the queue. NEVER NULL.
     */
    ServerOutboundMessageQueue create(
        OutboundQueueConfiguration configuration,
        Callbacks callbacks,
        SessionClassStatistics.MultiplexerSessionClassStatistics sessionClassStatistics);

    /**
     * Application specific callbacks.
     */
    interface Callbacks {

        /**
         * Method invoked synchronously from certain {@link ServerOutboundMessageQueue}
         * operations when the number of messages queued has reached the
         * {@link OutboundQueueConfiguration#getMessagesLowerThreshold()
         * configured lower threshold} having reached or exceeded the
         * {@link OutboundQueueConfiguration#getMessagesUpperThreshold()
         * configured upper threshold}.
         *
         * @param numberQueued
         *            The lower threshold that has been reached
         */
        void notifyLowerThreshold(int numberQueued);

        /**
         * Method invoked synchronously from certain {@link ServerOutboundMessageQueue}
         * operations when the number of messages queued has reached the
         * configured upper threshold without it having been breached on the
         * basis of last observation. Note the upper threshold may not be
         * configured.
         *
         * @param numberQueued
         *            The current number of messages queued
         */
        void notifyUpperThreshold(int numberQueued);

        /**
         * @return the owner. NEVER NULL.
         */
        String getOwner();
    } // interface: Callbacks
}
