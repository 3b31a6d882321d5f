package com.dortaria.diffusion;

/**
 * The interface that defines that tasks that a class should perform when the server is shut down.
 *
 */
public interface Shutdown {

    /**
     * Shuts down all components of this server in the correct order and with the correct safety checks. Can be used
     * in both embedded and standalone modes.
     *
     * @param reason
     *            {@link String} describing the reason for the closedown.
     * @param initiator
     *            {@link String} describing the entity that started the closedown. For example a user name or IP
     *            address.
     */
    void shutdown(String reason, String initiator);

}
