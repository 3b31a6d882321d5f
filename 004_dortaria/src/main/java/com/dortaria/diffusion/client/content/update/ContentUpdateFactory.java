package com.dortaria.diffusion.client.content.update;

import com.dortaria.diffusion.client.content.Content;

/**
 * Factory methods for creating updates from {@link Content}.
 * 
 * @see ContentUpdateFactory#update(Content)
 * @see ContentUpdateFactory#apply(Content)
 * @see ContentUpdateFactory#replace(Content)
 */
public interface ContentUpdateFactory extends UpdateFactory {

    /**
     * Creates an update from the given <code>content</code>.
     *
     * @param content the new content.
     * @return a new update
     * @throws IllegalArgumentException when parameter <code>content</code> is
     *         <code>null</code>
     */
    Update update(Content content) throws IllegalArgumentException;

    /**
     * Creates a replace update from the given <code>content</code>.
     *
     * @param content a new content to replace the existing one.
     * @return a new update to replace the existing content
     * @throws IllegalArgumentException when parameter <code>content</code> is
     *         <code>null</code>
     */
    Update replace(Content content) throws IllegalArgumentException;

    /**
     * Creates an update that applies the given <code>content</code>.
     *
     * @param content the content to apply.
     * @return a new update
     * @throws IllegalArgumentException when parameter <code>content</code> is
     *         <code>null</code>
     */
    Update apply(Content content) throws IllegalArgumentException;
}
