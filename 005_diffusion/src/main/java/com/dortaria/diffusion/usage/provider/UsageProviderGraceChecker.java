package com.dortaria.diffusion.usage.provider;

/**
 * Interface for implementations that monitor the grace period limits.
 */
interface UsageProviderGraceChecker {

    /**
     * Requests the Checker to begin checking.
     */
    void startChecking();

    /**
     * Stops the Checker.
     */
    void stopChecking();

    /**
     * Closes the Checker.
     */
    void close();

}
