package com.dortaria.diffusion.function;

/**
 * A transformation.
 *
 * @param <T>  The transformation domain.
 * @param <R>  The transformation range.
 */
public interface Function<T, R> {

    /**
     * Transform an input.
     *
     * @param t  The input.
     * @return  The output, after transformation.
     */
    public R apply(T t);
}
