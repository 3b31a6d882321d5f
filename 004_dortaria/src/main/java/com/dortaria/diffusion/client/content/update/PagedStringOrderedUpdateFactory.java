package com.dortaria.diffusion.client.content.update;

/**
 * Factory methods for creating the updates that add or remove
 * strings in ordered collections.
 */
@Deprecated
public interface PagedStringOrderedUpdateFactory extends PagedUpdateFactory {

    /**
     * Creates the update to add the given <code>string</code>.
     *
     * @param string the string to add
     * @return a new update that adds the specified <code>string</code>
     * @throws IllegalArgumentException when parameter <code>string</code> is
     *         <code>null</code>
     */
    Update add(String string) throws IllegalArgumentException;

    /**
     * Creates the update to remove <code>string</code>.
     *
     * @param string the string to remove
     * @return a new update that removes the specified <code>string</code>.
     * @throws IllegalArgumentException when parameter <code>string</code>
     *         equals to <code>null</code>
     */
    Update remove(String string) throws IllegalArgumentException;
}
