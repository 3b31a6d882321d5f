package com.dortaria.diffusion.journal.action;

import net.jcip.annotations.Immutable;

/**
 * An action that is journalable or non-journalable. The value <code>isJournable = true</code>
 * tells journalers if an action is to be journaled or not.
 */
@Immutable
public final class Action {

    private final int id;
    private final String name;
    /**
     * This flag is copied from the ActionType or ServiceDefinition the action was built from.
     */
    private final boolean isJournable;

    /**
     * Constructor.
     *
     * @param id unique id
     * @param name unique name
     * @param isJournable <code>true</code> if action is to be journaled
     */
    public Action(int id, String name, boolean isJournable) {
        // Neither uniqueness nor a non-null name is checked here. Actions.put rejects a duplicate
        // id or name when it builds the registry.
        this.id = id;
        this.name = name;
        this.isJournable = isJournable;
    }

    /**
     * Gets the unique action id.
     *
     * @return the action id
     */
    public int getId() {
        return id;
    }

    /**
     * Gets the unique name of the action.
     *
     * @return the name of the action
     */
    public String getName() {
        return name;
    }

    /**
     * @return <code>true</code> if action is journable
     */
    public boolean isJournable() {
        return isJournable;
    }

}
