package com.dortaria.diffusion;

/**
 * Exit status codes that can be returned by the main method.
 *
 *
 */
public enum ExitStatus {
    /** Clean shutdown */
    CLEAN_SHUTDOWN(0),
    /** Start aborted before attempting to start all subsystems */
    FAILED_BEFORE_START(1),
    /** Start failed */
    FAILED_TO_START(2),
    /** Stop failed */
    FAILED_TO_STOP(3);

    /**
     * Process exit code; only CLEAN_SHUTDOWN is zero, so every failure gives a non-zero status.
     */
    private final int code;

    private ExitStatus(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
