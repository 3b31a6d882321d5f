package com.dortaria.diffusion.collections;

/**
 * A set of canonical instances: equal values are replaced by a single
 * shared instance.
 *
 * @param <E> the type of the values
 */
public interface InternSet<E> {

    /**
     * @param e the value
     * @return the canonical instance equal to the value; the value itself if
     *         it is the first of its kind
     */
    E intern(E e);
}
