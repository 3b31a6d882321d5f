package com.dortaria.diffusion.client.content.update;

/**
 * Factory methods for creating the updates that remove elements of unordered
 * collections.
 */
@Deprecated
public interface PagedUnorderedUpdateFactory extends PagedUpdateFactory {

    /**
     * Creates the update to remove the element at the given
     * <code>key</code>.
     *
     * @param key the key of element to remove
     * @return a new update to remove the element corresponding to
     *         <code>key</code>
     */
    Update remove(int key);

    /**
     * Creates the update to remove <code>length</code> elements from given
     * <code>key</code>.
     *
     * @param key starting key
     * @param length number of elements to remove counting from starting key
     * @return a new update to remove number of elements
     */
    Update remove(int key, int length);

}
