/*
 * Keeps one health entry per destination and provider for topic updates, using the destination
 * text followed directly by the provider name as the key. Each call checks the stored level first
 * and registers only when it differs from the target. Repeated successes or repeated errors
 * therefore leave the entry alone, and a run of errors keeps the description of the first error
 * until a success turns it GREEN again.
 */
package com.dortaria.diffusion.adapters.jms.core.publisher;

import com.dortaria.adapters.common.gateway.status.StatusCollectorImpl;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.ThreadSafe;

/**
 * Status register for Diffusion topic updates.
 */
@ThreadSafe
public final class DiffusionUpdateStatusRegister extends StatusCollectorImpl {

    private static final String STATUS_TITLE = "Diffusion topic update";

    /**
     * Register successful update of a diffusion topic.
     */
    public void registerSuccess(String jmsDestination, String jmsProvider) {
        String statusId = jmsDestination + jmsProvider;
        Gateway.StatusItem gatewayStatus = getStatusItem(statusId);
        // A missing entry or any non-GREEN level is rewritten. The first success after an AMBER
        // error switches the entry back, and later successes do nothing.
        if (gatewayStatus == null || !Gateway.StatusItem.Level.GREEN.equals(gatewayStatus.getLevel())) {
            String description = "Sending updates to Diffusion from '" + jmsDestination
                + "' in " + jmsProvider + " JMS provider.";
            register(statusId, Gateway.StatusItem.Level.GREEN, STATUS_TITLE, description);
        }
    }

    /**
     * Register failed update of a diffusion topic.
     */
    public void registerError(String jmsDestination, String jmsProvider, String errorMessage) {
        String statusId = jmsDestination + jmsProvider;
        Gateway.StatusItem gatewayStatus = getStatusItem(statusId);
        // Once the entry is AMBER, later errors are skipped, so the shown reason stays that of the
        // first failure in the run.
        if (gatewayStatus == null || !Gateway.StatusItem.Level.AMBER.equals(gatewayStatus.getLevel())) {
            String description = "Error occurred while sending message to Diffusion from '"
                + jmsDestination + "' in " + jmsProvider + " JMS provider due to " + errorMessage;
            register(statusId, Gateway.StatusItem.Level.AMBER, STATUS_TITLE, description);
        }
    }
}
