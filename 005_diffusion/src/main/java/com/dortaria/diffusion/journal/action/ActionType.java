package com.dortaria.diffusion.journal.action;

/**
 * List of action types, each with a unique numeric code and a flag telling
 * whether it is journable.
 * <p>
 * The action types are transformed into actions by the
 * <code>com.dortaria.diffusion.journal.action.Actions</code> class.
 */
public enum ActionType {

    /** Client connection - journable */
    CLIENT_CONNECTION_ACTION(10001, true),
    /** Client disconnection - not journable */
    CLIENT_DISCONNECTION_ACTION(10002, false),
    /** Release of a session lock - journable */
    RELEASE_SESSION_LOCK_ACTION(10003, true);

    /**
     * Ids must not clash with any service definition id, since Actions throws on a duplicate.
     */
    private final int id;
    private final boolean isJournable;

    /**
     * The name used in Actions is the constant name, so renaming a constant changes the journaled
     * action name.
     */
    ActionType(int id, boolean isJournable) {
        this.id = id;
        this.isJournable = isJournable;
    }

    /**
     * Gets the unique id.
     *
     * @return id
     */
    public int getId() {
        return id;
    }

    /**
     * Gets if this action should be journaled or not.
     *
     * @return <code>true</code> if action is to be journaled
     */
    public boolean isJournable() {
        return isJournable;
    }

}
