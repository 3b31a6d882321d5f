package com.dortaria.diffusion.api;

import java.util.List;

/**
 * A connection type represents a 'named' set of capabilities
 * and is used to categorise connections. Connection types may belong to
 * one or more broader {@link ConnectionCategory categories}.
 */
@Deprecated
public interface ConnectionType {

    /**
     * Returns the display name for this connection type.
     *
     * @return the name
     */
    String getDisplayName();

    /**
     * Check if this client is in a {@link ConnectionCategory} category.
     *
     * @param category the category to check
     *
     * @return true if this client is in the category false otherwise
     */
    boolean isCategory(ConnectionCategory category);

    /**
     * Returns the categories for this connection type.
     *
     * @return the categories for this connection type.
     */
    List<ConnectionCategory> getCategories();
}
