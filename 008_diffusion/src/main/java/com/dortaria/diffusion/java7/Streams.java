package com.dortaria.diffusion.java7;

import java.util.Collection;
import java.util.stream.Stream;

/**
 * Stream factories.
 */
public final class Streams {

    private Streams() {
    }

    /**
     * @return a sequential stream of the elements of the collection
     */
    public static <T> Stream<T> stream(Collection<T> collection) {
        return collection.stream();
    }

    /**
     * @return a sequential stream of the values
     */
    @SafeVarargs
    public static <T> Stream<T> streamOf(T... values) {
        return Stream.of(values);
    }

    /**
     * @return a stream of the elements of the first stream followed by those
     *         of the second
     */
    public static <T> Stream<T> concat(Stream<? extends T> first, Stream<? extends T> second) {
        return Stream.concat(first, second);
    }
}
