package com.dortaria.diffusion.usage.snapshot;

/**
 * When a usage sample snapshot was taken.
 */
public enum SampleSnapshotType {

    /**
     * Taken when the server started.
     */
    SNAPSHOT_START_UP('U'),

    /**
     * Taken periodically while the server runs.
     */
    SNAPSHOT_PERIODIC('P'),

    /**
     * Taken when the server shut down.
     */
    SNAPSHOT_SHUTDOWN('D');

    private final char code;

    SampleSnapshotType(char code) {
        this.code = code;
    }

    /**
     * @return the one-character code written for this type
     */
    public char getCode() {
        return code;
    }
}
