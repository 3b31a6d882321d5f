package com.dortaria.diffusion.client.content.update;

/**
 * Methods to create <i>paging</i> updates.
 */
@Deprecated
public interface PagedUpdateFactory extends UpdateFactory {

    /**
     * Creates the update to remove all elements.
     *
     * @return a new update that removes all elements
     */
    Update removeAll();
}
