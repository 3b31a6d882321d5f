package com.dortaria.diffusion.api.message;

/**
 * Message priority. Retained only as a deprecated type.
 */
@Deprecated
public enum MessagePriority {
    /**
     * Low priority
     */
    LOW,

    /**
     * Normal priority
     */
    NORMAL,

    /**
     * High priority
     */
    HIGH
}
