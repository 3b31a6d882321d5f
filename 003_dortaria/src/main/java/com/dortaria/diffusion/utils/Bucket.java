package com.dortaria.diffusion.utils;

/**
 * A container that elements can be added to.
 *
 * @param <T> the type of elements held by this container.
 */
public interface Bucket<T> {
    /**
     * Add an element to the container.
     *
     * @param o - the element to add
     */
    void add(T o);
}
