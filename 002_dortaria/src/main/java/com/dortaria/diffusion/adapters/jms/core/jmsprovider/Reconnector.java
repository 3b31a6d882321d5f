package com.dortaria.diffusion.adapters.jms.core.jmsprovider;

/**
 * The interface for an object capable of scheduling reconnections attempts to a given JMS provider instance
 * based on a JMSProvider's state.
 *
 */
public interface Reconnector {

    /**
     * When the state of the JMSProvider chagnes, a reconnection should be scheduled in accordance with a back-off
     * algorithm. When the state of the given JMSProvider is changed to CONNECTED any further attempts to reconnect
     * should be cancelled.
     *
     * @param jmsProvider the given JMSProvider instance.
     * @param state JmsProvider's updated state. Only a CONNECTED state should cancel any further attempts to reconnect.
     */
    void informStateChange(JMSProvider jmsProvider, JMSProviderState state);

    /**
     * Cancels any further attempts to reconnect and ends the thread that makes them.
     */
    void shutdown();
}
