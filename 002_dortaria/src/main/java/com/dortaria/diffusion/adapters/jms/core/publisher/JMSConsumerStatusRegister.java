/*
 * Records the lifecycle of JMS consumers as status entries keyed by destination text plus provider
 * name. Unlike the topic update register, each method overwrites the entry on every call without
 * checking the current level. A successful start gives GREEN and a failed start gives RED. Both a
 * normal stop and a failed stop give AMBER, so only the description tells them apart.
 * JMSSubscription calls these methods from its start and close.
 */
package com.dortaria.diffusion.adapters.jms.core.publisher;

import com.dortaria.adapters.common.gateway.status.StatusCollectorImpl;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.ThreadSafe;

/**
 * Status register for JMS consumers.
 */
@ThreadSafe
public final class JMSConsumerStatusRegister extends StatusCollectorImpl {

    private static final String STATUS_TITLE = "JMS consumer status";

    /**
     * Called once a consumer exists and has its listener set; replaces any earlier entry for the
     * same key.
     */
    public void registerStart(String jmsDestination, String jmsProvider) {
        String statusId = jmsDestination + jmsProvider;
        String description = "Started listening to updates from JMS destination: "
            + jmsDestination + " in JMS provider: " + jmsProvider;
        register(statusId, Gateway.StatusItem.Level.GREEN, STATUS_TITLE, description);
    }

    /**
     * RED is used only here, so a consumer that never started stands out from one that was
     * stopped.
     */
    public void registerStartError(String jmsDestination, String jmsProvider) {
        String statusId = jmsDestination + jmsProvider;
        String description = "Failed to start listening to updates from JMS destination: "
            + jmsDestination + " in JMS provider: " + jmsProvider;
        register(statusId, Gateway.StatusItem.Level.RED, STATUS_TITLE, description);
    }

    /**
     * A deliberate stop is reported as AMBER rather than GREEN, since no updates flow from this
     * destination afterwards.
     */
    public void registerClose(String jmsDestination, String jmsProvider) {
        String statusId = jmsDestination + jmsProvider;
        String description = "Stopped listening to updates from JMS destination: "
            + jmsDestination + " in JMS provider: " + jmsProvider;
        register(statusId, Gateway.StatusItem.Level.AMBER, STATUS_TITLE, description);
    }

    /**
     * Shares AMBER with a normal close; the entry's description is the only way to tell the two
     * outcomes apart.
     */
    public void registerCloseError(String jmsDestination, String jmsProvider) {
        String statusId = jmsDestination + jmsProvider;
        String description = "Failed to stop listening to updates from JMS destination: "
            + jmsDestination + " in JMS provider: " + jmsProvider;
        register(statusId, Gateway.StatusItem.Level.AMBER, STATUS_TITLE, description);
    }
}
