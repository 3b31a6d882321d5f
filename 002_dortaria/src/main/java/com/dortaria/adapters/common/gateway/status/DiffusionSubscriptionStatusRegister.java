package com.dortaria.adapters.common.gateway.status;

import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.ThreadSafe;

/**
 * The register of statuses for Diffusion topic subscriptions.
 *
 */
@ThreadSafe
public final class DiffusionSubscriptionStatusRegister extends StatusCollectorImpl {
    private static final String STATUS_TITLE = "Diffusion topic subscription";

    /**
     * Registers an OK status item for a given topic selector within Diffusion.
     *
     * @param diffusionTopicSelector       The topic selector to store the status against.
     * @param description                  The status description.
     */
    public void registerSuccess(final String diffusionTopicSelector, final String description) {
        // Items are keyed by topic selector, so a later success or error for the same selector
        // replaces the earlier item.
        register(diffusionTopicSelector, Gateway.StatusItem.Level.GREEN, STATUS_TITLE, description);
    }

    /**
     * Registers an ERROR status item for a given topic selector within Diffusion.
     *
     * @param diffusionTopicSelector       The topic selector to store the status against.
     * @param description                  The status description.
     */
    public void registerError(final String diffusionTopicSelector, final String description) {
        // Errors are raised at AMBER, not RED, and use the same title as successes, so only level
        // and description tell them apart.
        register(diffusionTopicSelector, Gateway.StatusItem.Level.AMBER, STATUS_TITLE, description);
    }
}
