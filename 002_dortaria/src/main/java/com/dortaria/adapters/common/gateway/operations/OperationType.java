package com.dortaria.adapters.common.gateway.operations;

/**
 * Different types of operations that can be triggered by calling the operation function.
 */
public enum OperationType {
    /** Handles shutdown operation. */
    SHUTDOWN,
    /** Handles pause operation. */
    PAUSE,
    /** Handles resume operation. */
    RESUME
}
