package com.dortaria.diffusion.topics.update;

/**
 * Update source states.
 *
 */
public enum UpdateSourceState {

    /**
     * An initial state before a source is open.
     */
    INIT(false),

    /**
     * The source is active.
     */
    ACTIVE(true),

    /**
     * The end state of a source.
     */
    CLOSED(false),

    /**
     * The source is in standby.
     */
    STANDBY(false);

    /**
     * Only ACTIVE sets this to true. INIT, CLOSED and STANDBY all report inactive.
     */
    private final boolean active;

    UpdateSourceState(boolean active) {
        this.active = active;
    }

    /**
     * Indicates whether the source is active.
     *
     * @return {@code true} if this is the active state
     */
    public boolean isActive() {
        return active;
    }
}
