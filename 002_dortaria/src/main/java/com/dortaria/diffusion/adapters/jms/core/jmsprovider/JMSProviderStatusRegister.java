package com.dortaria.diffusion.adapters.jms.core.jmsprovider;

import com.dortaria.adapters.common.gateway.status.StatusCollectorImpl;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link StatusCollectorImpl} for {@code JMSProvider} instances.
 *
 * This {@code StatusCollector} tracks the availability of the connection per JMSProvider'
 *
 * Each {@code JMSProvider} successful connection will result in a green
 * status, a connection failure will result in a red status.
 *
 */
@ThreadSafe
public final class JMSProviderStatusRegister extends StatusCollectorImpl {

    private static final String STATUS_TITLE = "JMS provider status";

    /**
     * Registers only on a change. An item already GREEN is left alone, so repeated successes don't
     * re-register. The first call for a name always registers.
     */
    public void registerSuccess(String jmsProviderName) {
        Gateway.StatusItem statusItem = getStatusItem(jmsProviderName);
        if (statusItem == null || !Gateway.StatusItem.Level.GREEN.equals(statusItem.getLevel())) {
            final String description = "Connected to " + jmsProviderName + " JMS provider";
            register(jmsProviderName, Gateway.StatusItem.Level.GREEN, STATUS_TITLE, description);
        }
    }

    /**
     * Same change-only rule as registerSuccess: RED is registered only if the item is missing or
     * not already RED.
     */
    public void registerError(String jmsProviderName) {
        Gateway.StatusItem statusItem = getStatusItem(jmsProviderName);
        if (statusItem == null || !Gateway.StatusItem.Level.RED.equals(statusItem.getLevel())) {
            final String description = "Connection failed with " + jmsProviderName + " JMS provider.";
            register(jmsProviderName, Gateway.StatusItem.Level.RED, STATUS_TITLE, description);
        }
    }

}
