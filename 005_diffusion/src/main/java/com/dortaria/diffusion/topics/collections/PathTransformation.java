package com.dortaria.diffusion.topics.collections;

import java.util.function.Consumer;

/**
 * A transformation of the tree at a path.
 *
 * @param <T> the value type of the index
 * @param <R> the type of result passed back through {@code apply}'s result consumer
 * @param <S> any additional state passed to the transformation
 */
@FunctionalInterface
interface PathTransformation<T, R, S> {

    /**
     * Returns the new children array for the root. Any result goes through resultConsumer, not the
     * return value.
     */
    Node[] apply(Root root, T defaultValue, Index index, String path, Consumer<R> resultConsumer, S state);
}
