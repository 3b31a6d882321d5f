package com.dortaria.diffusion.api.config;

/**
 * Interface through which the ManagementUser configuration may be modified.
 */
public interface ManagementUserConfig {

    /**
     * Get the management configuration that controls this ManagementUser.
     */
    @Deprecated
    ManagementConfig getManagement();

    /**
     * Get the name of this user.
     */
    String getName();

    /**
     * Sets the password used by this user.
     *
     * @param password The password.
     */
    void setPassword(String password) throws ConfigException;

    /**
     * Get the password of this user.
     *
     * @return The password.
     */
    String getPassword();

    /**
     * Sets whether this user is read-only.
     *
     * @param readOnly {@code true} if read-only; {@code false} otherwise.
     */
    void setReadOnly(boolean readOnly) throws ConfigException;

    /**
     * Determines if this user is read-only.

     * @return {@code true} if read-only; {@code false} otherwise.
     */
    boolean isReadOnly();
}
