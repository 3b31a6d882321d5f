package com.dortaria.diffusion.multiplexer.server;

/**
 * Enumeration of forwarding mode for transaction
 */
public enum Replicate {
    /**
     * The declaration order fixes the ordinal() of each mode.
     */
    UNREPLICATED, REPLICA, RECOVERING, ORIGIN;
}
