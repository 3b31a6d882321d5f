package com.dortaria.diffusion.multiplexer;

/**
 * A bucket that items can be added to.
 *
 * @param <T> The type of the element in the bucket.
 */
public interface Bucket<T> {

    /**
     * Add an item to the bucket.
     *
     * @param item The item.
     */
    void add(T item);
}
